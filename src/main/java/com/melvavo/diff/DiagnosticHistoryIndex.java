/*
 * Builds an index entry for each usable diagnostic in a store, holding its id, a semantic key, a
 * kind and first/last-seen strings, sorted by id. The index also carries a runtime window and an
 * analysis fingerprint string, both defaulted when null. kindOf classifies a diagnostic by id
 * prefix or category, and semanticKey uses that kind to decide whether to build a behavior-based
 * key or reuse the id. The static from overloads funnel into the three-argument form, which does
 * the scan.
 */
package com.melvavo.diff;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.runtime.RuntimeWindow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Diagnostic identity index used to distinguish new results from earlier history. */
public record DiagnosticHistoryIndex(List<DiagnosticHistoryIndex.Entry> entries, RuntimeWindow runtimeWindow, String analysisFingerprint) {
    /**
     * Null inputs become an empty list, an unavailable window and an empty fingerprint; the entry
     * list is copied, so later changes to the caller's list do not show through.
     */
    public DiagnosticHistoryIndex {
        entries = entries == null ? List.of() : List.copyOf(entries);
        runtimeWindow = runtimeWindow == null ? RuntimeWindow.unavailable() : runtimeWindow;
        analysisFingerprint = analysisFingerprint == null ? "" : analysisFingerprint;
    }

    public DiagnosticHistoryIndex(List<Entry> entries, RuntimeWindow runtimeWindow) {
        this(entries, runtimeWindow, "");
    }

    public DiagnosticHistoryIndex(List<Entry> entries) {
        this(entries, RuntimeWindow.unavailable(), "");
    }

    public static DiagnosticHistoryIndex empty() {
        return new DiagnosticHistoryIndex(List.of(), RuntimeWindow.unavailable(), "");
    }

    public static DiagnosticHistoryIndex from(DiagnosticStore store) {
        return from(store, RuntimeWindow.unavailable());
    }

    public static DiagnosticHistoryIndex from(DiagnosticStore store, RuntimeWindow runtimeWindow) {
        return from(store, runtimeWindow, "");
    }

    public static DiagnosticHistoryIndex from(DiagnosticStore store, RuntimeWindow runtimeWindow, String analysisFingerprint) {
        // A null store still yields an index that keeps the given window and fingerprint, which
        // the compact constructor defaults if they are null.
        if (store == null) return new DiagnosticHistoryIndex(List.of(), runtimeWindow, analysisFingerprint);
        List<Entry> entries = new ArrayList<>();
        for (Diagnostic diagnostic : store.all()) {
            // Diagnostics with a null, empty or blank id are skipped entirely.
            if (diagnostic == null || diagnostic.id() == null || diagnostic.id().isBlank()) continue;
            // A missing occurrence records both timestamps as empty strings.
            String firstSeen = diagnostic.occurrence() == null ? "" : diagnostic.occurrence().firstSeen();
            String lastSeen = diagnostic.occurrence() == null ? "" : diagnostic.occurrence().lastSeen();
            entries.add(new Entry(diagnostic.id(), semanticKey(diagnostic), kindOf(diagnostic), firstSeen, lastSeen));
        }
        // Sorting by id gives a stable order; entries that share an id are both kept.
        entries.sort(Comparator.comparing(Entry::id));
        return new DiagnosticHistoryIndex(entries, runtimeWindow, analysisFingerprint);
    }

    /**
     * Checks run in a fixed order, so PERFORMANCE wins over CRASH, and CRASH over RUNTIME: an id
     * "runtime:x" with category "performance" is PERFORMANCE. RUNTIME accepts any category
     * starting with "runtime:", while the other kinds need an exact category. Null input or no
     * match gives STATIC.
     */
    public static DiagnosticKind kindOf(Diagnostic diagnostic) {
        if (diagnostic == null) return DiagnosticKind.STATIC;
        String id = diagnostic.id() == null ? "" : diagnostic.id();
        String category = diagnostic.category() == null ? "" : diagnostic.category();
        if (id.startsWith("performance:") || "performance".equals(category)) return DiagnosticKind.PERFORMANCE;
        if (id.startsWith("crash:") || "crash".equals(category)) return DiagnosticKind.CRASH;
        if (id.startsWith("runtime:") || category.startsWith("runtime:")) return DiagnosticKind.RUNTIME;
        return DiagnosticKind.STATIC;
    }

    /** Behavioral identity of a runtime diagnostic; falls back to its id when nothing specific is known. */
    public static String semanticKey(Diagnostic diagnostic) {
        if (diagnostic == null) return "";
        DiagnosticKind kind = kindOf(diagnostic);
        // Static, crash and performance diagnostics are identified only by id.
        if (kind != DiagnosticKind.RUNTIME) return diagnostic.id();
        StringBuilder key = new StringBuilder(diagnostic.category());
        boolean specific = false;
        // Each part appends a labelled segment; specific records whether any part says enough to
        // replace the id.
        if (diagnostic.operationType() != null && !diagnostic.operationType().isBlank()) { key.append("|operation=").append(diagnostic.operationType()); specific = true; }
        if (diagnostic.subject() != null && diagnostic.subject().present()) { key.append("|subject=").append(diagnostic.subject().type()).append(':').append(diagnostic.subject().id()); specific = true; }
        // Actors are sorted by role name and modId so the key does not depend on the order the
        // diagnostic lists them in.
        List<DiagnosticActor> actors = diagnostic.actors().stream()
                .sorted(Comparator.comparing(actor -> actor.role().name() + ":" + actor.modId())).toList();
        for (var actor : actors) key.append('|').append(actor.role().name()).append('=').append(actor.modId());
        // Actors count as specific for every runtime category except runtime:exception, where
        // actors alone fall back to the id.
        if (!actors.isEmpty() && !"runtime:exception".equals(diagnostic.category())) specific = true;
        // Only runtime_group_family evidence contributes; each such item with non-blank values
        // adds its own sorted, comma-joined family segment.
        for (Evidence evidence : diagnostic.evidence()) {
            if (!"runtime_group_family".equals(evidence.code())) continue;
            List<String> values = evidence.objects().stream().filter(v -> v != null && !v.isBlank()).sorted().toList();
            if (!values.isEmpty()) { key.append("|family=").append(String.join(",", values)); specific = true; }
        }
        // Outcome is appended but never makes the key specific on its own.
        if (diagnostic.outcome() != null) key.append("|outcome=").append(diagnostic.outcome());
        // With category runtime:tick, operation load and one actor whose role name is X and modId
        // m, the key is runtime:tick|operation=load|X=m; with none of these it is the id.
        return specific ? key.toString() : diagnostic.id();
    }

    public enum DiagnosticKind { STATIC, RUNTIME, CRASH, PERFORMANCE }

    /**
     * One indexed diagnostic; the compact constructor replaces nulls so no field is null.
     */
    public record Entry(String id, String semanticKey, DiagnosticKind kind, String firstSeen, String lastSeen) {
        public Entry {
            id = id == null ? "" : id;
            // The id is defaulted first, so a null or blank semantic key falls back to the id, or
            // to an empty string if the id was null.
            semanticKey = semanticKey == null || semanticKey.isBlank() ? id : semanticKey;
            kind = kind == null ? DiagnosticKind.STATIC : kind;
            firstSeen = firstSeen == null ? "" : firstSeen;
            lastSeen = lastSeen == null ? "" : lastSeen;
        }

        /**
         * Builds an entry with empty first-seen and last-seen strings.
         */
        public Entry(String id, String semanticKey, DiagnosticKind kind) {
            this(id, semanticKey, kind, "", "");
        }
    }
}
