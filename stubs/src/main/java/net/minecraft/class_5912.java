// Stand-in for Minecraft 1.21.1 (intermediary name class_5912 = ResourceFactory / ResourceProvider): only what MelvaVo calls.
package net.minecraft;

import java.util.Optional;

public interface class_5912 {
    /** getResource: the top resource of the id's stack. */
    Optional<class_3298> method_14486(class_2960 id);
}
