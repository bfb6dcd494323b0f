// Stand-in for Minecraft 1.21.1 (intermediary name class_6489 = GameVersion / WorldVersion): only what MelvaVo calls.
package net.minecraft;

public interface class_6489 {
    /** getName */
    String method_48019();
}
