/*
 * Answers client requests for MelvaVo data by turning the core's latest snapshot, diagnostics,
 * graph or runtime state into JSON text carried in a Response record. handle checks the access
 * level, clamps paging, sends the request to one builder per request type, and finally rejects
 * replies that are too large once encoded. Page 0 of a paged type rebuilds its data and stores it
 * in a shared concurrent session map. The map is keyed by requester, request type and server
 * epoch, so later pages read the same frozen data. A later page only resolves while the stored
 * query matches and the entry is under 30 seconds old; otherwise the client gets a stale_page
 * error and must ask for page 0 again.
 */
package com.melvavo.network;

import com.melvavo.ReleaseMetadata;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticCompatibility;
import com.melvavo.diagnostics.DiagnosticOccurrence;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphNode;
import com.melvavo.network.payload.MelvaVoResponsePayload;
import com.melvavo.runtime.PerformanceSummary;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.search.SearchService;
import com.melvavo.server.ServerAccessLevel;
import com.melvavo.server.ServerPermissions;
import com.melvavo.util.ExportSanitizer;
import com.melvavo.util.SanitizedStringTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paged network responses, cached per requester for follow-up pages.
 */
public final class NetworkResponseService {
    /**
     * Nulls are serialized so absent optional fields still appear as JSON nulls, and every String
     * goes through SanitizedStringTypeAdapter on the way out.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().registerTypeAdapter(String.class, new SanitizedStringTypeAdapter()).create();

    /**
     * 30 seconds in nanoseconds, matching the System.nanoTime clock used for session timestamps.
     */
    private static final long SESSION_TTL_NANOS = 30_000_000_000L;
    /**
     * Upper bound on cached sessions, enforced in cleanupSessions after expired entries are
     * dropped.
     */
    private static final int MAX_SESSIONS = 256;

    private final SearchService searchService = new SearchService();
    /**
     * At most one cached result per requester, type and epoch, shared by all calls and cleared by
     * clearSessions.
     */
    private final java.util.Map<SessionKey, CachedSession> sessions = new ConcurrentHashMap<>();

    /**
     * Checks run in order: permission first, then whether a scan exists, so a denied caller never
     * learns if a snapshot is present.
     */
    public Response handle(NetworkRequestType type, String query, int requestedPage, int requestedPageSize, ServerAccessLevel access, UUID requesterId, long serverEpoch) {
        if (!ServerPermissions.canRequest(access, type)) {
            return error(type, requestedPage, "permission_denied", "This request requires a higher MelvaVo access level.");
        }

        MelvaVoCore core = MelvaVoRuntime.core();
        if (core.latestSnapshot() == null) {
            return error(type, requestedPage, "no_snapshot", "No server scan is available yet.");
        }

        int page = Math.max(0, requestedPage);
        // The page size is clamped to 1..configured maximum; with a maximum of 100, a request for
        // 0 becomes 1 and a request for 500 becomes 100.
        int pageSize = Math.max(1, Math.min(requestedPageSize, MelvaVoConfig.NETWORK_MAX_PAGE_SIZE.get()));
        // A null requester is replaced by one fixed UUID, so all such callers share a single
        // session slot per type and epoch.
        UUID safeRequester = requesterId == null ? new UUID(0L, 0L) : requesterId;
        Response response = switch (type) {
            case OVERVIEW -> overview(core, access, page);
            case DIAGNOSTICS -> diagnostics(core, safeRequester, serverEpoch, page, pageSize);
            case SEARCH -> search(core, query, safeRequester, serverEpoch, page, pageSize, access);
            case OBJECT -> object(core, query, safeRequester, serverEpoch, page, pageSize);
            case GRAPH -> graph(core, query, safeRequester, serverEpoch, page, pageSize);
            case RUNTIME -> runtime(core, safeRequester, serverEpoch, page, pageSize);
        };

        // The size is measured in UTF-8 bytes of the finished JSON, not in characters, because the
        // limit applies to the encoded payload.
        int bytes = response.json().getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        // The effective limit is the smaller of the config value and the payload's hard maximum,
        // so config can only tighten it.
        int responseLimit = Math.min(MelvaVoConfig.NETWORK_MAX_RESPONSE_BYTES.get(), MelvaVoResponsePayload.MAX_JSON_LENGTH);
        if (bytes > responseLimit) {
            return error(type, page, "response_too_large", "Response exceeded the configured network size limit. Request a smaller page.");
        }
        return response;
    }

