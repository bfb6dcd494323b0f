// Stand-in for Minecraft 1.21.1 (Mojang name ResourceManager; intermediary twin class_3300): only what MelvaVo calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every pack's copy of this resource, lowest priority first (empty when no pack has it). */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The stacks of all resources under {@code folder/} whose id passes {@code filter}, sorted by id. */
    Map<ResourceLocation, List<Resource>> listResourceStacks(String folder, Predicate<ResourceLocation> filter);
}
