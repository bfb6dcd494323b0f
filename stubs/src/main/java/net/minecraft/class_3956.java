// Stand-in for Minecraft 1.21.1 (intermediary name class_3956 = RecipeType): only what MelvaVo calls.
package net.minecraft;

/** A recipe type: an identity, registered under its id in class_7923.field_41188. */
public interface class_3956<T extends class_1860<?>> {
}
