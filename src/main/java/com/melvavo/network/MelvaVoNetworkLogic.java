/*
 * Request logic shared by client and server. newRequest builds outgoing payloads.
 * handleRequestAsync checks a received request through prepare, then answers at once or, for
 * searches, runs NetworkResponseService on the worker pool. handleResponse stores replies on the
 * client. Rejections do not throw; they come back as error payloads whose status holds a short
 * code.
 */
package com.melvavo.network;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.network.payload.MelvaVoRequestPayload;
import com.melvavo.network.payload.MelvaVoResponsePayload;
import com.melvavo.server.ServerAccessLevel;
import com.melvavo.server.ServerPermissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_3222;

/**
 * Loader-neutral request validation and dispatch. Search requests run on a small
 * bounded worker pool; every other request is answered directly.
 */
public final class MelvaVoNetworkLogic {
    /**
     * Numbers outgoing requests; it is shared by all callers, so ids stay unique within the
     * process.
     */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Starts at 1 and rises on each clearServerState. Each prepared request records the value
     * current when it was checked.
     */
    private static final AtomicLong SERVER_EPOCH = new AtomicLong(1L);
    private static final NetworkResponseService RESPONSES = new NetworkResponseService();
    private static final NetworkRateLimiter RATE_LIMITER = new NetworkRateLimiter();
    // One shared key applies the per-second search limit across all players.
    // Per-player locks remain separate.
    private static final NetworkRateLimiter GLOBAL_SEARCH_LIMITER = new NetworkRateLimiter();
    /**
     * Fixed key under which GLOBAL_SEARCH_LIMITER keeps its single window.
     */
    private static final UUID GLOBAL_SEARCH_KEY = new UUID(0L, 4851305144136061507L);
    /**
     * Player ids with a search queued or running. add fails for a second concurrent search from
     * the same player.
     */
    private static final Set<UUID> SEARCH_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Count of searches admitted to the pool, compared against MAX_CONCURRENT_SEARCHES.
     */
    private static final AtomicInteger GLOBAL_SEARCH_IN_FLIGHT = new AtomicInteger();
    private static final int MAX_CONCURRENT_SEARCHES = 2;
    // Daemon worker pool for search requests.
    private static final ExecutorService SEARCH_EXECUTOR = Executors.newFixedThreadPool(
            MAX_CONCURRENT_SEARCHES,
            runnable -> {
                Thread thread = new Thread(runnable, "MelvaVo-NetworkSearch");
                thread.setDaemon(true);
                return thread;
            }
    );
    /**
     * Upper bound on the page index accepted from clients.
     */
    private static final int MAX_REQUEST_PAGE = 1_000_000;

    private MelvaVoNetworkLogic() {
    }

    public static MelvaVoRequestPayload newRequest(NetworkRequestType type, String query, int page, int pageSize) {
        if (!MelvaVoConfig.NETWORK_ENABLED.get()) {
            throw new IllegalStateException("MelvaVo networking is disabled in config.");
        }
        // Ids are the counter in base 36; for example, the 36th request gets "10". Printing as
        // unsigned keeps a minus sign out of the id.
        String requestId = Long.toUnsignedString(REQUEST_SEQUENCE.incrementAndGet(), 36);
        // Arguments are normalised: a null query becomes empty, page -3 becomes 0, and pageSize 0
        // becomes 1.
        return new MelvaVoRequestPayload(
                requestId,
                type.wireName(),
                query == null ? "" : query,
                Math.max(0, page),
                Math.max(1, pageSize)
        );
    }

    public static CompletableFuture<MelvaVoResponsePayload> handleRequestAsync(
            MelvaVoRequestPayload payload,
            class_3222 player
    ) {
        // prepare has already counted this request against the player's own limit, before any
        // search checks run.
        Prepared prepared = prepare(payload, player);
        if (prepared.error() != null) {
            return CompletableFuture.completedFuture(prepared.error());
        }
        // Non-search types are handled synchronously on the calling thread.
        if (prepared.type() != NetworkRequestType.SEARCH) {
            return CompletableFuture.completedFuture(handlePrepared(payload, prepared));
        }
        UUID playerId = player.method_5667();
        int configuredRate = MelvaVoConfig.NETWORK_MAX_REQUESTS_PER_SECOND.get();
        // The configured rate is reused as a server-wide cap. With a rate of 5, the sixth search
        // from any player in the same second is refused.
        if (!GLOBAL_SEARCH_LIMITER.allow(GLOBAL_SEARCH_KEY, configuredRate)) {
            return CompletableFuture.completedFuture(error(payload, "search_busy", "Server MelvaVo search is busy. Try again shortly."));
        }
        // This check comes after the global limiter, so a rejected duplicate has still used one
        // slot of the shared window.
        if (!SEARCH_IN_FLIGHT.add(playerId)) {
            return CompletableFuture.completedFuture(error(payload, "search_busy", "A MelvaVo search request is already running for this player."));
        }
        // The counter is incremented and then tested, so concurrent callers cannot both slip under
        // the limit; the caller that overshoots undoes its increment and its player mark. With two
        // searches running, a third sees 3, backs off to 2 and is told capacity is full.
        int concurrent = GLOBAL_SEARCH_IN_FLIGHT.incrementAndGet();
        if (concurrent > MAX_CONCURRENT_SEARCHES) {
            GLOBAL_SEARCH_IN_FLIGHT.decrementAndGet();
            SEARCH_IN_FLIGHT.remove(playerId);
            return CompletableFuture.completedFuture(error(payload, "search_busy", "Server MelvaVo search capacity is currently full. Try again shortly."));
        }
        // whenComplete releases both marks however the task ends. The returned future is that
        // whenComplete stage, so callers see the result only after the release.
        return CompletableFuture.supplyAsync(() -> handlePrepared(payload, prepared), SEARCH_EXECUTOR)
                .whenComplete((ignored, throwable) -> {
                    GLOBAL_SEARCH_IN_FLIGHT.decrementAndGet();
                    SEARCH_IN_FLIGHT.remove(playerId);
                });
    }

