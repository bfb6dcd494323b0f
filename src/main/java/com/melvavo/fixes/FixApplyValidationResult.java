/*
 * Result of validating an active SAFE Apply. Its lists go through FixValidationResult.copy, so a
 * null list becomes empty, and summaryLines puts an allowed or blocked head line before the shared
 * check, warning and error lines.
 */
package com.melvavo.fixes;

import java.util.ArrayList;
import java.util.List;

/** Outcome of the active SAFE Apply validation. */
public record FixApplyValidationResult(
        boolean valid,
        boolean applyAllowed,
        List<String> checks,
        List<String> warnings,
        List<String> errors
) {
    public FixApplyValidationResult {
        checks = FixValidationResult.copy(checks);
        warnings = FixValidationResult.copy(warnings);
        errors = FixValidationResult.copy(errors);
    }

    public List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Active SAFE Apply: " + (applyAllowed ? "allowed" : "blocked"));
        return FixValidationResult.withDetails(lines, checks, warnings, errors);
    }
}
