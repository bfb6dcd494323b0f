// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Completions for a typed line: each one replaces the text from {@link #getStart()} to the end of the line. */
public class Suggestions {
    private final int start;
    private final List<String> list;

    Suggestions(int start, Collection<String> texts) {
        List<String> sorted = new ArrayList<>(texts);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        this.start = start;
        this.list = List.copyOf(sorted);
    }

    /** host side: position in the typed line where the completions start. */
    public int getStart() {
        return start;
    }

    /** host side: the completion texts, sorted. */
    public List<String> getList() {
        return list;
    }

    /**
     * host side: joins completions of one line that start at different positions; each one is widened
     * to the earliest start by prefixing the typed text in between. The collection must not be empty.
     */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        // Brigadier returns empty suggestions for an empty collection; this throws.
        int start = all.stream().mapToInt(Suggestions::getStart).min().orElseThrow();
        Set<String> texts = new LinkedHashSet<>();
        for (Suggestions suggestions : all) {
            String prefix = input.substring(start, suggestions.start);
            for (String text : suggestions.list) {
                texts.add(prefix + text);
            }
        }
        return new Suggestions(start, texts);
    }
}
