// Stand-in host (not a Minecraft type): the RegistryAccess.Frozen of the stand-in Minecraft 1.21.1 server
// (Mojang names). The launcher adds the registries the server holds.
package standin.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public final class HostRegistryAccess implements RegistryAccess.Frozen {
    private final List<RegistryAccess.RegistryEntry<?>> entries = new ArrayList<>();

    /** Adds a registry; entries stream in the order they were added. */
    public synchronized <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        entries.add(new RegistryAccess.RegistryEntry<>(key, registry));
    }

    /** Adds a host registry under its own key. */
    public <T> void add(HostRegistry<T> registry) {
        add(registry.key(), registry);
    }

    @Override
    public synchronized Stream<RegistryAccess.RegistryEntry<?>> registries() {
        return List.copyOf(entries).stream();
    }
}