    /**
     * Dropping every session makes any pending follow-up page fail with stale_page until page 0 is
     * requested again.
     */
    public void clearSessions() {
        sessions.clear();
    }

    /**
     * Not paged or cached: each call rebuilds the summary from the latest snapshot, and the page
     * number is only echoed back.
     */
    private Response overview(MelvaVoCore core, ServerAccessLevel access, int page) {
        ModpackSnapshot snapshot = core.latestSnapshot();
        DiagnosticStore diagnostics = core.latestDiagnostics();
        java.util.Map<String, Integer> severity = new LinkedHashMap<>();
        // Severity counts are copied under their enum names so the JSON keys are stable strings.
        diagnostics.countsBySeverity().forEach((key, value) -> severity.put(key.name(), value));
        // Lists the wire names of every request type this access level passes, so the client can
        // hide views it may not open.
        List<String> allowedRequests = Arrays.stream(NetworkRequestType.values())
                .filter(requestType -> ServerPermissions.canRequest(access, requestType))
                .map(NetworkRequestType::wireName)
                .toList();
        OverviewView view = new OverviewView(ReleaseMetadata.VERSION, MelvaVoNetworkProtocol.PROTOCOL_VERSION, snapshot.minecraftVersion(), snapshot.loader(), snapshot.loaderVersion(), shortHash(snapshot.packFingerprint()), shortHash(snapshot.environmentFingerprint()), shortHash(snapshot.analysisFingerprint()), shortHash(snapshot.fingerprint()), snapshot.mods().size(), snapshot.registryEntries().size(), snapshot.recipes().size(), snapshot.tags().size(), snapshot.resources().size(), snapshot.loot().size(), snapshot.worldgen().size(), core.latestGraph().nodes().size(), core.latestGraph().edges().size(), diagnostics.size(), java.util.Map.copyOf(severity), core.lastScanUsedCache(), access.name(), allowedRequests);
        return ok(NetworkRequestType.OVERVIEW, page, GSON.toJson(new SingleResponse<>(apiSchema(), view)));
    }

    private Response diagnostics(MelvaVoCore core, UUID requesterId, long serverEpoch, int page, int pageSize) {
        // The empty query means all diagnostics pages share one session per requester; the list is
        // sorted by priority ordinal and then by id so page boundaries stay stable.
        List<DiagnosticView> views = sessionList(requesterId, serverEpoch, NetworkRequestType.DIAGNOSTICS, "", page, () -> {
            DiagnosticStore diagnostics = core.latestDiagnostics();
            return diagnostics.all().stream()
                    .sorted(Comparator.comparing((Diagnostic d) -> d.priority().ordinal()).thenComparing(Diagnostic::id))
                    .map(d -> new DiagnosticView(d.id(), d.title(), d.description(), d.severity().name(), DiagnosticCompatibility.legacyConfidence(d).label(), DiagnosticCompatibility.legacyConfidence(d).score(), d.issueConfidence().label(), d.issueConfidence().score(), d.attributionStatus().name(), d.attributionConfidence() == null ? null : d.attributionConfidence().label(), d.attributionConfidence() == null ? null : d.attributionConfidence().score(), d.outcome() == null ? null : d.outcome().name(), d.category(), d.sourceSeverity(), d.priority().name(), d.impactScope() == null ? null : d.impactScope().name(), d.operationType(), d.subject(), d.occurrence(), d.actors(), DiagnosticCompatibility.legacyMods(d), d.objects(), DiagnosticAttribution.roles(d), d.impact(), d.evidence(), d.suggestions()))
                    .toList();
        });
        // Null means a follow-up page found no matching, unexpired session.
        if (views == null) return stalePage(NetworkRequestType.DIAGNOSTICS, page);
        return page(NetworkRequestType.DIAGNOSTICS, page, pageSize, views);
    }

