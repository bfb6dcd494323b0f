// Stand-in for Minecraft 1.21.1 (intermediary name class_1856 = Ingredient): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * An ingredient: a list of entries (an item, or a tag resolved to its items), each giving its matching stacks.
 * No entries is the explicitly empty ingredient; entries that give no stack (an empty tag) leave it unresolved.
 */
public final class class_1856 {
    private final List<List<class_1799>> entries;

    // host side: the entries in order, each with the stacks it matches.
    public class_1856(List<List<class_1799>> entries) {
        List<List<class_1799>> copy = new ArrayList<>();
        for (List<class_1799> entry : entries) {
            copy.add(List.copyOf(entry));
        }
        this.entries = List.copyOf(copy);
    }

    /** isEmpty: the ingredient has no entries. */
    public boolean method_8103() {
        return entries.isEmpty();
    }

    /** getMatchingStacks */
    public class_1799[] method_8105() {
        List<class_1799> stacks = new ArrayList<>();
        for (List<class_1799> entry : entries) {
            stacks.addAll(entry);
        }
        return stacks.toArray(new class_1799[0]);
    }
}
