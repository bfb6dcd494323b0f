// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Events of the client's connection to a server. */
public final class ClientPlayConnectionEvents {
    /** When the client leaves the server. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, client) -> {
                for (Disconnect callback : callbacks) {
                    callback.onPlayDisconnect(handler, client);
                }
            });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
