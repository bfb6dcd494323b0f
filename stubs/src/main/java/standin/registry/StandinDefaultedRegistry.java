// Stand-in host (not a Minecraft type): the defaulted registry behind class_7922 for MelvaVo's stand-in Minecraft 1.21.1.
package standin.registry;

import java.util.Objects;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7922;

/** A registry whose getId answers the default id for a value that is not registered, as the game's does. */
public class StandinDefaultedRegistry<T> extends StandinRegistry<T> implements class_7922<T> {
    private final class_2960 defaultId;

    public StandinDefaultedRegistry(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        super(key);
        this.defaultId = Objects.requireNonNull(defaultId, "defaultId");
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id != null ? id : defaultId;
    }
}
