/*
 * Result of safe-staging validation. Its constructor copies each list component, and it also
 * supplies the withDetails and copy helpers that FixApplyValidationResult reuses for its summary
 * and its constructor.
 */
package com.melvavo.fixes;

import java.util.ArrayList;
import java.util.List;

/** Outcome of the safe-staging validation; also written into the staged manifest. */
public record FixValidationResult(
        boolean valid,
        boolean stageAllowed,
        List<String> checks,
        List<String> warnings,
        List<String> errors
) {
    public FixValidationResult {
        checks = copy(checks);
        warnings = copy(warnings);
        errors = copy(errors);
    }

    public List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Validation: " + (valid ? "PASS" : "FAIL"));
        lines.add("Stage allowed: " + (stageAllowed ? "yes" : "no"));
        return withDetails(lines, checks, warnings, errors);
    }

    /** The summary's head lines followed by one line per check, warning and error. */
    static List<String> withDetails(List<String> lines, List<String> checks, List<String> warnings, List<String> errors) {
        for (String check : checks) lines.add("Check: " + check);
        for (String warning : warnings) lines.add("Warning: " + warning);
        for (String error : errors) lines.add("Error: " + error);
        // The caller's mutable head list is returned as an unmodifiable copy.
        return List.copyOf(lines);
    }

    /**
     * A null list becomes empty. List.copyOf throws NullPointerException when the list contains a
     * null element.
     */
    static List<String> copy(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
