/*
 * Provides the catch-all manual plan, since it accepts every diagnostic. Each suggestion becomes a
 * user-action operation on the first diagnostic object. When there are no suggestions, a single
 * no-automatic-operation entry is added instead.
 */
package com.melvavo.fixes.providers;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.fixes.FixContext;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixOperationType;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixProvider;
import com.melvavo.fixes.FixSafetyLevel;

import java.util.ArrayList;
import java.util.List;

public final class SuggestionFixProvider implements FixProvider {
    @Override public String id() { return "fallback"; }
    @Override public boolean supports(Diagnostic diagnostic) { return true; }

    @Override
    public List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context) {
        List<FixOperation> operations = new ArrayList<>();
        // The plan always has at least one operation. For example, three suggestions give three
        // USER_ACTION operations, and no suggestions give exactly one NO_AUTOMATIC_OPERATION.
        if (diagnostic.suggestions().isEmpty()) {
            operations.add(new FixOperation(FixOperationType.NO_AUTOMATIC_OPERATION, firstObject(diagnostic),
                    "No safe automatic operation is known for this diagnostic.", false));
        } else {
            for (String suggestion : diagnostic.suggestions()) {
                operations.add(new FixOperation(FixOperationType.USER_ACTION, firstObject(diagnostic), suggestion, false));
            }
        }
        // Suggestions appear here only as operations; the notes list is always empty.
        return List.of(new FixPlan("fix:" + diagnostic.id() + ":manual", diagnostic.id(), "Manual remediation guidance",
                "MelvaVo can explain this issue but does not currently have a safe generated patch provider for it.",
                FixSafetyLevel.MANUAL, operations, List.of(), false, false));
    }

    private static String firstObject(Diagnostic diagnostic) {
        return diagnostic.objects().isEmpty() ? "diagnostic" : diagnostic.objects().get(0);
    }
}
