// Stand-in for Minecraft 1.21.1 (Mojang name net.minecraft.client.KeyMapping = class_304): only what MelvaVo calls.
// One key binding under both names: it extends its intermediary twin.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** A key mapping: its name, key and category, and the clicks not consumed yet. */
public class KeyMapping extends class_304 {
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        super(name, class_3675.class_307.values()[type.ordinal()], keyCode, category);
    }

    /** Consumes one click. */
    public boolean consumeClick() {
        return method_1436();
    }
}
