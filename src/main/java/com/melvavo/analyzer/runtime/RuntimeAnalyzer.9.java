package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.Evidence;
import com.melvavo.runtime.RuntimeEvent;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_LOAD_SUMMARY = Pattern.compile("couldn['’]t load advancements:\\s*\\[([^\\]]*)\\]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern KUBEJS_RECIPE_FALLBACK = Pattern.compile("Failed to parse recipe\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)(?:\\[([a-z0-9_.-]+:[a-z0-9_./-]+)])?['\"].*?Falling back to vanilla:", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATCHOULI_RECIPE_NOT_FOUND = Pattern.compile("Recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]*)\\s+\\(of type\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\)\\s+not found", Pattern.CASE_INSENSITIVE);
    private static final Pattern SKIPPED_RECIPE_NOT_JSON = Pattern.compile("Skipping recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]+),\\s*not a json object", Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_REGISTRY_TAG_REFERENCE = Pattern.compile("\\b([a-z0-9_.-]+:null)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_DEFINITION_RESOURCE = Pattern.compile("Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"](?:\\s+in resourcepack:\\s*['\"]([^'\"]+)['\"])?", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_UNKNOWN_VALUE = Pattern.compile("Unknown value:\\s*['\"]([^'\"]+)['\"] for blockstate property:\\s*['\"]([^'\"]+)['\"]\\s*\\[([^\\]]+)]", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_UNKNOWN_PROPERTY = Pattern.compile("Unknown blockstate property:\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_MISSING_MODEL_VARIANT = Pattern.compile("missing model for variant:\\s*['\"]([a-z0-9_.-]+:[^#'\"]+)#([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    private static List<String> advancementLoadSummaryTargets(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return List.of();
        }
        Matcher summary = ADVANCEMENT_LOAD_SUMMARY.matcher(event.message());
        if (!summary.find()) {
            return List.of();
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        Matcher ids = RESOURCE_LOCATION.matcher(summary.group(1));
        while (ids.find()) {
            targets.add(ids.group().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(targets);
    }

    private static InvalidRegistryTagSignal invalidRegistryTagSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        if (!lower.contains("not all defined tags for registry") || !lower.contains("present in data pack:")) {
            return null;
        }
        Matcher matcher = INVALID_REGISTRY_TAG_REFERENCE.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        return new InvalidRegistryTagSignal(matcher.group(1).toLowerCase(Locale.ROOT));
    }

    private static RecipeRuntimeSignal recipeRuntimeSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String message = event.message();
        Matcher fallback = KUBEJS_RECIPE_FALLBACK.matcher(message);
        if (fallback.find()) {
            String id = fallback.group(1).toLowerCase(Locale.ROOT);
            String type = fallback.group(2) == null ? "" : fallback.group(2).toLowerCase(Locale.ROOT);
            String ns = namespaceOf(id);
            String family = "recipe_fallback_to_vanilla|namespace=" + ns + (type.isBlank() ? "" : "|type=" + type);
            return new RecipeRuntimeSignal("recipe_fallback_to_vanilla", id, type, ns, family);
        }
        Matcher missing = PATCHOULI_RECIPE_NOT_FOUND.matcher(message);
        if (missing.find()) {
            String id = missing.group(1).toLowerCase(Locale.ROOT);
            String type = missing.group(2).toLowerCase(Locale.ROOT);
            if (recipeRuntimeSignalId(id) == null) {
                String family = "invalid_recipe_reference|reason=empty_path|type=" + type;
                return new RecipeRuntimeSignal("invalid_recipe_reference", "<empty>", type, "unknown", family);
            }
            String ns = namespaceOf(id);
            String family = "recipe_reference_missing|namespace=" + ns + "|type=" + type;
            return new RecipeRuntimeSignal("recipe_reference_missing", id, type, ns, family);
        }
        Matcher skipped = SKIPPED_RECIPE_NOT_JSON.matcher(message);
        if (skipped.find()) {
            String id = skipped.group(1).toLowerCase(Locale.ROOT);
            String ns = namespaceOf(id);
            return new RecipeRuntimeSignal("recipe_entry_skipped", id, "", ns, "recipe_entry_skipped|namespace=" + ns + "|reason=not_json_object");
        }
        return null;
    }

    // Returns the id only when it has both a namespace and a non-empty path and is not a URL.
    private static String recipeRuntimeSignalId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        int colon = value.indexOf(':');
        if (colon <= 0 || colon + 1 >= value.length()) {
            return null;
        }
        if (value.startsWith("http:") || value.startsWith("https:")) {
            return null;
        }
        return value;
    }

    private static void addRecipeSemanticEvidence(List<Evidence> evidence, List<RuntimeEvent> events, RecipeRuntimeSignal signal) {
        if (signal == null) {
            return;
        }
        List<String> recipeIds = events.stream()
                .map(RuntimeAnalyzer::recipeRuntimeSignal)
                .filter(Objects::nonNull)
                .map(runtimeSignal -> "invalid_recipe_reference".equals(runtimeSignal.operationType()) ? "recipe_reference:<empty>" : runtimeSignal.recipeId())
                .distinct()
                .sorted()
                .limit(64L)
                .toList();
        switch (signal.operationType()) {
            case "recipe_fallback_to_vanilla" -> evidence.add(new Evidence(
                    "RECIPE_FALLBACK_TO_VANILLA",
                    "KubeJS could not decode the modded recipe component and explicitly fell back to vanilla recipe parsing. The recipe remains a degraded/fallback signal rather than an automatic hard failure.",
                    recipeIds
            ));
            case "recipe_reference_missing" -> evidence.add(new Evidence(
                    "MISSING_RECIPE_REFERENCE",
                    "A guide/integration requested recipe IDs that were not present in the runtime recipe manager. The emitting guide mod is a reporter; the referenced recipe namespace is context, not automatic root-cause ownership.",
                    recipeIds
            ));
            case "invalid_recipe_reference" -> evidence.add(new Evidence(
                    "INVALID_RECIPE_REFERENCE",
                    "The runtime reported a recipe reference with a namespace but no path. This is not a valid resource location; the recipe type is preserved for grouping while no provider/root-cause ownership is inferred from the empty ID. Recipe type: " + signal.recipeType() + ".",
                    List.of("recipe_reference:<empty>", "recipe_type:" + signal.recipeType())
            ));
            case "recipe_entry_skipped" -> evidence.add(new Evidence(
                    "SKIPPED_RECIPE_ENTRY",
                    "Minecraft skipped recipe entries because their decoded resource was not a JSON object. The affected recipe IDs are preserved so the physical source can be inspected without treating the entire recipe subsystem as broken.",
                    recipeIds
            ));
            default -> {
            }
        }
    }

    private static void addRecipeSemanticSuggestions(List<String> suggestions, RecipeRuntimeSignal signal) {
        if (signal == null) {
            return;
        }
        switch (signal.operationType()) {
            case "recipe_fallback_to_vanilla" -> suggestions.add("Inspect the affected KubeJS recipe family and its component/recipe-type integration; vanilla fallback may keep the recipe usable but can drop mod-specific semantics.");
            case "recipe_reference_missing" -> suggestions.add("Check the guide/integration entry against the installed recipe provider version; remove or gate stale recipe references rather than treating the guide logger as the data owner.");
            case "invalid_recipe_reference" -> suggestions.add("Inspect the Patchouli page/integration that emitted the empty recipe reference; fix or remove the blank recipe ID instead of treating 'minecraft:' as a real recipe.");
            case "recipe_entry_skipped" -> suggestions.add("Inspect the affected recipe JSON/resource source; Minecraft skipped these entries because the top-level resource was not a JSON object.");
            default -> {
            }
        }
    }

    private static BlockstateAggregationDetails blockstateAggregationDetails(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String message = event.message();
        Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(message);
        if (!blockstate.find()) {
            return null;
        }
        String namespace = blockstate.group(1).toLowerCase(Locale.ROOT);
        String sourcePack = blockstate.group(3);
        String sourceContext;
        if (sourcePack == null || sourcePack.isBlank()) {
            sourceContext = "namespace:" + namespace;
        } else {
            String normalizedPack = sourcePack.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            sourceContext = normalizedPack.startsWith("mod/") ? "mod:" + normalizedPack.substring(4)
                    : normalizedPack.startsWith("file/") ? "external:" + normalizedPack
                    : "pack:" + normalizedPack;
        }

        Matcher unknownValue = BLOCKSTATE_UNKNOWN_VALUE.matcher(message);
        if (unknownValue.find()) {
            String property = unknownValue.group(2).toLowerCase(Locale.ROOT);
            String allowed = normalizeTokenList(unknownValue.group(3));
            String signature = "unknown_value|property=" + property + "|allowed=" + allowed;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":unknown_value:" + property);
        }

        Matcher unknownProperty = BLOCKSTATE_UNKNOWN_PROPERTY.matcher(message);
        if (unknownProperty.find()) {
            String property = unknownProperty.group(1).toLowerCase(Locale.ROOT);
            String signature = "unknown_property|property=" + property;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":unknown_property:" + property);
        }

        Matcher missingVariant = BLOCKSTATE_MISSING_MODEL_VARIANT.matcher(message);
        if (missingVariant.find()) {
            String properties = variantPropertyNames(missingVariant.group(2));
            String signature = "missing_model_variant|properties=" + properties;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":missing_model_variant:" + properties);
        }

        String resource = namespace + ":" + blockstate.group(2).toLowerCase(Locale.ROOT);
        return new BlockstateAggregationDetails(sourceContext, "resource=" + resource, resource);
    }

    private static String normalizeTokenList(String raw) {
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }
        return Arrays.stream(raw.toLowerCase(Locale.ROOT).split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .reduce((a, b) -> a + "," + b)
                .orElse("unknown");
    }

    private static String variantPropertyNames(String variant) {
        if (variant == null || variant.isBlank()) {
            return "unknown";
        }
        return Arrays.stream(variant.toLowerCase(Locale.ROOT).split(","))
                .map(String::trim)
                .filter(value -> value.contains("="))
                .map(value -> value.substring(0, value.indexOf('=')))
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .reduce((a, b) -> a + "," + b)
                .orElse("unknown");
    }

    private record BlockstateAggregationDetails(String sourceContext, String errorSignature, String subjectId) {
    }

    private record RecipeRuntimeSignal(String operationType, String recipeId, String recipeType, String namespace, String familyKey) {
    }

    private record ResourceModelSignal(String kind, String target, boolean missing) {
    }

    private record ShaderUniformResolution(String uniform, String missingVariable) {
    }

    private record StructureSaltDetails(String salt, List<String> targets, List<String> namespaces) {
    }

    private record Group(String family, List<RuntimeEvent> events) {
    }

    private record InvalidRegistryTagSignal(String tagId) {
    }
}
