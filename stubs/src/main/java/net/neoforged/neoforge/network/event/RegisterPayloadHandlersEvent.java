// Stand-in for NeoForge 21.1 (RegisterPayloadHandlersEvent): only what MelvaVo calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired on the mod bus so mods can register their payload types. */
public class RegisterPayloadHandlersEvent extends Event {
    /** host side */
    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
