/*
 * A proposed fix for one diagnostic: its operations, warnings and safety level, and whether the
 * user must choose and whether Apply is allowed. Nulls get defaults, and the lists become
 * unmodifiable copies.
 */
package com.melvavo.fixes;

import java.util.List;

public record FixPlan(
        String id,
        String diagnosticId,
        String title,
        String description,
        FixSafetyLevel safetyLevel,
        List<FixOperation> operations,
        List<String> warnings,
        boolean requiresUserChoice,
        boolean applySupported
) {
    public FixPlan {
        id = id == null ? "fix:unknown" : id;
        diagnosticId = diagnosticId == null ? "" : diagnosticId;
        title = title == null ? "Fix preview" : title;
        description = description == null ? "" : description;
        safetyLevel = safetyLevel == null ? FixSafetyLevel.UNSUPPORTED : safetyLevel;
        operations = operations == null ? List.of() : List.copyOf(operations);
        // FixEngine copies these warnings again to append its preview notice.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
