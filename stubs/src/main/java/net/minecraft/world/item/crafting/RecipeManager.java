// Stand-in for Minecraft 1.21.1 (Mojang name RecipeManager; intermediary twin class_1863): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    /** host side: an empty manager (before the first data load). */
    public RecipeManager() {
    }

    /** host side: replaces all recipes (a data load); a later recipe with the same id wins. */
    public synchronized void replaceRecipes(Collection<RecipeHolder<?>> newRecipes) {
        recipes.clear();
        for (RecipeHolder<?> holder : newRecipes) {
            recipes.put(holder.id(), holder);
        }
    }

    public synchronized Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes.values());
    }
}
