// Stand-in for NeoForge SPI 9 (IConfigurable): only what MelvaVo calls.
package net.neoforged.neoforgespi.language;

import java.util.Optional;

/** Access to the raw entries of a mod's metadata file. */
public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
