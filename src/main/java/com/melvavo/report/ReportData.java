/*
 * Assembles one immutable report record from a completed modpack scan and its index, graph,
 * diagnostic store, runtime data and timings. The main factory counts every input in full for the
 * summary sections, then cuts the snapshot lists and the diagnostic list down to a detail limit
 * for the exported detail. Investigation groups and their summary are built from the cut
 * diagnostic list, so they only cover what is written out. Scan timings are split into top-level
 * and nested stages, and scan warnings plus graph budget overflows become partial-scan reasons
 * that set the scan status. A report can later be shrunk further with a smaller detail limit,
 * while its totals still describe the full scan.
 */
package com.melvavo.report;

import com.melvavo.ReleaseMetadata;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticCompatibility;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphRelation;
import com.melvavo.index.ModpackIndex;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.profile.RuntimeProfileSummary;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every summary record here except the export and investigation ones counts the full scan inputs,
 * while snapshot, diagnostics and investigationGroups hold only the detail-limited slice that is
 * exported.
 */
public record ReportData(
        String formatVersion,
        String releaseVersion,
        String generatedAt,
        String author,
        SchemaInfo schema,
        AnalysisConfigSnapshot analysisConfig,
        boolean fromCache,
        ModpackSnapshot snapshot,
        List<Diagnostic> diagnostics,
        List<InvestigationGroup> investigationGroups,
        InvestigationSummary investigationSummary,
        Summary summary,
        IndexSummary indexSummary,
        GraphSummary graphSummary,
        DiagnosticSummary diagnosticSummary,
        RuntimeState runtime,
        RuntimeProfileSummary runtimeProfile,
        List<IntegrationStatus> integrations,
        VersionImpactReport versionImpact,
        FixStateReport fixState,
        ScanSummary scanSummary,
        ReportTimingSummary reportTimingSummary,
        ExportSummary exportSummary
) {
    /**
     * Shortcut for callers without a success flag; it treats the scan as succeeded, so the status
     * can only come out COMPLETE or PARTIAL.
     */
    public static ReportData from(
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnosticStore,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            long scanDurationMs,
            Map<String, Long> scanStageDurationsMs,
            int detailLimit,
            CustomRuleSet customRules
    ) {
        return from(snapshot, index, graph, diagnosticStore, runtime, runtimeProfile, integrations, versionImpact,
                fromCache, true, scanDurationMs, scanStageDurationsMs, detailLimit, customRules);
    }

    /**
     * Same as the full factory with an empty fix-state report supplied.
     */
    public static ReportData from(
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnosticStore,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            boolean scanSucceeded,
            long scanDurationMs,
            Map<String, Long> scanStageDurationsMs,
            int detailLimit,
            CustomRuleSet customRules
    ) {
        return from(snapshot, index, graph, diagnosticStore, runtime, runtimeProfile, integrations, versionImpact,
                fromCache, scanSucceeded, scanDurationMs, scanStageDurationsMs, detailLimit, customRules,
                FixStateReport.empty());
    }

    /**
     * Builds the report in one pass over the inputs; the snapshot and graph are read without null
     * checks, and the store's own severity and size values are read directly further down.
     */
    public static ReportData from(
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnosticStore,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            boolean scanSucceeded,
            long scanDurationMs,
            Map<String, Long> scanStageDurationsMs,
            int detailLimit,
            CustomRuleSet customRules,
            FixStateReport fixState
    ) {
        // A null store yields an empty list here, so the per-diagnostic counting loops below
        // simply add nothing.
        List<com.melvavo.diagnostics.Diagnostic> allDiagnostics = diagnosticStore == null ? List.of() : diagnosticStore.all();

        Map<String, Integer> registryCounts = new TreeMap<>();
        // Counts entries per registry id in a TreeMap so keys come out sorted, e.g. three entries
        // in one registry and one in another give two keys with counts 3 and 1.
        snapshot.registryEntries().forEach(entry -> registryCounts.merge(entry.registryId(), 1, Integer::sum));

        Map<String, Integer> recipeTypeCounts = new TreeMap<>();
        snapshot.recipes().forEach(recipe -> recipeTypeCounts.merge(recipe.recipeTypeId(), 1, Integer::sum));

        Map<String, Integer> tagRegistryCounts = new TreeMap<>();
        snapshot.tags().forEach(tag -> tagRegistryCounts.merge(tag.registryId(), 1, Integer::sum));

        Map<String, Integer> graphRelationCounts = new TreeMap<>();
        // Only relations with a non-zero count are recorded, so relations absent from the graph
        // produce no key rather than a zero.
        for (GraphRelation relation : GraphRelation.values()) {
            int count = graph.relationIndex().count(relation);
            if (count > 0) {
                graphRelationCounts.put(relation.name(), count);
            }
        }

        Map<String, Integer> severityCounts = new TreeMap<>();
        // Severity totals come from the store's own tally, not from the loop below, while the
        // current and historical severity maps are built by the loop.
        diagnosticStore.countsBySeverity().forEach((severity, count) -> severityCounts.put(severity.name(), count));

        Map<String, Integer> confidenceCounts = new TreeMap<>();
        Map<String, Integer> issueConfidenceCounts = new TreeMap<>();
        Map<String, Integer> attributionConfidenceCounts = new TreeMap<>();
        Map<String, Integer> attributionStatusCounts = new TreeMap<>();
        Map<String, Integer> diagnosticOutcomeCounts = new TreeMap<>();
        Map<String, Integer> diagnosticPriorityCounts = new TreeMap<>();
        Map<String, Integer> currentSeverityCounts = new TreeMap<>();
        Map<String, Integer> currentPriorityCounts = new TreeMap<>();
        Map<String, Integer> historicalSeverityCounts = new TreeMap<>();
        Map<String, Integer> historicalPriorityCounts = new TreeMap<>();
        // Single-element arrays act as mutable counters because the lambda below may only capture
        // effectively final locals.
        int[] currentDiagnosticCount = {0};
        int[] historicalDiagnosticCount = {0};
        Map<String, Integer> diagnosticImpactScopeCounts = new TreeMap<>();
        Map<String, Integer> diagnosticOperationTypeCounts = new TreeMap<>();
        Map<String, Integer> diagnosticActorRoleCounts = new TreeMap<>();
        int[] runtimeOccurrenceCount = {0};
        int[] runtimeAffectedTargetCount = {0};
        int[] runtimeUnknownAffectedTargetDiagnostics = {0};
        Map<String, Integer> causalActorRoleCounts = new TreeMap<>();
        Map<String, Integer> contextualActorRoleCounts = new TreeMap<>();
        // One pass fills all the per-diagnostic tallies; optional fields such as outcome,
        // priority, impact scope, operation type and attribution confidence are skipped when null,
        // so their maps can sum to less than the diagnostic total.
        allDiagnostics.forEach(diagnostic -> {
            // The legacy confidence is derived through the compatibility helper and feeds the
            // deprecated confidenceCounts map listed in the schema notes.
            confidenceCounts.merge(DiagnosticCompatibility.legacyConfidence(diagnostic).label(), 1, Integer::sum);
            issueConfidenceCounts.merge(diagnostic.issueConfidence().label(), 1, Integer::sum);
            attributionStatusCounts.merge(diagnostic.attributionStatus().name(), 1, Integer::sum);
            if (diagnostic.outcome() != null) {
                diagnosticOutcomeCounts.merge(diagnostic.outcome().name(), 1, Integer::sum);
            }
            if (diagnostic.priority() != null) {
                diagnosticPriorityCounts.merge(diagnostic.priority().name(), 1, Integer::sum);
            }
            // Each diagnostic lands in exactly one scope, so currentTotal plus historicalTotal
            // always equals the number of diagnostics in the list.
            boolean historical = isHistoricalDiagnostic(diagnostic);
            Map<String, Integer> scopedSeverityCounts = historical ? historicalSeverityCounts : currentSeverityCounts;
            Map<String, Integer> scopedPriorityCounts = historical ? historicalPriorityCounts : currentPriorityCounts;
            scopedSeverityCounts.merge(diagnostic.severity().name(), 1, Integer::sum);
            if (diagnostic.priority() != null) {
                scopedPriorityCounts.merge(diagnostic.priority().name(), 1, Integer::sum);
            }
            if (historical) {
                historicalDiagnosticCount[0]++;
            } else {
                currentDiagnosticCount[0]++;
            }
            if (diagnostic.impactScope() != null) {
                diagnosticImpactScopeCounts.merge(diagnostic.impactScope().name(), 1, Integer::sum);
            }
            if (diagnostic.operationType() != null) {
                diagnosticOperationTypeCounts.merge(diagnostic.operationType(), 1, Integer::sum);
            }
            if (diagnostic.occurrence() != null) {
                // Occurrence counts are summed across diagnostics; a diagnostic with occurrence
                // count 4 and another with 6 give 10.
                runtimeOccurrenceCount[0] += diagnostic.occurrence().count();
                // A null affected-target count is tallied as unknown rather than as zero, e.g.
                // targets 2, null and 5 give an affected total of 7 and one unknown diagnostic.
                if (diagnostic.occurrence().affectedTargetCount() == null) {
                    runtimeUnknownAffectedTargetDiagnostics[0]++;
                } else {
                    runtimeAffectedTargetCount[0] += diagnostic.occurrence().affectedTargetCount();
                }
            }
            if (diagnostic.attributionConfidence() != null) {
                attributionConfidenceCounts.merge(diagnostic.attributionConfidence().label(), 1, Integer::sum);
            }
            // Every actor adds to the overall role map and to exactly one of the causal or
            // contextual maps, so per role the causal and contextual counts sum to the overall
            // count.
            diagnostic.actors().forEach(actor -> {
                diagnosticActorRoleCounts.merge(actor.role().name(), 1, Integer::sum);
                if (actor.rootCause()) {
                    causalActorRoleCounts.merge(actor.role().name(), 1, Integer::sum);
                } else {
                    contextualActorRoleCounts.merge(actor.role().name(), 1, Integer::sum);
                }
            });
        });

        Map<String, Integer> diagnosticCategoryCounts = new TreeMap<>();
        // Categories are counted in a separate pass; a null category would be a null TreeMap key.
        allDiagnostics.forEach(diagnostic -> diagnosticCategoryCounts.merge(diagnostic.category(), 1, Integer::sum));

        // A zero or negative limit is raised to 1, so the export always keeps at least one item of
        // each list that is not empty.
        int effectiveDetailLimit = Math.max(1, detailLimit);
        // The configuration flag decides whether source file names survive into the exported
        // snapshot; the unlimited snapshot is still used for the totals and summaries.
        ModpackSnapshot exportedSnapshot = exportSnapshot(snapshot, effectiveDetailLimit,
                MelvaVoConfig.INCLUDE_SOURCE_FILE_NAMES.get());
        // Totals from the full snapshot and counts from the exported one feed ExportSummary, whose
        // truncated() compares the two.
        Map<String, Integer> totalExportCounts = exportCounts(snapshot);
        Map<String, Integer> writtenExportCounts = exportCounts(exportedSnapshot);

        List<com.melvavo.diagnostics.Diagnostic> exportedDiagnostics =
                limitedDiagnostics(allDiagnostics, effectiveDetailLimit);
        long investigationGroupingStartedNanos = System.nanoTime();
        // Grouping runs on the already limited diagnostics, so groups never refer to diagnostics
        // that were left out of the export.
        List<InvestigationGroup> investigationGroups = InvestigationGroupBuilder.build(exportedDiagnostics);
        // Elapsed nanoseconds are converted to whole milliseconds and clamped at zero, e.g.
        // 2,400,000 ns becomes 2 ms.
        long investigationGroupingDurationMs =
                Math.max(0L, (System.nanoTime() - investigationGroupingStartedNanos) / 1_000_000L);
        Map<String, Long> normalizedScanDurations = new LinkedHashMap<>();
        // The caller's map is copied so the report never holds or alters it; a null map simply
        // leaves the timings empty.
        if (scanStageDurationsMs != null) {
            normalizedScanDurations.putAll(scanStageDurationsMs);
        }
        Map<String, Long> reportTimingDurations = new LinkedHashMap<>();
        reportTimingDurations.put("report.investigation_groups", investigationGroupingDurationMs);
        Map<String, Long> topLevelScanDurations = new LinkedHashMap<>();
        Map<String, Long> nestedScanDurations = new LinkedHashMap<>();
        normalizedScanDurations.forEach((stage, duration) -> {
            // scan.total duplicates the overall duration and report.* stages belong to report
            // timing, so neither is sorted into top-level or nested scan stages.
            if (stage == null || "scan.total".equals(stage) || stage.startsWith("report.")) {
                return;
            }
            if (isTopLevelScanTiming(stage)) {
                topLevelScanDurations.put(stage, duration);
            } else {
                nestedScanDurations.put(stage, duration);
            }
        });
        // Only top-level stages are summed because nested stages run inside them and would be
        // counted twice.
        long measuredTopLevelDurationMs = topLevelScanDurations.values().stream()
                .mapToLong(Long::longValue)
                .sum();
        // Scan time not covered by any top-level stage
        long coordinationOverheadMs = Math.max(0L, scanDurationMs - measuredTopLevelDurationMs);
        // Summarises the same limited groups that are stored in the report.
        InvestigationSummary investigationSummary = investigationSummary(investigationGroups);

        return new ReportData(
                ReleaseMetadata.REPORT_FORMAT,
                ReleaseMetadata.VERSION,
                Instant.now().toString(),
                "ExampleAuthor",
                schemaInfo(),
                AnalysisConfigSnapshot.capture(snapshot, customRules),
                fromCache,
                exportedSnapshot,
                exportedDiagnostics,
                investigationGroups,
                investigationSummary,
                new Summary(
                        snapshot.mods().size(),
                        snapshot.dependencyIssues().size(),
                        snapshot.registryEntries().size(),
                        snapshot.recipes().size(),
                        snapshot.tags().size(),
                        snapshot.resources().size(),
                        snapshot.loot().size(),
                        snapshot.worldgen().size(),
                        stableMap(registryCounts),
                        stableMap(recipeTypeCounts),
                        stableMap(tagRegistryCounts)
                ),
                new IndexSummary(
                        index.itemToRecipes().size(),
                        index.itemToTags().size(),
                        index.recipeToItems().size(),
                        index.tagToItems().size(),
                        index.modToObjects().size(),
                        index.objectToSource().size()
                ),
                new GraphSummary(
                        graph.nodes().size(),
                        graph.edges().size(),
                        stableMap(graphRelationCounts),
                        graph.truncated(),
                        graph.droppedNodes(),
                        graph.droppedEdges(),
                        graph.droppedAliases(),
                        graph.suppressedAmbiguousAliasTargets(),
                        graph.referenceAliases(),
                        graph.limits().maxNodes(),
                        graph.limits().maxEdges(),
                        graph.limits().maxReferenceAliases(),
                        graph.limits().maxAliasTargets()
                ),
                new DiagnosticSummary(
                        diagnosticStore.size(),
                        stableMap(severityCounts),
                        stableMap(confidenceCounts),
                        stableMap(issueConfidenceCounts),
                        stableMap(attributionConfidenceCounts),
                        stableMap(attributionStatusCounts),
                        stableMap(diagnosticOutcomeCounts),
                        stableMap(diagnosticPriorityCounts),
                        currentDiagnosticCount[0],
                        historicalDiagnosticCount[0],
                        stableMap(currentSeverityCounts),
                        stableMap(currentPriorityCounts),
                        stableMap(historicalSeverityCounts),
                        stableMap(historicalPriorityCounts),
                        stableMap(diagnosticImpactScopeCounts),
                        stableMap(diagnosticOperationTypeCounts),
                        stableMap(diagnosticActorRoleCounts),
                        stableMap(causalActorRoleCounts),
                        stableMap(contextualActorRoleCounts),
                        stableMap(diagnosticCategoryCounts),
                        runtimeOccurrenceCount[0],
                        runtimeAffectedTargetCount[0],
                        runtimeUnknownAffectedTargetDiagnostics[0]
                ),
                runtime == null ? RuntimeState.empty() : runtime,
                runtimeProfile == null ? RuntimeProfileSummary.empty() : runtimeProfile,
                integrations == null ? List.of() : List.copyOf(integrations),
                versionImpact == null ? VersionImpactReport.unavailable() : versionImpact,
                fixState == null ? FixStateReport.empty() : fixState,
                new ScanSummary(
                        scanStatus(snapshot, graph, scanSucceeded),
                        scanSucceeded,
                        scanPartialReasons(snapshot, graph, scanSucceeded),
                        Math.max(0L, scanDurationMs),
                        stableMap(normalizedScanDurations),
                        stableMap(topLevelScanDurations),
                        stableMap(nestedScanDurations),
                        measuredTopLevelDurationMs,
                        coordinationOverheadMs
                ),
                new ReportTimingSummary(stableMap(reportTimingDurations)),
                new ExportSummary(
                        effectiveDetailLimit,
                        totalExportCounts,
                        writtenExportCounts
                )
        );
    }

    /**
     * Returns a copy trimmed to a smaller detail limit; the limit can only shrink, because the
     * stored detail was already cut to the limit applied before.
     */
    public ReportData withDetailLimit(int detailLimit) {
        int effectiveDetailLimit = Math.max(1, detailLimit);
        // Without an export summary the requested limit is used as is; otherwise the earlier limit
        // caps it, e.g. earlier 500 and requested 1000 give 500, requested 50 gives 50.
        int availableLimit = exportSummary == null ? effectiveDetailLimit : Math.max(1, exportSummary.detailLimit());
        int appliedLimit = Math.min(effectiveDetailLimit, availableLimit);
        // Passing true keeps whatever source file names the stored snapshot still has; any
        // stripping was already done when the report was first built.
        ModpackSnapshot limitedSnapshot = exportSnapshot(snapshot, appliedLimit, true);
        // The stored diagnostics are re-sorted and cut again, and the investigation groups and
        // summary are rebuilt so they match the smaller list.
        List<com.melvavo.diagnostics.Diagnostic> limitedDiagnostics = limitedDiagnostics(diagnostics, appliedLimit);
        List<InvestigationGroup> limitedInvestigationGroups =
                InvestigationGroupBuilder.build(limitedDiagnostics);
        InvestigationSummary limitedInvestigationSummary =
                investigationSummary(limitedInvestigationGroups);
        // Totals are carried over from the earlier export summary so they keep describing the full
        // scan, not the already limited snapshot.
        Map<String, Integer> totalCounts = exportSummary == null
                ? exportCounts(snapshot)
                : exportSummary.totalCounts();

        // All summaries, timings and metadata are reused unchanged, including the original
        // generatedAt, so only the detail sections and the export summary differ.
        return new ReportData(
                formatVersion,
                releaseVersion,
                generatedAt,
                author,
                schema,
                analysisConfig,
                fromCache,
                limitedSnapshot,
                limitedDiagnostics,
                limitedInvestigationGroups,
                limitedInvestigationSummary,
                summary,
                indexSummary,
                graphSummary,
                diagnosticSummary,
                runtime,
                runtimeProfile,
                integrations,
                versionImpact,
                fixState,
                scanSummary,
                reportTimingSummary,
                new ExportSummary(appliedLimit, totalCounts, exportCounts(limitedSnapshot))
        );
    }

    /**
     * Returns all diagnostics in input order when they fit the limit; otherwise keeps the
     * top-ranked ones by priority, severity and id.
     */
    private static List<com.melvavo.diagnostics.Diagnostic> limitedDiagnostics(
            List<com.melvavo.diagnostics.Diagnostic> source,
            int detailLimit) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }

        int effectiveLimit = Math.max(1, detailLimit);
        if (source.size() <= effectiveLimit) {
            return List.copyOf(source);
        }

        // Sort order: lower priority ordinal first with null priority last, then higher severity
        // ordinal first (reversed applies only to the severity key), then id ascending to break
        // ties. Two diagnostics sharing priority ordinal 0 with severity ordinals 1 and 3 come out
        // as severity 3 first.
        return source.stream()
                .sorted(Comparator
                        .comparingInt((com.melvavo.diagnostics.Diagnostic diagnostic) ->
                                diagnostic.priority() == null ? Integer.MAX_VALUE : diagnostic.priority().ordinal())
                        .thenComparing(Comparator.comparingInt((com.melvavo.diagnostics.Diagnostic diagnostic) ->
                                diagnostic.severity().ordinal()).reversed())
                        .thenComparing(com.melvavo.diagnostics.Diagnostic::id))
                .limit(effectiveLimit)
                .toList();
    }

    /**
     * Example: groups with actionable counts 3, 1, 2 and context counts 1, 0, 2 give 3 groups, 2
     * multi-diagnostic groups, 5 grouped actionable diagnostics and 3 context diagnostics.
     */
    private static InvestigationSummary investigationSummary(List<InvestigationGroup> groups) {
        List<InvestigationGroup> safeGroups = groups == null ? List.of() : groups;
        // Only groups holding more than one actionable diagnostic count as multi-diagnostic, and
        // only their actionable counts feed the grouped total.
        int multiDiagnosticGroups = (int) safeGroups.stream()
                .filter(group -> group.actionableCount() > 1)
                .count();
        int groupedDiagnostics = safeGroups.stream()
                .filter(group -> group.actionableCount() > 1)
                .mapToInt(InvestigationGroup::actionableCount)
                .sum();
        // Context counts are summed over every group, including single-diagnostic ones.
        int contextDiagnostics = safeGroups.stream()
                .mapToInt(InvestigationGroup::contextCount)
                .sum();
        return new InvestigationSummary(safeGroups.size(), multiDiagnosticGroups, groupedDiagnostics, contextDiagnostics);
    }

    /**
     * Returns an unmodifiable map whose iteration follows sorted key order: the TreeMap sorts, the
     * LinkedHashMap keeps that order; empty or null input gives an empty map. A null key would be
     * rejected by the TreeMap.
     */
    private static <V> Map<String, V> stableMap(Map<String, V> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(source)));
    }

    /**
     * Top-level stages are the fixed list below; any other non-blank stage name is treated as
     * nested and left out of the measured total.
     */
    private static boolean isTopLevelScanTiming(String stage) {
        if (stage == null || stage.isBlank()) {
            return false;
        }
        return switch (stage) {
            case "scan.prepare", "scan.cache_lookup", "scan.complete", "scan.cache_save",
                    "analysis.runtime_code_ownership", "analysis.index", "analysis.graph",
                    "analysis.custom_rules_load", "analysis.static_total", "analysis.static_custom_rules",
                    "analysis.integrations", "analysis.version_tracking", "analysis.runtime_log_refresh",
                    "analysis.runtime_and_combined" -> true;
            default -> false;
        };
    }

    /**
     * A diagnostic counts as historical when its category is crash or starts with historical, or
     * its id starts with crash:, all compared case-insensitively, e.g. category Historical-Crash
     * matches; null fields are read as empty text.
     */
    private static boolean isHistoricalDiagnostic(Diagnostic diagnostic) {
        if (diagnostic == null) {
            return false;
        }
        String category = diagnostic.category() == null ? "" : diagnostic.category().toLowerCase(Locale.ROOT);
        String id = diagnostic.id() == null ? "" : diagnostic.id().toLowerCase(Locale.ROOT);
        return "crash".equals(category) || category.startsWith("historical") || id.startsWith("crash:");
    }

    /**
     * The deprecated-field notes pass through stableMap, so they are exported sorted by field
     * path.
     */
    private static SchemaInfo schemaInfo() {
        return new SchemaInfo(
                ReleaseMetadata.DIAGNOSTIC_SCHEMA,
                ReleaseMetadata.CAPABILITIES,
                stableMap(Map.of(
                        "diagnostics[].mods",
                        "Deprecated compatibility field; use diagnostics[].actors.",
                        "diagnostics[].confidence",
                        "Deprecated combined confidence; use issueConfidence plus attributionStatus/attributionConfidence.",
                        "diagnostics[].severity",
                        "Compatibility severity; modern consumers should use sourceSeverity and priority.",
                        "diagnosticSummary.confidenceCounts",
                        "Deprecated compatibility summary; use issueConfidenceCounts and attributionConfidenceCounts.",
                        "scanSummary.stageDurationsMs",
                        "Deprecated non-additive compatibility timing map; use topLevelStageDurationsMs and nestedStageDurationsMs.",
                        "scanSummary.stageDurationsMs[scan.total]",
                        "Deprecated duplicate of scanSummary.durationMs; never add scan.total to stage timings.",
                        "scanSummary.scanSucceeded",
                        "Compatibility publication-success flag; use scanSummary.status to distinguish COMPLETE, PARTIAL and FAILED coverage.",
                        "versionImpact.diagnosticDelta.resolvedRuntimeDiagnosticIds",
                        "Compatibility name only; values mean no-longer-observed runtime findings, not proven resolution. Use agedOutRuntimeDiagnosticIds and runtime-window metadata as well.",
                        "versionImpact.resolvedDiagnosticIds",
                        "Compatibility aggregate excludes runtime findings and performance transition endpoints; runtime observations and performance state transitions are reported separately.",
                        "versionImpact.newDiagnosticIds",
                        "Compatibility aggregate excludes performance transition endpoints; use diagnosticDelta.performanceTransitions for state changes."))
        );
    }

    /**
     * Mods, dependency issues, world identity and scan warnings are kept whole; registry entries,
     * recipes, tags, resources, loot and worldgen are each cut to the first detailLimit items.
     */
    private static ModpackSnapshot exportSnapshot(ModpackSnapshot snapshot, int detailLimit, boolean includeSourceFileNames) {
        List<ModInfo> mods = List.copyOf(snapshot.mods());
        List<ResourceInfo> resources = limited(snapshot.resources(), detailLimit);
        if (!includeSourceFileNames) {
            // Resources are stripped after being limited, so only the kept items are rebuilt.
            mods = mods.stream().map(ReportData::withoutSourceFileName).toList();
            resources = resources.stream().map(ReportData::withoutSourceFileName).toList();
        }
        return new ModpackSnapshot(
                snapshot.createdAt(),
                snapshot.minecraftVersion(),
                snapshot.loader(),
                snapshot.loaderVersion(),
                snapshot.javaVersion(),
                snapshot.fingerprint(),
                snapshot.packFingerprint(),
                snapshot.environmentFingerprint(),
                snapshot.analysisFingerprint(),
                snapshot.legacyPackFingerprint(),
                mods,
                snapshot.dependencyIssues(),
                limited(snapshot.registryEntries(), detailLimit),
                limited(snapshot.recipes(), detailLimit),
                limited(snapshot.tags(), detailLimit),
                resources,
                limited(snapshot.loot(), detailLimit),
                limited(snapshot.worldgen(), detailLimit),
                snapshot.worldIdentity(),
                snapshot.scanWarnings()
        );
    }

    /**
     * Rebuilds the mod with the same values except for the one argument passed as null, which is
     * the value dropped when source file names are excluded.
     */
    private static ModInfo withoutSourceFileName(ModInfo mod) {
        return new ModInfo(
                mod.modId(),
                mod.displayName(),
                mod.version(),
                mod.description(),
                mod.authors(),
                null,
                mod.dependencies(),
                mod.modOrigin()
        );
    }

    /**
     * Rebuilds the resource with every shown value carried over except the single argument passed
     * as null.
     */
    private static ResourceInfo withoutSourceFileName(ResourceInfo resource) {
        return new ResourceInfo(
                resource.packType(),
                resource.namespace(),
                resource.path(),
                resource.providerModId(),
                null,
                resource.sizeBytes(),
                resource.sha256(),
                resource.json(),
                resource.validJson(),
                resource.active(),
                resource.effective()
        );
    }

    /**
     * Keeps items in source order with no ranking, unlike the diagnostic limiter; detailLimit must
     * be at least 1, which every caller ensures before calling.
     */
    private static <T> List<T> limited(List<T> values, int detailLimit) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        if (values.size() <= detailLimit) {
            return List.copyOf(values);
        }
        return List.copyOf(values.subList(0, detailLimit));
    }

    /**
     * The keys match between the full and exported snapshots, so ExportSummary can compare them
     * entry by entry.
     */
    private static Map<String, Integer> exportCounts(ModpackSnapshot snapshot) {
        Map<String, Integer> counts = new TreeMap<>();
        counts.put("mods", snapshot.mods().size());
        counts.put("dependencyIssues", snapshot.dependencyIssues().size());
        counts.put("registryEntries", snapshot.registryEntries().size());
        counts.put("recipes", snapshot.recipes().size());
        counts.put("tags", snapshot.tags().size());
        counts.put("resources", snapshot.resources().size());
        counts.put("loot", snapshot.loot().size());
        counts.put("worldgen", snapshot.worldgen().size());
        return stableMap(counts);
    }

    /**
     * Counts over the investigation groups built from the exported diagnostics only.
     */
    public record InvestigationSummary(
            int groups,
            int multiDiagnosticGroups,
            int groupedActionableDiagnostics,
            int contextDiagnostics
    ) {
    }

    /**
     * Item counts and per-id breakdowns of the full snapshot, before any detail limit.
     */
    public record Summary(
            int mods,
            int dependencyIssues,
            int registryEntries,
            int recipes,
            int tags,
            int resources,
            int lootTables,
            int worldgenObjects,
            Map<String, Integer> registryCounts,
            Map<String, Integer> recipeTypeCounts,
            Map<String, Integer> tagRegistryCounts
    ) {
    }

    /**
     * Holds the sizes of the index's lookup maps, i.e. the number of keys in each, not the total
     * of their entries.
     */
    public record IndexSummary(
            int itemsWithRecipes,
            int itemsWithTags,
            int indexedRecipes,
            int indexedItemTags,
            int indexedMods,
            int objectsWithSource
    ) {
    }

    /**
     * Graph size, relation breakdown and overflow counters, together with the configured limits
     * they are measured against.
     */
    public record GraphSummary(
            int nodes,
            int edges,
            Map<String, Integer> relationCounts,
            boolean truncated,
            long droppedNodes,
            long droppedEdges,
            long droppedAliases,
            long suppressedAmbiguousAliasTargets,
            int referenceAliases,
            int nodeLimit,
            int edgeLimit,
            int aliasLimit,
            int aliasTargetLimit
    ) {
    }

    /**
     * Counts over every diagnostic in the store, not just the exported slice; total comes from the
     * store size.
     */
    public record DiagnosticSummary(
            int total,
            Map<String, Integer> severityCounts,
            Map<String, Integer> confidenceCounts,
            Map<String, Integer> issueConfidenceCounts,
            Map<String, Integer> attributionConfidenceCounts,
            Map<String, Integer> attributionStatusCounts,
            Map<String, Integer> outcomeCounts,
            Map<String, Integer> priorityCounts,
            int currentTotal,
            int historicalTotal,
            Map<String, Integer> currentSeverityCounts,
            Map<String, Integer> currentPriorityCounts,
            Map<String, Integer> historicalSeverityCounts,
            Map<String, Integer> historicalPriorityCounts,
            Map<String, Integer> impactScopeCounts,
            Map<String, Integer> operationTypeCounts,
            Map<String, Integer> actorRoleCounts,
            Map<String, Integer> causalActorRoleCounts,
            Map<String, Integer> contextualActorRoleCounts,
            Map<String, Integer> categoryCounts,
            int runtimeOccurrenceCount,
            int runtimeAffectedTargetCount,
            int runtimeUnknownAffectedTargetDiagnostics
    ) {
    }

    /**
     * Schema version, capability list and a map from deprecated report field paths to notes on
     * what replaces them.
     */
    public record SchemaInfo(
            String schemaVersion,
            List<String> capabilities,
            Map<String, String> deprecatedFields
    ) {
    }

    /**
     * A failed scan is FAILED whatever else happened; otherwise any partial reason, from scan
     * warnings or graph overflow, makes it PARTIAL.
     */
    private static ScanStatus scanStatus(ModpackSnapshot snapshot, Graph graph, boolean scanSucceeded) {
        if (!scanSucceeded) {
            return ScanStatus.FAILED;
        }
        return scanPartialReasons(snapshot, graph, true).isEmpty() ? ScanStatus.COMPLETE : ScanStatus.PARTIAL;
    }

    /**
     * Turns a failed scan into a single SCAN_FAILED reason; otherwise collects one reason per
     * non-blank scan warning and one per graph budget that dropped items.
     */
    private static List<ScanPartialReason> scanPartialReasons(
            ModpackSnapshot snapshot,
            Graph graph,
            boolean scanSucceeded
    ) {
        if (!scanSucceeded) {
            return List.of(new ScanPartialReason(
                    "SCAN_FAILED",
                    "scan",
                    "The Scan generation was not published.",
                    0L,
                    0L,
                    0L
            ));
        }
        ArrayList<ScanPartialReason> reasons = new ArrayList<>();
        if (snapshot != null && snapshot.scanWarnings() != null) {
            for (String warning : snapshot.scanWarnings()) {
                if (warning == null || warning.isBlank()) {
                    continue;
                }
                // Warnings are classified by their leading text; for example a warning starting
                // with Static resource byte budget reached becomes STATIC_RESOURCE_BYTE_BUDGET,
                // and any unmatched warning becomes SCAN_WARNING.
                String code = warning.startsWith("Fabric 1.20.1 client Scan cannot read live server recipes/tags")
                        ? "LIVE_SERVER_DATA_UNAVAILABLE"
                        : warning.startsWith("Static resource file budget reached")
                        ? "STATIC_RESOURCE_FILE_BUDGET"
                        : warning.startsWith("Static resource byte budget reached")
                        ? "STATIC_RESOURCE_BYTE_BUDGET"
                        : warning.startsWith("Static resource traversal budget reached")
                        ? "STATIC_RESOURCE_TRAVERSAL_BUDGET"
                        : warning.startsWith("Static resource scan stopped")
                        ? "STATIC_RESOURCE_BUDGET"
                        : warning.startsWith("Live ResourceManager budget reached")
                        || warning.startsWith("Live ResourceManager scan was capped")
                        ? "LIVE_RESOURCE_BUDGET"
                        : "SCAN_WARNING";
                // Every code other than the server-data and live-resource ones, including the
                // generic SCAN_WARNING, is attributed to static-resources.
                String component = code.equals("LIVE_SERVER_DATA_UNAVAILABLE")
                        ? "server-data"
                        : code.equals("LIVE_RESOURCE_BUDGET")
                        ? "live-resources"
                        : "static-resources";
                // Warning-based reasons have no counts, so retained, dropped and limit are all set
                // to -1.
                reasons.add(new ScanPartialReason(code, component, warning, -1L, -1L, -1L));
            }
        }
        if (graph != null) {
            // Graph reasons carry the retained size, the dropped count and the configured limit,
            // e.g. 50,000 nodes kept, 120 dropped, limit 50,000.
            if (graph.droppedNodes() > 0L) {
                reasons.add(new ScanPartialReason(
                        "GRAPH_NODE_BUDGET",
                        "knowledge-graph",
                        "Knowledge Graph node budget reached; some semantic objects were omitted.",
                        graph.nodes().size(),
                        graph.droppedNodes(),
                        graph.limits().maxNodes()
                ));
            }
            if (graph.droppedEdges() > 0L) {
                reasons.add(new ScanPartialReason(
                        "GRAPH_EDGE_BUDGET",
                        "knowledge-graph",
                        "Knowledge Graph edge budget reached; some semantic relationships were omitted.",
                        graph.edges().size(),
                        graph.droppedEdges(),
                        graph.limits().maxEdges()
                ));
            }
            if (graph.droppedAliases() > 0L) {
                reasons.add(new ScanPartialReason(
                        "GRAPH_ALIAS_BUDGET",
                        "knowledge-graph",
                        "Knowledge Graph reference-alias budget reached; some reference aliases were omitted.",
                        graph.referenceAliases(),
                        graph.droppedAliases(),
                        graph.limits().maxReferenceAliases()
                ));
            }
        }
        // Returned as an immutable list in the order found: warnings first, then node, edge and
        // alias budgets.
        return List.copyOf(reasons);
    }

    /**
     * COMPLETE means succeeded with no partial reasons, PARTIAL means succeeded with at least one,
     * FAILED means the scan was not published.
     */
    public enum ScanStatus {
        COMPLETE,
        PARTIAL,
        FAILED
    }

    public record ScanPartialReason(
            String code,
            String component,
            String message,
            long retained,
            long dropped,
            long limit
    ) {
        /**
         * A null or blank code becomes UNKNOWN and null texts become empty, so consumers never see
         * null in these fields.
         */
        public ScanPartialReason {
            code = code == null || code.isBlank() ? "UNKNOWN" : code;
            component = component == null ? "" : component;
            message = message == null ? "" : message;
        }
    }

    public record ScanSummary(
            ScanStatus status,
            boolean scanSucceeded,
            List<ScanPartialReason> partialReasons,
            long durationMs,
            Map<String, Long> stageDurationsMs,
            Map<String, Long> topLevelStageDurationsMs,
            Map<String, Long> nestedStageDurationsMs,
            long measuredTopLevelMs,
            long coordinationOverheadMs
    ) {
        /**
         * A missing status is derived from the success flag alone, so it falls back to COMPLETE or
         * FAILED and never to PARTIAL.
         */
        public ScanSummary {
            status = status == null
                    ? (scanSucceeded ? ScanStatus.COMPLETE : ScanStatus.FAILED)
                    : status;
            partialReasons = partialReasons == null ? List.of() : List.copyOf(partialReasons);
            // Durations are clamped at zero and maps are copied into sorted unmodifiable form, so
            // negative inputs or null maps cannot reach the export.
            durationMs = Math.max(0L, durationMs);
            stageDurationsMs = stageDurationsMs == null ? Map.of() : ReportData.stableMap(stageDurationsMs);
            topLevelStageDurationsMs = topLevelStageDurationsMs == null ? Map.of() : ReportData.stableMap(topLevelStageDurationsMs);
            nestedStageDurationsMs = nestedStageDurationsMs == null ? Map.of() : ReportData.stableMap(nestedStageDurationsMs);
            measuredTopLevelMs = Math.max(0L, measuredTopLevelMs);
            coordinationOverheadMs = Math.max(0L, coordinationOverheadMs);
        }
    }

    public record ReportTimingSummary(
            Map<String, Long> stageDurationsMs
    ) {
        /**
         * Normalises the timing map the same way as ScanSummary: null becomes empty, otherwise
         * sorted and unmodifiable.
         */
        public ReportTimingSummary {
            stageDurationsMs = stageDurationsMs == null ? Map.of() : ReportData.stableMap(stageDurationsMs);
        }
    }

    public record ExportSummary(
            int detailLimit,
            Map<String, Integer> totalCounts,
            Map<String, Integer> exportedCounts
    ) {
        /**
         * True when any category exported fewer items than it had in total; a key missing from the
         * exported counts counts as 0, e.g. totals recipes 800 and exported recipes 500 give true.
         */
        public boolean truncated() {
            for (Map.Entry<String, Integer> entry : totalCounts.entrySet()) {
                if (exportedCounts.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                    return true;
                }
            }
            return false;
        }
    }
}
