// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registers a mod's key bindings with the client. */
public final class KeyBindingHelper {
    private static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    /** Adds the binding to the client's bindings and returns it; the same binding cannot be added twice. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        Objects.requireNonNull(keyBinding, "keyBinding");
        // Unlike Fabric, another binding with the same id passes.
        if (KEY_BINDINGS.stream().anyMatch(existing -> existing == keyBinding)) {
            throw new IllegalArgumentException("Attempted to register a key binding twice");
        }
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }

    /** host side: the bindings registered so far, in order. */
    public static List<class_304> getKeyBindings() {
        return List.copyOf(KEY_BINDINGS);
    }
}
