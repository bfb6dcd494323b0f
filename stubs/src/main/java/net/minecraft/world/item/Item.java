// Stand-in for Minecraft 1.21.1 (Mojang name Item; intermediary twin class_1792): only what MelvaVo calls.
package net.minecraft.world.item;

/** An item type; its id is its key in BuiltInRegistries.ITEM. */
public class Item {
    /** host side */
    public Item() {
    }
}
