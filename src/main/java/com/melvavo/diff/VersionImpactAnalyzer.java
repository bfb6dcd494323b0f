/*
 * Compares two modpack states and the diagnostics recorded for each, and produces a
 * VersionImpactReport. The snapshot overload diffs the snapshots through the diff engine and
 * indexes both diagnostic stores. It then passes everything to the lower-level analyze, which
 * guards nulls, decides whether the two histories are comparable and builds the diagnostic delta.
 * The delta matches entries by id first, then pairs leftovers by semantic key and splits what
 * vanished by kind. Runtime entries are judged against the current runtime window, and performance
 * ids of one family are paired into transitions.
 */
package com.melvavo.diff;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.runtime.RuntimeWindow;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VersionImpactAnalyzer {
    private final ModpackDiffEngine diffEngine = new ModpackDiffEngine();

    /**
     * A null snapshot on either side short-circuits to VersionImpactReport.unavailable(), whose
     * available flag is false. Otherwise the diff, both fingerprint kinds and both history indexes
     * are built here and passed to the overload below.
     */
    public VersionImpactReport analyze(ModpackSnapshot before, ModpackSnapshot after, DiagnosticStore beforeDiagnostics, DiagnosticStore afterDiagnostics, boolean diagnosticHistoryAvailable) {
        if (before == null || after == null) return VersionImpactReport.unavailable();
        ModpackDiff diff = diffEngine.compare(before, after);
        return analyze(before.packFingerprint(), fingerprintKind(before),
            after.packFingerprint(), fingerprintKind(after),
            diff,
            DiagnosticHistoryIndex.from(beforeDiagnostics), DiagnosticHistoryIndex.from(afterDiagnostics), diagnosticHistoryAvailable);
    }

    /**
     * Null diff and null indexes are replaced by empty ones, so the rest of the method needs no
     * null checks. The report built here always has available set to true.
     */
    public VersionImpactReport analyze(String beforeFingerprint, FingerprintKind beforeFingerprintKind,
                                       String afterFingerprint, FingerprintKind afterFingerprintKind,
                                       ModpackDiff diff, DiagnosticHistoryIndex beforeDiagnostics, DiagnosticHistoryIndex afterDiagnostics, boolean diagnosticHistoryAvailable) {
        ModpackDiff safeDiff = diff == null ? ModpackDiff.empty() : diff;
        DiagnosticHistoryIndex safeBefore = beforeDiagnostics == null ? DiagnosticHistoryIndex.empty() : beforeDiagnostics;
        DiagnosticHistoryIndex safeAfter = afterDiagnostics == null ? DiagnosticHistoryIndex.empty() : afterDiagnostics;
        // Histories produced by different analysis fingerprints cannot be compared meaningfully.
        boolean analysisComparable = safeBefore.analysisFingerprint().isBlank()
            || safeAfter.analysisFingerprint().isBlank()
            || safeBefore.analysisFingerprint().equals(safeAfter.analysisFingerprint());
        // A blank analysis fingerprint on either side still counts as comparable, so only two
        // non-blank, differing fingerprints switch history off. In that case, or when the caller
        // passes false, the delta stays empty and the report marks history unavailable.
        boolean effectiveDiagnosticHistoryAvailable = diagnosticHistoryAvailable && analysisComparable;
        DiagnosticDelta delta = effectiveDiagnosticHistoryAvailable ? diagnosticDelta(safeBefore, safeAfter) : DiagnosticDelta.empty();
        // Only "mods" entries feed changedModIds; a mod named by several entries appears once, and
        // the list is sorted.
        List<String> changedMods = safeDiff.entries().stream()
            .filter(entry -> entry.category().equals("mods"))
            .map(DiffEntry::key)
            .distinct()
            .sorted()
            .toList();
        return new VersionImpactReport(true, effectiveDiagnosticHistoryAvailable,
                beforeFingerprint == null ? "" : beforeFingerprint,
                beforeFingerprintKind == null ? FingerprintKind.UNKNOWN : beforeFingerprintKind,
                afterFingerprint == null ? "" : afterFingerprint,
                afterFingerprintKind == null ? FingerprintKind.UNKNOWN : afterFingerprintKind,
                safeDiff,
                delta.allNewDiagnosticIds(),
                delta.allResolvedDiagnosticIds(), changedMods, delta,
                safeBefore.runtimeWindow(), safeAfter.runtimeWindow());
    }

    /**
     * Builds the delta in three passes: exact id matches, then semantic-key pairing of the
     * leftovers, then classification of the before entries that still have no partner. A null
     * index counts as having no entries.
     */
    static DiagnosticDelta diagnosticDelta(DiagnosticHistoryIndex before, DiagnosticHistoryIndex after) {
        List<DiagnosticHistoryIndex.Entry> beforeEntries = before == null ? List.of() : before.entries();
        List<DiagnosticHistoryIndex.Entry> afterEntries = after == null ? List.of() : after.entries();
        // If a list holds the same id twice, the later entry wins in these maps; the checks below
        // only test key membership.
        Map<String, DiagnosticHistoryIndex.Entry> beforeById = byId(beforeEntries);
        Map<String, DiagnosticHistoryIndex.Entry> afterById = byId(afterEntries);

        List<DiagnosticHistoryIndex.Entry> exactMatchedAfter = afterEntries.stream()
            .filter(entry -> beforeById.containsKey(entry.id()))
            .toList();
        List<DiagnosticHistoryIndex.Entry> unmatchedBefore = beforeEntries.stream()
            .filter(entry -> !afterById.containsKey(entry.id()))
            .toList();
        List<DiagnosticHistoryIndex.Entry> unmatchedAfter = afterEntries.stream()
            .filter(entry -> !beforeById.containsKey(entry.id()))
            .toList();

        // Entries whose ids changed are paired by semantic key, first come first served.
        Map<String, ArrayDeque<DiagnosticHistoryIndex.Entry>> beforeBySemantic = new HashMap<>();
        for (DiagnosticHistoryIndex.Entry entry : unmatchedBefore) {
            // Each deque keeps before entries in their list order, so pollFirst hands out the
            // earliest unmatched one.
            beforeBySemantic.computeIfAbsent(entry.semanticKey(), ignored -> new ArrayDeque<>()).add(entry);
        }
        List<DiagnosticHistoryIndex.Entry> newEntries = new java.util.ArrayList<>();
        List<DiagnosticHistoryIndex.Entry> semanticMatchedAfter = new java.util.ArrayList<>();
        Set<String> semanticMatchedBeforeIds = new java.util.HashSet<>();
        // After entries are visited in id order so pairing is deterministic. Example: before holds
        // a then b with key K, after holds y and x with key K; x takes a, y takes b, and none of
        // the four is reported new or resolved.
        for (DiagnosticHistoryIndex.Entry entry : unmatchedAfter.stream()
            .sorted(Comparator.comparing(DiagnosticHistoryIndex.Entry::id))
            .toList()) {
            ArrayDeque<DiagnosticHistoryIndex.Entry> candidates = beforeBySemantic.get(entry.semanticKey());
            DiagnosticHistoryIndex.Entry matched = candidates == null ? null : candidates.pollFirst();
            if (matched == null) {
                newEntries.add(entry);
            } else {
                semanticMatchedBeforeIds.add(matched.id());
                semanticMatchedAfter.add(entry);
            }
        }
        // Before entries with neither an id nor a semantic partner are the ones that disappeared;
        // sorting by id keeps every list built from them stable.
        List<DiagnosticHistoryIndex.Entry> missingEntries = unmatchedBefore.stream()
            .filter(entry -> !semanticMatchedBeforeIds.contains(entry.id()))
            .sorted(Comparator.comparing(DiagnosticHistoryIndex.Entry::id))
            .toList();
        // Semantically paired entries count as still present under their after id.
        List<DiagnosticHistoryIndex.Entry> matchedAfter = new java.util.ArrayList<>(exactMatchedAfter);
        matchedAfter.addAll(semanticMatchedAfter);

        // Disappeared STATIC and PERFORMANCE entries count as resolved outright, while RUNTIME and
        // CRASH ones go through window classification instead. Entries of any other kind land in
        // none of these lists.
        List<DiagnosticHistoryIndex.Entry> staticResolved = missingEntries.stream()
            .filter(entry -> entry.kind() == DiagnosticHistoryIndex.DiagnosticKind.STATIC)
            .toList();
        List<DiagnosticHistoryIndex.Entry> performanceResolved = missingEntries.stream()
            .filter(entry -> entry.kind() == DiagnosticHistoryIndex.DiagnosticKind.PERFORMANCE)
            .toList();
        List<DiagnosticHistoryIndex.Entry> runtimeMissing = missingEntries.stream()
            .filter(VersionImpactAnalyzer::isRuntimeLike)
            .toList();

        // The after index's runtime window decides whether an absence can be trusted. A null after
        // index gives an unavailable window, which leaves every missing runtime entry unverified.
        RuntimeMissingClassification runtime = classifyRuntimeMissing(runtimeMissing, after == null ? RuntimeWindow.unavailable() : after.runtimeWindow());
        List<String> stillRuntime = runtimeIds(matchedAfter);
        List<String> rawNewPerformance = ids(newEntries, DiagnosticHistoryIndex.DiagnosticKind.PERFORMANCE);
        List<String> rawResolvedPerformance = ids(performanceResolved, DiagnosticHistoryIndex.DiagnosticKind.PERFORMANCE);
        List<PerformanceTransition> transitions = performanceTransitions(rawResolvedPerformance, rawNewPerformance);
        // The runtime lists appear twice, as flat fields and bundled in RuntimeObservationDelta,
        // and both views carry the same ids.
        return new DiagnosticDelta(
                ids(newEntries, DiagnosticHistoryIndex.DiagnosticKind.STATIC),
                ids(staticResolved, DiagnosticHistoryIndex.DiagnosticKind.STATIC), runtimeIds(newEntries),
                runtime.noLongerObservedIds(),
                stillRuntime,
                runtime.agedOutIds(),
                runtime.unverifiedIds(),
                rawNewPerformance,
                rawResolvedPerformance,
                transitions,
                new RuntimeObservationDelta(runtimeIds(newEntries), stillRuntime,
                        runtime.noLongerObservedIds(), runtime.agedOutIds(), runtime.unverifiedIds()));
    }

    /**
     * Holds the three sorted, de-duplicated id lists that missing runtime entries are split into.
     */
    private record RuntimeMissingClassification(List<String> noLongerObservedIds,
                                                List<String> agedOutIds,
                                                List<String> unverifiedIds) {}

    /**
     * Each missing entry lands in exactly one list. CRASH entries are always unverified, and with
     * no window every entry is unverified. An untruncated window covers the whole history, so
     * absence there means no longer observed.
     */
    private static RuntimeMissingClassification classifyRuntimeMissing(List<DiagnosticHistoryIndex.Entry> missing,
                                                                       RuntimeWindow currentWindow) {
        List<String> noLonger = new java.util.ArrayList<>();
        List<String> agedOut = new java.util.ArrayList<>();
        List<String> unverified = new java.util.ArrayList<>();
        RuntimeWindow window = currentWindow == null ? RuntimeWindow.unavailable() : currentWindow;
        for (DiagnosticHistoryIndex.Entry entry : missing) {
            if (entry.kind() == DiagnosticHistoryIndex.DiagnosticKind.CRASH) {
                unverified.add(entry.id());
                continue;
            }
            if (!window.available()) {
                unverified.add(entry.id());
                continue;
            }
            if (!window.truncated()) {
                noLonger.add(entry.id());
                continue;
            }
            // A truncated window only proves absence for entries last seen inside it.
            Instant windowStart = parseInstant(window.startTime());
            Instant previousLastSeen = parseInstant(entry.lastSeen());
            // An unparseable start or last-seen time leaves no basis for a verdict. Example: with
            // a window starting 10:00, an entry last seen 09:30 is aged out, while one last seen
            // 10:00 or 10:15 is no longer observed.
            if (windowStart == null || previousLastSeen == null) {
                unverified.add(entry.id());
            } else if (previousLastSeen.isBefore(windowStart)) {
                agedOut.add(entry.id());
            } else {
                noLonger.add(entry.id());
            }
        }
        return new RuntimeMissingClassification(sorted(noLonger), sorted(agedOut), sorted(unverified));
    }

    /**
     * Pairs resolved and newly appearing performance ids within one family, so that, for example,
     * tick_spike resolved plus tick_tail new reads as one transition. Only families present among
     * resolved ids are walked. Each family's sorted lists are zipped by index up to the shorter
     * length, surplus ids stay unpaired, and pairs with equal ids are dropped.
     */
    private static List<PerformanceTransition> performanceTransitions(List<String> resolved, List<String> added) {
        Map<String, List<String>> fromByFamily = groupPerformance(resolved);
        Map<String, List<String>> toByFamily = groupPerformance(added);
        List<PerformanceTransition> transitions = new java.util.ArrayList<>();
        for (String family : fromByFamily.keySet()) {
            List<String> from = fromByFamily.getOrDefault(family, List.of());
            List<String> to = toByFamily.getOrDefault(family, List.of());
            int count = Math.min(from.size(), to.size());
            for (int i = 0; i < count; i++) {
                if (!from.get(i).equals(to.get(i))) transitions.add(new PerformanceTransition(family, from.get(i), to.get(i)));
            }
        }
        // Sorted by family, then from id, then to id, since HashMap key order is unspecified.
        return transitions.stream()
            .sorted(Comparator.comparing(PerformanceTransition::family)
                .thenComparing(PerformanceTransition::fromDiagnosticId)
                .thenComparing(PerformanceTransition::toDiagnosticId))
            .toList();
    }

    /**
     * Ids without a known family are dropped, and each family list is sorted so the index pairing
     * above is deterministic.
     */
    private static Map<String, List<String>> groupPerformance(List<String> ids) {
        Map<String, List<String>> grouped = new HashMap<>();
        for (String id : ids) {
            String family = performanceFamily(id);
            if (family.isBlank()) continue;
            grouped.computeIfAbsent(family, ignored -> new java.util.ArrayList<>()).add(id);
        }
        grouped.values().forEach(list -> list.sort(String::compareTo));
        return grouped;
    }

    /**
     * Only these four ids have a family; any other id yields the empty string, which
     * groupPerformance skips.
     */
    private static String performanceFamily(String id) {
        if ("performance:tick_time".equals(id) || "performance:tick_tail".equals(id) || "performance:tick_spike".equals(id)) return "server_tick_state";
        if ("performance:memory_pressure".equals(id)) return "jvm_memory_state";
        return "";
    }

    /**
     * Tries a timestamp with an explicit offset first, then the plain UTC Instant form. Null,
     * blank or unparseable input gives null, which the caller treats as unverifiable.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return java.time.OffsetDateTime.parse(value).toInstant();
        } catch (RuntimeException ignored) {}
        try {
            return Instant.parse(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Map<String, DiagnosticHistoryIndex.Entry> byId(List<DiagnosticHistoryIndex.Entry> entries) {
        Map<String, DiagnosticHistoryIndex.Entry> out = new HashMap<>();
        for (DiagnosticHistoryIndex.Entry entry : entries) out.put(entry.id(), entry);
        return out;
    }

    /**
     * A null entry is not runtime-like. CRASH is grouped with RUNTIME here, but a missing CRASH
     * entry is always left unverified.
     */
    private static boolean isRuntimeLike(DiagnosticHistoryIndex.Entry entry) {
        return entry != null && (entry.kind() == DiagnosticHistoryIndex.DiagnosticKind.RUNTIME || entry.kind() == DiagnosticHistoryIndex.DiagnosticKind.CRASH);
    }

    /**
     * These helpers return distinct, sorted, unmodifiable lists, so output order never depends on
     * input order.
     */
    private static List<String> runtimeIds(List<DiagnosticHistoryIndex.Entry> entries) {
        return entries.stream().filter(VersionImpactAnalyzer::isRuntimeLike).map(DiagnosticHistoryIndex.Entry::id).distinct().sorted().toList();
    }

    private static List<String> ids(List<DiagnosticHistoryIndex.Entry> entries, DiagnosticHistoryIndex.DiagnosticKind kind) {
        return entries.stream().filter(entry -> entry.kind() == kind).map(DiagnosticHistoryIndex.Entry::id).distinct().sorted().toList();
    }

    private static List<String> sorted(List<String> values) {
        return values.stream().distinct().sorted().toList();
    }

    /**
     * Compares the snapshot's pack, analysis and environment fingerprints with its general
     * fingerprint. The result is LEGACY when the pack and analysis fingerprints both equal it, or
     * when the environment fingerprint equals it while the pack fingerprint differs. Anything else
     * is PACK, and a null snapshot is UNKNOWN.
     */
    private static FingerprintKind fingerprintKind(ModpackSnapshot snapshot) {
        if (snapshot == null) return FingerprintKind.UNKNOWN;
        boolean legacyIdentity = snapshot.packFingerprint().equals(snapshot.fingerprint())
            && snapshot.analysisFingerprint().equals(snapshot.fingerprint());
        boolean preEnvironmentIdentity = snapshot.environmentFingerprint().equals(snapshot.fingerprint())
            && !snapshot.packFingerprint().equals(snapshot.fingerprint());
        return legacyIdentity || preEnvironmentIdentity ? FingerprintKind.LEGACY : FingerprintKind.PACK;
    }
}
