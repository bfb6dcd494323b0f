// Stand-in for NeoForge 21.1 (RegisterKeyMappingsEvent): only what MelvaVo calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus so mods can add their key mappings. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    /** host side */
    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        synchronized (keyMappings) {
            keyMappings.add(key);
        }
    }

    /** host side: the key mappings registered, in order. */
    public List<KeyMapping> getKeyMappings() {
        synchronized (keyMappings) {
            return List.copyOf(keyMappings);
        }
    }
}
