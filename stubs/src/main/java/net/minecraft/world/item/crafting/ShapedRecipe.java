// Stand-in for Minecraft 1.21.1 (Mojang name ShapedRecipe; intermediary twin class_1869): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import standin.neoforge.HostRecipe;

public class ShapedRecipe extends HostRecipe {
    private final int width;
    private final int height;

    /** host side: a width x height pattern, ingredients row by row (Ingredient.EMPTY for a blank cell). */
    public ShapedRecipe(RecipeType<?> type, RecipeSerializer<?> serializer, int width, int height,
            NonNullList<Ingredient> ingredients, ItemStack result) {
        super(type, serializer, ingredients, result, false);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
