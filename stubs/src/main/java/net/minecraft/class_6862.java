// Stand-in for Minecraft 1.21.1 (intermediary name class_6862 = TagKey): only what MelvaVo calls.
package net.minecraft;

/** A tag of a registry: comp_327() is the tag id; registry() (host side) the key of its registry. */
public record class_6862<T>(class_5321<? extends class_2378<T>> registry, class_2960 comp_327) {
}
