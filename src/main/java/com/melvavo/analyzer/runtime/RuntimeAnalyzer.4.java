package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.AttributionStatus;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.diagnostics.ImpactScope;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Helpers that turn runtime log events into calibration evidence, suggestions, attribution status,
// confidence and impact scope.
// Members used here but declared elsewhere in the class:
//   private static String namespaceOf(String id)
//   private static List<String> affectedTargets(RuntimeEvent event)
//   private static List<String> advancementLoadSummaryTargets(RuntimeEvent event)
public final class RuntimeAnalyzer {
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGISTRY_EMPTY_AFTER_LOAD = Pattern.compile(
            "Registry\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]\\s+was empty after loading",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PACK_FORMAT_FALLBACK = Pattern.compile(
            "Pack\\s+([^\\s]+)\\s+declared support for versions\\s+\\[[^\\]]+\\]\\s+but declared main format is\\s+(\\d+),\\s+defaulting to\\s+(\\d+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern STRUCTURE_SET_SALT = Pattern.compile(
            "Non-unique structure_set salt:(\\d+) potentially creating overlapping structures detected\\. Structure sets:\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);

    private record StructureSaltDetails(String salt, List<String> targets, List<String> namespaces) {
    }

    private static boolean isSameNamespaceStructureSaltCollision(List<RuntimeEvent> events, String operationType) {
        if (!"structure_set_salt_collision".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        for (RuntimeEvent event : events) {
            if (event == null || event.message() == null) {
                return false;
            }
            Matcher matcher = STRUCTURE_SET_SALT.matcher(event.message());
            if (!matcher.find()) {
                return false;
            }
            LinkedHashSet<String> namespaces = new LinkedHashSet<>();
            Matcher ids = RESOURCE_LOCATION.matcher(matcher.group(2));
            int count = 0;
            while (ids.find()) {
                namespaces.add(namespaceOf(ids.group()));
                count++;
            }
            if (count < 2 || namespaces.size() != 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCrossNamespaceStructureSaltCollision(List<RuntimeEvent> events, String operationType) {
        if (!"structure_set_salt_collision".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        // Every event must name at least two namespaces, and all events the same namespace set.
        List<String> expectedNamespaces = null;
        for (RuntimeEvent event : events) {
            StructureSaltDetails details = structureSaltDetails(event);
            if (details == null || details.targets().size() < 2 || details.namespaces().size() < 2) {
                return false;
            }
            if (expectedNamespaces == null) {
                expectedNamespaces = details.namespaces();
            } else if (!expectedNamespaces.equals(details.namespaces())) {
                return false;
            }
        }
        return true;
    }

    private static StructureSaltDetails structureSaltDetails(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher matcher = STRUCTURE_SET_SALT.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        Matcher ids = RESOURCE_LOCATION.matcher(matcher.group(2));
        while (ids.find()) {
            String target = ids.group().toLowerCase(Locale.ROOT);
            targets.add(target);
            namespaces.add(namespaceOf(target));
        }
        List<String> sortedTargets = targets.stream().sorted().toList();
        List<String> sortedNamespaces = namespaces.stream().sorted().toList();
        return new StructureSaltDetails(matcher.group(1), sortedTargets, sortedNamespaces);
    }

    private static List<String> structureSaltNamespaces(List<RuntimeEvent> events) {
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        if (events != null) {
            for (RuntimeEvent event : events) {
                StructureSaltDetails details = structureSaltDetails(event);
                if (details != null) {
                    namespaces.addAll(details.namespaces());
                }
            }
        }
        return namespaces.stream().sorted().toList();
    }

    private static void addCrossNamespaceStructureSaltEvidence(
            List<Evidence> evidence,
            List<RuntimeEvent> events,
            boolean crossNamespaceStructureSalt) {
        if (!crossNamespaceStructureSalt) {
            return;
        }
        LinkedHashSet<String> objects = new LinkedHashSet<>();
        List<String> namespaces = structureSaltNamespaces(events);
        if (!namespaces.isEmpty()) {
            objects.add("namespaces:" + String.join(",", namespaces));
        }
        for (RuntimeEvent event : events) {
            StructureSaltDetails details = structureSaltDetails(event);
            if (details != null) {
                objects.add("salt:" + details.salt());
            }
        }
        evidence.add(new Evidence(
                "CROSS_NAMESPACE_STRUCTURE_SET_SALT",
                "One or more structure-set salts are shared across different namespaces. Collisions with the same namespace set are aggregated so the compatibility signal stays visible without producing one LOW finding per salt.",
                List.copyOf(objects)));
    }

    private static void addCrossNamespaceStructureSaltSuggestions(
            List<String> suggestions,
            boolean crossNamespaceStructureSalt) {
        if (!crossNamespaceStructureSalt) {
            return;
        }
        suggestions.add("Review the grouped structure-set salts across these namespaces; keep the finding LOW unless overlapping placement or a stronger worldgen failure is observed.");
    }

    private static void addWorldgenObservationCalibrationEvidence(
            List<Evidence> evidence,
            RuntimeEvent representative,
            boolean packFormatFallback,
            boolean sameNamespaceStructureSalt) {
        if (packFormatFallback) {
            List<String> objects = new ArrayList<>();
            if (representative != null && representative.message() != null) {
                Matcher matcher = PACK_FORMAT_FALLBACK.matcher(representative.message());
                if (matcher.find()) {
                    objects.add("pack:" + matcher.group(1).toLowerCase(Locale.ROOT));
                    objects.add("declared_main_format:" + matcher.group(2));
                    objects.add("fallback_format:" + matcher.group(3));
                }
            }
            evidence.add(new Evidence(
                    "PACK_FORMAT_FALLBACK",
                    "The pack declared inconsistent format metadata, but Minecraft explicitly selected a fallback format instead of rejecting the pack.",
                    List.copyOf(objects)));
        }
        if (sameNamespaceStructureSalt) {
            evidence.add(new Evidence(
                    "SAME_NAMESPACE_STRUCTURE_SET_SALT",
                    "The colliding structure-set salt is shared only by structure sets from the same namespace; this is retained as informational authoring context unless cross-provider or placement failures corroborate it.",
                    List.of()));
        }
    }

    private static void addWorldgenObservationCalibrationSuggestions(
            List<String> suggestions,
            boolean packFormatFallback,
            boolean sameNamespaceStructureSalt) {
        if (packFormatFallback) {
            suggestions.add("Treat this pack-format fallback as informational unless the pack is rejected, content is missing, or a later datapack/worldgen error references the same pack.");
        }
        if (sameNamespaceStructureSalt) {
            suggestions.add("The duplicate structure-set salt is internal to one namespace; keep it informational unless structures from different providers collide or placement problems are observed.");
        }
    }

    private static void addFeatureCalibrationEvidence(
            List<Evidence> evidence,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag) {
        if (panoramaPreload) {
            evidence.add(new Evidence(
                    "FEATURE_LOCAL_RESOURCE_PRELOAD",
                    "The failure is limited to FancyMenu panorama resource preloading; it is actionable but not evidence of a subsystem/session-wide failure.",
                    List.of()));
        }
        if (optionalCompatMissingTag) {
            evidence.add(new Evidence(
                    "OPTIONAL_COMPAT_TAG_REFERENCES",
                    "The tag belongs to a loaded source namespace but all cross-namespace missing references point to providers that are not loaded, consistent with stale or unguarded optional compatibility data.",
                    List.of()));
        }
    }

    private static void addFeatureCalibrationSuggestions(
            List<String> suggestions,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag) {
        if (panoramaPreload) {
            suggestions.add("Treat this as a feature-local FancyMenu panorama problem; repair or regenerate the affected panorama before changing unrelated mods.");
        }
        if (optionalCompatMissingTag) {
            suggestions.add("Treat this as optional compatibility data unless the missing provider is intentionally part of the modpack; update/disable that integration rather than the whole worldgen stack.");
        }
    }

    private static void addCalibrationEvidence(List<Evidence> evidence, RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        if (lower.contains("no data fixer registered for")) {
            evidence.add(new Evidence(
                    "BENIGN_DATA_FIXER_NOTICE",
                    "A missing DataFixer registration message alone does not prove entity/data load failure.",
                    List.of()));
        } else if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            evidence.add(new Evidence(
                    "IGNORED_PACK_ENTRY",
                    "Minecraft explicitly reports that this invalid pack path is being ignored, so that resource entry is unavailable for the current load.",
                    List.of()));
        } else if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            evidence.add(new Evidence(
                    "REMOTE_VERSION_CHECK_FAILURE",
                    "A remote version/metadata freshness check failed. This affects update/version awareness rather than proving that gameplay content failed to load.",
                    List.of("version_check")));
        } else if (REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message()).find()) {
            evidence.add(new Evidence(
                    "EMPTY_REGISTRY_AFTER_LOAD",
                    "The runtime explicitly reports that a custom registry contains no entries after its load phase. The registry id is retained as the affected target; its namespace is context and is not automatic ownership proof.",
                    affectedTargets(event).stream().limit(64).toList()));
        } else if (lower.contains("couldn't load advancements:")) {
            evidence.add(new Evidence(
                    "ADVANCEMENT_LOAD_SUMMARY",
                    "Minecraft emitted a downstream summary listing advancements that could not be loaded. The listed ids are preserved as affected targets; inspect preceding specific advancement parse failures before attributing every listed entry independently.",
                    advancementLoadSummaryTargets(event).stream().limit(64).toList()));
        } else if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            evidence.add(new Evidence(
                    "PERFORMANCE_DEGRADATION_SIGNAL",
                    "The log reports elapsed datapack startup time. This is classified as a performance degradation signal, not an exception/failure and not proof that the emitting mod caused the delay.",
                    List.of("datapack_load")));
        }
    }

    private static void addCalibrationSuggestions(List<String> suggestions, RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        if (lower.contains("no data fixer registered for")) {
            suggestions.add("Treat the missing DataFixer registration as informational unless the same object also fails to load, deserialize, save, or upgrade.");
        } else if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            suggestions.add("Minecraft ignored this invalid resource-pack entry; inspect or rename the source path if the missing entry is expected to be usable.");
        } else if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            suggestions.add("Treat this as a remote version/metadata availability problem unless the same mod also reports a local loading or compatibility failure.");
            suggestions.add("Retry the version check later or inspect connectivity/cache freshness before changing the modpack.");
        } else if (REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message()).find()) {
            suggestions.add("Inspect registration/load ordering for the affected custom registry; the registry namespace alone does not prove which mod or integration caused it to remain empty.");
        } else if (lower.contains("couldn't load advancements:")) {
            suggestions.add("Use the listed advancement ids as downstream scope and inspect preceding specific advancement parse/root errors before changing every referenced mod.");
        } else if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            suggestions.add("Compare datapack startup time across equivalent launches and correlate it with pack size/content changes before attributing the slowdown to any mod.");
            suggestions.add("Re-run the same startup workload after any change and verify that load time improves without introducing data-load failures.");
        }
    }

    private static void addOutcomeSuggestions(
            List<String> suggestions,
            DiagnosticOutcome outcome,
            ImpactScope scope) {
        switch (outcome) {
            case FAILURE -> {
                if (scope == ImpactScope.ENTRY || scope == ImpactScope.OBJECT) {
                    suggestions.add("The failure is currently scoped to a specific entry/object; verify that path before treating the entire mod or subsystem as broken.");
                }
                suggestions.add("Reproduce the failure before changing or removing mods, then verify the affected data/code path after any change.");
            }
            case DEGRADED ->
                    suggestions.add("Check whether the reported reduced functionality or performance is observable before changing the modpack.");
            case RECOVERED -> {
                suggestions.add("The runtime reports automatic recovery; monitor for follow-up errors or visible symptoms before changing mods.");
                suggestions.add("Do not remove or update a mod solely because of this recovered warning.");
            }
            case OBSERVATION ->
                    suggestions.add("Treat this as an observation unless it is corroborated by user-visible symptoms, repeated failures, or stronger diagnostics.");
            default -> {
            }
        }
    }

    private static double issueConfidence(RuntimeEvent representative, int count) {
        double base = representative.severity() == RuntimeEventSeverity.ERROR ? 0.99D : 0.97D;
        if (count > 1) {
            base = Math.min(1.0D, base + 0.01D);
        }
        return base;
    }

    private static AttributionStatus attributionStatus(
            RuntimeRootCauseAttributor.Attribution attribution,
            DiagnosticOutcome outcome) {
        Map<RuntimeEvidenceRole, List<String>> roles = attribution.roles();
        boolean hasAttributionRole = hasRole(roles, RuntimeEvidenceRole.SOURCE_PROVIDER)
                || hasRole(roles, RuntimeEvidenceRole.MIXIN_PROVIDER)
                || hasRole(roles, RuntimeEvidenceRole.EXCEPTION_ORIGIN)
                || hasRole(roles, RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER);

        if (hasAttributionRole) {
            return AttributionStatus.ATTRIBUTED;
        }

        // Any other role context or a root-cause hint leaves the attribution unknown.
        boolean hasContext = roles.values().stream().anyMatch(values -> values != null && !values.isEmpty());
        boolean hasRootCauseHint = attribution.rootCause() != null && !attribution.rootCause().isBlank();
        if (hasContext || hasRootCauseHint) {
            return AttributionStatus.UNKNOWN;
        }

        return outcome == DiagnosticOutcome.FAILURE || outcome == DiagnosticOutcome.DEGRADED
                ? AttributionStatus.UNKNOWN
                : AttributionStatus.NOT_APPLICABLE;
    }

    private static double attributionConfidence(RuntimeRootCauseAttributor.Attribution attribution) {
        Map<RuntimeEvidenceRole, List<String>> roles = attribution.roles();
        boolean source = hasRole(roles, RuntimeEvidenceRole.SOURCE_PROVIDER);
        boolean mixin = hasRole(roles, RuntimeEvidenceRole.MIXIN_PROVIDER);
        boolean exceptionOrigin = hasRole(roles, RuntimeEvidenceRole.EXCEPTION_ORIGIN);
        boolean implementationProvider = hasRole(roles, RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER);
        boolean expected = hasRole(roles, RuntimeEvidenceRole.EXPECTED_PROVIDER);
        boolean missing = hasRole(roles, RuntimeEvidenceRole.MISSING_PROVIDER);

        if (mixin) {
            return 0.97D;
        }
        if (source) {
            // Expected/missing provider context slightly raises source-provider confidence.
            return expected || missing ? 0.92D : 0.90D;
        }
        if (exceptionOrigin) {
            return 0.90D;
        }
        if (implementationProvider) {
            return 0.90D;
        }
        return 0.10D;
    }

    private static boolean hasRole(
            Map<RuntimeEvidenceRole, List<String>> roles,
            RuntimeEvidenceRole role) {
        List<String> values = roles.get(role);
        return values != null && !values.isEmpty();
    }
    private static ImpactScope aggregateImpactScope(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            Integer affectedTargetCount) {
        ImpactScope scope = ImpactScope.UNKNOWN;
        for (RuntimeEvent event : events) {
            scope = wider(scope, RuntimeImpactScopeClassifier.classify(event, outcome));
        }
        if (outcome != DiagnosticOutcome.OBSERVATION
                && affectedTargetCount != null
                && affectedTargetCount > 1
                && (scope == ImpactScope.ENTRY || scope == ImpactScope.OBJECT)) {
            return ImpactScope.FEATURE;
        }
        return scope;
    }

    private static ImpactScope wider(ImpactScope a, ImpactScope b) {
        return rank(b) > rank(a) ? b : a;
    }

    private static int rank(ImpactScope scope) {
        if (scope == null) return 0;
        return switch (scope) {
            case UNKNOWN -> 0;
            case ENTRY -> 1;
            case OBJECT -> 2;
            case FEATURE -> 3;
            case SUBSYSTEM -> 4;
            case SESSION -> 5;
        };
    }

}
