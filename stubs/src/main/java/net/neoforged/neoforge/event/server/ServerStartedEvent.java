// Stand-in for NeoForge 21.1 (ServerStartedEvent): only what MelvaVo calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has started and is about to run its first tick. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    /** host side */
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
