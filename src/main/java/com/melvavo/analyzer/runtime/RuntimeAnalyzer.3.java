package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.AttributionStatus;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticOccurrence;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.ImpactScope;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern LOG_PREFIX = Pattern.compile(
            "^\\[[^\\]]+\\]\\s*\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*\\[[^\\]]+\\]:\\s*",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern RESOURCE_LOCATION = Pattern.compile(
            "\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern RECIPE_TARGET = Pattern.compile(
            "(?:parsing error loading recipe|error parsing recipe)\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern LOOT_TABLE_TARGET = Pattern.compile(
            "loot_table\\]:(?:\\s*)?([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern GLM_TARGET = Pattern.compile(
            "json id\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern ITEM_LIGHT_TARGET = Pattern.compile(
            "item light source \"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern TAG_TARGET = Pattern.compile(
            "tag list\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern SHADER_TARGET = Pattern.compile(
            "Shader\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern CLASS_LOAD_PROBE = Pattern.compile(
            "Error loading class:\\s+([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\s+\\(java\\.lang\\.ClassNotFoundException:\\s*([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern MISSING_TAG_TARGET = Pattern.compile(
            "Couldn't load tag\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern PRELOAD_CONFIG_OWNER = Pattern.compile(
            "config/([a-z0-9_.-]+)/",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern UNKNOWN_MATCHBLOCK_REFERENCE = Pattern.compile(
            "Unknown block ['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"] in ['\"]matchBlocks['\"].*? in pack ['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern BLOCKSTATE_DEFINITION_RESOURCE = Pattern.compile(
            "Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"](?:\\s+in resourcepack:\\s*['\"]([^'\"]+)['\"])?",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern MODEL_LOAD_TARGET = Pattern.compile(
            "Unable to load model:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]",
            Pattern.CASE_INSENSITIVE
    );

    private final RuntimeRootCauseAttributor rootCauseAttributor;
    private final Set<String> loadedModIds;
    private final Set<String> registeredContentNamespaces;

    private record BlockstateAggregationDetails(
            String sourceContext,
            String errorSignature,
            String subjectId
    ) {
    }

    private record RecipeRuntimeSignal(
            String operationType,
            String recipeId,
            String recipeType,
            String namespace,
            String familyKey
    ) {
    }

    private record StructureSaltDetails(
            String salt,
            List<String> targets,
            List<String> namespaces
    ) {
    }

    private record InvalidRegistryTagSignal(String tagId) {
    }

    private String semanticAggregationKey(RuntimeEvent event) {
        StructureSaltDetails saltDetails = structureSaltDetails(event);
        if (saltDetails != null && saltDetails.namespaces().size() > 1) {
            String namespaceSet = String.join(",", saltDetails.namespaces());

            return event.severity().name()
                    + "|"
                    + event.category()
                    + "|cross_namespace_structure_set_salt"
                    + "|namespaces="
                    + namespaceSet;
        }

        BlockstateAggregationDetails blockstateDetails =
                blockstateAggregationDetails(event);
        if (blockstateDetails != null) {
            RuntimeRootCauseAttributor.Attribution attribution =
                    rootCauseAttributor.attribute(List.of(event));

            StringBuilder roles = new StringBuilder();
            attribution.roles().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        roles.append(entry.getKey().name()).append('=');
                        entry.getValue().stream()
                                .sorted()
                                .forEach(value -> roles.append(value).append(','));
                        roles.append(';');
                    });

            if (roles.isEmpty()
                    && event.likelyMods() != null
                    && !event.likelyMods().isEmpty()) {
                roles.append("LIKELY=")
                        .append(String.join(",", event.likelyMods().stream().sorted().toList()));
            }

            DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(event);
            ImpactScope scope = RuntimeImpactScopeClassifier.classify(event, outcome);

            return event.severity().name()
                    + "|"
                    + event.category()
                    + "|blockstate_schema"
                    + "|source=" + blockstateDetails.sourceContext()
                    + "|error=" + blockstateDetails.errorSignature()
                    + "|" + outcome
                    + "|" + scope
                    + "|" + roles;
        }

        String family = familyKey(event);
        RuntimeRootCauseAttributor.Attribution attribution =
                rootCauseAttributor.attribute(List.of(event));
        DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(event);
        ImpactScope scope = RuntimeImpactScopeClassifier.classify(event, outcome);
        String roles = aggregationRolesKey(attribution, event, family);
        String sourceContext = logicalSourceContext(event);
        if ("remote_version_check_failure".equals(family)
                || "update_check_network_failure".equals(family)) {
            return event.category()
                    + "|" + family
                    + "|" + outcome
                    + "|" + scope
                    + "|source=" + sourceContext
                    + "|" + roles;
        }
        return event.severity().name()
                + "|" + event.category()
                + "|" + family
                + "|" + outcome
                + "|" + scope
                + "|source=" + sourceContext
                + "|" + roles;
    }

    private static String aggregationRolesKey(
            RuntimeRootCauseAttributor.Attribution attribution,
            RuntimeEvent event,
            String family
    ) {
        StringBuilder roles = new StringBuilder();
        boolean recipeParseWithProvenProvider =
                "recipe_parse".equals(family)
                        && hasProvenRuntimeProvider(attribution.roles());
        attribution.roles().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (recipeParseWithProvenProvider
                            && entry.getKey() == RuntimeEvidenceRole.REFERENCED_MOD) {
                        return;
                    }
                    roles.append(entry.getKey().name()).append('=');
                    entry.getValue().stream()
                            .sorted()
                            .forEach(value -> roles.append(value).append(','));
                    roles.append(';');
                });
        if (roles.isEmpty()
                && event.likelyMods() != null
                && !event.likelyMods().isEmpty()) {
            roles.append("LIKELY=")
                    .append(String.join(",", event.likelyMods().stream().sorted().toList()));
        }
        return roles.toString();
    }

    private static boolean hasProvenRuntimeProvider(
            Map<RuntimeEvidenceRole, List<String>> roles
    ) {
        if (roles == null || roles.isEmpty()) {
            return false;
        }
        return hasRoleValues(roles, RuntimeEvidenceRole.SOURCE_PROVIDER)
                || hasRoleValues(roles, RuntimeEvidenceRole.OBJECT_PROVIDER)
                || hasRoleValues(roles, RuntimeEvidenceRole.MIXIN_PROVIDER);
    }

    private static boolean hasRoleValues(
            Map<RuntimeEvidenceRole, List<String>> roles,
            RuntimeEvidenceRole role
    ) {
        List<String> values = roles.get(role);
        return values != null && !values.isEmpty();
    }

    private static String logicalSourceContext(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return "unknown";
        }
        String message = event.message();
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            return recipeSignal.namespace();
        }
        InvalidRegistryTagSignal invalidTag = invalidRegistryTagSignal(event);
        if (invalidTag != null) {
            return namespaceOf(invalidTag.tagId());
        }
        String target = firstMatch(RECIPE_TARGET, message);
        if (target == null) {
            target = firstMatch(ADVANCEMENT_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(LOOT_TABLE_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(GLM_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(TAG_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(MISSING_TAG_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(SHADER_TARGET, message);
        }
        if (target == null) {
            Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(message);
            if (blockstate.find()) {
                target = blockstate.group(1).toLowerCase(Locale.ROOT)
                        + ":" + blockstate.group(2).toLowerCase(Locale.ROOT);
            }
        }
        if (target == null) {
            target = firstMatch(MODEL_LOAD_TARGET, message);
        }
        if (target == null) {
            String itemLight = firstMatch(ITEM_LIGHT_TARGET, message);
            if (itemLight != null && itemLight.contains(":")) {
                target = itemLight;
            }
        }
        if (target != null && target.contains(":")) {
            return namespaceOf(target);
        }
        if (event.likelyMods() != null && !event.likelyMods().isEmpty()) {
            return "mods:" + String.join(
                    ",",
                    event.likelyMods().stream()
                            .filter(value -> value != null && !value.isBlank())
                            .map(value -> value.toLowerCase(Locale.ROOT))
                            .sorted()
                            .toList()
            );
        }
        return "unknown";
    }

    private static String firstMatch(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
    }

    private static String boundedTarget(String value) {
        String normalized = value == null ? "" : value.trim().replace('\\', '/');
        return normalized.length() > 180 ? normalized.substring(0, 180) : normalized;
    }

    private static String configTargetId(String value) {
        String normalized = boundedTarget(value);
        int slash = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        String leaf = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return leaf.isBlank() ? "configuration" : leaf.toLowerCase(Locale.ROOT);
    }

    private static String preloadConfigOwner(List<String> targets) {
        if (targets == null || targets.isEmpty()) {
            return "";
        }
        String owner = null;
        for (String target : targets) {
            if (target == null) {
                continue;
            }
            Matcher matcher = PRELOAD_CONFIG_OWNER.matcher(target.replace('\\', '/'));
            if (!matcher.find()) {
                return "";
            }
            String candidate = matcher.group(1).toLowerCase(Locale.ROOT);
            if (owner == null) {
                owner = candidate;
            } else if (!owner.equals(candidate)) {
                return "";
            }
        }
        return owner == null ? "" : owner;
    }

    private static String namespaceOf(String id) {
        if (id == null || id.isBlank()) {
            return "unknown";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon).toLowerCase(Locale.ROOT) : "minecraft";
    }

    private static DiagnosticOccurrence occurrence(
            List<RuntimeEvent> events,
            RuntimeEvent representative,
            List<String> affectedTargets
    ) {
        List<String> normalized = events.stream()
                .map(RuntimeEvent::timestamp)
                .filter(value -> value != null && !value.isBlank())
                .sorted()
                .toList();

        String first = normalized.isEmpty() ? "" : normalized.get(0);
        String last = normalized.isEmpty() ? "" : normalized.get(normalized.size() - 1);
        String representativeKey = representative.severity()
                + "|"
                + representative.category()
                + "|"
                + LOG_PREFIX.matcher(representative.message()).replaceFirst("");

        Integer affectedTargetCount =
                affectedTargets.isEmpty() ? null : affectedTargets.size();
        return new DiagnosticOccurrence(
                events.size(),
                first,
                last,
                DiagnosticIds.stableSuffix(representativeKey),
                affectedTargetCount,
                affectedTargets.stream().limit(64).toList()
        );
    }

    /**
     * These phrases describe the semantics of one grouped diagnostic.
     */
    private static String outcomeTitle(
            DiagnosticOutcome outcome,
            String category,
            int count,
            ImpactScope scope
    ) {
        String kind = switch (outcome) {
            case FAILURE -> "failure";
            case DEGRADED -> "degradation";
            case RECOVERED -> "recovered event";
            case OBSERVATION -> "observation";
        };
        String scopeText = scope == null || scope == ImpactScope.UNKNOWN
                ? ""
                : " (" + scope.name().toLowerCase(Locale.ROOT) + ")";
        if (count == 1) {
            return "Runtime " + category + " " + kind + scopeText;
        }
        return "Repeated runtime " + category + " "
                + (outcome == DiagnosticOutcome.RECOVERED ? "recovered events" : kind + "s")
                + scopeText;
    }

    private static String outcomeImpact(
            DiagnosticOutcome outcome,
            ImpactScope scope,
            String rootCause,
            int count
    ) {
        String base = switch (outcome) {
            case FAILURE ->
                    "The logged operation failed or could not be loaded/parsed successfully.";
            case DEGRADED ->
                    "The runtime reports reduced functionality, compatibility, visual "
                            + "correctness, or performance rather than a complete failure.";
            case RECOVERED ->
                    "The runtime reports a recoverable condition and an automatic correction/recovery; "
                            + "this event alone does not prove broken gameplay or a failed load.";
            case OBSERVATION ->
                    "A runtime log event was observed, but this event alone does not prove functional "
                            + "degradation or failure.";
        };

        if (scope != null && scope != ImpactScope.UNKNOWN) {
            base += " Impact scope: " + scope.name() + ".";
        }

        if (count > 1) {
            base += " " + count + " semantically equivalent events were grouped together.";
        }
        if (rootCause != null && !rootCause.isBlank()) {
            base += " Attribution: " + rootCause;
        }
        return base;
    }

    private static String classProbeTarget(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher matcher = CLASS_LOAD_PROBE.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        String requested = normalizeClassName(matcher.group(1));
        String missing = normalizeClassName(matcher.group(2));
        if (requested.isBlank() || missing.isBlank() || !requested.equals(missing)) {
            return null;
        }
        return requested;
    }

    private static String normalizeClassName(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('/', '.');
    }

    private static boolean isOptionalClassProbeEvent(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return false;
        }
        if (classProbeTarget(event) == null) {
            return false;
        }

        String category = event.category() == null
                ? ""
                : event.category().trim().toLowerCase(Locale.ROOT);

        String lower = event.message().toLowerCase(Locale.ROOT);
        return "integration".equals(category)
                || lower.contains("[mixin/]");
    }

    private static boolean isUnattributedMixinClassProbe(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            AttributionStatus attributionStatus,
            RuntimeRootCauseAttributor.Attribution attribution
    ) {
        if (outcome != DiagnosticOutcome.OBSERVATION
                || attributionStatus != AttributionStatus.NOT_APPLICABLE
                || attribution == null
                || (attribution.rootCause() != null && !attribution.rootCause().isBlank())
                || events == null
                || events.isEmpty()) {
            return false;
        }

        for (RuntimeEvent event : events) {
            if (event == null
                    || event.severity() != RuntimeEventSeverity.WARNING
                    || event.message() == null) {
                return false;
            }
            String lower = event.message().toLowerCase(Locale.ROOT);
            if (!lower.contains("[mixin/]")
                    || !lower.contains("error loading class:")
                    || !lower.contains("classnotfoundexception")) {
                return false;
            }
        }
        return true;
    }

    private boolean isAbsentOptionalMatchBlockReference(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            AttributionStatus attributionStatus,
            RuntimeRootCauseAttributor.Attribution attribution
    ) {
        if (outcome != DiagnosticOutcome.OBSERVATION
                || attributionStatus == AttributionStatus.ATTRIBUTED
                || attribution == null
                || (attribution.rootCause() != null && !attribution.rootCause().isBlank())
                || events == null
                || events.isEmpty()) {
            return false;
        }

        for (RuntimeEvent event : events) {
            if (event == null
                    || event.severity() != RuntimeEventSeverity.WARNING
                    || event.message() == null) {
                return false;
            }
            Matcher matcher = UNKNOWN_MATCHBLOCK_REFERENCE.matcher(event.message());
            if (!matcher.find()) {
                return false;
            }
            String referencedNamespace = namespaceOf(matcher.group(1));
            if ("minecraft".equals(referencedNamespace)
                    || loadedModIds.contains(referencedNamespace)
                    || registeredContentNamespaces.contains(referencedNamespace)) {
                return false;
            }
            String packId = matcher.group(2).toLowerCase(Locale.ROOT);
            boolean loadedPackContext = loadedModIds.contains(packId)
                    || (event.likelyMods() != null
                    && event.likelyMods().stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .anyMatch(loadedModIds::contains));
            if (!loadedPackContext) {
                return false;
            }
        }
        return true;
    }

    private static List<String> optionalReferenceNamespaces(List<RuntimeEvent> events) {
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        if (events != null) {
            for (RuntimeEvent event : events) {
                if (event == null || event.message() == null) {
                    continue;
                }
                Matcher matcher = UNKNOWN_MATCHBLOCK_REFERENCE.matcher(event.message());
                if (matcher.find()) {
                    namespaces.add(namespaceOf(matcher.group(1)));
                }
            }
        }
        return namespaces.stream().sorted().toList();
    }

    private static DiagnosticPriority calibrateFeatureFailurePriority(
            DiagnosticPriority priority,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag
    ) {
        if (priority == DiagnosticPriority.HIGH
                && (panoramaPreload || optionalCompatMissingTag)) {
            return DiagnosticPriority.MEDIUM;
        }
        return priority;
    }

    private static boolean isFeatureLocalPanoramaPreload(
            List<RuntimeEvent> events,
            String operationType
    ) {
        if (!"resource_preload".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        for (RuntimeEvent event : events) {
            String lower = event == null || event.message() == null
                    ? ""
                    : event.message().toLowerCase(Locale.ROOT);
            if (!lower.contains("failed to pre-load resource!")
                    || !lower.contains("no resourcehandler found for:")
                    || !lower.contains("fancymenu")
                    || !lower.contains("panorama")) {
                return false;
            }
        }
        return true;
    }

    private boolean isOptionalCompatibilityMissingTagFailure(
            List<RuntimeEvent> events,
            String operationType
    ) {
        if (!"registry_tag_load".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        for (RuntimeEvent event : events) {
            if (!isOptionalCompatibilityMissingTagFailure(event)) {
                return false;
            }
        }
        return true;
    }

    private boolean isOptionalCompatibilityMissingTagFailure(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return false;
        }
        String message = event.message();
        String lower = message.toLowerCase(Locale.ROOT);
        if (!lower.contains("couldn't load tag")
                || !lower.contains("missing following references")) {
            return false;
        }

        Matcher targetMatcher = MISSING_TAG_TARGET.matcher(message);
        if (!targetMatcher.find()) {
            return false;
        }
        String sourceNamespace = namespaceOf(targetMatcher.group(1));
        boolean sourceLoaded = loadedModIds.contains(sourceNamespace)
                || (event.likelyMods() != null
                && event.likelyMods().stream()
                .filter(value -> value != null)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(sourceNamespace::equals));
        if (!sourceLoaded) {
            return false;
        }

        int marker = lower.indexOf("missing following references");
        if (marker < 0) {
            return false;
        }
        String tail = message.substring(marker);
        LinkedHashSet<String> referencedNamespaces = new LinkedHashSet<>();
        Matcher ids = RESOURCE_LOCATION.matcher(tail);
        while (ids.find()) {
            referencedNamespaces.add(ids.group(1).toLowerCase(Locale.ROOT));
        }
        referencedNamespaces.remove(sourceNamespace);
        if (referencedNamespaces.isEmpty()) {
            return false;
        }
        for (String namespace : referencedNamespaces) {
            if (!"minecraft".equals(namespace) && !loadedModIds.contains(namespace)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPackFormatFallback(List<RuntimeEvent> events, String operationType) {
        if (!"pack_format_fallback".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        for (RuntimeEvent event : events) {
            String lower = event == null || event.message() == null
                    ? ""
                    : event.message().toLowerCase(Locale.ROOT);
            if (!com.melvavo.analyzer.runtime.RuntimeOutcomeClassifier.isPackFormatFallback(lower)) {
                return false;
            }
        }
        return true;
    }
}
