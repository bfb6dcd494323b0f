// Stand-in for Minecraft 1.21.1 (intermediary name class_4264 = PressableWidget / AbstractButton): only what MelvaVo calls.
package net.minecraft;

/** A widget that is pressed by a click or by Enter/Space while focused. */
public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void method_25306();

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter, Space, keypad Enter
        if (field_22763 && field_22764 && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            method_25306();
            return true;
        }
        return false;
    }

    /** renderWidget: a plain button, a filled box with its centred label */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int left = method_46426();
        int top = method_46427();
        int right = left + method_25368();
        int bottom = top + method_25364();
        int border = !field_22763 ? 0xFF303030 : method_25367() ? 0xFFFFFFFF : 0xFF000000;
        context.method_25294(left, top, right, bottom, border);
        context.method_25294(left + 1, top + 1, right - 1, bottom - 1, field_22763 ? 0xFF6F6F6F : 0xFF2C2C2C);
        class_327 font = class_310.method_1551().field_1772;
        String label = font.method_27523(method_25369().getString(), Math.max(0, method_25368() - 8));
        context.method_25300(font, label, left + method_25368() / 2, top + (method_25364() - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
