/*
 * Fabric client side of the channel. registerClient routes incoming response payloads into
 * MelvaVoNetworkLogic.handleResponse. requestFromServer builds a request, sends it, and returns
 * its id for later lookup in ClientNetworkState; it has the same shape as
 * ClientNetworkTransport.Sender.
 */
package com.melvavo.network;

import com.melvavo.network.payload.MelvaVoRequestPayload;
import com.melvavo.network.payload.MelvaVoResponsePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class FabricMelvaVoClientNetwork {
    private FabricMelvaVoClientNetwork() {
    }

    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(
                MelvaVoResponsePayload.TYPE,
                (payload, context) -> MelvaVoNetworkLogic.handleResponse(payload)
        );
    }

    public static String requestFromServer(NetworkRequestType type, String query, int page, int pageSize) {
        // If the connection cannot carry the request type, sending is refused with an error that
        // names protocol version 4.
        if (!ClientPlayNetworking.canSend(MelvaVoRequestPayload.TYPE)) {
            throw new IllegalStateException(
                    "Connected server does not advertise MelvaVo protocol "
                            + MelvaVoNetworkProtocol.PROTOCOL_VERSION + '.'
            );
        }
        MelvaVoRequestPayload payload = MelvaVoNetworkLogic.newRequest(type, query, page, pageSize);
        ClientPlayNetworking.send(payload);
        // The reply arrives later through the receiver, so only the id is returned. newRequest
        // throws if networking is disabled in config.
        return payload.requestId();
    }
}
