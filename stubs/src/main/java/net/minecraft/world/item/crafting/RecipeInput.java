// Stand-in for Minecraft 1.21.1 (Mojang name RecipeInput; intermediary twin class_9695): only what MelvaVo calls.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
