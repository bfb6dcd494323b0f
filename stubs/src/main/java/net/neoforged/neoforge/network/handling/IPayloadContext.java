// Stand-in for NeoForge 21.1 (IPayloadContext): only what MelvaVo calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival. */
public interface IPayloadContext {
    /** The player of the connection: the sender on the server, the local player on the client. */
    Player player();
}
