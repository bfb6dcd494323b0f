// Stand-in host (not a Minecraft type): the one registry implementation behind the Mojang-named Registry /
// DefaultedRegistry stand-ins (Minecraft 1.21.1). The launcher fills it.
package standin.neoforge;

import com.mojang.datafixers.util.Pair;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** An ordered id <-> value map plus the registry's tags. */
public final class HostRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new LinkedHashMap<>();

    public HostRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The key of this registry (its entry in the root registry). */
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry; an id or a value can be registered only once. */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + byValue.get(value) + " in registry " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The value registered under {@code id}, or null. */
    public synchronized T get(ResourceLocation id) {
        // An unknown id gives null here, while Minecraft's defaulted registries return their
        // default value.
        return byId.get(id);
    }

    /** Replaces all tags of this registry (a data reload binds them again). */
    public synchronized void bindTags(Map<TagKey<T>, List<T>> newTags) {
        tags.clear();
        newTags.forEach((tag, members) -> tags.put(tag, List.copyOf(members)));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        byId.forEach((id, value) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, id), value)));
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        // An unregistered value gives null here, not the default key as in Minecraft's defaulted
        // registries.
        return byValue.get(value);
    }

    @Override
    public synchronized Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        List<Pair<TagKey<T>, HolderSet.Named<T>>> result = new ArrayList<>(tags.size());
        tags.forEach((tag, members) -> {
            List<Holder<T>> holders = new ArrayList<>(members.size());
            for (T member : members) {
                holders.add(() -> member);
            }
            result.add(Pair.of(tag, new HolderSet.Named<>(tag, holders)));
        });
        return result.stream();
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
