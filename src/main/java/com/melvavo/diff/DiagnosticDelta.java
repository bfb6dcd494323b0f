/*
 * Records how diagnostics changed between two analyses as id lists split into static, runtime and
 * performance groups, plus performance transitions and a runtime observation summary. The compact
 * constructor turns every id list into a sorted, null-free, duplicate-free list and sorts the
 * transitions. It then drops transitioned ids from the new and resolved performance lists, and
 * derives the runtime summary when none is given. The aggregate accessors merge the normalized
 * lists into one sorted view.
 */
package com.melvavo.diff;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Structured progression between two analyses, including dynamic observation refreshes. */
public record DiagnosticDelta(
        List<String> newStaticDiagnosticIds,
        List<String> resolvedStaticDiagnosticIds,
        List<String> newRuntimeDiagnosticIds,
        List<String> resolvedRuntimeDiagnosticIds,
        List<String> stillObservedRuntimeDiagnosticIds,
        List<String> agedOutRuntimeDiagnosticIds,
        List<String> unverifiedMissingRuntimeDiagnosticIds,
        List<String> newPerformanceDiagnosticIds,
        List<String> resolvedPerformanceDiagnosticIds,
        List<PerformanceTransition> performanceTransitions,
        RuntimeObservationDelta runtimeObservations) {

    /**
     * Steps run in order: the transitions are normalized before the from/to sets are built, and
     * the performance lists are filtered only after safe() has already run on them.
     */
    public DiagnosticDelta {
        newStaticDiagnosticIds = safe(newStaticDiagnosticIds);
        resolvedStaticDiagnosticIds = safe(resolvedStaticDiagnosticIds);
        newRuntimeDiagnosticIds = safe(newRuntimeDiagnosticIds);
        resolvedRuntimeDiagnosticIds = safe(resolvedRuntimeDiagnosticIds);
        stillObservedRuntimeDiagnosticIds = safe(stillObservedRuntimeDiagnosticIds);
        agedOutRuntimeDiagnosticIds = safe(agedOutRuntimeDiagnosticIds);
        unverifiedMissingRuntimeDiagnosticIds = safe(unverifiedMissingRuntimeDiagnosticIds);
        newPerformanceDiagnosticIds = safe(newPerformanceDiagnosticIds);
        resolvedPerformanceDiagnosticIds = safe(resolvedPerformanceDiagnosticIds);
        // Null transitions are dropped and the rest are ordered by family, then from-id, then
        // to-id; duplicate transitions are not removed.
        performanceTransitions = performanceTransitions == null
                ? List.of()
                : performanceTransitions.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PerformanceTransition::family)
                        .thenComparing(PerformanceTransition::fromDiagnosticId)
                        .thenComparing(PerformanceTransition::toDiagnosticId))
                .toList();
        // An id that is the source of a transition is not also reported as resolved, and a target
        // is not also reported as new. For a transition from performance:a to performance:b, a new
        // list of [performance:b, performance:c] becomes [performance:c].
        Set<String> transitionedFrom = performanceTransitions.stream().map(PerformanceTransition::fromDiagnosticId).collect(Collectors.toSet());
        Set<String> transitionedTo = performanceTransitions.stream().map(PerformanceTransition::toDiagnosticId).collect(Collectors.toSet());
        newPerformanceDiagnosticIds = newPerformanceDiagnosticIds.stream().filter(id -> !transitionedTo.contains(id)).toList();
        resolvedPerformanceDiagnosticIds = resolvedPerformanceDiagnosticIds.stream().filter(id -> !transitionedFrom.contains(id)).toList();
        // When no summary is supplied, one is built from the already-normalized runtime lists; the
        // argument order is new, still observed, resolved, aged out, unverified missing.
        runtimeObservations = runtimeObservations == null
                ? new RuntimeObservationDelta(newRuntimeDiagnosticIds, stillObservedRuntimeDiagnosticIds,
                resolvedRuntimeDiagnosticIds, agedOutRuntimeDiagnosticIds, unverifiedMissingRuntimeDiagnosticIds)
                : runtimeObservations;
    }

    /**
     * Short form that leaves still-observed, aged-out, unverified-missing and transition lists
     * empty and passes null, so the runtime summary is derived.
     */
    public DiagnosticDelta(List<String> newStatic, List<String> resolvedStatic,
                           List<String> newRuntime, List<String> resolvedRuntime,
                           List<String> newPerformance, List<String> resolvedPerformance) {
        this(newStatic, resolvedStatic, newRuntime, resolvedRuntime,
                List.of(), List.of(), List.of(), newPerformance, resolvedPerformance, List.of(), null);
    }

    /**
     * Unlike the short constructor, this passes an explicit empty runtime summary instead of
     * deriving one.
     */
    public static DiagnosticDelta empty() {
        return new DiagnosticDelta(List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), RuntimeObservationDelta.empty());
    }

    /**
     * Unions the new static, runtime and performance ids, removes repeats across groups and sorts
     * them; [b, a] static and [a] runtime give [a, b].
     */
    public List<String> allNewDiagnosticIds() {
        return Stream.of(newStaticDiagnosticIds, newRuntimeDiagnosticIds, newPerformanceDiagnosticIds)
                .flatMap(Collection::stream)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Only static and performance ids are merged here; resolved runtime ids stay available through
     * resolvedRuntimeDiagnosticIds.
     */
    public List<String> allResolvedDiagnosticIds() {
        return Stream.of(resolvedStaticDiagnosticIds, resolvedPerformanceDiagnosticIds)
                .flatMap(Collection::stream)
                .distinct()
                .sorted()
                .toList();
    }

    /** Newly observed runtime diagnostic ids. */
    public List<String> newlyObservedRuntimeDiagnosticIds() {
        // Returns the normalized component list unchanged.
        return newRuntimeDiagnosticIds;
    }

    /** Runtime diagnostic ids that are no longer observed. */
    public List<String> noLongerObservedRuntimeDiagnosticIds() {
        // Same list as resolvedRuntimeDiagnosticIds, already sorted and deduplicated.
        return resolvedRuntimeDiagnosticIds;
    }

    /**
     * Null becomes an empty list; otherwise nulls are removed, repeats collapsed and values sorted
     * naturally, so [b, null, a, b] gives [a, b].
     */
    private static List<String> safe(List<String> values) {
        return values == null ? List.of() : values.stream().filter(Objects::nonNull).distinct().sorted().toList();
    }
}
