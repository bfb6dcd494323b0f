/*
 * Builds exactly one plan for each diagnostic whose id starts with "recipe:", chosen by substring
 * tests on the id. Potential duplicates get a conditional plan that selects a canonical recipe and
 * then patches the generated layer. Input conflicts get a conditional plan that selects a recipe
 * and then reviews it. Duplicate ids and all other recipe ids get manual review plans. Only the
 * first branch uses the generated-root text, and only the two conditional plans set the first
 * trailing plan flag.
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

/** Produces recipe fix plans that need a user choice or manual review, never automatic decisions. */
public final class RecipeFixProvider implements FixProvider {
    @Override public String id() { return "recipe"; }
    @Override public boolean supports(Diagnostic diagnostic) { return diagnostic.id().startsWith("recipe:"); }

    @Override
    public List<FixPlan> createPlans(Diagnostic diagnostic, FixContext context) {
        // Computed on every call but used only by the potential-duplicate branch; a missing
        // generated root gives the plain label.
        String generated = context.generatedRoot() == null ? "generated compatibility layer" : context.generatedRoot().toString();
        // Substrings are matched anywhere in the id and tested in this order. So an id such as
        // "recipe:potential_duplicate_id:x" takes this branch even though it also contains
        // "duplicate_id".
        if (diagnostic.id().contains("potential_duplicate")) {
            return List.of(new FixPlan("fix:" + diagnostic.id() + ":canonical_recipe", diagnostic.id(), "Choose canonical equivalent recipe",
                    "Choose which equivalent recipe ID should remain active. After the choice, MelvaVo can validate a concrete generated datapack patch that disables only the equivalent alternatives.",
                    FixSafetyLevel.CONDITIONAL,
                    List.of(new FixOperation(FixOperationType.SELECT_CANONICAL_OBJECT, "recipe candidates", "Choose the recipe ID that should remain canonical.", false),
                            new FixOperation(FixOperationType.CREATE_GENERATED_RECIPE_PATCH, generated,
                                    "After selection, generate loader-supported data-load overrides for the non-canonical equivalent recipe IDs without editing original mod JARs.", true)),
                    List.of("Stage is enabled only after every candidate source JSON can be re-read, SHA-256 verified, and confirmed equivalent. Active SAFE Apply remains unavailable because external systems may reference the recipe IDs."), true, false));
        }
        // Both operations here name the same candidate list. Neither sets the final operation
        // flag, unlike the patch operation in the branch above.
        if (diagnostic.id().contains("input_conflict")) {
            return List.of(new FixPlan("fix:" + diagnostic.id() + ":recipe_review", diagnostic.id(), "Review recipe input conflict",
                    "Choose which recipe/output should be treated as the reviewed canonical preference for this modpack. MelvaVo records the choice in inactive staging data but does not disable competing recipes automatically.",
                    FixSafetyLevel.CONDITIONAL,
                    List.of(new FixOperation(FixOperationType.SELECT_CANONICAL_OBJECT, "recipe candidates", "Choose the recipe/output that should be treated as canonical for review.", false),
                            new FixOperation(FixOperationType.REVIEW, "recipe candidates", "Keep every recipe active until serializer, conditions and gameplay intent are reviewed.", false)),
                    List.of("Different outputs, custom serializers or conditions can make automatic disabling unsafe."), true, false));
        }
        // Drops to MANUAL with a single review operation on the provider list. For example,
        // "recipe:duplicate_id:x" gives the plan id "fix:recipe:duplicate_id:x:compat_recipe".
        if (diagnostic.id().contains("duplicate_id")) {
            return List.of(new FixPlan("fix:" + diagnostic.id() + ":compat_recipe", diagnostic.id(), "Review duplicate recipe ID",
                    "Multiple providers expose the same recipe ID. Provider/resource priority must be inspected before any generated override can be considered safe.",
                    FixSafetyLevel.MANUAL,
                    List.of(new FixOperation(FixOperationType.REVIEW, "recipe providers", "Inspect provider priority and the concrete source definitions for this recipe ID.", false)),
                    List.of("The current diagnostic does not expose enough provider-specific source identity to choose a safe winner automatically."), false, false));
        }
        // Handles any recipe id that matched none of the markers above. Its target is the first
        // diagnostic object, or "recipe" when there is none.
        return List.of(new FixPlan("fix:" + diagnostic.id() + ":review", diagnostic.id(), "Review recipe definition",
                "The scanner does not have enough evidence to safely synthesize a replacement recipe.",
                FixSafetyLevel.MANUAL,
                List.of(new FixOperation(FixOperationType.REVIEW, firstObject(diagnostic), "Inspect the source recipe, tags and dynamic recipe behavior.", false)),
                List.of("Dynamic/special recipes can intentionally look incomplete to static analysis."), false, false));
    }

    private static String firstObject(Diagnostic diagnostic) {
        return diagnostic.objects().isEmpty() ? "recipe" : diagnostic.objects().get(0);
    }
}
