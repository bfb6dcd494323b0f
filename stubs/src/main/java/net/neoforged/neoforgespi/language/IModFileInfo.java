// Stand-in for NeoForge SPI 9 (IModFileInfo): only what MelvaVo calls.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
