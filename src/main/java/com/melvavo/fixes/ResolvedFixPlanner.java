/*
 * Turns a user's choice on one diagnostic into a FixPlan, routing by the diagnostic id prefix to
 * one of four resolvers. Each resolver checks the choice against the candidates listed in the
 * diagnostic's objects and against the FixContext snapshot. It then returns a plan whose
 * operations and safety level depend on how much could be verified. Resource overrides and
 * equivalent recipe duplicates re-read source bytes through the context's reader and compare their
 * SHA-256 with the snapshot before any generated-file operation is planned. Material and
 * input-conflict choices are only recorded. Callers should check supports first, since resolve
 * throws for any other prefix.
 */
package com.melvavo.fixes;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Converts an explicit finding-specific user selection into a concrete staged plan. */
public final class ResolvedFixPlanner {

    /**
     * Returns true only for the four id prefixes that resolve dispatches on, and false rather than
     * an exception for a null diagnostic.
     */
    public boolean supports(Diagnostic diagnostic) {
        if (diagnostic == null) {
            return false;
        }
        return diagnostic.id().startsWith("resource:override:")
                || diagnostic.id().startsWith("recipe:potential_duplicate:")
                || diagnostic.id().startsWith("recipe:input_conflict:")
                || diagnostic.id().startsWith("material:possible_duplicate:");
    }

    /**
     * The choice is trimmed before use, so " recipe:a:b " and "recipe:a:b" resolve the same way,
     * and a null or whitespace-only choice fails. For resource overrides the trimmed choice is a
     * provider mod id. For the other kinds it is an item or recipe id, with or without its item:
     * or recipe: prefix.
     */
    public FixPlan resolve(Diagnostic diagnostic, String choice, FixContext context) {
        if (diagnostic == null) {
            throw new IllegalArgumentException("Diagnostic is missing.");
        }
        String selected = choice == null ? "" : choice.trim();
        if (selected.isBlank()) {
            throw new IllegalArgumentException("A canonical/provider choice is required.");
        }
        // The four prefixes do not overlap, so the order of these checks does not change which
        // resolver runs.
        if (diagnostic.id().startsWith("resource:override:")) {
            return resolveResourceOverride(diagnostic, selected, context);
        }
        if (diagnostic.id().startsWith("recipe:potential_duplicate:")) {
            return resolveEquivalentRecipeDuplicate(diagnostic, selected, context);
        }
        if (diagnostic.id().startsWith("recipe:input_conflict:")) {
            return resolveRecipeInputConflictReview(diagnostic, selected, context);
        }
        if (diagnostic.id().startsWith("material:possible_duplicate:")) {
            return resolveMaterialDuplicate(diagnostic, selected, context);
        }
        throw new IllegalArgumentException(
                "This diagnostic does not currently support a concrete resolved fix."
        );
    }

