// Stand-in for Minecraft 1.21.1 (intermediary name class_8021 = Widget / LayoutElement): only what MelvaVo calls.
package net.minecraft;

public interface class_8021 {
    /** getX */
    int method_46426();

    /** getY */
    int method_46427();

    /** getWidth */
    int method_25368();

    /** getHeight */
    int method_25364();
}
