/*
 * Builds a fix-state report by checking each fix history entry against the latest scan snapshot,
 * the current diagnostics and an optional diff. A null snapshot returns an unavailable report, and
 * an empty or null history returns an empty one; both return before any diagnostic work is done.
 * Otherwise each diagnostic's current fix availability is computed once up front. Then, for each
 * non-null entry, the changed file paths become logical resource keys and the provider is read
 * from the plan id. The entry's source and generated resource hashes are compared, and the diff is
 * searched for changes to those keys. Per-status counters are collected into the summary.
 */
package com.melvavo.report;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.DiffEntry;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.fixes.FixContext;
import com.melvavo.fixes.FixEngine;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixSafetyLevel;
import com.melvavo.graph.Graph;
import com.melvavo.model.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FixStateReportBuilder {
    private static final String RESOLVED_MARKER = ":resolved:";
    /**
     * Provider mod id that marks generated resources in the snapshot; it is also the suffix in
     * diff keys of the form "<logicalKey>|<provider>".
     */
    private static final String GENERATED_PROVIDER = "melvavo";

    private FixStateReportBuilder() {}

    public static FixStateReport build(ModpackSnapshot snapshot, DiagnosticStore diagnostics, List<FixHistoryEntry> history, ModpackDiff diff) {
        if (snapshot == null) return FixStateReport.unavailable("No published Scan snapshot is available.");
        List<FixHistoryEntry> entries = history == null ? List.of() : history;
        if (entries.isEmpty()) return FixStateReport.empty();
        DiagnosticStore store = diagnostics == null ? DiagnosticStore.empty() : diagnostics;
        // Computed once for all entries; an entry whose diagnostic id is not in this map is
        // exported as "NOT_CURRENT".
        Map<String, String> baseAvailability = baseAvailability(snapshot, store);
        List<FixStateReport.Entry> exported = new ArrayList<>(entries.size());
        Map<String, Integer> hashStates = new LinkedHashMap<>(); int staged = 0, applied = 0, pending = 0, rolledBack = 0, superseded = 0, failed = 0, activeGenerated = 0, scanConfirmed = 0;
        for (FixHistoryEntry historyEntry : entries) {
            if (historyEntry == null) continue;
            List<String> targets = targetResources(historyEntry.filesChanged());
            String provider = selectedProvider(historyEntry.fixPlanId());
            // Only APPLIED and PENDING_ROLLBACK_RELOAD entries count as active, so only they get a
            // real hash state, a change state and a place in activeGenerated and the hash-state
            // tally.
            boolean active = historyEntry.status() == FixHistoryStatus.APPLIED || historyEntry.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD;
            FixStateReport.SourceHashState hashState = sourceHashState(snapshot, targets, provider, active);
            // Confirmation needs at least one target, all hashes matching, and every target
            // present as an effective or active generated resource.
            boolean confirmed = active && !targets.isEmpty() && hashState == FixStateReport.SourceHashState.MATCH_LATEST_SCAN && targets.stream().allMatch(target -> generatedEffective(snapshot, target));
            // A non-active entry reports "NOT_APPLICABLE" as its entry change state but still
            // exports the raw target state; changeAppliesToEntry is true only when the diff
            // actually touched a target.
            String targetChangeState = targetCurrentChangeState(targets, diff); String entryChangeState = active ? targetChangeState : "NOT_APPLICABLE"; boolean changeAppliesToEntry = active && !"NONE".equals(targetChangeState);
            if (active) hashStates.merge(hashState.name(), 1, Integer::sum);
            // This switch has no default, so a status not listed here adds to no counter and
            // counts only in the total. PENDING_ROLLBACK_RELOAD counts as pending and also as
            // active.
            switch (historyEntry.status()) {
                case STAGED -> staged++;
                case APPLIED -> applied++;
                case PENDING_APPLY_RELOAD, PENDING_ROLLBACK_RELOAD -> pending++;
                case ROLLED_BACK -> rolledBack++;
                case SUPERSEDED -> superseded++;
                case FAILED -> failed++;
            }
            if (active) activeGenerated++; if (confirmed) scanConfirmed++;
            // The safe flag needs both a SAFE safety level and at least one resolvable target.
            exported.add(new FixStateReport.Entry(historyEntry.historyId(), historyEntry.diagnosticId(), historyEntry.fixPlanId(), historyEntry.title(), baseAvailability.getOrDefault(historyEntry.diagnosticId(), "NOT_CURRENT"), historyEntry.safetyLevel(), historyEntry.status(), provider, targets, eventTime(historyEntry), historyEntry.safetyLevel() == FixSafetyLevel.SAFE && !targets.isEmpty(), active, confirmed, entryChangeState, targetChangeState, changeAppliesToEntry, hashState, historyEntry.snapshotFingerprint()));
        }
        // The total is the exported count, so null history entries skipped above are not included
        // in it.
        return new FixStateReport(true, "", new FixStateReport.Summary(exported.size(), staged, applied, pending, rolledBack, superseded, failed, activeGenerated, scanConfirmed, Map.copyOf(hashStates)), List.copyOf(exported));
    }

    /**
     * Previews at most one plan per diagnostic, using an empty graph and no optional context, and
     * records the first plan's safety level name. If there is no plan, the plan has a null level,
     * or the preview throws a RuntimeException, the result is "UNSUPPORTED". A later diagnostic
     * with the same id overwrites an earlier one.
     */
    private static Map<String, String> baseAvailability(ModpackSnapshot snapshot, DiagnosticStore diagnostics) {
        Map<String, String> result = new LinkedHashMap<>(); FixEngine engine = new FixEngine();
        FixContext context = new FixContext(snapshot, Graph.empty(), diagnostics, null, null, null, null, Map.of(), false);
        for (Diagnostic diagnostic : diagnostics.all()) {
            FixSafetyLevel level = FixSafetyLevel.UNSUPPORTED;
            try { List<FixPlan> plans = engine.preview(diagnostic, context, 1); if (!plans.isEmpty() && plans.get(0).safetyLevel() != null) level = plans.get(0).safetyLevel(); }
            catch (RuntimeException ignored) { level = FixSafetyLevel.UNSUPPORTED; }
            result.put(diagnostic.id(), level.name());
        }
        return Map.copyOf(result);
    }

    /**
     * Example: "data\\mymod\\recipes/x.json (removed generated override)" becomes
     * "data/mymod/recipes/x.json" and then "data:mymod:recipes/x.json". Paths outside data/ or
     * assets/, or with a blank namespace or path, are dropped. The result is deduplicated and
     * sorted.
     */
    private static List<String> targetResources(List<String> filesChanged) {
        if (filesChanged == null || filesChanged.isEmpty()) return List.of(); List<String> result = new ArrayList<>();
        for (String raw : filesChanged) {
            if (raw == null || raw.isBlank()) continue; String value = raw.replace('\\', '/');
            int annotation = value.indexOf(" (removed generated override)"); if (annotation >= 0) value = value.substring(0, annotation);
            if (!value.startsWith("data/") && !value.startsWith("assets/")) continue; String[] parts = value.split("/", 3); if (parts.length != 3 || parts[1].isBlank() || parts[2].isBlank()) continue;
            result.add(parts[0] + ":" + parts[1] + ":" + parts[2]);
        }
        return result.stream().distinct().sorted().toList();
    }

    /**
     * Takes the text after the last marker and trims it, so "p:resolved: othermod " gives
     * "othermod". A blank result later forces the NOT_APPLICABLE hash state.
     */
    private static String selectedProvider(String fixPlanId) {
        if (fixPlanId == null || fixPlanId.isBlank()) return ""; int marker = fixPlanId.lastIndexOf(RESOLVED_MARKER); if (marker < 0) return "";
        return fixPlanId.substring(marker + RESOLVED_MARKER.length()).trim();
    }

    /**
     * The rollback time is used only for ROLLED_BACK or FAILED entries that have a non-blank
     * value; every other case falls back to stagedAt.
     */
    private static String eventTime(FixHistoryEntry entry) {
        return (entry.status() == FixHistoryStatus.ROLLED_BACK || entry.status() == FixHistoryStatus.FAILED) && entry.rolledBackAt() != null && !entry.rolledBackAt().isBlank() ? entry.rolledBackAt() : entry.stagedAt();
    }

    /**
     * A null effective or active flag counts as false; either flag being true is enough.
     */
    private static boolean generatedEffective(ModpackSnapshot snapshot, String logicalKey) {
        for (ResourceInfo resource : snapshot.resources()) {
            if (logicalKey.equals(resource.logicalKey()) && GENERATED_PROVIDER.equals(resource.providerModId()) && (Boolean.TRUE.equals(resource.effective()) || Boolean.TRUE.equals(resource.active()))) return true;
        }
        return false;
    }

    /**
     * Looks only at "resources" entries keyed to a generated copy of a target. CHANGED, including
     * a null change type, returns at once. ADDED overrides any earlier non-CHANGED state. Any
     * other type is kept only if nothing was found before it. Example: REMOVED then ADDED gives
     * "ADDED".
     */
    private static String targetCurrentChangeState(List<String> targets, ModpackDiff diff) {
        if (targets == null || targets.isEmpty() || diff == null || diff.entries() == null) return "NONE";
        String state = "NONE";
        for (DiffEntry entry : diff.entries()) {
            if (entry == null || !"resources".equals(entry.category())) continue;
            boolean targetMatch = targets.stream().anyMatch(target -> (target + "|" + GENERATED_PROVIDER).equals(entry.key())); if (!targetMatch) continue;
            String candidate = entry.changeType() == null ? "CHANGED" : entry.changeType().name();
            if ("CHANGED".equals(candidate)) return candidate; if ("ADDED".equals(candidate)) state = "ADDED"; else if ("NONE".equals(state)) state = candidate;
        }
        return state;
    }

    /**
     * For each target, a missing source is counted first, even if the generated copy is also
     * missing. A blank source hash counts as a mismatch. Any mismatch wins over everything else,
     * and full matches come next. Example: three targets with two matches and one missing source
     * give PARTIAL. Missing sources and missing generated copies together, with no matches, also
     * give PARTIAL.
     */
    private static FixStateReport.SourceHashState sourceHashState(ModpackSnapshot snapshot, List<String> targets, String provider, boolean active) {
        if (!active || targets.isEmpty() || provider == null || provider.isBlank()) return FixStateReport.SourceHashState.NOT_APPLICABLE;
        int matches = 0, mismatches = 0, sourceMissing = 0, generatedMissing = 0;
        for (String target : targets) {
            ResourceInfo source = resource(snapshot, target, provider), generated = resource(snapshot, target, GENERATED_PROVIDER);
            if (source == null) sourceMissing++; else if (generated == null) generatedMissing++; else if (source.sha256() != null && !source.sha256().isBlank() && source.sha256().equalsIgnoreCase(generated.sha256())) matches++; else mismatches++;
        }
        if (mismatches > 0) return FixStateReport.SourceHashState.MISMATCH_LATEST_SCAN;
        if (matches == targets.size()) return FixStateReport.SourceHashState.MATCH_LATEST_SCAN;
        if (matches > 0) return FixStateReport.SourceHashState.PARTIAL;
        if (sourceMissing > 0 && generatedMissing == 0) return FixStateReport.SourceHashState.SOURCE_NOT_IN_LATEST_SCAN;
        if (generatedMissing > 0 && sourceMissing == 0) return FixStateReport.SourceHashState.GENERATED_NOT_IN_LATEST_SCAN;
        if (sourceMissing > 0 || generatedMissing > 0) return FixStateReport.SourceHashState.PARTIAL;
        return FixStateReport.SourceHashState.UNKNOWN;
    }

    /**
     * Returns the first resource in snapshot order that matches both key and provider, or null.
     */
    private static ResourceInfo resource(ModpackSnapshot snapshot, String logicalKey, String provider) {
        for (ResourceInfo resource : snapshot.resources()) if (logicalKey.equals(resource.logicalKey()) && provider.equals(resource.providerModId())) return resource; return null;
    }
}
