// Stand-in for Minecraft 1.21.1 (intermediary name class_342 = TextFieldWidget / EditBox): only what MelvaVo calls.
package net.minecraft;

import java.util.function.Consumer;

/** A one-line text field; the cursor always sits at the end of the text. */
public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;
    private class_2561 placeholder;
    private String suggestion;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setText */
    public void method_1852(String text) {
        String value = text == null ? "" : text;
        this.text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        changed();
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            changed();
        }
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** setSuggestion: grey text drawn after the typed text (null for none) */
    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    private boolean editable() {
        return field_22763 && field_22764 && method_25370();
    }

    private void changed() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!editable() || chr < ' ' || chr == 127 || chr == '\u00a7') {
            return false;
        }
        if (text.length() < maxLength) {
            text = text + chr;
            changed();
        }
        return true;
    }

    /**
     * Only Backspace is handled here. The game's text field also handles Delete, the arrow keys,
     * Home/End, select-all and clipboard shortcuts, and none of these reach this stub.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editable()) {
            return false;
        }
        if (keyCode == 259) { // backspace
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
                changed();
            }
            return true;
        }
        return false;
    }

    /**
     * The box is drawn with plain fills here. The cursor is a steady bar at the end of the text.
     * The game instead draws its text-field sprites and blinks the cursor at the cursor's own
     * position.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int left = method_46426();
        int top = method_46427();
        context.method_25294(left, top, left + method_25368(), top + method_25364(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(left + 1, top + 1, left + method_25368() - 1, top + method_25364() - 1, 0xFF000000);
        int innerWidth = Math.max(0, method_25368() - 8);
        int textY = top + (method_25364() - 8) / 2;
        String shown = text;
        while (!shown.isEmpty() && font.method_1727(shown) > innerWidth) {
            shown = shown.substring(1); // keep the end (where the cursor is) in view
        }
        int x = left + 4;
        if (shown.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51433(font, font.method_27523(placeholder.getString(), innerWidth), x, textY, 0xFF707070, true);
            return;
        }
        int end = context.method_51433(font, shown, x, textY, field_22763 ? 0xFFE0E0E0 : 0xFF707070, true);
        if (method_25370()) {
            context.method_25294(end, textY - 1, end + 1, textY + 10, 0xFFD0D0D0); // cursor
        }
        if (suggestion != null && !suggestion.isEmpty()) {
            int room = left + 4 + innerWidth - end;
            context.method_51433(font, font.method_27523(suggestion, Math.max(0, room)), end, textY, 0xFF808080, true);
        }
    }
}