    private Response search(MelvaVoCore core, String query, UUID requesterId, long serverEpoch, int page, int pageSize, ServerAccessLevel access) {
        String safeQuery = query == null ? "" : query.trim();
        // A blank query still overwrites the search session with an empty list, so a later page of
        // an older search cannot be served from the cache.
        if (safeQuery.isBlank()) {
            replaceSession(requesterId, serverEpoch, NetworkRequestType.SEARCH, safeQuery, List.of());
            return page(NetworkRequestType.SEARCH, page, pageSize, List.of());
        }
        // The access level is folded into the session query, so a cached result computed for one
        // level is never served after the level changes.
        String sessionQuery = access.name() + "\n" + safeQuery;
        List<SearchView> views = sessionList(requesterId, serverEpoch, NetworkRequestType.SEARCH, sessionQuery, page, () -> {
            ModpackSnapshot snapshot = core.latestSnapshot();
            // Diagnostics are only searchable from OPERATOR upward; lower levels search the
            // snapshot alone.
            DiagnosticStore searchableDiagnostics = access.atLeast(ServerAccessLevel.OPERATOR)
                    ? core.latestDiagnostics()
                    : null;
            // The indexed count, floored at 1, is passed to search as its last argument.
            int indexed = Math.max(1, searchService.indexedCount(snapshot, searchableDiagnostics));
            return searchService.search(snapshot, searchableDiagnostics, safeQuery, indexed).stream()
                    .map(result -> new SearchView(result.type().name(), result.id(), result.title(), result.sourceModId(), result.detail()))
                    .toList();
        });
        if (views == null) return stalePage(NetworkRequestType.SEARCH, page);
        return page(NetworkRequestType.SEARCH, page, pageSize, views);
    }

    private Response object(MelvaVoCore core, String query, UUID requesterId, long serverEpoch, int page, int pageSize) {
        String filter = query == null ? "" : query.trim();
        // Object lookups need a node id; a blank one fails right away without touching the session
        // map.
        if (filter.isBlank()) return error(NetworkRequestType.OBJECT, page, "missing_query", "Object request requires a graph node id.");
        // The node's fields and all its relations are frozen together on page 0, so later pages
        // slice the same relation list.
        ObjectSession session = sessionObject(requesterId, serverEpoch, NetworkRequestType.OBJECT, filter, page, () -> {
            Graph graph = core.latestGraph();
            GraphNode node = graph.nodeIndex().find(filter).orElse(null);
            if (node == null) return null;
            List<EdgeView> relations = new ArrayList<>();
            for (GraphEdge edge : graph.relationIndex().outgoing(node.id())) relations.add(new EdgeView("OUT", edge.relation().name(), edge.from(), edge.to()));
            for (GraphEdge edge : graph.relationIndex().incoming(node.id())) relations.add(new EdgeView("IN", edge.relation().name(), edge.from(), edge.to()));
            // Outgoing and incoming edges are merged and sorted by relation, direction and target,
            // giving a fixed order for paging.
            relations.sort(Comparator.comparing(EdgeView::relation).thenComparing(EdgeView::direction).thenComparing(EdgeView::to));
            return new ObjectSession(node.id(), node.type().name(), node.sourceModId(), sanitizeAttributes(node.attributes()), List.copyOf(relations));
        });
        // On page 0 a null result means the node does not exist; on later pages it means the
        // session is missing, expired or for another id.
        if (session == null) return page == 0 ? error(NetworkRequestType.OBJECT, page, "not_found", "Graph object was not found: " + filter) : stalePage(NetworkRequestType.OBJECT, page);
        // Only the relation list is paged; id, type, source mod and attributes are repeated in
        // every page.
        PageView<EdgeView> relationPage = pageView(session.relations(), page, pageSize);
        ObjectView view = new ObjectView(session.id(), session.type(), session.sourceModId(), session.attributes(), relationPage);
        return ok(NetworkRequestType.OBJECT, page, GSON.toJson(new SingleResponse<>(apiSchema(), view)));
    }

    private Response graph(MelvaVoCore core, String query, UUID requesterId, long serverEpoch, int page, int pageSize) {
        String filter = query == null ? "" : query.trim();
        List<EdgeView> edges = sessionList(requesterId, serverEpoch, NetworkRequestType.GRAPH, filter, page, () -> {
            Graph graph = core.latestGraph();
            // The filter matches edge endpoints case-sensitively, but matches the relation name
            // against its upper-cased form, so "requires" would match a REQUIRES relation.
            return graph.edges().stream()
                    .filter(edge -> filter.isBlank() || edge.from().contains(filter) || edge.to().contains(filter) || edge.relation().name().contains(filter.toUpperCase()))
                    .map(edge -> new EdgeView("EDGE", edge.relation().name(), edge.from(), edge.to()))
                    .sorted(Comparator.comparing(EdgeView::relation).thenComparing(EdgeView::from).thenComparing(EdgeView::to))
                    .toList();
        });
        if (edges == null) return stalePage(NetworkRequestType.GRAPH, page);
        return page(NetworkRequestType.GRAPH, page, pageSize, edges);
    }

