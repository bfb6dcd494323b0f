// Stand-in for Minecraft 1.21.1 (Mojang name RecipeSerializer; intermediary twin class_1865): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

/** A recipe format; its id is its key in BuiltInRegistries.RECIPE_SERIALIZER. */
public interface RecipeSerializer<T extends Recipe<?>> {
}
