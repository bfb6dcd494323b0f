// Stand-in for Minecraft 1.21.1 (intermediary name class_2371 = DefaultedList / NonNullList): only what MelvaVo calls.
package net.minecraft;

import java.util.AbstractList;
import java.util.List;

/** A list without null elements. */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> elements;

    // host side: the elements (none may be null).
    public class_2371(List<E> elements) {
        this.elements = List.copyOf(elements);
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