    private Response runtime(MelvaVoCore core, UUID requesterId, long serverEpoch, int page, int pageSize) {
        // Performance numbers and the event list are captured together on page 0, so every event
        // page reports the same figures as the first.
        RuntimeSession session = sessionRuntime(requesterId, serverEpoch, NetworkRequestType.RUNTIME, "", page, () -> {
            RuntimeState state = core.latestRuntimeState();
            PerformanceSummary p = state.performance();
            List<RuntimeEventView> events = state.events().stream()
                    .map(event -> new RuntimeEventView(event.timestamp(), event.rawTimestamp(), event.severity().name(), event.category(), event.source(), event.message(), event.likelyMods()))
                    .toList();
            return new RuntimeSession(state.refreshedAt(), state.crashes().size(), p.samples(), p.averageTickMs(), p.p95TickMs(), p.maxTickMs(), p.estimatedTps(), p.usedMemoryBytes(), p.maxMemoryBytes(), p.players(), p.dimensions(), p.entities(), p.blockEntities(), p.loadedChunks(), events);
        });
        if (session == null) return stalePage(NetworkRequestType.RUNTIME, page);
        PageView<RuntimeEventView> eventPage = pageView(session.events(), page, pageSize);
        RuntimeView view = new RuntimeView(session.refreshedAt(), session.recentCrashes(), session.samples(), session.averageTickMs(), session.p95TickMs(), session.maxTickMs(), session.estimatedTps(), session.usedMemoryBytes(), session.maxMemoryBytes(), session.players(), session.dimensions(), session.entities(), session.blockEntities(), session.loadedChunks(), eventPage);
        return ok(NetworkRequestType.RUNTIME, page, GSON.toJson(new SingleResponse<>(apiSchema(), view)));
    }

    /**
     * Generic list paging: page 0 always recomputes and replaces the session; any other page only
     * reads it back, returning null when it is missing or does not fit.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> sessionList(UUID requesterId, long serverEpoch, NetworkRequestType type, String query, int page, java.util.function.Supplier<List<T>> supplier) {
        SessionKey key = new SessionKey(requesterId, type, serverEpoch);
        if (page == 0) {
            // The supplier's list is copied into an immutable one so the cached data cannot change
            // between pages.
            List<T> data = List.copyOf(supplier.get());
            replaceSession(key, query, data);
            return data;
        }
        CachedSession session = currentSession(key, query);
        if (session == null || !(session.data() instanceof List<?> list)) return null;
        // The unchecked cast relies on the key's request type always storing the same element
        // type.
        return (List<T>) list;
    }

    private ObjectSession sessionObject(UUID requesterId, long serverEpoch, NetworkRequestType type, String query, int page, java.util.function.Supplier<ObjectSession> supplier) {
        SessionKey key = new SessionKey(requesterId, type, serverEpoch);
        if (page == 0) {
            ObjectSession data = supplier.get();
            // A missing object also clears the slot, so a later page for that id reports
            // stale_page instead of showing an earlier object.
            if (data == null) { sessions.remove(key); return null; }
            replaceSession(key, query, data);
            return data;
        }
        CachedSession session = currentSession(key, query);
        return session == null || !(session.data() instanceof ObjectSession data) ? null : data;
    }

    private RuntimeSession sessionRuntime(UUID requesterId, long serverEpoch, NetworkRequestType type, String query, int page, java.util.function.Supplier<RuntimeSession> supplier) {
        SessionKey key = new SessionKey(requesterId, type, serverEpoch);
        if (page == 0) {
            RuntimeSession data = supplier.get();
            replaceSession(key, query, data);
            return data;
        }
        CachedSession session = currentSession(key, query);
        return session == null || !(session.data() instanceof RuntimeSession data) ? null : data;
    }

    private void replaceSession(UUID requesterId, long serverEpoch, NetworkRequestType type, String query, Object data) {
        replaceSession(new SessionKey(requesterId, type, serverEpoch), query, data);
    }

    /**
     * Every write first prunes expired and surplus entries, keeping the map bounded without a
     * background task.
     */
    private void replaceSession(SessionKey key, String query, Object data) {
        cleanupSessions();
        sessions.put(key, new CachedSession(query == null ? "" : query, System.nanoTime(), data));
    }

