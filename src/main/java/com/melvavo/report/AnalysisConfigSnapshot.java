/*
 * Reads the current configuration values and custom rules that shape diagnostics and packages them
 * for a report. capture is the single entry point. It copies the scan, analyzer and threshold
 * settings into three maps, turns the rule set into an EffectiveRules record, and pairs them with
 * a fingerprint computed from the snapshot and those same rules. The helper methods turn each map
 * into a read-only, key-ordered map, so the exported output comes out in the same order on every
 * run.
 */
package com.melvavo.report;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diff.DiagnosticAnalysisFingerprint;
import com.melvavo.rules.CustomRuleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Diagnostic-affecting configuration captured for a report. Values are stored in sorted key order.
 */
public record AnalysisConfigSnapshot(
        String diagnosticAnalysisFingerprint,
        Map<String, Object> scanSettings,
        Map<String, Object> analyzerSettings,
        Map<String, Object> thresholds,
        EffectiveRules rules) {

    /**
     * Each setting is read through get() during the call, so the snapshot records the values in
     * effect at that moment.
     */
    public static AnalysisConfigSnapshot capture(ModpackSnapshot snapshot, CustomRuleSet rules) {
        // A null rule set is replaced by CustomRuleSet.empty(). That substitute feeds both the
        // exported rules and the fingerprint, so the two always describe the same rules.
        CustomRuleSet effectiveRules = rules == null ? CustomRuleSet.empty() : rules;
        // Keys are the config field names and sort in natural string order. For example,
        // LIVE_RESOURCE_SCAN_MAX_RESOURCES comes before RESOURCE_SCAN_MAX_FILES, which comes
        // before SCAN_LOOT.
        Map<String, Object> scan = new TreeMap<>();
        scan.put("SCAN_REGISTRIES", MelvaVoConfig.SCAN_REGISTRIES.get());
        scan.put("SCAN_RECIPES", MelvaVoConfig.SCAN_RECIPES.get());
        scan.put("SCAN_TAGS", MelvaVoConfig.SCAN_TAGS.get());
        scan.put("SCAN_RESOURCES", MelvaVoConfig.SCAN_RESOURCES.get());
        scan.put("SCAN_LOOT", MelvaVoConfig.SCAN_LOOT.get());
        scan.put("SCAN_WORLDGEN", MelvaVoConfig.SCAN_WORLDGEN.get());
        scan.put("RESOURCE_SCAN_MAX_FILES", MelvaVoConfig.RESOURCE_SCAN_MAX_FILES.get());
        scan.put("RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES", MelvaVoConfig.RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES.get());
        scan.put("RESOURCE_SCAN_MAX_TOTAL_MIB", MelvaVoConfig.RESOURCE_SCAN_MAX_TOTAL_MIB.get());
        scan.put("RESOURCE_SCAN_MAX_SECONDS", MelvaVoConfig.RESOURCE_SCAN_MAX_SECONDS.get());
        scan.put("LIVE_RESOURCE_SCAN_MAX_RESOURCES", MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_RESOURCES.get());
        scan.put("LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB", MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB.get());

        // Holds the analyzer on/off switches together with the graph size and alias caps; keys
        // again match the config field names.
        Map<String, Object> analyzers = new TreeMap<>();
        analyzers.put("BUILD_INDEX", MelvaVoConfig.BUILD_INDEX.get());
        analyzers.put("BUILD_GRAPH", MelvaVoConfig.BUILD_GRAPH.get());
        analyzers.put("GRAPH_MAX_NODES", MelvaVoConfig.GRAPH_MAX_NODES.get());
        analyzers.put("GRAPH_MAX_EDGES", MelvaVoConfig.GRAPH_MAX_EDGES.get());
        analyzers.put("GRAPH_MAX_REFERENCE_ALIASES", MelvaVoConfig.GRAPH_MAX_REFERENCE_ALIASES.get());
        analyzers.put("GRAPH_MAX_ALIAS_TARGETS", MelvaVoConfig.GRAPH_MAX_ALIAS_TARGETS.get());
        analyzers.put("ANALYZE_DEPENDENCIES", MelvaVoConfig.ANALYZE_DEPENDENCIES.get());
        analyzers.put("ANALYZE_RECIPES", MelvaVoConfig.ANALYZE_RECIPES.get());
        analyzers.put("ANALYZE_MATERIALS", MelvaVoConfig.ANALYZE_MATERIALS.get());
        analyzers.put("ANALYZE_TAGS", MelvaVoConfig.ANALYZE_TAGS.get());
        analyzers.put("TAG_REPORT_EMPTY", MelvaVoConfig.TAG_REPORT_EMPTY.get());
        analyzers.put("TAG_REPORT_EQUIVALENT_ALIASES", MelvaVoConfig.TAG_REPORT_EQUIVALENT_ALIASES.get());
        analyzers.put("ANALYZE_RESOURCES", MelvaVoConfig.ANALYZE_RESOURCES.get());
        analyzers.put("RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES", MelvaVoConfig.RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES.get());
        analyzers.put("RESOURCE_REPORT_EQUIVALENT_CONTENT", MelvaVoConfig.RESOURCE_REPORT_EQUIVALENT_CONTENT.get());
        analyzers.put("ANALYZE_LOOT", MelvaVoConfig.ANALYZE_LOOT.get());
        analyzers.put("LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES", MelvaVoConfig.LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES.get());
        analyzers.put("LOOT_REPORT_EMPTY_TABLES", MelvaVoConfig.LOOT_REPORT_EMPTY_TABLES.get());
        analyzers.put("ANALYZE_WORLDGEN", MelvaVoConfig.ANALYZE_WORLDGEN.get());
        analyzers.put("ANALYZE_ORPHANS", MelvaVoConfig.ANALYZE_ORPHANS.get());
        analyzers.put("RUNTIME_ANALYZER_ENABLED", MelvaVoConfig.RUNTIME_ANALYZER_ENABLED.get());
        analyzers.put("RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS", MelvaVoConfig.RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS.get());
        analyzers.put("RUNTIME_AGGREGATE_SIMILAR_EVENTS", MelvaVoConfig.RUNTIME_AGGREGATE_SIMILAR_EVENTS.get());
        analyzers.put("CRASH_ANALYZER_ENABLED", MelvaVoConfig.CRASH_ANALYZER_ENABLED.get());
        analyzers.put("PERFORMANCE_ANALYZER_ENABLED", MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get());
        analyzers.put("RUNTIME_PROFILER_ENABLED", MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get());
        analyzers.put("INTEGRATIONS_ENABLED", MelvaVoConfig.INTEGRATIONS_ENABLED.get());
        analyzers.put("CUSTOM_RULES_ENABLED", MelvaVoConfig.CUSTOM_RULES_ENABLED.get());

        // Holds the numeric tuning values: confidence cutoffs, material weights, and the runtime
        // log, crash, performance and profiler limits.
        Map<String, Object> thresholds = new TreeMap<>();
        thresholds.put("MIN_DIAGNOSTIC_CONFIDENCE", MelvaVoConfig.MIN_DIAGNOSTIC_CONFIDENCE.get());
        thresholds.put("MATERIAL_MIN_CONFIDENCE", MelvaVoConfig.MATERIAL_MIN_CONFIDENCE.get());
        thresholds.put("MATERIAL_TAG_WEIGHT", MelvaVoConfig.MATERIAL_TAG_WEIGHT.get());
        thresholds.put("MATERIAL_PROVIDER_WEIGHT", MelvaVoConfig.MATERIAL_PROVIDER_WEIGHT.get());
        thresholds.put("MATERIAL_OUTPUT_ROLE_WEIGHT", MelvaVoConfig.MATERIAL_OUTPUT_ROLE_WEIGHT.get());
        thresholds.put("MATERIAL_USAGE_WEIGHT", MelvaVoConfig.MATERIAL_USAGE_WEIGHT.get());
        thresholds.put("MATERIAL_ID_WEIGHT", MelvaVoConfig.MATERIAL_ID_WEIGHT.get());
        thresholds.put("RUNTIME_LOG_MAX_EVENTS", MelvaVoConfig.RUNTIME_LOG_MAX_EVENTS.get());
        thresholds.put("CRASH_LOOKBACK_HOURS", MelvaVoConfig.CRASH_LOOKBACK_HOURS.get());
        thresholds.put("CRASH_MAX_REPORTS", MelvaVoConfig.CRASH_MAX_REPORTS.get());
        thresholds.put("PERFORMANCE_SAMPLE_WINDOW", MelvaVoConfig.PERFORMANCE_SAMPLE_WINDOW.get());
        thresholds.put("PERFORMANCE_MIN_SAMPLES", MelvaVoConfig.PERFORMANCE_MIN_SAMPLES.get());
        thresholds.put("PERFORMANCE_WARN_AVG_MS", MelvaVoConfig.PERFORMANCE_WARN_AVG_MS.get());
        thresholds.put("PERFORMANCE_WARN_P95_MS", MelvaVoConfig.PERFORMANCE_WARN_P95_MS.get());
        thresholds.put("PERFORMANCE_SPIKE_MS", MelvaVoConfig.PERFORMANCE_SPIKE_MS.get());
        thresholds.put("PERFORMANCE_MEMORY_WARN_RATIO", MelvaVoConfig.PERFORMANCE_MEMORY_WARN_RATIO.get());
        thresholds.put("RUNTIME_PROFILER_SAMPLE_WINDOW", MelvaVoConfig.RUNTIME_PROFILER_SAMPLE_WINDOW.get());
        thresholds.put("RUNTIME_PROFILER_SLOW_TICK_MS", MelvaVoConfig.RUNTIME_PROFILER_SLOW_TICK_MS.get());
        thresholds.put("RUNTIME_PROFILER_SEVERE_TICK_MS", MelvaVoConfig.RUNTIME_PROFILER_SEVERE_TICK_MS.get());

        // Ignored objects are copied and sorted so their exported order does not depend on the
        // rule set's own ordering. Preferred objects and disabled patterns below are copied in
        // their given order without sorting.
        List<String> ignored = new ArrayList<>(effectiveRules.ignoredObjects());
        Collections.sort(ignored);
        Map<String, String> severity = new TreeMap<>();
        // Each severity enum is stored by its name() string in a TreeMap, giving sorted overrides
        // that hold only strings.
        effectiveRules.severityOverrides().forEach((key, value) -> severity.put(key, value.name()));
        EffectiveRules exportedRules = new EffectiveRules(
                ignored,
                List.copyOf(effectiveRules.preferredObjects()),
                List.copyOf(effectiveRules.disabledDiagnosticPatterns()),
                stable(severity),
                effectiveRules.ruleCount(),
                List.copyOf(effectiveRules.warnings()));

        // The three setting maps pass through stableObject before they are stored, so the record
        // exposes read-only maps in key order.
        return new AnalysisConfigSnapshot(
                DiagnosticAnalysisFingerprint.calculate(snapshot, effectiveRules),
                stableObject(scan),
                stableObject(analyzers),
                stableObject(thresholds),
                exportedRules);
    }

    /**
     * Copying through a TreeMap sorts the keys; the LinkedHashMap keeps that order in a plain map,
     * and the wrapper makes it read-only. A null key would make the TreeMap throw.
     */
    private static Map<String, Object> stableObject(Map<String, Object> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(source)));
    }

    /**
     * Generic version of stableObject used for the String-valued severity map, with the same
     * sort-then-keep-order steps.
     */
    private static <V> Map<String, V> stable(Map<String, V> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(source)));
    }

    /**
     * Rule content as exported in the report. severityOverrides holds enum names as strings and
     * ignoredObjects is sorted, while the other lists keep the rule set's order.
     */
    public record EffectiveRules(
            List<String> ignoredObjects,
            List<String> preferredObjects,
            List<String> disabledDiagnosticPatterns,
            Map<String, String> severityOverrides,
            int ruleCount,
            List<String> warnings) {
    }
}
