/*
 * Turns data diagnostics, whose ids start with tag:, resource:, loot: or worldgen:, into a single
 * fix plan. Override diagnostics reported at INFO get a manual review plan. Other override
 * diagnostics get a conditional plan that first selects a winning definition and then creates a
 * generated resource. Everything else gets a manual review plan.
 */
package com.melvavo.fixes.providers;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.fixes.FixContext;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixOperationType;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixProvider;
import com.melvavo.fixes.FixSafetyLevel;

import java.util.List;

public final class DataFixProvider implements FixProvider {
    @Override public String id() { return "data"; }
    @Override public boolean supports(Diagnostic diagnostic) {
        String id = diagnostic.id();
        return id.startsWith("tag:") || id.startsWith("resource:") || id.startsWith("loot:") || id.startsWith("worldgen:");
    }

    @Override
    public List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context) {
        String id = diagnostic.id();
        // When no generated root is set, the operation target is this plain label instead of a
        // path.
        String generated = context.generatedRoot() == null ? "generated compatibility layer" : context.generatedRoot().toString();
        // The colons on both sides mean "override" must be a middle segment. For example,
        // "tag:override:x" matches, but an id ending in ":override" does not.
        boolean override = id.contains(":override:");
        if (override && diagnostic.severity() == DiagnosticSeverity.INFO) {
            return List.of(new FixPlan("fix:" + id + ":review_expected_override", id, "Review expected override",
                    "MelvaVo classified this as a common owner/addon or related-provider override. No generated compatibility layer should be proposed unless runtime behavior proves the effective definition is wrong.",
                    FixSafetyLevel.MANUAL,
                    List.of(new FixOperation(FixOperationType.REVIEW, firstObject(diagnostic), "Confirm the winning provider only if the observed behavior is unexpected.", false)),
                    diagnostic.suggestions(), false, false));
        }
        // Reached for any override not at INFO severity. For example, "tag:override:x" reported as
        // a warning yields the plan id "fix:tag:override:x:generated_override". Its notes are
        // fixed text rather than the diagnostic's suggestions.
        if (override) {
            return List.of(new FixPlan("fix:" + id + ":generated_override", id, "Generate explicit compatibility override",
                    "After choosing the intended provider/content, create a higher-priority compatibility resource in MelvaVo's generated layer.",
                    FixSafetyLevel.CONDITIONAL,
                    List.of(new FixOperation(FixOperationType.SELECT_CANONICAL_OBJECT, "provider candidates", "Choose which definition should win.", false),
                            new FixOperation(FixOperationType.CREATE_GENERATED_RESOURCE, generated, "Create an explicit generated resource; never edit the original mod JAR.", true)),
                    List.of("Resource priority and downstream references must be validated before apply is enabled."), true, false));
        }
        return List.of(new FixPlan("fix:" + id + ":review", id, "Manual data review",
                "This diagnostic cannot be repaired safely from the current static evidence alone.",
                FixSafetyLevel.MANUAL,
                List.of(new FixOperation(FixOperationType.REVIEW, firstObject(diagnostic), "Inspect the providing datapack/mod data and related references.", false)),
                diagnostic.suggestions(), false, false));
    }

    /**
     * Uses the first listed object as the operation target, or the generic label when the list is
     * empty.
     */
    private static String firstObject(Diagnostic diagnostic) {
        return diagnostic.objects().isEmpty() ? "data object" : diagnostic.objects().get(0);
    }
}
