/*
 * Keeps two slots of scan history per world directory: a baseline, fixed at the first scan or
 * whenever the Changes coverage contract changes, and a current slot, replaced by every completed
 * scan. update reads the state file strictly and builds the new slot identity and diagnostic
 * index. It then either resets both slots to the new scan, or diffs the scan against the previous
 * current slot and the baseline and writes the snapshot, index and cumulative diff, always writing
 * the state file last. A stored snapshot is loaded only when its semantic fingerprint differs from
 * the new scan's. restorePersistedChanges and peekBaselineCreatedAt read saved results without
 * parsing whole snapshots.
 */
package com.melvavo.storage;

import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.DiagnosticHistoryIndex;
import com.melvavo.diff.FingerprintKind;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.diff.ModpackDiffEngine;
import com.melvavo.runtime.RuntimeWindow;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Per-world version history of completed scans.
 *
 * <p>A persistent baseline slot and a current slot (the last completed scan) each hold a
 * snapshot and a compact diagnostic index; the state file records both slot identities and
 * the cumulative baseline-to-current diff is persisted beside them. The baseline is only
 * replaced when no history exists or the Changes coverage contract changed. Unreadable or
 * unsupported files raise {@link IOException} and are never overwritten.</p>
 */
public final class SnapshotHistoryStore {
    /**
     * All names below resolve against the history directory passed to each method, so a store
     * instance holds no per-world state of its own.
     */
    private static final String STATE_FILE = "history-state.json";
    private static final String BASELINE_SNAPSHOT_FILE = "baseline-snapshot.json";
    private static final String CURRENT_SNAPSHOT_FILE = "current-snapshot.json";
    private static final String BASELINE_INDEX_FILE = "baseline-diagnostic-index.json";
    private static final String CURRENT_INDEX_FILE = "current-diagnostic-index.json";
    private static final String CUMULATIVE_DIFF_FILE = "cumulative-diff.json";
    /** Full diagnostics of the current slot as written before the compact index existed. */
    private static final String LEGACY_CURRENT_DIAGNOSTICS_FILE = "current-diagnostics.json";
    /**
     * Format versions the legacy envelope reader accepts for the old full-diagnostics file.
     */
    private static final Set<String> LEGACY_DIAGNOSTICS_VERSIONS = Set.of("1");

    private final SnapshotHistoryStateStore stateStore = new SnapshotHistoryStateStore();
    private final SnapshotStore snapshotStore = new SnapshotStore();
    private final DiagnosticHistoryIndexStore indexStore = new DiagnosticHistoryIndexStore();
    private final ModpackDiffStore diffStore = new ModpackDiffStore();
    private final ModpackDiffEngine diffEngine = new ModpackDiffEngine();
    /**
     * Used only to decode a legacy diagnostics envelope into LegacyDiagnostics.
     */
    private final Gson gson = new Gson();

    /**
     * Read the persisted cumulative diff without loading any snapshot.
     *
     * @param historyDirectory world history directory
     * @param changesCoverageVersion coverage version of the running build
     * @return cumulative diff, or empty when no compatible history for the current slot exists
     * @throws IOException when the state or diff file is corrupt or unsupported
     */
    public Optional<PersistedChanges> restorePersistedChanges(Path historyDirectory, int changesCoverageVersion)
            throws IOException {
        // readStrict raises IOException on a corrupt or unsupported file, so only a missing state
        // file yields empty. Only the current slot's coverage version is compared here; the
        // baseline's is not.
        Optional<SnapshotHistoryStateStore.State> state = stateStore.readStrict(historyDirectory.resolve(STATE_FILE));
        if (state.isEmpty() || state.get().current().changesCoverageVersion() != changesCoverageVersion) {
            return Optional.empty();
        }
        Optional<ModpackDiff> diff = diffStore.readStrict(historyDirectory.resolve(CUMULATIVE_DIFF_FILE));
        // The persisted diff counts only when its after side is the current slot's pack, so a diff
        // that ends at any other pack is not returned.
        if (diff.isEmpty() || !state.get().current().packFingerprint().equals(diff.get().afterFingerprint())) {
            return Optional.empty();
        }
        return Optional.of(new PersistedChanges(diff.get()));
    }

