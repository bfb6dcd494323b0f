// Stand-in for NeoForge 21.1 (ClientPlayerNetworkEvent): only what MelvaVo calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired on NeoForge.EVENT_BUS when the local player joins or leaves a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** The local player connected (host side: posted by the launcher). */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        /**
         * Unlike NeoForge's event, this carries no player or connection.
         */
        public LoggingIn() {
        }
    }

    /** The local player disconnected (host side: posted by the launcher). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
