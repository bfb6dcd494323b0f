/*
 * Client-side store of server responses kept in static state. accept files each valid payload
 * under its request id and records it as the most recent one; find reads without removing, take
 * removes, and clear drops everything. The concurrent map and atomic reference let writers and
 * readers be on different threads.
 */
package com.melvavo.network;

import com.melvavo.network.payload.MelvaVoResponsePayload;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responses are kept by request id, so a slower older response cannot overwrite a
 * newer request. A small bounded cache protects the client from unbounded memory use.
 */
public final class ClientNetworkState {
    private static final int MAX_BUFFERED_RESPONSES = 64;

    private static final Map<String, MelvaVoResponsePayload> RESPONSES = new ConcurrentHashMap<>();
    private static final AtomicReference<MelvaVoResponsePayload> LATEST = new AtomicReference<>();

    private ClientNetworkState() {
    }

    public static void accept(MelvaVoResponsePayload payload) {
        // Payloads without a usable request id are dropped entirely, so they never become the
        // latest response either.
        if (payload == null || payload.requestId() == null || payload.requestId().isBlank()) {
            return;
        }
        // Reaching 64 stored responses clears the whole map when a new id arrives, instead of
        // evicting one entry. For example, the 65th distinct id leaves only itself stored. A
        // repeated id just replaces its own entry.
        if (RESPONSES.size() >= MAX_BUFFERED_RESPONSES && !RESPONSES.containsKey(payload.requestId())) {
            RESPONSES.clear();
        }
        RESPONSES.put(payload.requestId(), payload);
        LATEST.set(payload);
    }

    public static Optional<MelvaVoResponsePayload> find(String requestId) {
        return Optional.ofNullable(RESPONSES.get(requestId));
    }

    public static Optional<MelvaVoResponsePayload> latest() {
        return Optional.ofNullable(LATEST.get());
    }

    public static Optional<MelvaVoResponsePayload> take(String requestId) {
        // take leaves LATEST untouched, so latest can still return a response that was already
        // taken.
        return Optional.ofNullable(RESPONSES.remove(requestId));
    }

    public static void clear() {
        RESPONSES.clear();
        LATEST.set(null);
    }
}
