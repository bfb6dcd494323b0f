// Stand-in for Minecraft 1.21.1 (Mojang name DefaultedRegistry; intermediary twin class_7922): only what MelvaVo calls.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
