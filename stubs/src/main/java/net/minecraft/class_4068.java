// Stand-in for Minecraft 1.21.1 (intermediary name class_4068 = Drawable / Renderable): only what MelvaVo calls.
package net.minecraft;

public interface class_4068 {
    /** render */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
