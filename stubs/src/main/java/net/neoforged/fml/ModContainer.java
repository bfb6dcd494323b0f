// Stand-in for FML 4 / NeoForge 21.1 (ModContainer): only what MelvaVo calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its metadata and the configs it registered. */
public abstract class ModContainer {
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    /** host side */
    protected ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /**
     * Records the config. A {@link ModConfigSpec} is loaded at once from {@code <config dir>/<fileName>} when the
     * launcher has set the game or config folder (before that it keeps its values in memory).
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        synchronized (configs) {
            for (ModConfig existing : configs) {
                if (existing.getFileName().equals(fileName)) {
                    throw new IllegalStateException("Config file " + fileName + " is already registered by "
                            + modInfo.getModId());
                }
            }
            configs.add(new ModConfig(type, configSpec, this, fileName));
        }
        // The type is ignored here; NeoForge reads SERVER configs per world from its serverconfig
        // folder, not the config folder.
        if (configSpec instanceof ModConfigSpec spec && FMLPaths.CONFIGDIR.isSet()) {
            spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
        }
    }

    /** host side: the configs registered so far, in order. */
    public List<ModConfig> getConfigs() {
        synchronized (configs) {
            return List.copyOf(configs);
        }
    }
}
