// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/** Server start and stop events. */
public final class ServerLifecycleEvents {
    /** Before the server loads its worlds. */
    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class,
            callbacks -> server -> {
                for (ServerStarting callback : callbacks) {
                    callback.onServerStarting(server);
                }
            });

    /** When the server is ready to tick. */
    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
            callbacks -> server -> {
                for (ServerStarted callback : callbacks) {
                    callback.onServerStarted(server);
                }
            });

    /** After the server has shut down. */
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class,
            callbacks -> server -> {
                for (ServerStopped callback : callbacks) {
                    callback.onServerStopped(server);
                }
            });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
