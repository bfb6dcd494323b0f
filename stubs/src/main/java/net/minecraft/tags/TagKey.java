// Stand-in for Minecraft 1.21.1 (Mojang name TagKey; intermediary twin class_6862): only what MelvaVo calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
}
