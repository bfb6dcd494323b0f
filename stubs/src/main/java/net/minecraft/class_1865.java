// Stand-in for Minecraft 1.21.1 (intermediary name class_1865 = RecipeSerializer): only what MelvaVo calls.
package net.minecraft;

/** A recipe serializer: an identity, registered under its id in class_7923.field_41189. */
public interface class_1865<T extends class_1860<?>> {
}
