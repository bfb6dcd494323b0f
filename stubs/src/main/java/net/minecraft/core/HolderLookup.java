// Stand-in for Minecraft 1.21.1 (Mojang name HolderLookup; intermediary twin class_7225): only what MelvaVo calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Lookup of all registries (what recipes need to build their result). */
    interface Provider {
    }
}
