// Stand-in for Minecraft 1.21.1 (Mojang name Registry; intermediary twin class_2378): only what MelvaVo calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    ResourceLocation getKey(T value);

    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();

    Set<ResourceLocation> keySet();
}
