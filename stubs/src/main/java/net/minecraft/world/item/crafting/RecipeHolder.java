// Stand-in for Minecraft 1.21.1 (Mojang name RecipeHolder; intermediary twin class_8786): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
