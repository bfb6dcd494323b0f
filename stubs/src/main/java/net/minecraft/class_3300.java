// Stand-in for Minecraft 1.21.1 (intermediary name class_3300 = ResourceManager): only what MelvaVo calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The host's implementation is standin.server.StandinResourceManager. */
public interface class_3300 extends class_5912 {
    /** getAllResources: the id's stack, bottom pack first. */
    List<class_3298> method_14489(class_2960 id);

    /** findAllResources: the stacks of every id under the folder that the filter accepts. */
    Map<class_2960, List<class_3298>> method_41265(String folder, Predicate<class_2960> filter);
}
