// Stand-in for Minecraft 1.21.1 (intermediary name class_3675 = InputUtil / InputConstants): only what MelvaVo calls.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Type: what a key code means */
    public enum class_307 {
        /** KEYSYM: a GLFW key code */ field_1668,
        /** SCANCODE */ field_1671,
        /** MOUSE: a mouse button */ field_1672
    }
}
