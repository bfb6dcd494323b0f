// Stand-in for FML 4 / NeoForge 21.1 (ModConfig): only what MelvaVo calls.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** One config a mod registered: its type, spec and file name (relative to the config folder). */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    /** host side */
    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    /** host side */
    public Type getType() {
        return type;
    }

    /** host side */
    public IConfigSpec getSpec() {
        return spec;
    }

    /** host side */
    public ModContainer getContainer() {
        return container;
    }

    /** host side */
    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
