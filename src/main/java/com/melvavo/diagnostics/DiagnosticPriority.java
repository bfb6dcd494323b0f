/*
 * Maps a diagnostic's severity, outcome, impact scope, occurrence count and confidence to a
 * priority bucket. assess and from call each other. from returns CRITICAL for CRITICAL severity
 * and otherwise passes any non-null outcome to assess with unknown scope, one occurrence and 0.5
 * confidence. assess falls back to from's severity-only table when the outcome is null.
 */
package com.melvavo.diagnostics;

/**
 * Constants run from most to least urgent, so CRITICAL has ordinal 0; DiagnosticStore sorts on
 * this ordinal.
 */
public enum DiagnosticPriority {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    INFO;

    public static DiagnosticPriority assess(
            DiagnosticSeverity severity,
            DiagnosticOutcome outcome,
            ImpactScope scope,
            int occurrences,
            double issueConfidence
    ) {
        if (outcome == null) {
            return from(severity, null);
        }

        // Zero or negative counts are treated as a single occurrence.
        int count = Math.max(1, occurrences);
        ImpactScope effectiveScope = scope == null ? ImpactScope.UNKNOWN : scope;

        return switch (outcome) {
            case FAILURE -> {
                // Only WARNING and INFO cap a failure at MEDIUM. A CRITICAL or null severity still
                // goes through the scope rules, so this branch never yields CRITICAL.
                if (severity == DiagnosticSeverity.WARNING || severity == DiagnosticSeverity.INFO) {
                    yield MEDIUM;
                }
                yield switch (effectiveScope) {
                    case SESSION, SUBSYSTEM, FEATURE -> HIGH;
                    case OBJECT -> count >= 10 ? HIGH : MEDIUM;
                    case ENTRY -> count >= 10 ? HIGH : MEDIUM;
                    case UNKNOWN -> {
                        // Unknown scope needs near-certain confidence and a repeat: confidence
                        // 0.99 with two occurrences gives HIGH, while 0.98, or any single hit,
                        // gives MEDIUM.
                        if (issueConfidence >= 0.99 && count > 1) {
                            yield HIGH;
                        }
                        yield MEDIUM;
                    }
                };
            }
            case DEGRADED -> switch (effectiveScope) {
                case SESSION, SUBSYSTEM, FEATURE -> MEDIUM;
                case OBJECT -> count >= 5 ? MEDIUM : LOW;
                case ENTRY, UNKNOWN -> LOW;
            };
            case RECOVERED -> LOW;
            // A null severity counts as non-ERROR here, so a single observation with no severity
            // is INFO.
            case OBSERVATION -> count <= 1 && severity != DiagnosticSeverity.ERROR
                    ? INFO
                    : LOW;
        };
    }

    public static DiagnosticPriority from(DiagnosticSeverity severity, DiagnosticOutcome outcome) {
        if (severity == DiagnosticSeverity.CRITICAL) {
            return CRITICAL;
        }
        if (outcome != null) {
            // Example: from(ERROR, FAILURE) reaches the UNKNOWN failure branch with confidence 0.5
            // and yields MEDIUM, not the HIGH that the severity table alone would give.
            return assess(severity, outcome, ImpactScope.UNKNOWN, 1, 0.5);
        }
        if (severity == null) {
            return INFO;
        }
        return switch (severity) {
            case CRITICAL -> CRITICAL;
            case ERROR -> HIGH;
            case WARNING -> MEDIUM;
            case INFO -> INFO;
        };
    }
}
