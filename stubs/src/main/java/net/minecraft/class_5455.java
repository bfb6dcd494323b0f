// Stand-in for Minecraft 1.21.1 (intermediary name class_5455 = DynamicRegistryManager / RegistryAccess): only what MelvaVo calls.
package net.minecraft;

import java.util.stream.Stream;

/** The host's implementation is standin.registry.StandinRegistryManager. */
public interface class_5455 extends class_7225.class_7874 {
    /** streamAllRegistries */
    Stream<class_6892<?>> method_40311();

    /** Immutable / Frozen */
    interface class_6890 extends class_5455 {
    }

    /** Entry / RegistryEntry: comp_350() the registry's key, comp_351() the registry. */
    record class_6892<T>(class_5321<? extends class_2378<T>> comp_350, class_2378<T> comp_351) {
    }
}
