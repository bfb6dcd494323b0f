// Stand-in host (not a Minecraft type): the registry implementation behind class_2378 for MelvaVo's stand-in Minecraft 1.21.1.
package standin.registry;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;

/**
 * An ordered id <-> value registry with tags. Values are told apart by identity, as in the game.
 * The host registers entries with {@link #put} and tags with {@link #putTag}.
 */
public class StandinRegistry<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idByValue = new IdentityHashMap<>();
    private final Map<class_2960, List<class_6880<T>>> tags = new LinkedHashMap<>();

    public StandinRegistry(class_5321<? extends class_2378<T>> key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /** The registry's own key (its id in the registry of registries). */
    public class_5321<? extends class_2378<T>> key() {
        return key;
    }

    /** Registers a value; an id or a value can be registered once only. */
    public synchronized T put(class_2960 id, T value) {
        // Unlike the game's registry, which throws once frozen, this stub has no frozen state and
        // accepts new entries at any time.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "value");
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key.method_29177());
        }
        if (idByValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in registry " + key.method_29177()
                    + ": " + idByValue.get(value) + " and " + id);
        }
        byId.put(id, value);
        idByValue.put(value, id);
        return value;
    }

    /** The value registered under the id, or null. */
    public synchronized T get(class_2960 id) {
        return byId.get(id);
    }

    /** Sets (or replaces) the tag's members, in order. */
    public synchronized void putTag(class_2960 tagId, List<class_6880<T>> members) {
        tags.put(Objects.requireNonNull(tagId, "tagId"), List.copyOf(members));
    }

    /** Removes every tag (before the tags are read again on a data reload). */
    public synchronized void clearTags() {
        tags.clear();
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        return idByValue.get(value);
    }

    @Override
    public synchronized Set<class_2960> method_10235() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> entries = new LinkedHashSet<>();
        for (Map.Entry<class_2960, T> entry : byId.entrySet()) {
            entries.add(Map.entry(new class_5321<>(key.method_29177(), entry.getKey()), entry.getValue()));
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public synchronized Stream<Pair<class_6862<T>, class_6885.class_6888<T>>> method_40272() {
        List<Pair<class_6862<T>, class_6885.class_6888<T>>> pairs = new java.util.ArrayList<>();
        for (Map.Entry<class_2960, List<class_6880<T>>> tag : tags.entrySet()) {
            pairs.add(Pair.of(new class_6862<>(key, tag.getKey()), new class_6885.class_6888<>(tag.getValue())));
        }
        return pairs.stream();
    }
}
