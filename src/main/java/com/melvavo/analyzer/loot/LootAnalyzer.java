/*
 * Groups the snapshot's loot entries by table id and emits one diagnostic for each table that two
 * or more distinct provider mods supply, optionally followed by one diagnostic for each entry with
 * zero pools. OverrideHeuristics classifies each shared table from its namespace and the sorted
 * provider list. Only the COMPETING result is a warning with a verification suggestion; the other
 * two results are informational. Two constructor flags control whether platform-baseline overlaps
 * and empty tables are reported, and the no-argument constructor turns both off.
 */
package com.melvavo.analyzer.loot;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.OverrideHeuristics;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.platform.PlatformFrameworks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds competing loot-table overrides.
 */
public final class LootAnalyzer implements Analyzer {

    /**
     * When false, a shared table is skipped if PlatformFrameworks treats its provider set as the
     * platform baseline for the snapshot's loader.
     */
    private final boolean reportPlatformBaselineOverrides;
    /**
     * When true, the second pass reports every entry whose static pool count is zero.
     */
    private final boolean reportEmptyTables;

    public LootAnalyzer() {
        this(false, false);
    }

    public LootAnalyzer(boolean reportPlatformBaselineOverrides, boolean reportEmptyTables) {
        this.reportPlatformBaselineOverrides = reportPlatformBaselineOverrides;
        this.reportEmptyTables = reportEmptyTables;
    }

    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        List<Diagnostic> result = new ArrayList<>();
        // A TreeMap keeps tables in sorted id order, so override diagnostics come out ordered by
        // table id. Within a group, entries keep the snapshot's order.
        Map<String, List<LootInfo>> byId = new TreeMap<>();
        snapshot.loot().forEach(info -> byId.computeIfAbsent(info.lootTableId(), ignored -> new ArrayList<>()).add(info));
        for (Map.Entry<String, List<LootInfo>> entry : byId.entrySet()) {
            List<LootInfo> group = entry.getValue();
            // Several entries from one provider do not count as an override; at least two distinct
            // provider ids are needed.
            if (group.stream().map(LootInfo::providerModId).distinct().count() > 1) {
                // Sorting makes the classification input and the reported mod list independent of
                // scan order.
                List<String> mods = group.stream().map(LootInfo::providerModId).distinct().sorted().toList();
                if (!reportPlatformBaselineOverrides && PlatformFrameworks.isPlatformBaseline(snapshot.loader(), mods)) {
                    continue;
                }
                String namespace = namespace(entry.getKey());
                OverrideHeuristics.Relationship relationship = OverrideHeuristics.classify(snapshot, namespace, mods);
                // Anything that is not COMPETING counts as expected. That choice drives the
                // severity, the suggestion text and, together with the relationship, the
                // confidence: 0.80 for a related family, 0.85 for a single foreign owner and 0.95
                // for competing providers.
                boolean expected = relationship != OverrideHeuristics.Relationship.COMPETING;
                String title = switch (relationship) {
                    case SINGLE_FOREIGN_OWNER -> "Single-provider loot override";
                    case RELATED_PROVIDER_FAMILY -> "Related-provider loot override";
                    case COMPETING -> "Competing loot table overrides detected";
                };
                String description = switch (relationship) {
                    case SINGLE_FOREIGN_OWNER -> "One external provider overrides a loot table owned by the target namespace.";
                    case RELATED_PROVIDER_FAMILY -> "Multiple related addon/compatibility providers contain the same loot table ID.";
                    case COMPETING -> "Multiple independent providers contain the same loot table ID.";
                };
                String impact = switch (relationship) {
                    case SINGLE_FOREIGN_OWNER -> "This is a common datapack compatibility/customization pattern; provider priority still controls the effective table.";
                    case RELATED_PROVIDER_FAMILY -> "The providers appear to belong to one addon/compatibility family. Provider priority still controls the effective table, but this pattern is commonly intentional.";
                    case COMPETING -> "Independent non-owner providers may compete for the effective loot table.";
                };
                String evidenceCode = switch (relationship) {
                    case SINGLE_FOREIGN_OWNER -> "SINGLE_FOREIGN_LOOT_OVERRIDE";
                    case RELATED_PROVIDER_FAMILY -> "RELATED_PROVIDER_FAMILY";
                    case COMPETING -> "SAME_LOOT_ID";
                };
                // The id depends only on the table id, so each shared table yields one override
                // diagnostic however many providers it has.
                result.add(new Diagnostic(
                    "loot:override:" + DiagnosticIds.stableToken(entry.getKey()),
                    title,
                    description,
                    expected ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARNING,
                    List.of("loot:" + entry.getKey()),
                    mods,
                    impact,
                    List.of(new Evidence(evidenceCode, "Providers share loot table " + entry.getKey(), mods)),
                    Confidence.of(relationship == OverrideHeuristics.Relationship.RELATED_PROVIDER_FAMILY
                        ? 0.80
                        : expected ? 0.85 : 0.95),
                    List.of(expected
                        ? "Review only if the resulting loot differs from the modpack's intent."
                        : "Verify datapack ordering and decide which competing provider should win.")
                ));
            }
        }

        // Iterates the raw entry list rather than the groups, so each provider's zero-pool copy of
        // a table is reported separately, with the provider and table joined by "|" in the id.
        if (reportEmptyTables) {
            for (LootInfo info : snapshot.loot()) {
                if (info.pools() == 0) {
                    result.add(new Diagnostic(
                        "loot:no_pools:" + DiagnosticIds.stableToken(info.providerModId() + "|" + info.lootTableId()),
                        "Loot table has no static pools",
                        "The scanned loot table JSON does not contain any pools.",
                        DiagnosticSeverity.INFO,
                        List.of("loot:" + info.lootTableId()),
                        List.of(info.providerModId()),
                        "This can be intentional for function-only, conditional, or placeholder tables.",
                        List.of(new Evidence("NO_POOLS", "Static JSON pool count is zero.", List.of(info.lootTableId()))),
                        Confidence.of(0.60),
                        List.of("Review only if the table is expected to produce normal item entries.")
                    ));
                }
            }
        }
        // Returns an unmodifiable copy so callers cannot change the collected results.
        return List.copyOf(result);
    }

    /**
     * "mymod:chests/x" gives "mymod". An id with no colon, or one that starts with a colon, falls
     * back to "minecraft", and null gives "".
     */
    private static String namespace(String id) {
        if (id == null) return "";
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "minecraft";
    }
}