    private CachedSession currentSession(SessionKey key, String query) {
        cleanupSessions();
        CachedSession session = sessions.get(key);
        if (session == null) return null;
        // A different query under the same key counts as no session: a follow-up page must repeat
        // page 0's query exactly.
        if (!session.query().equals(query == null ? "" : query)) return null;
        // The age is checked here as well, because cleanup only removes entries older than the
        // cutoff by a strict comparison.
        if (System.nanoTime() - session.createdNanos() > SESSION_TTL_NANOS) {
            // The two-argument remove only deletes this exact entry, so a session just replaced by
            // another thread is kept.
            sessions.remove(key, session);
            return null;
        }
        return session;
    }

    private void cleanupSessions() {
        long cutoff = System.nanoTime() - SESSION_TTL_NANOS;
        // Entries created before the cutoff go first; the size cap applies only to what survives.
        sessions.entrySet().removeIf(entry -> entry.getValue().createdNanos() < cutoff);
        if (sessions.size() <= MAX_SESSIONS) return;
        int remove = sessions.size() - MAX_SESSIONS;
        // Surplus entries are removed in the map's iteration order, which for ConcurrentHashMap is
        // not by age; with 259 entries, three keys are dropped.
        for (SessionKey key : sessions.keySet()) {
            if (remove-- <= 0) break;
            sessions.remove(key);
        }
    }

    /**
     * Attributes whose key contains absolute, config, secret or token in any case are dropped, and
     * every other value is passed through ExportSanitizer.
     */
    private static java.util.Map<String, String> sanitizeAttributes(java.util.Map<String, String> attributes) {
        java.util.Map<String, String> result = new LinkedHashMap<>();
        attributes.forEach((key, value) -> {
            String lower = key.toLowerCase();
            if (lower.contains("absolute") || lower.contains("config") || lower.contains("secret") || lower.contains("token")) return;
            result.put(key, ExportSanitizer.sanitize(value));
        });
        // Map.copyOf returns an immutable map with no defined order, so the insertion order of the
        // LinkedHashMap is not kept.
        return java.util.Map.copyOf(result);
    }

    private static <T> Response page(NetworkRequestType type, int page, int pageSize, List<T> values) {
        return ok(type, page, GSON.toJson(pageView(values, page, pageSize)));
    }

    /**
     * Works out one slice of the list. With 25 values, page 2 and size 10, start is 20, end is 25
     * and hasMore is false; page 3 gives an empty slice.
     */
    private static <T> PageView<T> pageView(List<T> values, int page, int pageSize) {
        int safePage = Math.max(0, page);
        int safePageSize = Math.max(1, pageSize);
        // The product is taken in long so a huge page times page size cannot overflow before being
        // clamped to the list size.
        long startLong = (long) safePage * safePageSize;
        int start = (int) Math.min(values.size(), startLong);
        int end = (int) Math.min(values.size(), (long) start + safePageSize);
        // The slice is copied so the payload does not hold a view into the cached session list.
        return new PageView<>(apiSchema(), safePage, safePageSize, values.size(), end < values.size(), List.copyOf(values.subList(start, end)));
    }

    private static Response stalePage(NetworkRequestType type, int page) {
        return error(type, page, "stale_page", "This server paging session expired or changed. Request page 0 again.");
    }

    private static Response ok(NetworkRequestType type, int page, String json) {
        return new Response(type.wireName(), "ok", page, json);
    }

    /**
     * Error replies carry the error code as their status and clamp the echoed page to at least 0,
     * since they can come before handle's own clamping.
     */
    private static Response error(NetworkRequestType type, int page, String code, String message) {
        return new Response(type.wireName(), code, Math.max(0, page), GSON.toJson(new ErrorView(apiSchema(), code, message)));
    }

