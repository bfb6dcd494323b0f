// Stand-in host (not a Minecraft type): the resource manager (class_3300) of MelvaVo's stand-in Minecraft 1.21.1.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Resources by id, each id with its stack of resources from the selected packs, bottom pack first
 * (the top one wins). The host adds the resources of the packs from the bottom pack up.
 */
public final class StandinResourceManager implements class_3300 {
    private final Map<class_2960, List<class_3298>> stacks = new LinkedHashMap<>();

    public StandinResourceManager() {
    }

    /** Puts the resource on top of the id's stack. */
    public synchronized void add(class_2960 id, class_3298 resource) {
        Objects.requireNonNull(resource, "resource");
        stacks.computeIfAbsent(Objects.requireNonNull(id, "id"), ignored -> new ArrayList<>()).add(resource);
    }

    @Override
    public synchronized Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> stack = stacks.get(id);
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public synchronized List<class_3298> method_14489(class_2960 id) {
        List<class_3298> stack = stacks.get(id);
        return stack == null ? List.of() : List.copyOf(stack);
    }

    @Override
    public synchronized Map<class_2960, List<class_3298>> method_41265(String folder, Predicate<class_2960> filter) {
        String prefix = folder + "/";
        Map<class_2960, List<class_3298>> found = new TreeMap<>();
        for (Map.Entry<class_2960, List<class_3298>> entry : stacks.entrySet()) {
            class_2960 id = entry.getKey();
            if (id.method_12832().startsWith(prefix) && filter.test(id)) {
                found.put(id, List.copyOf(entry.getValue()));
            }
        }
        return found;
    }
}
