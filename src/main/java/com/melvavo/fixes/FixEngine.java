/*
 * Collects fix previews for one diagnostic from an ordered list of providers, by default five
 * built-in ones. preview asks each provider in turn whether it supports the diagnostic. The first
 * supporting provider whose id is not "fallback" ends the search after adding its plans, while a
 * "fallback" provider lets the search go on. Every plan passes through validatePreview, so no
 * returned plan has applySupported set, and the result never holds more than max(1, maxPlans)
 * plans.
 */
package com.melvavo.fixes;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.fixes.providers.DataFixProvider;
import com.melvavo.fixes.providers.DependencyFixProvider;
import com.melvavo.fixes.providers.MaterialFixProvider;
import com.melvavo.fixes.providers.RecipeFixProvider;
import com.melvavo.fixes.providers.SuggestionFixProvider;

import java.util.ArrayList;
import java.util.List;

public final class FixEngine {
    private final List<FixProvider> providers;

    public FixEngine() {
        this(List.of(
                new DependencyFixProvider(),
                new RecipeFixProvider(),
                new MaterialFixProvider(),
                new DataFixProvider(),
                new SuggestionFixProvider()
        ));
    }

    public FixEngine(List<FixProvider> providers) {
        // Copies the caller's list, so the provider order is fixed for the life of this engine.
        this.providers = List.copyOf(providers);
    }

    public List<FixPlan> preview(Diagnostic diagnostic, FixContext context, int maxPlans) {
        if (diagnostic == null) {
            return List.of();
        }
        // A maxPlans of 0 or below still allows one plan: maxPlans -3 gives limit 1.
        int limit = Math.max(1, maxPlans);
        List<FixPlan> plans = new ArrayList<>();
        for (FixProvider provider : providers) {
            if (!provider.supports(diagnostic)) {
                continue;
            }
            for (FixPlan plan : provider.createPlans(diagnostic, context)) {
                plans.add(validatePreview(plan));
                if (plans.size() >= limit) {
                    // Reaching the limit stops at once, even part way through a provider's plans.
                    return List.copyOf(plans);
                }
            }
            // Only the fallback provider lets later providers add their plans.
            if (!"fallback".equals(provider.id())) {
                return List.copyOf(plans);
            }
        }
        return List.copyOf(plans);
    }

    /**
     * If a plan declares apply support, normalize it to UNSUPPORTED with apply
     * disabled, since the preview never applies plans.
     */
    private static FixPlan validatePreview(FixPlan plan) {
        boolean claimsApply = plan.applySupported();
        if (claimsApply) {
            return new FixPlan(
                    plan.id(),
                    plan.diagnosticId(),
                    plan.title(),
                    plan.description(),
                    FixSafetyLevel.UNSUPPORTED,
                    plan.operations(),
                    append(plan.warnings(), "Apply is disabled in the current preview-only Fix Engine."),
                    plan.requiresUserChoice(),
                    false
            );
        }
        return plan;
    }

    private static List<String> append(List<String> values, String value) {
        // plan.warnings is an unmodifiable copy, so the new message is added to a fresh list.
        List<String> result = new ArrayList<>(values);
        result.add(value);
        return List.copyOf(result);
    }
}
