// Stand-in for Minecraft 1.21.1 (Mojang name NonNullList; intermediary twin class_2371): only what MelvaVo calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Read-only, unlike the game's NonNullList: set and add throw here.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> elements;

    /** host side: a list of the given elements (none may be null). */
    public NonNullList(List<E> elements) {
        List<E> copy = new ArrayList<>(elements.size());
        for (E element : elements) {
            copy.add(Objects.requireNonNull(element, "NonNullList element"));
        }
        this.elements = copy;
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
