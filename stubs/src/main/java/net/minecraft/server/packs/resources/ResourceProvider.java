// Stand-in for Minecraft 1.21.1 (Mojang name ResourceProvider; intermediary twin class_5912): only what MelvaVo calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
