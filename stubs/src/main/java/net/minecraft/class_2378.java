// Stand-in for Minecraft 1.21.1 (intermediary name class_2378 = Registry): only what MelvaVo calls.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/** A registry; the host's implementation is standin.registry.StandinRegistry. */
public interface class_2378<T> {
    /** getId: null when the value is not registered. */
    class_2960 method_10221(T value);

    /** getIds */
    Set<class_2960> method_10235();

    /** getEntrySet */
    Set<Map.Entry<class_5321<T>, T>> method_29722();

    /** streamTagsAndEntries */
    Stream<Pair<class_6862<T>, class_6885.class_6888<T>>> method_40272();
}
