/*
 * Immutable triple of a family and the diagnostic ids it moves from and to, where any null
 * component is replaced with "".
 */
package com.melvavo.diff;

public record PerformanceTransition(String family, String fromDiagnosticId, String toDiagnosticId) {
    public PerformanceTransition {
        family = family == null ? "" : family;
        fromDiagnosticId = fromDiagnosticId == null ? "" : fromDiagnosticId;
        toDiagnosticId = toDiagnosticId == null ? "" : toDiagnosticId;
    }
}
