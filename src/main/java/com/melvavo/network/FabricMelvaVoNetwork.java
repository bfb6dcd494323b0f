/*
 * Fabric server wiring. registerCommon registers both payload types with their codecs, then
 * registers a server receiver. The receiver hands each request to
 * MelvaVoNetworkLogic.handleRequestAsync and sends the resulting response back once it completes.
 * clearServerState passes through to the shared logic.
 */
package com.melvavo.network;

import com.melvavo.core.MelvaVoLog;
import com.melvavo.network.payload.MelvaVoRequestPayload;
import com.melvavo.network.payload.MelvaVoResponsePayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public final class FabricMelvaVoNetwork {
    private FabricMelvaVoNetwork() {
    }

    public static void registerCommon() {
        PayloadTypeRegistry.playC2S().register(
                MelvaVoRequestPayload.TYPE,
                MelvaVoRequestPayload.STREAM_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
                MelvaVoResponsePayload.TYPE,
                MelvaVoResponsePayload.STREAM_CODEC
        );

        ServerPlayNetworking.registerGlobalReceiver(
                MelvaVoRequestPayload.TYPE,
                (payload, context) -> {
                    // Clients that cannot receive responses get no reply at all. Their request is
                    // only logged and never reaches the request logic, so it uses no rate quota.
                    if (!ServerPlayNetworking.canSend(context.player(), MelvaVoResponsePayload.TYPE)) {
                        MelvaVoLog.LOGGER.warn(
                                "Ignoring MelvaVo request because client does not advertise response protocol {}",
                                MelvaVoNetworkProtocol.PROTOCOL_VERSION
                        );
                        return;
                    }
                    MinecraftServer server = context.player().method_5682();
                    MelvaVoNetworkLogic.handleRequestAsync(payload, context.player())
                            .whenComplete((response, throwable) -> {
                                // A failed future or a null response is only logged and nothing is
                                // sent, so the client gets no error payload in that case.
                                if (throwable != null || response == null) {
                                    MelvaVoLog.LOGGER.error(
                                            "MelvaVo Fabric network request failed asynchronously",
                                            throwable
                                    );
                                    return;
                                }
                                // canSend is checked again because the player may have left while
                                // a search was running.
                                Runnable send = () -> {
                                    if (ServerPlayNetworking.canSend(context.player(), MelvaVoResponsePayload.TYPE)) {
                                        ServerPlayNetworking.send(context.player(), response);
                                    }
                                };
                                // Completion can happen on a search worker thread, so sending is
                                // queued onto the server through execute. When there is no server,
                                // sending runs inline.
                                if (server != null) {
                                    server.execute(send);
                                } else {
                                    send.run();
                                }
                            });
                }
        );
    }

    public static void clearServerState() {
        MelvaVoNetworkLogic.clearServerState();
    }
}