    /**
     * Blocking form of handleRequestAsync. join wraps failures in CompletionException, a
     * RuntimeException, which is turned into a server_error payload.
     */
    public static MelvaVoResponsePayload handleRequest(MelvaVoRequestPayload payload, class_3222 player) {
        try {
            return handleRequestAsync(payload, player).join();
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("MelvaVo network request failed", exception);
            return error(payload, "server_error", "The server could not complete this MelvaVo request.");
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: enabled flag, field lengths, page
     * range, per-player rate, then type. Because the rate check comes before the type check, an
     * unknown type still uses up quota.
     */
    private static Prepared prepare(MelvaVoRequestPayload payload, class_3222 player) {
        if (!MelvaVoConfig.NETWORK_ENABLED.get()) {
            return Prepared.error(error(payload, "network_disabled", "MelvaVo networking is disabled on the server."));
        }
        // The limits are 64, 32 and 256 characters. The fields are read without null checks, so
        // the payload must carry non-null strings.
        if (payload.requestId().length() > 64
                || payload.requestType().length() > 32
                || payload.query().length() > 256) {
            return Prepared.error(error(payload, "invalid_request", "Request metadata exceeds MelvaVo limits."));
        }
        // Valid pages run from 0 to 1,000,000; pageSize only needs to be at least 1 here.
        if (payload.page() < 0 || payload.page() > MAX_REQUEST_PAGE || payload.pageSize() < 1) {
            return Prepared.error(error(payload, "invalid_request", "Invalid MelvaVo page request."));
        }
        if (!RATE_LIMITER.allow(player.method_5667(), MelvaVoConfig.NETWORK_MAX_REQUESTS_PER_SECOND.get())) {
            return Prepared.error(error(payload, "rate_limited", "Too many MelvaVo requests. Try again shortly."));
        }
        NetworkRequestType type = NetworkRequestType.parse(payload.requestType()).orElse(null);
        if (type == null) {
            return Prepared.error(error(payload, "unknown_request", "Unknown MelvaVo request type."));
        }
        // Access level and epoch are taken now, so a search queued before clearServerState still
        // carries the old epoch.
        return new Prepared(type, ServerPermissions.accessFor(player), player.method_5667(), SERVER_EPOCH.get(), null);
    }

    /**
     * Any RuntimeException from the response service becomes a server_error payload, so the worker
     * task normally completes without an exception.
     */
    private static MelvaVoResponsePayload handlePrepared(MelvaVoRequestPayload payload, Prepared prepared) {
        try {
            NetworkResponseService.Response response = RESPONSES.handle(
                        prepared.type(),
                        payload.query(),
                    payload.page(),
                    payload.pageSize(),
                    prepared.access(),
                        prepared.playerId(),
                        prepared.serverEpoch()
            );
            // The request id is echoed back so the client can match the reply to its request.
            return new MelvaVoResponsePayload(
                    payload.requestId(),
                    response.responseType(),
                    response.status(),
                    response.page(),
                    response.json()
            );
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("MelvaVo network request failed", exception);
            return error(payload, "server_error", "The server could not complete this MelvaVo request.");
        }
    }

    public static void handleResponse(MelvaVoResponsePayload payload) {
        ClientNetworkState.accept(payload);
    }

    public static void clearServerState() {
        // The epoch moves first, so later prepared requests see the new value. The in-flight
        // search counters are left alone and drain as running searches finish.
        SERVER_EPOCH.incrementAndGet();
        RATE_LIMITER.clearAll();
        GLOBAL_SEARCH_LIMITER.clearAll();
        RESPONSES.clearSessions();
    }

    private static MelvaVoResponsePayload error(MelvaVoRequestPayload request, String code, String message) {
        // Backslashes are escaped before quotes; otherwise the backslash added for a quote would
        // itself be doubled. For example, a"b becomes a\"b in the JSON text.
        String json = "{\"code\":\"" + jsonEscape(code) + "\",\"message\":\"" + jsonEscape(message) + "\"}";
        // The status slot carries the error code, the request type is echoed as received, and a
        // negative page is reported as 0.
        return new MelvaVoResponsePayload(
                request.requestId(),
                request.requestType(),
                code,
                Math.max(0, request.page()),
                json
        );
    }

    private static String jsonEscape(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Either error is set and every other field is null or 0, or error is null and type, access
     * and player id are filled.
     */
    private record Prepared(
            NetworkRequestType type,
            ServerAccessLevel access,
            UUID playerId,
            long serverEpoch,
            MelvaVoResponsePayload error
    ) {
        private static Prepared error(MelvaVoResponsePayload error) {
            return new Prepared(null, null, null, 0L, error);
        }
    }
}
