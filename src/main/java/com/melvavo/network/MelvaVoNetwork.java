/*
 * Registers two custom payloads under protocol version 4, a client-to-server request and a
 * server-to-client response, and bridges both to MelvaVoNetworkLogic. On the client, a request is
 * built by the logic class and sent, and its id is returned so the caller can match the later
 * response. On the server, the request is processed asynchronously and the response goes back to
 * the same player. Responses arriving on the client are handed back to the logic class.
 */
package com.melvavo.network;

import com.melvavo.core.MelvaVoLog;
import com.melvavo.network.payload.MelvaVoRequestPayload;
import com.melvavo.network.payload.MelvaVoResponsePayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MelvaVoNetwork {
    public static final String PROTOCOL_VERSION = "4";

    private MelvaVoNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets a client or server without this mod still connect; the payloads only
        // flow when both sides registered them.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
        registrar.playToServer(MelvaVoRequestPayload.TYPE, MelvaVoRequestPayload.STREAM_CODEC, MelvaVoNetwork::handleRequest);
        registrar.playToClient(MelvaVoResponsePayload.TYPE, MelvaVoResponsePayload.STREAM_CODEC, MelvaVoNetwork::handleResponse);
    }

    public static String requestFromServer(NetworkRequestType type, String query, int page, int pageSize) {
        MelvaVoRequestPayload payload = MelvaVoNetworkLogic.newRequest(type, query, page, pageSize);
        PacketDistributor.sendToServer(payload);
        // Returns the id carried in the sent payload, so the caller can correlate it with the
        // response.
        return payload.requestId();
    }

    public static void clearServerState() { MelvaVoNetworkLogic.clearServerState(); }

    private static void handleRequest(MelvaVoRequestPayload payload, IPayloadContext context) {
        // Requests whose context has no server player are ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;
        // The server is captured before the async work so the completion callback can hop back
        // onto the server thread.
        var server = player.getServer();
        MelvaVoNetworkLogic.handleRequestAsync(payload, player).whenComplete((response, throwable) -> {
            // A failure or a null response is only logged, and the client receives no reply for
            // that request id.
            if (throwable != null || response == null) {
                MelvaVoLog.LOGGER.error("MelvaVo NeoForge network request failed asynchronously", throwable);
                return;
            }
            // Send on the server thread when available.
            Runnable send = () -> PacketDistributor.sendToPlayer(player, response);
            // Without a server reference, the send runs on whichever thread completed the future.
            if (server != null) server.execute(send);
            else send.run();
        });
    }

    private static void handleResponse(MelvaVoResponsePayload payload, IPayloadContext context) {
        MelvaVoNetworkLogic.handleResponse(payload);
    }
}
