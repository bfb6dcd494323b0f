// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/** The loader: its game and config directories and the loaded mods. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return LoaderState.current();
    }

    /**
     * host side: installs the loader state the launcher found (mod ids must be unique). Until then the loader
     * has no mods, the working directory as game directory and {@code <game dir>/config} as config directory.
     */
    static void install(Path gameDir, Path configDir, Collection<? extends ModContainer> mods) {
        LoaderState.install(gameDir, configDir, mods);
    }

    Collection<ModContainer> getAllMods();

    Path getConfigDir();

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);
}
