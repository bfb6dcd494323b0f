// Stand-in for Minecraft 1.21.1 (intermediary name class_5321 = RegistryKey / ResourceKey): only what MelvaVo calls.
package net.minecraft;

import java.util.Objects;

public final class class_5321<T> {
    private final class_2960 registryId;
    private final class_2960 location;

    // host side: the key of the entry `location` in the registry `registryId` (for a registry's own key, the
    // registry id is minecraft:root).
    public class_5321(class_2960 registryId, class_2960 location) {
        this.registryId = Objects.requireNonNull(registryId, "registryId");
        this.location = Objects.requireNonNull(location, "location");
    }

    /** getValue */
    public class_2960 method_29177() {
        return location;
    }

    // host side
    public class_2960 registryId() {
        return registryId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5321<?> key && registryId.equals(key.registryId) && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return 31 * registryId.hashCode() + location.hashCode();
    }
}
