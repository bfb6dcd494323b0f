// Stand-in for Minecraft 1.21.1 (intermediary name class_4185 = ButtonWidget / Button): only what MelvaVo calls.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_4264 {
    /** DEFAULT_NARRATION_SUPPLIER: the narration is the default message itself */
    protected static final class_7841 field_40754 = Supplier::get;

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress; // the stand-in has no narration, so `narration` is not kept
    }

    @Override
    public void method_25306() {
        onPress.onPress(this);
    }

    /** PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** NarrationSupplier */
    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> defaultMessage);
    }
}
