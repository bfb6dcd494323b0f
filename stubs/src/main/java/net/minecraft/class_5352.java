// Stand-in for Minecraft 1.21.1 (intermediary name class_5352 = ResourcePackSource / PackSource): only what MelvaVo calls.
package net.minecraft;

public interface class_5352 {
    /** BUILTIN */
    class_5352 field_25348 = new class_5352() {
    };
}
