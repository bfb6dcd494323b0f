/*
 * Maps any diagnostic whose id starts with "dependency:" to one manual plan. The plan holds a
 * single user action on the mods folder, with the action text picked from markers in the id.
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

public final class DependencyFixProvider implements FixProvider {
    @Override public String id() { return "dependency"; }
    @Override public boolean supports(Diagnostic diagnostic) { return diagnostic.id().startsWith("dependency:"); }
    @Override
    public List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context) {
        String action;
        // Markers are tested in this order and the first hit wins. An id containing both
        // ":missing_required:" and ":version_mismatch:" gets the install-or-remove text. An id
        // with none of the markers gets the generic review text.
        if (diagnostic.id().contains(":missing_required:")) {
            action = "Install the required dependency or remove the mod that requires it.";
        } else if (diagnostic.id().contains(":version_mismatch:")) {
            action = "Choose mutually compatible versions of the dependent mod and dependency.";
        } else if (diagnostic.id().contains(":incompatible_present:")) {
            action = "Choose which incompatible mod should remain enabled after reviewing author compatibility notes.";
        } else if (diagnostic.id().contains(":circular_dependency:")) {
            action = "Review the dependency chain and replace/update the involved mod versions if the cycle is unintended.";
        } else {
            action = "Review the declared dependency relationship and mod-author compatibility guidance.";
        }
        // The plan id is the diagnostic id plus ":manual". For example,
        // "dependency:a:missing_required:b" becomes "fix:dependency:a:missing_required:b:manual".
        return List.of(new FixPlan("fix:" + diagnostic.id() + ":manual", diagnostic.id(), "Resolve dependency issue",
                "Dependency changes require selecting/installing/removing mod files and are never applied automatically by the preview engine.",
                FixSafetyLevel.MANUAL,
                List.of(new FixOperation(FixOperationType.USER_ACTION, "mods/", action, false)),
                List.of("MelvaVo will not download, delete or replace mod JARs automatically."), true, false));
    }
}
