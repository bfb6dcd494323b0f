// Stand-in for Minecraft 1.21.1 (intermediary name class_304 = KeyBinding / KeyMapping): only what MelvaVo calls.
package net.minecraft;

/** A key binding: its name, key and category, and the clicks not consumed yet. */
public class class_304 {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clicks;

    /**
     * type is ignored and nothing is registered, unlike the game.
     */
    public class_304(String name, class_3675.class_307 type, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** wasPressed: consumes one click */
    public synchronized boolean method_1436() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    // host side: the launcher routes a press of this binding's key here
    public synchronized void press() {
        clicks++;
    }

    // host side: the binding's translation key, key code and category
    public String name() {
        return name;
    }

    public int keyCode() {
        return keyCode;
    }

    public String category() {
        return category;
    }
}
