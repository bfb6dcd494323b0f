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
        checks = copy(checks);
        warnings = copy(warnings);
        errors = copy(errors);
    }

    public List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Active SAFE Apply: " + (applyAllowed ? "allowed" : "blocked"));
        for (String check : checks) lines.add("Check: " + check);
        for (String warning : warnings) lines.add("Warning: " + warning);
        for (String error : errors) lines.add("Error: " + error);
        return List.copyOf(lines);
    }

    private static List<String> copy(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
