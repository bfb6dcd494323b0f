// Stand-in for Minecraft 1.21.1 (Mojang name RecipeType; intermediary twin class_3956): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

/** A recipe kind; its id is its key in BuiltInRegistries.RECIPE_TYPE. */
public interface RecipeType<T extends Recipe<?>> {
}
