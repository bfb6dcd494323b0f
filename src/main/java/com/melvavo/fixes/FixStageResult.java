/*
 * Outcome of staging one plan; the three-argument constructor assumes files changed and sets
 * changed to true.
 */
package com.melvavo.fixes;

public record FixStageResult(
        FixPlan plan,
        FixValidationResult validation,
        FixHistoryEntry historyEntry,
        boolean changed
) {
    public FixStageResult(FixPlan plan, FixValidationResult validation, FixHistoryEntry historyEntry) {
        this(plan, validation, historyEntry, true);
    }
}
