// Stand-in for Minecraft 1.21.1 + NeoForge 21.1 (Mojang name Recipe; intermediary twin class_1860): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    NonNullList<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    boolean isSpecial();

    /** Incomplete: no ingredients at all, or a non-blank ingredient that no item matches. */
    default boolean isIncomplete() {
        NonNullList<Ingredient> ingredients = getIngredients();
        if (ingredients.isEmpty()) {
            return true;
        }
        for (Ingredient ingredient : ingredients) {
            if (!ingredient.isEmpty() && ingredient.hasNoItems()) {
                return true;
            }
        }
        return false;
    }
}
