/*
 * Button that paints itself with flat fills from the colour constants below instead of sprites. It
 * picks fill, border and text colour in a fixed order: disabled first, then hovered, then
 * selected, then the plain state. Every label goes through MelvaVoTranslations.component when the
 * button is built, when its message is set and when a secondary line is set. With no secondary
 * text the label is centred on one line. Otherwise two left-aligned lines are drawn. Labels that
 * are too wide are cut and given an ellipsis by fitLabel.
 */
package com.melvavo.client.screen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Reusable MelvaVo button. It is drawn with flat fills instead of vanilla's button
 * sprites/texture.
 */
public final class CompatButton extends class_4185 {
    private static final int BG = 0xFF18212A;
    private static final int BG_HOVER = 0xFF284156;
    private static final int BG_DISABLED = 0xFF14191F;
    private static final int BORDER = 0xFF344758;
    private static final int BORDER_HOVER = 0xFF86D5FF;
    private static final int BORDER_DISABLED = 0xFF252D35;
    private static final int TOP_HIGHLIGHT = 0xFF2A3744;
    private static final int TEXT = 0xFFE7F0F7;
    private static final int TEXT_HOVER = 0xFFFFFFFF;
    private static final int TEXT_DISABLED = 0xFF69747E;
    private static final int ACCENT = 0xFF72C7FF;
    private static final int BG_SELECTED = 0xFF21384A;
    private static final int BORDER_SELECTED = 0xFF72C7FF;
    private static final int TEXT_SELECTED = 0xFFFFFFFF;

    /**
     * Only the renderer reads this flag. It tints the fill, border and text and adds the accent
     * bar, but the disabled and hovered states both take precedence over it.
     */
    private boolean selected;
    /**
     * Starts as the empty component. While its text is blank, the renderer uses the single
     * centred-label layout.
     */
    private class_2561 secondaryMessage = class_2561.method_43473();

    public CompatButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        // The label is turned into a plain string and passed through MelvaVoTranslations before
        // the superclass stores it.
        super(x, y, width, height, MelvaVoTranslations.component(message.getString()), onPress, field_40754);
    }

    @Override
    public void method_25355(class_2561 message) {
        // Applies the same translation step as the constructor, so a message set later is handled
        // the same way as the first one.
        super.method_25355(MelvaVoTranslations.component(message.getString()));
    }

    public CompatButton setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public CompatButton setSecondaryMessage(class_2561 message) {
        // Passing null resets the line to empty, which switches rendering back to the single
        // centred label.
        this.secondaryMessage = message == null ? class_2561.method_43473() : MelvaVoTranslations.component(message.getString());
        return this;
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int left = method_46426();
        int top = method_46427();
        int right = left + method_25368();
        int bottom = top + method_25364();
        // Hover also needs field_22763, so a button with field_22763 false never shows hover
        // colours.
        boolean hovered = this.field_22763 && this.method_25367();

        // Example: an enabled, selected button under the mouse gets BG_HOVER, because hover is
        // tested before selected.
        int fill = !this.field_22763 ? BG_DISABLED : hovered ? BG_HOVER : this.selected ? BG_SELECTED : BG;
        int border = !this.field_22763 ? BORDER_DISABLED : hovered ? BORDER_HOVER : this.selected ? BORDER_SELECTED : BORDER;

        // This fill is offset one pixel right and two down and drawn first, so the body drawn next
        // covers all of it except its right and bottom edges.
        graphics.method_25294(left + 1, top + 2, right + 1, bottom + 2, 0x55000000);
        graphics.method_25294(left, top, right, bottom, fill);
        // Draws four one-pixel strips along the top, bottom, left and right edges, over the body
        // fill.
        graphics.method_25294(left, top, right, top + 1, border);
        graphics.method_25294(left, bottom - 1, right, bottom, border);
        graphics.method_25294(left, top, left + 1, bottom, border);
        graphics.method_25294(right - 1, top, right, bottom, border);

        if (this.field_22763) {
            // One-pixel strip just inside the top border. The two-pixel accent bar on the left
            // edge appears only when the button is enabled and hovered or selected.
            graphics.method_25294(left + 1, top + 1, right - 1, top + 2, hovered ? 0xFF4A6A86 : this.selected ? 0xFF385B73 : TOP_HIGHLIGHT);
            if (hovered || this.selected) {
                graphics.method_25294(left, top + 2, left + 2, bottom - 2, ACCENT);
            }
        }

        int text = !this.field_22763 ? TEXT_DISABLED : hovered ? TEXT_HOVER : this.selected ? TEXT_SELECTED : TEXT;
        class_327 font = class_310.method_1551().field_1772;
        if (this.secondaryMessage == null || this.secondaryMessage.getString().isBlank()) {
            // Reserves 6 px on each side. The y value centres a 9-px line, so a 20-px-high button
            // draws its text at top + 5.
            String message = fitLabel(method_25369().getString(), Math.max(0, method_25368() - 12), font);
            graphics.method_25300(font, message, left + method_25368() / 2, top + (method_25364() - 9) / 2, text);
        } else {
            int textLeft = left + 8;
            int textWidth = Math.max(0, method_25368() - 16);
            String primary = fitLabel(method_25369().getString(), textWidth, font);
            String secondary = fitLabel(this.secondaryMessage.getString(), textWidth, font);
            // For height 20 this gives top + 3, because (20 - 20) / 2 = 0 is raised to 3. For
            // height 36 it gives top + 8. The second line sits 11 px lower.
            int primaryY = top + Math.max(3, (method_25364() - 20) / 2);
            graphics.method_51433(font, primary, textLeft, primaryY, text, false);
            graphics.method_51433(font, secondary, textLeft, primaryY + 11, this.field_22763 ? 0xFF9FB0BF : TEXT_DISABLED, false);
        }
    }

    /**
     * Returns "" for a null label or no width, and returns the label unchanged if it fits.
     * Otherwise it trims the label to maxWidth minus the ellipsis width and appends the ellipsis.
     * If even the ellipsis does not fit, it returns "".
     */
    private static String fitLabel(String label, int maxWidth, class_327 font) {
        if (label == null || maxWidth <= 0) {
            return "";
        }
        if (font.method_1727(label) <= maxWidth) {
            return label;
        }
        String ellipsis = "\u2026";
        int budget = maxWidth - font.method_1727(ellipsis);
        if (budget <= 0) {
            return "";
        }
        return font.method_27523(label, budget) + ellipsis;
    }
}
