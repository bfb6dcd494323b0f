// Stand-in for Minecraft 1.21.1 + NeoForge 21.1 (Mojang name Ingredient; intermediary twin class_1856): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    /** host side: the explicitly empty ingredient (no accepted values at all, e.g. a blank slot). */
    public static final Ingredient EMPTY = new Ingredient(true, List.of());

    private final boolean noValues;
    private final List<ItemStack> items;

    private Ingredient(boolean noValues, List<ItemStack> items) {
        this.noValues = noValues;
        this.items = List.copyOf(items);
    }

    /** host side: an ingredient with at least one value (items or tags) resolving to these stacks (maybe none). */
    public static Ingredient of(List<ItemStack> matchingStacks) {
        return new Ingredient(false, matchingStacks);
    }

    public boolean isEmpty() {
        return noValues;
    }

    /** No stack matches (an unresolved or empty tag, or the empty ingredient). */
    public boolean hasNoItems() {
        return items.isEmpty();
    }

    public ItemStack[] getItems() {
        return items.toArray(new ItemStack[0]);
    }
}
