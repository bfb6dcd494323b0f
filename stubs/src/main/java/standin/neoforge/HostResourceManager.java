// Stand-in host (not a Minecraft type): the ResourceManager of the stand-in Minecraft 1.21.1 (Mojang names).
// The launcher fills it from the selected packs, lowest priority first.
package standin.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Resource id -> ordered stack of the packs' copies; the top (last) copy is the one in effect. */
public final class HostResourceManager implements ResourceManager {
    private final Map<ResourceLocation, List<Resource>> stacks = new HashMap<>();

    /** Puts a pack's copy on top of the stack of {@code id}; add packs lowest priority first. */
    public synchronized void add(ResourceLocation id, Resource resource) {
        stacks.computeIfAbsent(id, ignored -> new ArrayList<>()).add(resource);
    }

    /** Forgets every resource (before a reload fills it again). */
    public synchronized void clear() {
        stacks.clear();
    }

    @Override
    public synchronized Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = stacks.get(location);
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public synchronized List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = stacks.get(location);
        return stack == null ? List.of() : List.copyOf(stack);
    }

    @Override
    public synchronized Map<ResourceLocation, List<Resource>> listResourceStacks(String folder,
            Predicate<ResourceLocation> filter) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        Map<ResourceLocation, List<Resource>> result = new TreeMap<>();
        stacks.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && !stack.isEmpty() && filter.test(id)) {
                result.put(id, List.copyOf(stack));
            }
        });
        return result;
    }
}
