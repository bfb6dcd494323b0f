/*
 * Computes a SHA-256 hex fingerprint over the inputs that can alter diagnostic analysis: a schema
 * tag, the snapshot's own analysis fingerprint, a fixed list of config settings and the custom
 * rule set. Each part is hashed as key=value followed by a zero byte, in a fixed order. The same
 * inputs therefore always give the same 64-character string, while a different value, an added
 * setting or a reordered line gives a different one.
 */
package com.melvavo.diff;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.rules.CustomRuleSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stable identity for every input that can change cached diagnostics.
 */
public final class DiagnosticAnalysisFingerprint {
    /**
     * Hashed first, so changing this tag changes every fingerprint at once and no earlier cached
     * result matches.
     */
    private static final String SCHEMA = "diagnostic-analysis-1";

    private DiagnosticAnalysisFingerprint() {
    }

    /**
     * Config values are read on every call, so a fingerprint computed after a setting changes
     * reflects the new value. rules may be null.
     */
    public static String calculate(ModpackSnapshot snapshot, CustomRuleSet rules) {
        try {
            // Every Java platform is required to support SHA-256, so the catch below is not
            // expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            add(digest, SCHEMA);
            // A null snapshot contributes only its key with an empty value.
            add(digest, "snapshot.analysis", snapshot == null ? "" : snapshot.analysisFingerprint());
            // Each setting is hashed by name together with its current value as text. A setting
            // that is not listed in this sequence has no effect on the fingerprint, so it cannot
            // invalidate cached diagnostics when it changes.
            add(digest, "BUILD_INDEX", MelvaVoConfig.BUILD_INDEX.get());
            add(digest, "BUILD_GRAPH", MelvaVoConfig.BUILD_GRAPH.get());
            add(digest, "GRAPH_MAX_NODES", MelvaVoConfig.GRAPH_MAX_NODES.get());
            add(digest, "GRAPH_MAX_EDGES", MelvaVoConfig.GRAPH_MAX_EDGES.get());
            add(digest, "GRAPH_MAX_REFERENCE_ALIASES", MelvaVoConfig.GRAPH_MAX_REFERENCE_ALIASES.get());
            add(digest, "GRAPH_MAX_ALIAS_TARGETS", MelvaVoConfig.GRAPH_MAX_ALIAS_TARGETS.get());
            add(digest, "ANALYZE_DEPENDENCIES", MelvaVoConfig.ANALYZE_DEPENDENCIES.get());
            add(digest, "ANALYZE_RECIPES", MelvaVoConfig.ANALYZE_RECIPES.get());
            add(digest, "ANALYZE_MATERIALS", MelvaVoConfig.ANALYZE_MATERIALS.get());
            add(digest, "ANALYZE_TAGS", MelvaVoConfig.ANALYZE_TAGS.get());
            add(digest, "TAG_REPORT_EMPTY", MelvaVoConfig.TAG_REPORT_EMPTY.get());
            add(digest, "TAG_REPORT_EQUIVALENT_ALIASES", MelvaVoConfig.TAG_REPORT_EQUIVALENT_ALIASES.get());
            add(digest, "ANALYZE_RESOURCES", MelvaVoConfig.ANALYZE_RESOURCES.get());
            add(digest, "RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES", MelvaVoConfig.RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES.get());
            add(digest, "RESOURCE_REPORT_EQUIVALENT_CONTENT", MelvaVoConfig.RESOURCE_REPORT_EQUIVALENT_CONTENT.get());
            add(digest, "ANALYZE_LOOT", MelvaVoConfig.ANALYZE_LOOT.get());
            add(digest, "LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES", MelvaVoConfig.LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES.get());
            add(digest, "LOOT_REPORT_EMPTY_TABLES", MelvaVoConfig.LOOT_REPORT_EMPTY_TABLES.get());
            add(digest, "ANALYZE_WORLDGEN", MelvaVoConfig.ANALYZE_WORLDGEN.get());
            add(digest, "ANALYZE_ORPHANS", MelvaVoConfig.ANALYZE_ORPHANS.get());
            add(digest, "MIN_DIAGNOSTIC_CONFIDENCE", MelvaVoConfig.MIN_DIAGNOSTIC_CONFIDENCE.get());
            add(digest, "MATERIAL_MIN_CONFIDENCE", MelvaVoConfig.MATERIAL_MIN_CONFIDENCE.get());
            add(digest, "MATERIAL_TAG_WEIGHT", MelvaVoConfig.MATERIAL_TAG_WEIGHT.get());
            add(digest, "MATERIAL_PROVIDER_WEIGHT", MelvaVoConfig.MATERIAL_PROVIDER_WEIGHT.get());
            add(digest, "MATERIAL_OUTPUT_ROLE_WEIGHT", MelvaVoConfig.MATERIAL_OUTPUT_ROLE_WEIGHT.get());
            add(digest, "MATERIAL_USAGE_WEIGHT", MelvaVoConfig.MATERIAL_USAGE_WEIGHT.get());
            add(digest, "MATERIAL_ID_WEIGHT", MelvaVoConfig.MATERIAL_ID_WEIGHT.get());
            add(digest, "RUNTIME_ANALYZER_ENABLED", MelvaVoConfig.RUNTIME_ANALYZER_ENABLED.get());
            add(digest, "RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS", MelvaVoConfig.RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS.get());
            add(digest, "RUNTIME_AGGREGATE_SIMILAR_EVENTS", MelvaVoConfig.RUNTIME_AGGREGATE_SIMILAR_EVENTS.get());
            add(digest, "RUNTIME_LOG_MAX_EVENTS", MelvaVoConfig.RUNTIME_LOG_MAX_EVENTS.get());
            add(digest, "CRASH_ANALYZER_ENABLED", MelvaVoConfig.CRASH_ANALYZER_ENABLED.get());
            add(digest, "CRASH_LOOKBACK_HOURS", MelvaVoConfig.CRASH_LOOKBACK_HOURS.get());
            add(digest, "CRASH_MAX_REPORTS", MelvaVoConfig.CRASH_MAX_REPORTS.get());
            add(digest, "PERFORMANCE_ANALYZER_ENABLED", MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get());
            add(digest, "PERFORMANCE_SAMPLE_WINDOW", MelvaVoConfig.PERFORMANCE_SAMPLE_WINDOW.get());
            add(digest, "PERFORMANCE_MIN_SAMPLES", MelvaVoConfig.PERFORMANCE_MIN_SAMPLES.get());
            add(digest, "PERFORMANCE_WARN_AVG_MS", MelvaVoConfig.PERFORMANCE_WARN_AVG_MS.get());
            add(digest, "PERFORMANCE_WARN_P95_MS", MelvaVoConfig.PERFORMANCE_WARN_P95_MS.get());
            add(digest, "PERFORMANCE_SPIKE_MS", MelvaVoConfig.PERFORMANCE_SPIKE_MS.get());
            add(digest, "PERFORMANCE_MEMORY_WARN_RATIO", MelvaVoConfig.PERFORMANCE_MEMORY_WARN_RATIO.get());
            add(digest, "RUNTIME_PROFILER_ENABLED", MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get());
            add(digest, "RUNTIME_PROFILER_SAMPLE_WINDOW", MelvaVoConfig.RUNTIME_PROFILER_SAMPLE_WINDOW.get());
            add(digest, "RUNTIME_PROFILER_SLOW_TICK_MS", MelvaVoConfig.RUNTIME_PROFILER_SLOW_TICK_MS.get());
            add(digest, "RUNTIME_PROFILER_SEVERE_TICK_MS", MelvaVoConfig.RUNTIME_PROFILER_SEVERE_TICK_MS.get());
            add(digest, "INTEGRATIONS_ENABLED", MelvaVoConfig.INTEGRATIONS_ENABLED.get());
            add(digest, "CUSTOM_RULES_ENABLED", MelvaVoConfig.CUSTOM_RULES_ENABLED.get());

            // A null rule set is replaced by CustomRuleSet.empty(), so it fingerprints the same as
            // an empty set.
            CustomRuleSet effectiveRules = rules == null ? CustomRuleSet.empty() : rules;
            // Ignored objects are sorted, so their iteration order cannot change the hash. The
            // other rule collections are hashed in the order they iterate, so that order must be
            // stable for equal rule sets to give equal fingerprints.
            effectiveRules.ignoredObjects().stream().sorted().forEach(value -> add(digest, "rule.ignore", value));
            effectiveRules.preferredObjects().forEach(value -> add(digest, "rule.prefer", value));
            effectiveRules.disabledDiagnosticPatterns().forEach(value -> add(digest, "rule.disable", value));
            // Each severity override is hashed as pattern=SEVERITY, using the enum constant name.
            effectiveRules.severityOverrides().forEach((pattern, severity) ->
                    add(digest, "rule.severity", pattern + "=" + severity.name()));
            // HexFormat.of() writes lowercase hex, giving 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Joins key and value with = before hashing. A null value becomes the text null through string
     * concatenation, so it differs from an empty value.
     */
    private static void add(MessageDigest digest, String key, Object value) {
        add(digest, key + "=" + value);
    }

    private static void add(MessageDigest digest, String value) {
        // The zero byte after each part marks where it ends, so hashing ab then c differs from
        // hashing a then bc, although both run together to the same text.
        digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
