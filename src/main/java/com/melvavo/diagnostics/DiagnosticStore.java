/*
 * Holds an immutable, priority-sorted list of diagnostics plus an id index and per-severity
 * counts, all built once in the constructor. Input is first stripped of nulls and given unique,
 * non-blank ids, and is then sorted by priority ordinal and id. all, findById and countsBySeverity
 * only read this precomputed state.
 */
package com.melvavo.diagnostics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class DiagnosticStore {
    private final List<Diagnostic> diagnostics;
    private final Map<String, Diagnostic> byId;
    private final Map<DiagnosticSeverity, Integer> severityCounts;

    public DiagnosticStore(List<Diagnostic> diagnostics) {
        List<Diagnostic> sorted = uniquifyIds(diagnostics);
        // Most urgent comes first, since CRITICAL has ordinal 0; ties are ordered by id.
        sorted.sort(Comparator.comparing((Diagnostic item) -> item.priority().ordinal())
                .thenComparing(Diagnostic::id));
        this.diagnostics = List.copyOf(sorted);

        LinkedHashMap<String, Diagnostic> idIndex = new LinkedHashMap<>(Math.max(16, sorted.size() * 2));
        EnumMap<DiagnosticSeverity, Integer> severity = new EnumMap<>(DiagnosticSeverity.class);
        // Every severity starts at zero, so countsBySeverity has an entry for each constant even
        // when there are no diagnostics.
        for (DiagnosticSeverity value : DiagnosticSeverity.values()) {
            severity.put(value, 0);
        }
        for (Diagnostic diagnostic : sorted) {
            // Should an id still repeat, putIfAbsent keeps the first diagnostic in sorted order,
            // which is the most urgent one.
            idIndex.putIfAbsent(diagnostic.id(), diagnostic);
            severity.merge(diagnostic.severity(), 1, Integer::sum);
        }
        this.byId = Map.copyOf(idIndex);
        this.severityCounts = Map.copyOf(severity);
    }

    /**
     * Drops nulls and keeps input order. A null or blank id becomes a missing-id key built from a
     * token of the diagnostic's text. A repeated id gets a ~token suffix, then ~2, ~3 and so on
     * until it is unused. Example: a third copy of a:b with the same token tries a:b, then
     * a:b~token, and settles on a:b~token~2.
     */
    private static List<Diagnostic> uniquifyIds(List<Diagnostic> input) {
        List<Diagnostic> safe = input == null ? List.of() : input;
        ArrayList<Diagnostic> result = new ArrayList<>(safe.size());
        HashSet<String> used = new HashSet<>(Math.max(16, safe.size() * 2));

        for (Diagnostic diagnostic : safe) {
            if (diagnostic == null) {
                continue;
            }
            String base = diagnostic.id() == null || diagnostic.id().isBlank()
                    ? "diagnostic:missing-id:" + DiagnosticIds.stableToken(diagnostic.toString())
                    : diagnostic.id();
            String id = base;
            if (!used.add(id)) {
                String suffix = DiagnosticIds.stableToken(diagnostic.toString());
                id = base + "~" + suffix;
                int ordinal = 2;
                while (!used.add(id)) {
                    id = base + "~" + suffix + "~" + ordinal++;
                }
                // Only diagnostics that were renamed, or whose id was filled in, are rebuilt with
                // withId; the first holder of an id keeps its original object.
                diagnostic = diagnostic.withId(id);
            } else if (!base.equals(diagnostic.id())) {
                diagnostic = diagnostic.withId(base);
            }
            result.add(diagnostic);
        }
        return result;
    }

    public List<Diagnostic> all() {
        return diagnostics;
    }

    public int size() {
        return diagnostics.size();
    }

    public Optional<Diagnostic> findById(String id) {
        // This guard is needed because the index is built with Map.copyOf, and get(null) on such a
        // map throws.
        if (id == null) {
            return Optional.empty();
        }
        // Lookup is exact and case-sensitive, unlike the matching in DiagnosticRelations.
        return Optional.ofNullable(byId.get(id));
    }

    public Map<DiagnosticSeverity, Integer> countsBySeverity() {
        return severityCounts;
    }

    public static DiagnosticStore empty() {
        return new DiagnosticStore(List.of());
    }
}