    /**
     * Creation time of the baseline snapshot, read from the start of its envelope.
     *
     * @return {@link Instant#toString()} text, or an empty string when absent or unreadable
     */
    public static String peekBaselineCreatedAt(Path historyDirectory) {
        // A missing baseline returns "" without opening anything.
        Path baseline = historyDirectory.resolve(BASELINE_SNAPSHOT_FILE);
        if (!Files.isRegularFile(baseline)) {
            return "";
        }
        // Streams the envelope and stops at createdAt, so a large snapshot, gzip-compressed or
        // plain, is not fully parsed.
        try (InputStream input = openPossiblyCompressed(baseline);
             JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                // Top-level members other than "snapshot" are skipped whole.
                if (!"snapshot".equals(reader.nextName())) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    // A createdAt that is not a JSON string is skipped and the scan goes on.
                    // Instant.parse rejects malformed text with a runtime exception, which the
                    // catch below turns into "".
                    if ("createdAt".equals(reader.nextName()) && reader.peek() == JsonToken.STRING) {
                        return Instant.parse(reader.nextString()).toString();
                    }
                    reader.skipValue();
                }
                // The snapshot object was read to its end without a string createdAt.
                return "";
            }
            // The envelope has no "snapshot" member.
            return "";
        } catch (IOException | RuntimeException unreadable) {
            return "";
        }
    }

    /**
     * Record a completed scan as the new current slot.
     *
     * @return diffs against the baseline and the previous completed scan, plus both diagnostic indexes
     * @throws IOException when existing history is unreadable or the new slot cannot be persisted
     */
    public HistoryPair update(
            Path historyDirectory,
            ModpackSnapshot snapshot,
            DiagnosticStore diagnostics,
            RuntimeWindow runtimeWindow,
            String diagnosticAnalysisFingerprint,
            String changesCompatibilityFingerprint,
            int changesCoverageVersion) throws IOException {
        Path stateFile = historyDirectory.resolve(STATE_FILE);
        // A corrupt state file aborts the update before any file is written.
        Optional<SnapshotHistoryStateStore.State> stored = stateStore.readStrict(stateFile);
        // Computed once and compared with both slots' stored semantic fingerprints, which lets
        // diffAgainst skip loading unchanged snapshots.
        String semanticFingerprint = ModpackDiffEngine.semanticFingerprint(snapshot);
        SnapshotHistoryStateStore.Identity identity = new SnapshotHistoryStateStore.Identity(
                snapshot.packFingerprint(),
                semanticFingerprint,
                FingerprintKind.PACK,
                snapshot.analysisFingerprint(),
                snapshot.environmentFingerprint(),
                snapshot.fingerprint(),
                changesCompatibilityFingerprint,
                changesCoverageVersion);
        // Built before the branch so both paths persist and return the same index.
        DiagnosticHistoryIndex currentIndex = DiagnosticHistoryIndex.from(
                diagnostics,
                runtimeWindow,
                diagnosticAnalysisFingerprint);

        // Resets when there is no history, or when the coverage version or compatibility
        // fingerprint differs from either stored slot.
        if (stored.isEmpty()
                || !sameCoverageContract(stored.get().current(), identity)
                || !sameCoverageContract(stored.get().baseline(), identity)) {
            // Logged only when history existed; a first scan starts its baseline silently.
            if (stored.isPresent()) {
                MelvaVoLog.LOGGER.info("MelvaVo Changes coverage changed; starting a new baseline in {}",
                        historyDirectory);
            }
            // Both slots become this scan, and the cumulative diff is stored as an empty diff from
            // this pack to itself, which restorePersistedChanges accepts because its after side
            // matches the current slot.
            snapshotStore.write(historyDirectory.resolve(BASELINE_SNAPSHOT_FILE), snapshot);
            snapshotStore.write(historyDirectory.resolve(CURRENT_SNAPSHOT_FILE), snapshot);
            indexStore.write(historyDirectory.resolve(BASELINE_INDEX_FILE), currentIndex);
            indexStore.write(historyDirectory.resolve(CURRENT_INDEX_FILE), currentIndex);
            diffStore.write(historyDirectory.resolve(CUMULATIVE_DIFF_FILE),
                    unchanged(snapshot.packFingerprint(), snapshot));
            // The state is written last, with the new identity in both slots.
            stateStore.write(stateFile, new SnapshotHistoryStateStore.State(identity, identity));
            // No earlier scan exists to compare with, so both diffs are empty, the previous
            // fingerprint is "" of kind UNKNOWN and both availability flags are false.
            return new HistoryPair(
                    ModpackDiff.empty(),
                    ModpackDiff.empty(),
                    false,
                    "",
                    FingerprintKind.UNKNOWN,
                    DiagnosticHistoryIndex.empty(),
                    currentIndex,
                    false);
        }

        SnapshotHistoryStateStore.Identity previous = stored.get().current();
        SnapshotHistoryStateStore.Identity baseline = stored.get().baseline();
        Optional<DiagnosticHistoryIndex> previousIndex = readCurrentIndex(historyDirectory);
        Path cumulativeFile = historyDirectory.resolve(CUMULATIVE_DIFF_FILE);
        Optional<ModpackDiff> persistedCumulative = diffStore.readStrict(cumulativeFile);

        ModpackDiff immediateDiff = diffAgainst(
                historyDirectory.resolve(CURRENT_SNAPSHOT_FILE), previous, snapshot, semanticFingerprint);
        ModpackDiff cumulativeDiff;
        // Reuse needs unchanged content and a persisted diff that runs exactly from the baseline
        // to the previous scan. Example: baseline A, previous B with diff A→B stored, new scan
        // with B's semantic fingerprint but pack fingerprint B2: the result is A→B2 with the
        // stored entries, and no snapshot is loaded.
        if (previous.semanticFingerprint().equals(semanticFingerprint)
                && persistedCumulative.isPresent()
                && baseline.packFingerprint().equals(persistedCumulative.get().beforeFingerprint())
                && previous.packFingerprint().equals(persistedCumulative.get().afterFingerprint())) {
            // Same content as the previous scan: the baseline differences are unchanged.
            ModpackDiff persisted = persistedCumulative.get();
            cumulativeDiff = new ModpackDiff(
                    persisted.beforeFingerprint(),
                    snapshot.packFingerprint(),
                    persisted.entries(),
                    persisted.resolvedMetadataEntries());
        } else {
            // Otherwise a full comparison with the baseline, which loads the baseline snapshot
            // unless its semantic fingerprint matches.
            cumulativeDiff = diffAgainst(
                    historyDirectory.resolve(BASELINE_SNAPSHOT_FILE), baseline, snapshot, semanticFingerprint);
        }

        // Baseline files are never rewritten on this path; the new state keeps the stored baseline
        // identity.
        snapshotStore.write(historyDirectory.resolve(CURRENT_SNAPSHOT_FILE), snapshot);
        indexStore.write(historyDirectory.resolve(CURRENT_INDEX_FILE), currentIndex);
        diffStore.write(cumulativeFile, cumulativeDiff);
        stateStore.write(stateFile, new SnapshotHistoryStateStore.State(identity, baseline));
        // diagnosticHistoryAvailable is false when neither a compact index nor a legacy file held
        // the previous diagnostics, even though previous snapshot history exists.
        return new HistoryPair(
                cumulativeDiff,
                immediateDiff,
                true,
                previous.packFingerprint(),
                previous.fingerprintKind(),
                previousIndex.orElse(DiagnosticHistoryIndex.empty()),
                currentIndex,
                previousIndex.isPresent());
    }

    /**
     * Rewrite the current slot's diagnostic index after a custom-rules reload. Does nothing
     * when no history exists.
     *
     * @throws IOException when the state or existing index is unreadable, or the write fails
     */
    public void refreshCurrentDiagnosticIndex(
            Path historyDirectory,
            DiagnosticStore diagnostics,
            RuntimeWindow runtimeWindow,
            String diagnosticAnalysisFingerprint) throws IOException {
        // Without a state file there is nothing to write beside, so no index is created; a corrupt
        // state file still throws.
        if (stateStore.readStrict(historyDirectory.resolve(STATE_FILE)).isEmpty()) {
            return;
        }
        indexStore.write(
                historyDirectory.resolve(CURRENT_INDEX_FILE),
                DiagnosticHistoryIndex.from(diagnostics, runtimeWindow, diagnosticAnalysisFingerprint));
    }

    private static boolean sameCoverageContract(
            SnapshotHistoryStateStore.Identity stored,
            SnapshotHistoryStateStore.Identity current) {
        // Both the coverage version and the compatibility fingerprint must match for a slot to
        // stay comparable.
        return stored.changesCoverageVersion() == current.changesCoverageVersion()
                && stored.changesCompatibilityFingerprint().equals(current.changesCompatibilityFingerprint());
    }

    /** Diff a stored slot against the new snapshot, loading the slot's snapshot only when its content differs. */
    private ModpackDiff diffAgainst(
            Path slotSnapshot,
            SnapshotHistoryStateStore.Identity slot,
            ModpackSnapshot snapshot,
            String semanticFingerprint) throws IOException {
        // Equal semantic content gives an empty diff without reading the slot's snapshot file.
        if (slot.semanticFingerprint().equals(semanticFingerprint)) {
            return unchanged(slot.packFingerprint(), snapshot);
        }
        // The state names this slot, so a missing snapshot file is an error rather than an empty
        // diff.
        ModpackSnapshot before = snapshotStore.readStrict(slotSnapshot)
                .orElseThrow(() -> new IOException("MelvaVo history snapshot is missing: " + slotSnapshot));
        return diffEngine.compare(before, snapshot);
    }

    private static ModpackDiff unchanged(String beforeFingerprint, ModpackSnapshot snapshot) {
        // Empty entries and empty resolved-metadata entries.
        return new ModpackDiff(beforeFingerprint, snapshot.packFingerprint(), List.of(), List.of());
    }

    /** The current slot's index, migrated from a legacy full-diagnostics file when only that exists. */
    private Optional<DiagnosticHistoryIndex> readCurrentIndex(Path historyDirectory) throws IOException {
        // The compact index wins; the legacy file is read only when it is absent.
        Optional<DiagnosticHistoryIndex> index = indexStore.readStrict(historyDirectory.resolve(CURRENT_INDEX_FILE));
        if (index.isPresent()) {
            return index;
        }
        Path legacy = historyDirectory.resolve(LEGACY_CURRENT_DIAGNOSTICS_FILE);
        JsonObject envelope = VersionedJsonStoreSupport.readLegacyLargeDiagnosticEnvelope(
                legacy,
                LEGACY_DIAGNOSTICS_VERSIONS,
                "MelvaVo legacy diagnostic history");
        // A null from the envelope reader means there is no legacy data, so the previous index is
        // reported as unavailable.
        if (envelope == null) {
            return Optional.empty();
        }
        try {
            LegacyDiagnostics decoded = gson.fromJson(envelope, LegacyDiagnostics.class);
            // Decoding can yield null or a record without a diagnostics list; both count as
            // corrupt.
            if (decoded == null || decoded.diagnostics() == null) {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        legacy,
                        "MelvaVo legacy diagnostic history has no diagnostics payload: " + legacy);
            }
            return Optional.of(DiagnosticHistoryIndex.from(
                    new DiagnosticStore(decoded.diagnostics()),
                    decoded.runtimeWindow(),
                    decoded.analysisFingerprint()));
        } catch (PersistenceFormatException exception) {
            // Kept as is so its specific message is not replaced by the generic unreadable-payload
            // wrapper below.
            throw exception;
        } catch (RuntimeException exception) {
            // Any runtime failure while decoding or indexing becomes a CORRUPT format error with
            // the cause attached.
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    legacy,
                    "",
                    "MelvaVo legacy diagnostic history payload is unreadable: " + legacy,
                    exception);
        }
    }

    private static InputStream openPossiblyCompressed(Path file) throws IOException {
        BufferedInputStream input = new BufferedInputStream(Files.newInputStream(file));
        try {
            // mark(2) lets reset rewind after peeking two bytes. Example: a file starting 0x1f
            // 0x8b (the gzip magic) is wrapped in a GZIPInputStream with a 64 KiB buffer; a file
            // under two bytes reads -1, which masks to 0xff, so it is opened as plain.
            input.mark(2);
            boolean compressed = (input.read() & 0xff) == 0x1f && (input.read() & 0xff) == 0x8b;
            input.reset();
            return compressed ? new GZIPInputStream(input, 64 * 1024) : input;
        } catch (IOException | RuntimeException exception) {
            // The caller never receives the stream on failure, so it is closed here.
            input.close();
            throw exception;
        }
    }

    /** Cumulative Changes restored at world join. */
    public record PersistedChanges(ModpackDiff cumulativeDiff) {
    }

    /** Result of recording a completed scan. */
    public record HistoryPair(
            ModpackDiff cumulativeDiff,
            ModpackDiff immediateDiff,
            boolean previousAvailable,
            String previousPackFingerprint,
            FingerprintKind previousFingerprintKind,
            DiagnosticHistoryIndex previousDiagnosticIndex,
            DiagnosticHistoryIndex currentDiagnosticIndex,
            boolean diagnosticHistoryAvailable) {
    }

    /**
     * Component names match the legacy envelope's keys, which Gson maps by name.
     */
    private record LegacyDiagnostics(
            String formatVersion,
            List<Diagnostic> diagnostics,
            RuntimeWindow runtimeWindow,
            String analysisFingerprint) {
    }
}
