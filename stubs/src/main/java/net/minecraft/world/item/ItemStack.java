// Stand-in for Minecraft 1.21.1 (Mojang name ItemStack; intermediary twin class_1799): only what MelvaVo calls.
package net.minecraft.world.item;

public final class ItemStack {
    /** host side: the empty stack. */
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    /** host side */
    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        // This stub marks an empty stack with a null item; Minecraft uses air.
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }
}
