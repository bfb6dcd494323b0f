// Stand-in for Minecraft 1.21.1 (intermediary name class_364 = Element / GuiEventListener): only what MelvaVo calls.
package net.minecraft;

/** Something on a screen that takes input. Each handler returns whether it took the event. */
public interface class_364 {
    /** mouseScrolled */
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /** mouseClicked */
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** keyPressed */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped (the console's "type" delivers its characters here) */
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** setFocused */
    void method_25365(boolean focused);

    /** isFocused */
    boolean method_25370();
}
