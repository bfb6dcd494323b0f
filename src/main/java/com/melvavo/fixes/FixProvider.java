/*
 * Source of plans: FixEngine calls createPlans only after supports returns true.
 */
package com.melvavo.fixes;

import com.melvavo.diagnostics.Diagnostic;

import java.util.List;

public interface FixProvider {
    String id();

    boolean supports(Diagnostic diagnostic);

    List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context);
}
