// Stand-in for Minecraft 1.21.1 (Mojang name net.minecraft.client.KeyMapping = class_304): only what MelvaVo calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A key mapping: its name, key and category, and the clicks not consumed yet. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Consumes one click. */
    public synchronized boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    // host side: the launcher routes a press of this mapping's key here
    public synchronized void press() {
        clicks++;
    }

    // host side: the mapping's translation key, key type, key code and category
    public String name() {
        return name;
    }

    public InputConstants.Type type() {
        return type;
    }

    public int keyCode() {
        return keyCode;
    }

    public String category() {
        return category;
    }
}
