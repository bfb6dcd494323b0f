// Stand-in for Minecraft 1.21.1 (Mojang name SharedConstants; intermediary twin class_155): only what MelvaVo calls.
package net.minecraft;

public final class SharedConstants {
    /** The stand-in host plays Minecraft 1.21.1. */
    private static final WorldVersion CURRENT = () -> "1.21.1";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
