// Stand-in for Minecraft 1.21.1 (Mojang name SmithingTrimRecipe; intermediary twin class_8062): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import standin.neoforge.HostRecipe;

/** A trim recipe: its output is the base item with a trim, so it has no fixed result item. */
public class SmithingTrimRecipe extends HostRecipe {
    /** host side */
    public SmithingTrimRecipe(RecipeType<?> type, RecipeSerializer<?> serializer,
            Ingredient template, Ingredient base, Ingredient addition) {
        super(type, serializer, new NonNullList<>(List.of(template, base, addition)), ItemStack.EMPTY, false);
    }
}
