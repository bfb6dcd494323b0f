// Stand-in for Minecraft 1.21.1 (Mojang name HolderSet; intermediary twin class_6885): only what MelvaVo calls.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    /** The members of one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        /** host side: a tag and its resolved members, in order. */
        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        /** host side */
        public TagKey<T> key() {
            return key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }
    }
}
