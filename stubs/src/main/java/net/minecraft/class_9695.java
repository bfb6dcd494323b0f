// Stand-in for Minecraft 1.21.1 (intermediary name class_9695 = RecipeInput): only what MelvaVo calls.
package net.minecraft;

public interface class_9695 {
}
