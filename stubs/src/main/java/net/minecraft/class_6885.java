// Stand-in for Minecraft 1.21.1 (intermediary name class_6885 = RegistryEntryList / HolderSet): only what MelvaVo calls.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public interface class_6885<T> {
    /** stream */
    Stream<class_6880<T>> method_40239();

    /** Named: the members of one tag. */
    class class_6888<T> implements class_6885<T> {
        private final List<class_6880<T>> contents;

        // host side: the tag's members in order.
        public class_6888(List<class_6880<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public Stream<class_6880<T>> method_40239() {
            return contents.stream();
        }
    }
}
