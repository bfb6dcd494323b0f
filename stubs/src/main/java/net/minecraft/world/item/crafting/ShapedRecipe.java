// Stand-in for Minecraft 1.21.1 (Mojang name ShapedRecipe; intermediary twin class_1869): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements Recipe<RecipeInput> {
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** host side: a width x height pattern, ingredients row by row (Ingredient.EMPTY for a blank cell). */
    public ShapedRecipe(RecipeType<?> type, RecipeSerializer<?> serializer, int width, int height,
            NonNullList<Ingredient> ingredients, ItemStack result) {
        this.type = type;
        this.serializer = serializer;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializer;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }
}
