// Stand-in for DataFixerUpper (com.mojang.datafixers, a library of Minecraft 1.21.1): only what MelvaVo calls.
package com.mojang.datafixers.util;

/** Two values held together. */
public class Pair<F, S> {
    /**
     * Lacks equals and hashCode, unlike DataFixerUpper's Pair.
     */
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