    /**
     * Records a canonical item among the diagnostic's item: objects and plans no file change.
     * Example: objects [item:a:ingot, item:b:ingot, tag:x] give the candidates [a:ingot, b:ingot].
     * Choosing "item:b:ingot" strips to b:ingot and passes the membership check.
     */
    private FixPlan resolveMaterialDuplicate(
            Diagnostic diagnostic,
            String selectedChoice,
            FixContext context
    ) {
        if (context == null || context.snapshot() == null) {
            throw new IllegalArgumentException("Current snapshot is unavailable.");
        }
        // The candidates are stripped the same way below, so the contains check compares bare ids
        // whether or not the user typed the item: prefix.
        String selectedId = stripItemPrefix(selectedChoice);
        List<String> candidateIds = diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("item:"))
                .map(ResolvedFixPlanner::stripItemPrefix)
                .distinct()
                .sorted()
                .toList();
        // Repeated objects collapse under distinct before this count, so two copies of one item
        // still count as a single candidate and fail here.
        if (candidateIds.size() < 2) {
            throw new IllegalArgumentException(
                    "Duplicate-material diagnostic does not expose at least two item candidates."
            );
        }
        if (!candidateIds.contains(selectedId)) {
            throw new IllegalArgumentException(
                    "Selected canonical material is not part of this diagnostic: " + selectedId
            );
        }
        // Every candidate, not only the selection, must still be a minecraft:item registry entry.
        // This keeps a stale diagnostic from producing a plan against a snapshot it no longer
        // matches.
        for (String itemId : candidateIds) {
            boolean present = context.snapshot().registryEntries().stream()
                    .anyMatch(entry -> "minecraft:item".equals(entry.registryId())
                            && itemId.equals(entry.objectId()));
            if (!present) {
                throw new IllegalArgumentException(
                        "Material candidate is no longer present in the current snapshot: " + itemId
                );
            }
        }
        // Only item tags that contain every candidate count as shared. The warning lists at most
        // six of them, in tag-id order.
        List<String> sharedTags = context.snapshot().tags().stream()
                .filter(tag -> "minecraft:item".equals(tag.registryId()))
                .filter(tag -> tag.members().containsAll(candidateIds))
                .map(tag -> tag.tagId())
                .distinct()
                .sorted()
                .toList();
        List<String> warnings = new ArrayList<>();
        if (!sharedTags.isEmpty()) {
            warnings.add("These candidates already share item tag(s): "
                    + String.join(", ", sharedTags.stream().limit(6).toList()) + ".");
        }
        warnings.add(
                "Choosing a canonical material is a modpack policy decision. MelvaVo will not "
                        + "automatically rewrite arbitrary recipe inputs, machine rules or item identities "
                        + "from this diagnostic alone."
        );
        warnings.add(
                "Stage records the reviewed canonical preference only; it does not activate gameplay changes."
        );
        // The sanitized selection is part of the plan id, so different choices on the same
        // diagnostic give different ids.
        return new FixPlan(
                "fix:" + diagnostic.id() + ":resolved:" + sanitizeChoice(selectedId),
                diagnostic.id(),
                "Record canonical material preference",
                "Keep " + selectedId + " as the reviewed canonical material for this finding without "
                        + "modifying recipes, tags or original mod JARs automatically.",
                FixSafetyLevel.CONDITIONAL,
                List.of(new FixOperation(
                        FixOperationType.SELECT_CANONICAL_OBJECT,
                        selectedId,
                        "Record this item as the user-reviewed canonical material for the staged fix manifest.",
                        false,
                        Map.of("canonicalMaterial", selectedId)
                )),
                List.copyOf(warnings),
                false,
                false
        );
    }

    /**
     * Uses the same candidate extraction and checks as the duplicate-recipe path, but only
     * confirms that each recipe id still exists and never reads source files. The plan pairs the
     * canonical selection with a REVIEW operation that leaves every competing recipe unchanged.
     */
    private FixPlan resolveRecipeInputConflictReview(
            Diagnostic diagnostic,
            String selectedChoice,
            FixContext context
    ) {
        if (context == null || context.snapshot() == null) {
            throw new IllegalArgumentException("Current snapshot is unavailable.");
        }
        // Accepts "recipe:ns:path" or a bare "ns:path". Candidates are stripped identically, so
        // both forms match.
        String selectedId = stripRecipePrefix(selectedChoice);
        List<String> candidateIds = diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("recipe:"))
                .map(ResolvedFixPlanner::stripRecipePrefix)
                .distinct()
                .sorted()
                .toList();
        if (candidateIds.size() < 2) {
            throw new IllegalArgumentException(
                    "Recipe input-conflict diagnostic does not expose at least two recipe candidates."
            );
        }
        if (!candidateIds.contains(selectedId)) {
            throw new IllegalArgumentException(
                    "Selected recipe is not part of this diagnostic: " + selectedId
            );
        }
        // Existence is checked by recipe id alone. Unlike the duplicate path, the recipes'
        // contents are not compared here.
        for (String recipeId : candidateIds) {
            boolean present = context.snapshot().recipes().stream()
                    .anyMatch(recipe -> recipeId.equals(recipe.recipeId()));
            if (!present) {
                throw new IllegalArgumentException(
                        "Recipe candidate is no longer present in the current snapshot: " + recipeId
                );
            }
        }
        // The plan id uses ":reviewed:" where the other resolvers use ":resolved:". The REVIEW
        // operation is built without a metadata map.
        return new FixPlan(
                "fix:" + diagnostic.id() + ":reviewed:" + sanitizeChoice(selectedId),
                diagnostic.id(),
                "Record reviewed recipe preference",
                "Record " + selectedId + " as the reviewed canonical preference for this input "
                        + "conflict without disabling any competing recipe automatically.",
                FixSafetyLevel.CONDITIONAL,
                List.of(
                        new FixOperation(
                                FixOperationType.SELECT_CANONICAL_OBJECT,
                                selectedId,
                                "Record this recipe as the user-reviewed canonical preference for the "
                                        + "staged fix manifest.",
                                false,
                                Map.of("canonicalRecipe", selectedId)
                        ),
                        new FixOperation(
                                FixOperationType.REVIEW,
                                "recipe candidates",
                                "Keep the competing recipes unchanged; different outputs, serializers or "
                                        + "conditions require explicit modpack review before any active rewrite.",
                                false
                        )
                ),
                List.of(
                        "Recipes with the same effective inputs but different outputs can be intentional.",
                        "Stage records the reviewed preference only; no recipe is disabled and Active SAFE "
                                + "Apply remains unavailable for this conflict type."
                ),
                false,
                false
        );
    }

    /**
     * Produces one of four CONDITIONAL outcomes. If any candidate differs from the selection under
     * equivalentForSafeDisable, the plan is review-only. If all candidates match but a source
     * cannot be located or hash-verified, the plan is a selection that lists the unverifiable
     * candidates. If the sources verify but their parsed JSON differs from the canonical one, the
     * plan is a selection that lists the differing ids. Otherwise it holds a canonical selection
     * plus one CREATE_GENERATED_RECIPE_PATCH operation per candidate.
     */
    private FixPlan resolveEquivalentRecipeDuplicate(
            Diagnostic diagnostic,
            String selectedChoice,
            FixContext context
    ) {
        if (context == null || context.snapshot() == null) {
            throw new IllegalArgumentException("Current snapshot is unavailable.");
        }
        String selectedId = stripRecipePrefix(selectedChoice);
        List<String> candidateIds = diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("recipe:"))
                .map(ResolvedFixPlanner::stripRecipePrefix)
                .distinct()
                .sorted()
                .toList();
        if (candidateIds.size() < 2) {
            throw new IllegalArgumentException(
                    "Duplicate-recipe diagnostic does not expose at least two recipe candidates."
            );
        }
        if (!candidateIds.contains(selectedId)) {
            throw new IllegalArgumentException(
                    "Selected canonical recipe is not part of this diagnostic: " + selectedId
            );
        }
        // Each id resolves to the first snapshot recipe with that id. A missing recipe aborts the
        // whole resolution rather than shrinking the candidate list.
        List<RecipeInfo> recipes = new ArrayList<>();
        for (String id : candidateIds) {
            RecipeInfo recipe = context.snapshot().recipes().stream()
                    .filter(value -> id.equals(value.recipeId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Recipe candidate is no longer present in the current snapshot: " + id
                    ));
            recipes.add(recipe);
        }
        // This orElseThrow cannot fail: selectedId was checked to be among candidateIds, and every
        // candidate was found above.
        RecipeInfo canonical = recipes.stream()
                .filter(value -> selectedId.equals(value.recipeId()))
                .findFirst()
                .orElseThrow();
        // The canonical recipe is compared with every candidate, including itself, which trivially
        // matches. A single differing alternative is enough to skip to the review-only plan at the
        // end.
        if (recipes.stream().allMatch(value -> equivalentForSafeDisable(canonical, value))) {
            Map<String, RecipeSource> sourceResources = new LinkedHashMap<>();
            List<String> unverifiable = new ArrayList<>();
            // Source failures are collected per recipe instead of thrown, so the warning can name
            // each one with its reason, e.g. "a:x (source resource not found)". Iterating in id
            // order keeps that list and the map's insertion order deterministic.
            for (RecipeInfo recipe : recipes.stream().sorted(Comparator.comparing(RecipeInfo::recipeId)).toList()) {
                try {
                    RecipeSource source = resolveRecipeSource(context, recipe.recipeId());
                    sourceResources.put(recipe.recipeId(), source);
                } catch (IllegalArgumentException exception) {
                    unverifiable.add(recipe.recipeId() + " (" + exception.getMessage() + ")");
                }
            }
            // A single unverifiable candidate, the selection included, is enough to withhold every
            // generated patch.
            if (!unverifiable.isEmpty()) {
                return new FixPlan(
                        "fix:" + diagnostic.id() + ":resolved:" + sanitizeChoice(selectedId),
                        diagnostic.id(),
                        "Keep selected canonical recipe",
                        "The candidates are equivalent in the loaded recipe model, but MelvaVo cannot "
                                + "uniquely identify and hash-verify every source JSON before generating a "
                                + "concrete patch.",
                        FixSafetyLevel.CONDITIONAL,
                        List.of(new FixOperation(
                                FixOperationType.SELECT_CANONICAL_OBJECT,
                                selectedId,
                                "Keep " + selectedId + " selected for review. No generated recipe disable "
                                        + "file is staged or applied until every candidate source is verifiable.",
                                false,
                                Map.of("canonicalRecipe", selectedId)
                        )),
                        List.of(
                                "Automatic Stage/Apply requires exactly one stable source resource for every recipe candidate.",
                                "Unverifiable candidates: " + String.join(", ", unverifiable)
                        ),
                        false,
                        false
                );
            }

            // This get cannot return null, because reaching this line means every candidate, the
            // selection included, has a verified source. Comparison uses Gson's structural
            // equality on the parsed trees. Whitespace and formatting are ignored, but any extra
            // or changed field, such as a group or condition, makes a candidate differ.
            JsonElement canonicalJson = sourceResources.get(selectedId).json();
            List<String> structurallyDifferent = sourceResources.entrySet().stream()
                    .filter(entry -> !Objects.equals(canonicalJson, entry.getValue().json()))
                    .map(Map.Entry::getKey)
                    .sorted()
                    .toList();
            // The canonical entry always equals itself, so this list holds only alternatives whose
            // source JSON differs from the selection's.
            if (!structurallyDifferent.isEmpty()) {
                return new FixPlan(
                        "fix:" + diagnostic.id() + ":resolved:" + sanitizeChoice(selectedId),
                        diagnostic.id(),
                        "Keep selected canonical recipe",
                        "The loaded recipes look equivalent, but their source JSON differs structurally. "
                                + "MelvaVo will not automatically disable those alternatives because "
                                + "conditions, groups or serializer-specific fields may matter.",
                        FixSafetyLevel.CONDITIONAL,
                        List.of(new FixOperation(
                                FixOperationType.SELECT_CANONICAL_OBJECT,
                                selectedId,
                                "Keep " + selectedId + " selected for manual review; no automatic "
                                        + "generated recipe patch is produced.",
                                false,
                                Map.of("canonicalRecipe", selectedId)
                        )),
                        List.of("Source JSON differs for: " + String.join(", ", structurallyDifferent)),
                        false,
                        false
                );
            }

            // The first operation records the canonical choice. Each later one copies the verified
            // resource's path, provider and sha256, so every file the plan names is tied to the
            // exact bytes that were hashed.
            List<FixOperation> operations = new ArrayList<>();
            operations.add(new FixOperation(
                    FixOperationType.SELECT_CANONICAL_OBJECT,
                    selectedId,
                    "Keep this recipe active and disable the equivalent alternatives only in the MelvaVo generated datapack.",
                    false,
                    Map.of("canonicalRecipe", selectedId)
            ));
            for (RecipeInfo recipe : recipes.stream().sorted(Comparator.comparing(RecipeInfo::recipeId)).toList()) {
                RecipeSource source = sourceResources.get(recipe.recipeId());
                ResourceInfo sourceResource = source.resource();
                String recipeId = recipe.recipeId();
                // Example: with candidates [a:plate, b:plate] and a:plate selected, a:plate gets
                // mode "keep" and b:plate gets "disable". The canonical recipe still gets a patch
                // operation, so its source hash is listed alongside the others.
                String mode = recipeId.equals(selectedId) ? "keep" : "disable";
                // The path is the source resource's actual path, so it ends up under recipe/ or
                // recipes/ according to whichever form matched. namespace(recipeId) cannot throw
                // here because resolveRecipeSource already parsed the same id.
                operations.add(new FixOperation(
                        FixOperationType.CREATE_GENERATED_RECIPE_PATCH,
                        recipeId,
                        mode.equals("keep")
                                ? "Verify the canonical source recipe and keep it active without a generated override."
                                : "Disable this equivalent duplicate with the current loader's false data-load condition in the generated datapack.",
                        true,
                        Map.of(
                                "packType", "data",
                                "namespace", namespace(recipeId),
                                "path", sourceResource.path(),
                                "recipeId", recipeId,
                                "canonicalRecipe", selectedId,
                                "mode", mode,
                                "sourceProvider", sourceResource.providerModId(),
                                "sha256", sourceResource.sha256()
                        )
                ));
            }
            return new FixPlan(
                    "fix:" + diagnostic.id() + ":resolved:" + sanitizeChoice(selectedId),
                    diagnostic.id(),
                    "Stage canonical recipe preference and duplicate disables",
                    "The recipe contents are equivalent, but distinct recipe IDs are public identities "
                            + "that may be referenced by advancements, quests, scripts or integrations. "
                            + "MelvaVo will stage the reviewed disable files but will not Active Apply "
                            + "them as SAFE automatically.",
                    FixSafetyLevel.CONDITIONAL,
                    List.copyOf(operations),
                    List.of(
                            "Original mod JARs remain untouched.",
                            "Every candidate source JSON is SHA-256 verified before staging.",
                            "Content equivalence does not prove recipe-ID equivalence; review external references before manually promoting this policy."
                    ),
                    false,
                    false
            );
        }
        // Reached when at least one candidate differs in any compared field. Unlike the other
        // selection operations in this method, this one carries no canonicalRecipe metadata.
        return new FixPlan(
                "fix:" + diagnostic.id() + ":resolved:" + sanitizeChoice(selectedId),
                diagnostic.id(),
                "Keep selected canonical recipe",
                "The selected recipe is valid, but the candidates are not identical enough for "
                        + "automatic disabling of the alternatives.",
                FixSafetyLevel.CONDITIONAL,
                List.of(new FixOperation(
                        FixOperationType.SELECT_CANONICAL_OBJECT,
                        selectedId,
                        "Keep " + selectedId + " selected for review. No active recipe override is generated.",
                        false
                )),
                List.of(
                        "Recipe type/serializer/layout/output/conditions must match before MelvaVo can mark this path SAFE."
                ),
                false,
                false
        );
    }

    /**
     * Compares loaded-model fields only, not recipe ids. Reference fields use Objects.equals, so
     * two nulls count as equal, while the counts, flags and shape dimensions are compared as
     * primitives.
     */
    private static boolean equivalentForSafeDisable(RecipeInfo left, RecipeInfo right) {
        return Objects.equals(left.recipeTypeId(), right.recipeTypeId())
                && Objects.equals(left.serializerId(), right.serializerId())
                && Objects.equals(left.inputs(), right.inputs())
                && Objects.equals(left.outputItemId(), right.outputItemId())
                && left.outputCount() == right.outputCount()
                && left.special() == right.special()
                && left.incomplete() == right.incomplete()
                && left.dynamicOutput() == right.dynamicOutput()
                && left.shapeWidth() == right.shapeWidth()
                && left.shapeHeight() == right.shapeHeight()
                && Objects.equals(left.conditions(), right.conditions());
    }

    /**
     * Locates the single data-pack resource for a recipe id, re-reads it, and checks that its
     * SHA-256 matches the snapshot and that it parses to a JSON object. Example: "create:plate"
     * matches data resources in namespace create at recipe/plate.json or recipes/plate.json. Every
     * failure is rethrown as IllegalArgumentException, which the caller collects as unverifiable.
     */
    private static RecipeSource resolveRecipeSource(FixContext context, String recipeId) {
        String namespace = namespace(recipeId);
        List<String> sourcePaths = List.of(recipePath(recipeId), recipePathLegacy(recipeId));
        List<ResourceInfo> matches = context.snapshot().resources().stream()
                .filter(candidate -> "data".equals(candidate.packType()))
                .filter(candidate -> namespace.equals(candidate.namespace()))
                .filter(candidate -> sourcePaths.contains(candidate.path()))
                .toList();
        // Zero matches and several matches both fail. Several can arise when more than one
        // provider, or both path forms, exist for the id, and then no single file can be named as
        // the source.
        if (matches.size() != 1) {
            throw new IllegalArgumentException(matches.isEmpty()
                    ? "source resource not found"
                    : "source provider is ambiguous (" + matches.size() + " providers)");
        }
        ResourceInfo resource = matches.get(0);
        String path = resource.path();
        String provider = resource.providerModId();
        try {
            // The expected hash and 4 × 1024 × 1024 bytes are passed to the reader. The hash is
            // still recomputed here, so a change since the scan is caught whatever the reader
            // itself checks.
            byte[] bytes = context.sourceResourceReader().read(
                    "data", namespace, path, provider, resource.sha256(), 4L * 1024L * 1024L
            );
            String actualHash = sha256(bytes);
            if (!actualHash.equalsIgnoreCase(resource.sha256())) {
                throw new IOException("source JSON changed since scan; run Scan again");
            }
            // Bytes are decoded as UTF-8. Malformed JSON makes the parser throw a
            // RuntimeException, which the catch below converts as well.
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!json.isJsonObject()) {
                throw new IOException("recipe source is not a JSON object");
            }
            return new RecipeSource(resource, json);
        } catch (IOException | RuntimeException exception) {
            // Reader failures, hash mismatches, parse errors and non-object JSON all become
            // IllegalArgumentException. A null or blank message is replaced, so the caller's "id
            // (reason)" text always has a reason.
            String message = exception.getMessage();
            throw new IllegalArgumentException(
                    message == null || message.isBlank() ? "source JSON cannot be verified" : message,
                    exception
            );
        }
    }

    /**
     * Returns lowercase hex, and callers compare with equalsIgnoreCase, so snapshot hashes stored
     * in either case match. SHA-256 is an algorithm every Java platform must provide, so the
     * IllegalStateException path is not expected to run.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Pairs the verified snapshot resource with its parsed JSON. The caller can then compare
     * contents and also copy path, provider and hash into the patch operations.
     */
    private record RecipeSource(ResourceInfo resource, com.google.gson.JsonElement json) {
    }

    /**
     * Trims and removes one leading "item:". Null becomes "", which then fails the caller's
     * membership check.
     */
    private static String stripItemPrefix(String value) {
        String result = value == null ? "" : value.trim();
        return result.startsWith("item:") ? result.substring("item:".length()) : result;
    }

    /**
     * Trims and removes one leading "recipe:". Null becomes "", which no candidate can equal.
     */
    private static String stripRecipePrefix(String value) {
        String result = value == null ? "" : value.trim();
        return result.startsWith("recipe:") ? result.substring("recipe:".length()) : result;
    }

    /**
     * Returns the text before the first colon, e.g. "create" for "create:plate". An id with no
     * colon (indexOf gives -1), a leading colon or a trailing colon is rejected.
     */
    private static String namespace(String recipeId) {
        int colon = recipeId.indexOf(':');
        if (colon <= 0 || colon == recipeId.length() - 1) {
            throw new IllegalArgumentException("Invalid recipe id: " + recipeId);
        }
        return recipeId.substring(0, colon);
    }

    /**
     * Example: "create:plate/iron" becomes "recipe/plate/iron.json". Only the first colon splits,
     * so any later colons stay in the path.
     */
    private static String recipePath(String recipeId) {
        int colon = recipeId.indexOf(':');
        if (colon <= 0 || colon == recipeId.length() - 1) {
            throw new IllegalArgumentException("Invalid recipe id: " + recipeId);
        }
        return "recipe/" + recipeId.substring(colon + 1) + ".json";
    }

    /**
     * Same split as recipePath but under recipes/, so resolveRecipeSource matches either directory
     * form.
     */
    private static String recipePathLegacy(String recipeId) {
        int colon = recipeId.indexOf(':');
        if (colon <= 0 || colon == recipeId.length() - 1) {
            throw new IllegalArgumentException("Invalid recipe id: " + recipeId);
        }
        return "recipes/" + recipeId.substring(colon + 1) + ".json";
    }

    /**
     * Lowercases the value and replaces each run of characters outside a-z, 0-9, dot, underscore
     * and hyphen with a single underscore. Example: "create:Plate/Iron" becomes
     * "create_plate_iron".
     */
    private static String sanitizeChoice(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * Pins the user's chosen provider for an overridden resource. The provider must be one of the
     * diagnostic's actors and must own a snapshot resource with the diagnostic's logical key. Two
     * independent checks follow: a live-stack proof for data resources, then a direct re-read
     * compared by hash. Either failure gives a review-only plan. A verified asset gets a
     * CONDITIONAL generated resource, and verified data gives the only SAFE plan built in this
     * class.
     */
    private FixPlan resolveResourceOverride(
            Diagnostic diagnostic,
            String provider,
            FixContext context
    ) {
        if (!DiagnosticAttribution.actorIds(diagnostic).contains(provider)) {
            throw new IllegalArgumentException("Provider is not part of this diagnostic: " + provider);
        }
        // Only the first resource: object is used. Its text after the prefix is the logical key
        // matched below.
        String object = diagnostic.objects().stream()
                .filter(value -> value.startsWith("resource:"))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Diagnostic does not expose a resource object."
                ));
        String logicalKey = object.substring("resource:".length());
        // Both the logical key and the selected provider must match, so the resource, path and
        // hash used afterwards are the chosen provider's own.
        ResourceInfo resource = context.snapshot().resources().stream()
                .filter(candidate -> candidate.logicalKey().equals(logicalKey)
                        && candidate.providerModId().equals(provider))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Selected provider resource is not present in the current snapshot."
                ));
        boolean verifiedSourceAvailable = true;
        String sourceVerificationError = "";
        // The live proof runs only for data resources and only when a live reader is present.
        // Without it, verification rests on the direct re-read alone.
        if ("data".equals(resource.packType()) && context.liveResourceStackReader() != null) {
            LiveFixSourceProof.Result proof = LiveFixSourceProof.verify(
                    provider,
                    resource.sha256(),
                    context.liveResourceStackReader().read(resource.namespace(), resource.path()),
                    context.modSourcePaths()
            );
            if (!proof.verified()) {
                verifiedSourceAvailable = false;
                sourceVerificationError = proof.reason();
            }
        }
        // The re-read runs even when the live proof has already failed. It may overwrite
        // sourceVerificationError, so the warning reports the last failure found. The last
        // argument here is 16 × 1024 × 1024 bytes, against 4 × 1024 × 1024 for recipe sources.
        try {
            byte[] bytes = context.sourceResourceReader().read(
                    resource.packType(),
                    resource.namespace(),
                    resource.path(),
                    provider,
                    resource.sha256(),
                    16L * 1024L * 1024L
            );
            if (!sha256(bytes).equalsIgnoreCase(resource.sha256())) {
                verifiedSourceAvailable = false;
                sourceVerificationError = "source bytes changed since Scan";
            }
        } catch (IOException | RuntimeException exception) {
            verifiedSourceAvailable = false;
            // A null message falls back to the exception's simple class name, so the warning still
            // names a cause.
            sourceVerificationError = exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage();
        }
        // The verification check comes first, so an unverified resource never reaches either
        // generating branch. The final data plan is reached only by verified data resources.
        if (!verifiedSourceAvailable) {
            return new FixPlan(
                    "fix:" + diagnostic.id() + ":resolved:" + provider,
                    diagnostic.id(),
                    "Pin selected resource provider",
                    "The selected loaded resource is visible to the scanner, but MelvaVo cannot "
                            + "re-read the exact source bytes and SHA-256 verify them before Apply.",
                    FixSafetyLevel.CONDITIONAL,
                    List.of(new FixOperation(
                            FixOperationType.SELECT_CANONICAL_OBJECT,
                            logicalKey,
                            "Keep provider " + provider + " selected for review, but do not actively copy bytes "
                                    + "from an unverifiable loaded-pack source.",
                            false,
                            Map.of(
                                    "packType", resource.packType(),
                                    "namespace", resource.namespace(),
                                    "path", resource.path(),
                                    "sourceProvider", provider,
                                    "sha256", resource.sha256()
                            )
                    )),
                    List.of(
                            "Run a fresh scan if the provider/source becomes verifiable again."
                                    + (sourceVerificationError.isBlank()
                                    ? ""
                                    : " Verification: " + sourceVerificationError),
                            "SAFE Apply requires the exact source bytes to be re-readable from the live SERVER_DATA stack or a concrete mod container."
                    ),
                    false,
                    false
            );
        } else if (!"data".equals(resource.packType())) {
            // A verified non-data resource gets an operation that copies the exact bytes, but the
            // plan stays CONDITIONAL.
            return new FixPlan(
                    "fix:" + diagnostic.id() + ":resolved:" + provider,
                    diagnostic.id(),
                    "Pin selected resource provider",
                    "The selected asset can be generated as a resource-pack override, but automatic "
                            + "client distribution/reload is not safe on dedicated or remote clients yet.",
                    FixSafetyLevel.CONDITIONAL,
                    List.of(new FixOperation(
                            FixOperationType.CREATE_GENERATED_RESOURCE,
                            logicalKey,
                            "Copy the exact scanned bytes from provider " + provider
                                    + " into the generated resource pack.",
                            true,
                            Map.of(
                                    "packType", resource.packType(),
                                    "namespace", resource.namespace(),
                                    "path", resource.path(),
                                    "sourceProvider", provider,
                                    "sha256", resource.sha256()
                            )
                    )),
                    List.of(
                            "Client resource-pack activation is intentionally not automatic yet."
                    ),
                    false,
                    false
            );
        }

        // Unlike the other resolvers, this plan id uses the raw provider without sanitizeChoice.
        // Its final flag is true, which no other plan here sets.
        return new FixPlan(
                "fix:" + diagnostic.id() + ":resolved:" + provider,
                diagnostic.id(),
                "Pin selected data provider",
                "Create a top-priority generated datapack override using the exact resource bytes from "
                        + "the provider explicitly selected by the user.",
                FixSafetyLevel.SAFE,
                List.of(new FixOperation(
                        FixOperationType.CREATE_GENERATED_RESOURCE,
                        logicalKey,
                        "Copy the exact scanned data resource from provider " + provider + ".",
                        true,
                        Map.of(
                                "packType", resource.packType(),
                                "namespace", resource.namespace(),
                                "path", resource.path(),
                                "sourceProvider", provider,
                                "sha256", resource.sha256()
                        )
                )),
                List.of(
                        "The source bytes are SHA-256 verified against the current snapshot before writing; "
                                + "SERVER_DATA may be verified from the live ResourceManager stack or a concrete mod container."
                ),
                false,
                true
        );
    }
}