    /**
     * Fingerprints are cut to their first 12 characters for display; null becomes an empty string.
     */
    private static String shortHash(String value) {
        if (value == null) return "";
        return value.length() <= 12 ? value : value.substring(0, 12);
    }

    /**
     * A new schema block is built for every reply, naming the diagnostic schema, the capabilities
     * and the deprecated DiagnosticView fields with what to use instead.
     */
    private static SchemaView apiSchema() {
        return new SchemaView(
                ReleaseMetadata.DIAGNOSTIC_SCHEMA,
                ReleaseMetadata.CAPABILITIES,
                Map.of(
                        "DiagnosticView.mods", "Deprecated compatibility field; use actors.",
                        "DiagnosticView.confidenceLabel/confidence", "Deprecated combined confidence; use issueConfidence and attribution fields.",
                        "DiagnosticView.severity", "Compatibility severity; use sourceSeverity and priority."
                )
        );
    }

    public record SchemaView(String schemaVersion, List<String> capabilities, java.util.Map<String, String> deprecatedFields) {}
    /**
     * Status is "ok" for success and otherwise the error code, while json holds either the view or
     * an ErrorView.
     */
    public record Response(String responseType, String status, int page, String json) {}
    public record SingleResponse<T>(SchemaView schema, T data) {}
    /**
     * Total is the full list size, and hasMore is true when items exist past this slice.
     */
    public record PageView<T>(SchemaView schema, int page, int pageSize, int total, boolean hasMore, List<T> items) {}
    public record ErrorView(SchemaView schema, String code, String message) {}
    public record OverviewView(String modVersion, String networkProtocol, String minecraft, String loader, String loaderVersion, String packFingerprint, String environmentFingerprint, String analysisFingerprint, String fingerprint, int mods, int registryEntries, int recipes, int tags, int resources, int loot, int worldgen, int graphNodes, int graphEdges, int diagnostics, java.util.Map<String, Integer> severity, boolean fromCache, String accessLevel, List<String> allowedRequests) {}
    /**
     * Keeps the older combined confidence, severity and mods fields next to their replacements, as
     * described in the schema's deprecation map.
     */
    public record DiagnosticView(String id, String title, String description, String severity, String confidenceLabel, double confidence, String issueConfidenceLabel, double issueConfidence, String attributionStatus, String attributionConfidenceLabel, Double attributionConfidence, String outcome, String category, String sourceSeverity, String priority, String impactScope, String operationType, DiagnosticSubject subject, DiagnosticOccurrence occurrence, List<DiagnosticActor> actors, List<String> mods, List<String> objects, java.util.Map<String, List<String>> actorRoles, String impact, List<Evidence> evidence, List<String> suggestions) {}
    public record SearchView(String type, String id, String title, String sourceModId, String detail) {}
    public record EdgeView(String direction, String relation, String from, String to) {}
    public record RuntimeEventView(String timestamp, String rawTimestamp, String severity, String category, String source, String message, List<String> likelyMods) {}
    public record RuntimeView(String refreshedAt, int recentCrashes, int samples, double averageTickMs, double p95TickMs, double maxTickMs, double estimatedTps, long usedMemoryBytes, long maxMemoryBytes, int players, int dimensions, long entities, long blockEntities, long loadedChunks, PageView<RuntimeEventView> events) {}
    public record ObjectView(String id, String type, String sourceModId, java.util.Map<String, String> attributes, PageView<EdgeView> relations) {}

    /**
     * The query is not part of the key, so a new page 0 with another query replaces the
     * requester's previous session of that type.
     */
    private record SessionKey(UUID requesterId, NetworkRequestType type, long serverEpoch) {}
    /**
     * Data holds an immutable list, an ObjectSession or a RuntimeSession, depending on which
     * session helper stored it.
     */
    private record CachedSession(String query, long createdNanos, Object data) {}
    private record ObjectSession(String id, String type, String sourceModId, java.util.Map<String, String> attributes, List<EdgeView> relations) {}
    /**
     * A runtime-state snapshot taken on page 0 whose events list is sliced by pageView on each
     * request.
     */
    private record RuntimeSession(String refreshedAt, int recentCrashes, int samples, double averageTickMs, double p95TickMs, double maxTickMs, double estimatedTps, long usedMemoryBytes, long maxMemoryBytes, int players, int dimensions, long entities, long blockEntities, long loadedChunks, List<RuntimeEventView> events) {}
}
