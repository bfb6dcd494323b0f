// Stand-in for Minecraft 1.21.1 (intermediary name class_362 = AbstractParentElement / AbstractContainerEventHandler): only what MelvaVo calls.
package net.minecraft;

public abstract class class_362 implements class_4069 {
    private class_364 focused;

    @Override
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) {
            focused.method_25365(false);
        }
        focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    @Override
    public class_364 method_25399() {
        return focused;
    }

    @Override
    public void method_25365(boolean focused) {
        if (!focused) {
            method_25395(null);
        }
    }

    @Override
    public boolean method_25370() {
        return focused != null;
    }
}
