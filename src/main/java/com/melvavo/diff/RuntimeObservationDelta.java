/*
 * Carries the diagnostic ids sorted into five kinds of runtime-observation change between two
 * analyses. The compact constructor runs every list through safe, so each component is non-null,
 * has no null entries, has no duplicates and is sorted; empty() gives the delta in which all five
 * lists are empty.
 */
package com.melvavo.diff;

import java.util.List;
import java.util.Objects;

/** How runtime observations moved between two analyses. */
public record RuntimeObservationDelta(
        List<String> newlyObservedRuntimeDiagnosticIds,
        List<String> stillObservedRuntimeDiagnosticIds,
        List<String> noLongerObservedRuntimeDiagnosticIds,
        List<String> agedOutRuntimeDiagnosticIds,
        List<String> unverifiedMissingRuntimeDiagnosticIds) {

    public RuntimeObservationDelta {
        newlyObservedRuntimeDiagnosticIds = safe(newlyObservedRuntimeDiagnosticIds);
        stillObservedRuntimeDiagnosticIds = safe(stillObservedRuntimeDiagnosticIds);
        noLongerObservedRuntimeDiagnosticIds = safe(noLongerObservedRuntimeDiagnosticIds);
        agedOutRuntimeDiagnosticIds = safe(agedOutRuntimeDiagnosticIds);
        unverifiedMissingRuntimeDiagnosticIds = safe(unverifiedMissingRuntimeDiagnosticIds);
    }

    public static RuntimeObservationDelta empty() {
        return new RuntimeObservationDelta(List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /**
     * A null list becomes an empty list. For example, [b, null, a, b] becomes [a, b].
     * Stream.toList returns an unmodifiable list, so callers cannot change a component after
     * construction.
     */
    private static List<String> safe(List<String> values) {
        return values == null ? List.of() : values.stream().filter(Objects::nonNull).distinct().sorted().toList();
    }
}
