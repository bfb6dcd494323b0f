// Stand-in for Minecraft 1.21.1 (intermediary name class_8786 = RecipeEntry / RecipeHolder): only what MelvaVo calls.
package net.minecraft;

/** comp_1932() the recipe id, comp_1933() the recipe. */
public record class_8786<T extends class_1860<?>>(class_2960 comp_1932, T comp_1933) {
}
