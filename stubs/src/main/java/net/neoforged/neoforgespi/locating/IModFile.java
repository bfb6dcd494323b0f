// Stand-in for NeoForge SPI 9 (IModFile): only what MelvaVo calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    String getFileName();

    Path getFilePath();
}
