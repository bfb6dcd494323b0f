/*
 * Answers every diagnostic whose id starts with "material:" with the same conditional plan,
 * varying only the diagnostic id and the generated-root text. The plan pairs a canonical-material
 * choice with a review step aimed at the generated layer. Its notes are fixed text, and the
 * diagnostic's objects and suggestions are not used.
 */
package com.melvavo.fixes.providers;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.fixes.FixContext;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixOperationType;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixProvider;
import com.melvavo.fixes.FixSafetyLevel;

import java.util.List;

public final class MaterialFixProvider implements FixProvider {
    @Override public String id() { return "materials"; }
    @Override public boolean supports(Diagnostic diagnostic) { return diagnostic.id().startsWith("material:"); }
    @Override
    public List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context) {
        // Falls back to a plain label when the context has no generated root, so the second
        // operation always has a target string.
        String generated = context.generatedRoot() == null ? "generated compatibility layer" : context.generatedRoot().toString();
        // Of the two operations, only the review step sets the final operation flag to true.
        return List.of(new FixPlan("fix:" + diagnostic.id() + ":unify", diagnostic.id(), "Review duplicate material preference",
                "Select which item should be treated as canonical for this modpack. MelvaVo records the choice for review but does not automatically rewrite arbitrary recipes or machine behavior.",
                FixSafetyLevel.CONDITIONAL,
                List.of(new FixOperation(FixOperationType.SELECT_CANONICAL_OBJECT, "material candidates", "Choose the canonical material after checking machine/mod expectations.", false),
                        new FixOperation(FixOperationType.REVIEW, generated, "Record the reviewed canonical preference in inactive staging data only.", true)),
                List.of("Automatic canonical-material selection is intentionally disabled.",
                        "Active SAFE Apply is intentionally unavailable because this diagnostic alone cannot prove that rewriting arbitrary recipe inputs, tags or machine rules is behavior-preserving."), true, false));
    }
}
