// Stand-in for Minecraft 1.21.1 (intermediary name class_437 = Screen): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // host side: lays the screen out for the client at the given gui size (what setScreen does)
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25395(null);
        children.clear();
        drawables.clear();
        method_25426();
    }

    // host side: the screen's title (getTitle), for the launcher's console
    public class_2561 method_25440() {
        return field_22785;
    }

    /** init: the screen adds its widgets here */
    protected void method_25426() {
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        children.add(widget);
        drawables.add(widget);
        return widget;
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return Collections.unmodifiableList(children);
    }

    /** render: the background, then the widgets */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** mouseClicked: offered to the children, topmost first; the one that takes it gets the focus */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : topmostFirst()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /** keyPressed: Escape closes the screen, other keys go to the focused child */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Unlike the game, Escape always closes here, and Tab and arrow keys never move the focus.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        class_364 focused = method_25399();
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** mouseScrolled: offered to the children, topmost first */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The game offers a scroll only to the first child under the mouse; here every child gets
        // it.
        for (class_364 child : topmostFirst()) {
            if (child.method_25401(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    /** tick */
    public void method_25393() {
    }

    /** close */
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /**
     * Last-added first; the game's click handling tries the children in the order they were added.
     */
    private List<class_364> topmostFirst() {
        List<class_364> order = new ArrayList<>(children);
        Collections.reverse(order);
        return order;
    }
}
