// Stand-in for Minecraft 1.21.1 (Mojang name SmithingTrimRecipe; intermediary twin class_8062): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A trim recipe: its output is the base item with a trim, so it has no fixed result item. */
public class SmithingTrimRecipe implements Recipe<RecipeInput> {
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;
    private final NonNullList<Ingredient> ingredients;

    /** host side */
    public SmithingTrimRecipe(RecipeType<?> type, RecipeSerializer<?> serializer,
            Ingredient template, Ingredient base, Ingredient addition) {
        this.type = type;
        this.serializer = serializer;
        this.ingredients = new NonNullList<>(List.of(template, base, addition));
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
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
