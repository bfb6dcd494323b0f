// Stand-in for Minecraft 1.21.1 (intermediary name class_339 = ClickableWidget / AbstractWidget): only what MelvaVo calls.
package net.minecraft;

/** A widget with bounds, a message, active/visible flags, focus and a tooltip. */
public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private boolean focused;
    private boolean hovered;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    @Override
    public int method_25368() {
        return width;
    }

    @Override
    public int method_25364() {
        return height;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** isSelected: hovered (at the last render) or focused */
    public boolean method_25367() {
        return hovered || focused;
    }

    /** setTooltip */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    // host side: the tooltip set by method_47400, or null
    public class_7919 tooltip() {
        return tooltip;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        // Unlike the game, the tooltip set by method_47400 is never drawn here.
        hovered = isInside(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget: draws the widget (called by render while visible) */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound here, unlike the game, which plays one before onClick.
        if (field_22763 && field_22764 && button == 0 && isInside(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** onClick: a left click landed on this active, visible widget */
    protected void method_25348(double mouseX, double mouseY) {
    }

    /**
     * Same bounds test as the game's, but the stub's bounds never change after construction.
     */
    private boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
