// Stand-in host (not a Minecraft type): the frozen registry manager behind class_5455.class_6890 for MelvaVo's stand-in Minecraft 1.21.1.
package standin.registry;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_5455;

/** A fixed set of registries (the server's dynamic registries); the host builds a new one per data load. */
public final class StandinRegistryManager implements class_5455.class_6890 {
    private final List<class_5455.class_6892<?>> entries;

    public StandinRegistryManager(Collection<? extends class_5455.class_6892<?>> entries) {
        this.entries = List.copyOf(entries);
    }

    @Override
    public Stream<class_5455.class_6892<?>> method_40311() {
        return entries.stream();
    }
}
