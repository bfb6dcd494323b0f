// Stand-in for Minecraft 1.21.1 (Mojang name com.mojang.blaze3d.platform.InputConstants = class_3675): only what MelvaVo calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /** What a key code means. */
    public enum Type {
        /** a GLFW key code */ KEYSYM,
        SCANCODE,
        /** a mouse button */ MOUSE
    }
}
