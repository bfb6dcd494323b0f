// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** host side: the FabricLoader instance, replaced as a whole by FabricLoader.install. */
final class LoaderState implements FabricLoader {
    private static volatile LoaderState current = empty();

    private final Path gameDir;
    private final Path configDir;
    private final Map<String, ModContainer> mods;

    private LoaderState(Path gameDir, Path configDir, Map<String, ModContainer> mods) {
        this.gameDir = gameDir;
        this.configDir = configDir;
        this.mods = mods;
    }

    private static LoaderState empty() {
        Path gameDir = Path.of("").toAbsolutePath();
        return new LoaderState(gameDir, gameDir.resolve("config"), Map.of());
    }

    static FabricLoader current() {
        return current;
    }

    static void install(Path gameDir, Path configDir, Collection<? extends ModContainer> mods) {
        Map<String, ModContainer> byId = new LinkedHashMap<>();
        for (ModContainer mod : mods) {
            String id = mod.getMetadata().getId();
            if (byId.putIfAbsent(id, mod) != null) {
                throw new IllegalArgumentException("Duplicate mod id: " + id);
            }
        }
        // FabricLoader.install swaps in a new instance, so a FabricLoader reference taken earlier
        // keeps the old directories and mods. Fabric Loader's getInstance always returns its one
        // instance.
        current = new LoaderState(gameDir, configDir, byId);
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
