// Stand-in for NeoForge 21.1 (PacketDistributor): only what MelvaVo calls.
// Payloads are the intermediary class_8710 (CustomPacketPayload).
package net.neoforged.neoforge.network;

import net.minecraft.class_8710;
import net.minecraft.server.level.ServerPlayer;
import standin.neoforge.NeoNetwork;

/** Sends payloads over the live connection (the launcher's transport). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(class_8710 payload, class_8710... payloads) {
        NeoNetwork.Connection connection = live();
        connection.sendToServer(payload);
        for (class_8710 more : payloads) {
            connection.sendToServer(more);
        }
    }

    public static void sendToPlayer(ServerPlayer player, class_8710 payload, class_8710... payloads) {
        NeoNetwork.Connection connection = live();
        connection.sendToPlayer(player, payload);
        for (class_8710 more : payloads) {
            connection.sendToPlayer(player, more);
        }
    }

    private static NeoNetwork.Connection live() {
        NeoNetwork.Connection connection = NeoNetwork.connection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send a payload: there is no connection");
        }
        return connection;
    }
}
