/*
 * Scans a modpack snapshot's recipes and data resources and reports four kinds of findings as
 * diagnostics: recipe IDs supplied more than once, recipes with unresolved inputs or no static
 * output, groups of recipes with equal normalized inputs and output, and groups with equal inputs
 * but different outputs. analyze runs the four checks in a fixed order and returns one
 * unmodifiable list; the graph argument is not read. The last two checks share the same
 * comparability filter and signature builder, so recipes are grouped by string keys where equal
 * keys mean the same type, serializer, layout and accepted items. The class has no fields, so
 * nothing carries over between calls.
 */
package com.melvavo.analyzer.recipes;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.OverrideHeuristics;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.platform.PlatformFrameworks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RecipeAnalyzer implements Analyzer {
    @Override public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        // The order of these calls fixes the order of diagnostics in the result: duplicate IDs
        // first, then invalid recipes, then duplicates, then input conflicts.
        diagnostics.addAll(findDuplicateIds(snapshot));
        diagnostics.addAll(findInvalidRecipes(snapshot.recipes()));
        diagnostics.addAll(findPotentialDuplicates(snapshot.recipes()));
        diagnostics.addAll(findPotentialInputConflicts(snapshot.recipes()));
        return List.copyOf(diagnostics);
    }

    /**
     * Merges two sources keyed by recipe ID. The first is parsed recipes whose ID appears more
     * than once, which add their source mods. The second is data-pack JSON resources under recipe/
     * or recipes/, which add their provider. Insertion-ordered maps keep diagnostics in scan
     * order.
     */
    private static List<Diagnostic> findDuplicateIds(ModpackSnapshot snapshot) {
        Map<String, List<String>> providersById = new LinkedHashMap<>();
        Map<String, List<RecipeInfo>> recipesById = new LinkedHashMap<>();
        snapshot.recipes().forEach(recipe -> recipesById.computeIfAbsent(recipe.recipeId(), ignored -> new ArrayList<>()).add(recipe));
        recipesById.forEach((id, group) -> {
            // A parsed recipe whose ID appears only once adds no provider here, so that ID can
            // only enter the map through resources.
            if (group.size() > 1) providersById.computeIfAbsent(id, ignored -> new ArrayList<>()).addAll(mods(group));
        });
        for (ResourceInfo resource : snapshot.resources()) {
            if (!"data".equals(resource.packType()) || !resource.json() || resource.path() == null || !resource.path().endsWith(".json")) continue;
            // Only these two folder names count; a JSON file anywhere else in the data pack is
            // skipped.
            String root = resource.path().startsWith("recipe/") ? "recipe/" : resource.path().startsWith("recipes/") ? "recipes/" : null;
            if (root == null) continue;
            // Strips the folder and the extension, e.g. namespace "foo" with path
            // "recipes/tools/axe.json" gives ID "foo:tools/axe".
            String recipePath = resource.path().substring(root.length(), resource.path().length() - ".json".length());
            String id = resource.namespace() + ":" + recipePath;
            providersById.computeIfAbsent(id, ignored -> new ArrayList<>()).add(resource.providerModId());
        }
        List<Diagnostic> result = new ArrayList<>();
        providersById.forEach((id, rawProviders) -> {
            // Null and blank providers are dropped and repeats collapsed, so two resources from
            // the same mod count as one provider.
            List<String> providers = rawProviders.stream().filter(value -> value != null && !value.isBlank())
                .distinct().sorted().toList();
            // Skips the ID unless there are two distinct providers or at least two parsed recipes
            // with this ID. For example, one mod with two parsed recipes "x:y" gives one provider
            // and two recipes, so it is still reported.
            if (providers.size() < 2 && recipesById.getOrDefault(id, List.of()).size() < 2) return;
            // Overlaps that only involve platform/loader baseline providers are not reported.
            if (PlatformFrameworks.isPlatformBaseline(snapshot.loader(), providers)) return;
            var relationship = OverrideHeuristics.classify(snapshot, namespace(id), providers);
            // Any relationship other than COMPETING counts as an expected override, which lowers
            // the severity to INFO and softens the suggestion. COMPETING is reported as WARNING.
            boolean expectedOverride = relationship != OverrideHeuristics.Relationship.COMPETING;
            String object = "recipe:" + id;
            String description = switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "One external provider contributes the same recipe ID as its namespace owner.";
                case RELATED_PROVIDER_FAMILY -> "Related addon/compatibility providers contribute the same recipe ID.";
                case COMPETING -> "Multiple independent providers contribute the same recipe ID.";
            };
            String impact = switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "This is a common datapack customization pattern; pack priority selects the effective recipe definition.";
                case RELATED_PROVIDER_FAMILY -> "The providers appear to belong to one compatibility family. Pack priority still selects the effective recipe definition, but the overlap is commonly intentional.";
                case COMPETING -> "Independent providers compete for one last-provider-wins recipe ID, so behavior can depend on datapack priority.";
            };
            String suggestion = expectedOverride
                ? "Review only if the effective recipe differs from the modpack's intended customization."
                : "Inspect provider priority and compare the competing recipe definitions before changing the pack.";
            result.add(new Diagnostic("recipe:duplicate_id:" + id, "Duplicate recipe ID", description,
                expectedOverride ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARNING, List.of(object), providers, impact,
                List.of(new Evidence("DUPLICATE_ID", "Recipe ID " + id + " is supplied by " + Math.max(2, providers.size()) + " contributions/providers.", List.of(object))),
                Confidence.of(relationship == OverrideHeuristics.Relationship.RELATED_PROVIDER_FAMILY ? 0.80
                    : expectedOverride ? 0.85 : 0.95), List.of(suggestion)));
        });
        return result;
    }

    /**
     * Special recipes are skipped entirely. Any other recipe can produce both the unresolved-input
     * diagnostic and the missing-output diagnostic.
     */
    private static List<Diagnostic> findInvalidRecipes(List<RecipeInfo> recipes) {
        List<Diagnostic> result = new ArrayList<>();
        for (RecipeInfo recipe : recipes) {
            if (recipe.special()) continue;
            // One ingredient flagged unresolved is enough to raise a WARNING for the whole recipe.
            boolean unresolvedIngredient = recipe.inputs().stream().anyMatch(RecipeIngredientInfo::unresolved);
            if (unresolvedIngredient) {
                result.add(simpleRecipeDiagnostic(recipe, "unresolved_input", "Recipe contains an unresolved input",
                    "At least one non-empty recipe ingredient currently resolves to no accepted item IDs.",
                    DiagnosticSeverity.WARNING, 0.88, "The recipe may be unreachable or depend on a missing/empty tag or a broken custom ingredient."));
            }
            // Custom serializers may not expose a static result, so a missing output is only
            // a review signal, not a proven invalid recipe.
            if (!recipe.dynamicOutput() && (recipe.outputItemId() == null || recipe.outputItemId().isBlank() || recipe.outputCount() <= 0)) {
                result.add(simpleRecipeDiagnostic(recipe, "invalid_output", "Recipe has no static output",
                    "A non-special, non-dynamic recipe did not expose a valid static result item/count during the scan.",
                    DiagnosticSeverity.INFO, 0.60, "This can still be intentional for some custom serializers, so the result should be reviewed rather than treated as automatically broken."));
            }
        }
        return result;
    }

    /**
     * Groups comparable recipes by their full signature (inputs plus output). Each group of two or
     * more becomes a single INFO diagnostic, whose ID is derived from the signature so it stays
     * the same across runs.
     */
    private static List<Diagnostic> findPotentialDuplicates(List<RecipeInfo> recipes) {
        Map<String, List<RecipeInfo>> groups = new LinkedHashMap<>();
        recipes.stream().filter(RecipeAnalyzer::comparableRecipe)
            .forEach(recipe -> groups.computeIfAbsent(fullSignature(recipe), ignored -> new ArrayList<>()).add(recipe));
        List<Diagnostic> result = new ArrayList<>();
        groups.forEach((signature, group) -> {
            if (group.size() < 2) return;
            // Confidence is 0.90 when every recipe in the group uses one serializer ID, and 0.78
            // when the serializers differ.
            double confidence = sameSerializer(group) ? 0.90 : 0.78;
            List<String> objects = group.stream().map(recipe -> "recipe:" + recipe.recipeId()).toList();
            result.add(new Diagnostic("recipe:potential_duplicate:" + DiagnosticIds.stableToken(signature),
                "Equivalent duplicate recipes",
                "Multiple recipe IDs resolve to the same normalized layout/inputs and the same static output.",
                DiagnosticSeverity.INFO, objects, mods(group),
                "The duplicate path is normally harmless because the effective input and output are equivalent; it is kept as compatibility/maintenance information.",
                List.of(new Evidence("SAME_LAYOUT_INPUTS_AND_OUTPUT", "The recipes have equivalent scanned layout/inputs and the same static output.", objects)),
                Confidence.of(confidence), List.of("Review only if one provider is expected to replace or conditionally disable the other recipe.")));
        });
        return result;
    }

    /**
     * Groups comparable recipes by input signature alone. Stonecutting recipes are removed first,
     * because there one input yielding several outputs is the normal case.
     */
    private static List<Diagnostic> findPotentialInputConflicts(List<RecipeInfo> recipes) {
        Map<String, List<RecipeInfo>> groups = new LinkedHashMap<>();
        recipes.stream().filter(RecipeAnalyzer::comparableRecipe)
            .filter(recipe -> !allowsMultipleOutputsByDesign(recipe))
            .forEach(recipe -> groups.computeIfAbsent(inputSignature(recipe), ignored -> new ArrayList<>()).add(recipe));
        List<Diagnostic> result = new ArrayList<>();
        groups.forEach((signature, group) -> {
            Set<String> outputs = new LinkedHashSet<>();
            // Each output key combines item and count, so the same item with counts 4 and 8 counts
            // as two different outputs.
            group.forEach(recipe -> outputs.add(recipe.outputItemId() + "x" + recipe.outputCount()));
            // A group needs two recipes and two distinct outputs. Groups whose outputs all match
            // share a full signature and are already reported by findPotentialDuplicates.
            if (group.size() < 2 || outputs.size() < 2) return;
            List<String> objects = group.stream().map(recipe -> "recipe:" + recipe.recipeId()).toList();
            result.add(new Diagnostic("recipe:input_conflict:" + DiagnosticIds.stableToken(signature),
                "Recipes share the same effective input layout but produce different outputs",
                "Several comparable recipes have the same serializer-aware input signature but different static outputs.",
                DiagnosticSeverity.INFO, objects, mods(group),
                "This may be intentional; depending on the recipe serializer/UI it can also create an ambiguous crafting path.",
                List.of(new Evidence("SAME_EFFECTIVE_INPUTS_DIFFERENT_OUTPUTS", "Equivalent serializer-aware inputs map to " + outputs.size() + " different outputs.", objects)),
                Confidence.of(0.60), List.of("Review recipe conditions and intended crafting behavior before treating this as a conflict.")));
        });
        return result;
    }

    /**
     * Builds a diagnostic for one recipe with ID "recipe:<suffix>:<recipeId>" and an evidence kind
     * equal to the upper-cased suffix, e.g. "unresolved_input" becomes "UNRESOLVED_INPUT". The mod
     * list is empty when the source mod is null or blank.
     */
    private static Diagnostic simpleRecipeDiagnostic(RecipeInfo recipe, String suffix, String title, String description,
            DiagnosticSeverity severity, double confidence, String impact) {
        String object = "recipe:" + recipe.recipeId();
        String sourceModId = recipe.sourceModId();
        return new Diagnostic("recipe:" + suffix + ":" + recipe.recipeId(), title, description, severity, List.of(object),
            sourceModId == null || sourceModId.isBlank() ? List.of() : List.of(sourceModId), impact,
            List.of(new Evidence(suffix.toUpperCase(), description, List.of(object))), Confidence.of(confidence),
            List.of("Inspect the recipe JSON/serializer and its referenced items or tags."));
    }

    /**
     * Returns "" for a null or blank ID and otherwise the text before the first colon. With no
     * colon, or a colon in the first position, it returns "minecraft": "create:press/x" gives
     * "create", while ":x" and "x" give "minecraft".
     */
    private static String namespace(String id) {
        if (id == null || id.isBlank()) return "";
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "minecraft";
    }
    /**
     * Admits only recipes with a fixed, positive output and fully inspected inputs. As a result,
     * the signatures used by both grouping checks never contain an UNRESOLVED token.
     */
    private static boolean comparableRecipe(RecipeInfo recipe) {
        return !recipe.special() && !recipe.incomplete() && !recipe.dynamicOutput()
            && recipe.outputItemId() != null && !recipe.outputItemId().isBlank() && recipe.outputCount() > 0
            // At least one slot must be non-empty, and every slot must be resolved and inspected.
            && recipe.inputs().stream().anyMatch(input -> !input.explicitEmpty())
            && recipe.inputs().stream().noneMatch(RecipeIngredientInfo::unresolved)
            && recipe.inputs().stream().noneMatch(RecipeIngredientInfo::inspectionFailed);
    }
    private static boolean allowsMultipleOutputsByDesign(RecipeInfo recipe) {
        // A recipe is excluded when either its type or its serializer is stonecutting.
        return "minecraft:stonecutting".equals(recipe.recipeTypeId()) || "minecraft:stonecutting".equals(recipe.serializerId());
    }
    private static String fullSignature(RecipeInfo recipe) {
        // Appends the output to the input key, e.g. "<inputs>=>minecraft:stick" followed by "x4".
        return inputSignature(recipe) + "=>" + recipe.outputItemId() + "x" + recipe.outputCount();
    }
    /**
     * The prefix holds type and serializer, so recipes of different types or serializers never
     * share a signature, even when their ingredients match.
     */
    private static String inputSignature(RecipeInfo recipe) {
        String prefix = recipe.recipeTypeId() + "::" + recipe.serializerId() + "::";
        // For shaped recipes the key records the grid size and every slot by index, empty slots
        // included, so both position and dimensions matter: a 2x1 grid never matches a 1x2 grid.
        if (recipe.shaped()) {
            StringBuilder builder = new StringBuilder(prefix).append("shape=").append(recipe.shapeWidth()).append('x').append(recipe.shapeHeight()).append(';');
            for (RecipeIngredientInfo ingredient : recipe.inputs()) builder.append(ingredient.index()).append(':').append(ingredientToken(ingredient)).append(';');
            return builder.toString();
        }
        // For vanilla shapeless recipes empty slots are dropped and the tokens sorted, so
        // ingredient order is ignored: [stick, plank] and [plank, stick] give the same key.
        if ("minecraft:crafting_shapeless".equals(recipe.serializerId())) {
            List<String> tokens = recipe.inputs().stream()
                .filter(input -> !input.explicitEmpty()).map(RecipeAnalyzer::ingredientToken).sorted().toList();
            return prefix + String.join(";", tokens);
        }
        // For any other serializer each slot is keyed by its index, which keeps ingredient order
        // significant, and empty slots are written as EMPTY.
        StringBuilder builder = new StringBuilder(prefix);
        for (RecipeIngredientInfo ingredient : recipe.inputs()) {
            if (ingredient.explicitEmpty()) {
                builder.append(ingredient.index()).append(":EMPTY;");
                continue;
            }
            builder.append(ingredient.index()).append(':').append(ingredientToken(ingredient)).append(';');
        }
        return builder.toString();
    }
    private static String ingredientToken(RecipeIngredientInfo ingredient) {
        if (ingredient.explicitEmpty()) return "EMPTY";
        if (ingredient.unresolved()) return "UNRESOLVED";
        // The TreeSet sorts the accepted IDs and removes repeats before joining, so alternatives
        // listed as {b, a, b} always become "a|b".
        return String.join("|", new TreeSet<>(ingredient.acceptedItemIds()));
    }
    private static boolean sameSerializer(List<RecipeInfo> recipes) {
        // Returns true only when exactly one distinct serializer ID occurs in the group; a null ID
        // counts as a value of its own.
        return recipes.stream().map(RecipeInfo::serializerId).distinct().count() == 1;
    }
    private static List<String> mods(List<RecipeInfo> recipes) {
        // Source mod IDs with null and blank values removed, repeats collapsed and sorted, so the
        // listed mods come out in a stable order.
        return recipes.stream().map(RecipeInfo::sourceModId).filter(id -> id != null && !id.isBlank()).distinct().sorted().toList();
    }
}
