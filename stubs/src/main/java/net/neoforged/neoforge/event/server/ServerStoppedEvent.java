// Stand-in for NeoForge 21.1 (ServerStoppedEvent): only what MelvaVo calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    /** host side */
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
