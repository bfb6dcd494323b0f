// Stand-in for Minecraft 1.21.1 (Mojang name RegistryAccess; intermediary twin class_5455): only what MelvaVo calls.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Stream<RegistryAccess.RegistryEntry<?>> registries();

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }
}
