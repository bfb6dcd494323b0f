/*
 * Tests SnapshotHistoryStore on a temporary history directory. Each update stores the scan and
 * returns a HistoryPair with two diffs: the immediate diff against the previous scan and the
 * cumulative diff against the baseline, which is the first scan stored. It also returns the
 * previous and current diagnostic indexes. A different coverage value starts a new baseline.
 * restorePersistedChanges returns the stored cumulative diff without reading snapshot files. An
 * unreadable or unsupported history-state.json makes every entry point throw and leaves that file
 * as it was. refreshCurrentDiagnosticIndex replaces the current index after a rule reload, and
 * that index becomes the previous one on the next update. A legacy current-diagnostics.json is
 * still accepted.
 */
package com.melvavo.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.DiagnosticHistoryIndex;
import com.melvavo.diff.DiffEntry;
import com.melvavo.diff.FingerprintKind;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.runtime.RuntimeWindow;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotHistoryStoreTest {
    /**
     * Passed to every update; calls with COVERAGE + 1 are the ones that exercise a changed
     * coverage contract.
     */
    private static final String COMPATIBILITY = "coverage-fingerprint";
    private static final int COVERAGE = 3;

    @TempDir
    Path history;

    private final SnapshotHistoryStore store = new SnapshotHistoryStore();

    @Test
    void scansBuildBaselineThenCumulativeAndImmediateChanges() throws IOException {
        // The first scan becomes the baseline: no previous scan, an empty cumulative diff, and the
        // baseline time taken from this snapshot.
        SnapshotHistoryStore.HistoryPair first = update(
                snapshot("2024-05-01T10:00:00Z", "pack-1", List.of("alpha"), "minecraft:stone"), "static:a");
        assertFalse(first.previousAvailable());
        assertTrue(first.cumulativeDiff().entries().isEmpty());
        assertEquals("2024-05-01T10:00:00Z", SnapshotHistoryStore.peekBaselineCreatedAt(history));

        // beta is new, and the alpha:plate output changes from stone to cobblestone, giving
        // exactly an ADDED mod and a CHANGED recipe.
        SnapshotHistoryStore.HistoryPair second = update(
                snapshot("2024-05-02T10:00:00Z", "pack-2", List.of("alpha", "beta"), "minecraft:cobblestone"),
                "static:b");
        List<DiffEntry> expected = second.immediateDiff().entries();
        assertEquals(List.of("ADDED mods beta", "CHANGED recipes alpha:plate"), changes(expected));
        assertTrue(second.previousAvailable());
        assertEquals("pack-1", second.previousPackFingerprint());
        assertEquals(FingerprintKind.PACK, second.previousFingerprintKind());
        // With the baseline as the previous scan, the cumulative diff equals the immediate diff.
        assertEquals(new ModpackDiff("pack-1", "pack-2", expected), second.cumulativeDiff());
        assertTrue(second.diagnosticHistoryAvailable());
        assertEquals(List.of("static:a"), ids(second.previousDiagnosticIndex()));
        assertEquals(List.of("static:b"), ids(second.currentDiagnosticIndex()));

        // Identical content again: nothing changed since the previous scan, the baseline stays.
        SnapshotHistoryStore.HistoryPair third = update(
                snapshot("2024-05-03T10:00:00Z", "pack-3", List.of("alpha", "beta"), "minecraft:cobblestone"),
                "static:b");
        assertEquals(new ModpackDiff("pack-2", "pack-3", List.of()), third.immediateDiff());
        // The immediate diff is empty, but the cumulative diff still runs from pack-1 and keeps
        // both entries.
        assertEquals(new ModpackDiff("pack-1", "pack-3", expected), third.cumulativeDiff());
        assertEquals("2024-05-01T10:00:00Z", SnapshotHistoryStore.peekBaselineCreatedAt(history));

        // A changed coverage contract starts a new baseline.
        SnapshotHistoryStore.HistoryPair rebased = store.update(history,
                snapshot("2024-05-04T10:00:00Z", "pack-3", List.of("alpha", "beta"), "minecraft:cobblestone"),
                diagnostics("static:b"), RuntimeWindow.unavailable(), "rules-1", COMPATIBILITY, COVERAGE + 1);
        assertFalse(rebased.previousAvailable());
        assertEquals("2024-05-04T10:00:00Z", SnapshotHistoryStore.peekBaselineCreatedAt(history));
    }

    @Test
    void restoreReadsTheCumulativeDiffWithoutLoadingSnapshots() throws IOException {
        // A directory with no history yields an empty result, not an exception.
        assertTrue(store.restorePersistedChanges(history, COVERAGE).isEmpty());
        update(snapshot("2024-05-01T10:00:00Z", "pack-1", List.of("alpha"), "minecraft:stone"), "static:a");
        // Only beta is added here; the plate output is unchanged, so the diff holds one addition.
        ModpackDiff cumulative = update(
                snapshot("2024-05-02T10:00:00Z", "pack-2", List.of("alpha", "beta"), "minecraft:stone"),
                "static:a").cumulativeDiff();
        // Every file with "snapshot" in its name is corrupted. A restore that still returns the
        // diff shows that it never parses them.
        try (Stream<Path> files = Files.list(history)) {
            for (Path file : files.filter(path -> path.getFileName().toString().contains("snapshot")).toList()) {
                Files.writeString(file, "{ not a snapshot");
            }
        }

        assertEquals(cumulative, store.restorePersistedChanges(history, COVERAGE).orElseThrow().cumulativeDiff());
        assertEquals(1, cumulative.added());
        // A coverage that differs from the stored one gives no restored changes.
        assertTrue(store.restorePersistedChanges(history, COVERAGE + 1).isEmpty());
        // Here peekBaselineCreatedAt returns an empty string instead of throwing.
        assertEquals("", SnapshotHistoryStore.peekBaselineCreatedAt(history));
    }

    @Test
    void unreadableStateFailsClosedAndStaysUntouched() throws IOException {
        update(snapshot("2024-05-01T10:00:00Z", "pack-1", List.of("alpha"), "minecraft:stone"), "static:a");
        Path state = history.resolve("history-state.json");
        ModpackSnapshot next = snapshot("2024-05-02T10:00:00Z", "pack-2", List.of("alpha", "beta"), "minecraft:stone");

        // The first content is truncated JSON, and the second declares format version 99. Each
        // must make update, restore and refresh throw, with the file byte-for-byte unchanged
        // afterwards.
        for (String content : List.of("{\"formatVersion\":\"4\",\"state\":", "{\"formatVersion\":\"99\",\"state\":{}}")) {
            Files.writeString(state, content);
            assertThrows(IOException.class, () -> update(next, "static:b"));
            assertThrows(IOException.class, () -> store.restorePersistedChanges(history, COVERAGE));
            assertThrows(IOException.class, () -> store.refreshCurrentDiagnosticIndex(
                    history, diagnostics("static:b"), RuntimeWindow.unavailable(), "rules-2"));
            assertEquals(content, Files.readString(state));
        }
        // The version-99 content is still on disk, so this failure reports the reason
        // UNSUPPORTED_VERSION.
        PersistenceFormatException unsupported = assertThrows(PersistenceFormatException.class,
                () -> update(next, "static:b"));
        assertEquals(PersistenceFormatException.Reason.UNSUPPORTED_VERSION, unsupported.reason());
    }

    @Test
    void previousDiagnosticIndexFollowsRuleReloadsAndLegacyFiles() throws IOException {
        // With no scan stored yet, the refresh writes nothing, and the directory stays empty.
        store.refreshCurrentDiagnosticIndex(history, diagnostics("static:a"), RuntimeWindow.unavailable(), "rules-1");
        try (Stream<Path> files = Files.list(history)) {
            assertEquals(0, files.count());
        }

        update(snapshot("2024-05-01T10:00:00Z", "pack-1", List.of("alpha"), "minecraft:stone"), "static:a");
        // After the reload, the next update reports the reloaded index and the rules-2 fingerprint
        // as previous, not the static:a index stored by the update before.
        store.refreshCurrentDiagnosticIndex(history, diagnostics("static:reloaded"), RuntimeWindow.unavailable(), "rules-2");
        SnapshotHistoryStore.HistoryPair afterReload = update(
                snapshot("2024-05-02T10:00:00Z", "pack-2", List.of("alpha"), "minecraft:stone"), "static:b");
        assertEquals(List.of("static:reloaded"), ids(afterReload.previousDiagnosticIndex()));
        assertEquals("rules-2", afterReload.previousDiagnosticIndex().analysisFingerprint());

        // Only the full diagnostics of an older build exist for the current slot.
        Files.delete(history.resolve("current-diagnostic-index.json"));
        // A format 1 file holding full diagnostics, with no index file beside it, is still read as
        // the current slot when the next update runs.
        Files.writeString(history.resolve("current-diagnostics.json"), new Gson().toJson(Map.of(
                "formatVersion", "1",
                "diagnostics", diagnostics("static:legacy").all(),
                "analysisFingerprint", "rules-0")), StandardCharsets.UTF_8);
        SnapshotHistoryStore.HistoryPair migrated = update(
                snapshot("2024-05-03T10:00:00Z", "pack-3", List.of("alpha"), "minecraft:stone"), "static:c");
        assertTrue(migrated.diagnosticHistoryAvailable());
        assertEquals(List.of("static:legacy"), ids(migrated.previousDiagnosticIndex()));

        Files.delete(history.resolve("current-diagnostic-index.json"));
        Files.delete(history.resolve("current-diagnostics.json"));
        // With neither file present, the update still succeeds but reports no diagnostic history.
        assertFalse(update(snapshot("2024-05-04T10:00:00Z", "pack-4", List.of("alpha"), "minecraft:stone"), "static:d")
                .diagnosticHistoryAvailable());
    }

    /**
     * Fixes the rules fingerprint, the compatibility string and the coverage so that only the
     * snapshot and the diagnostic id vary.
     */
    private SnapshotHistoryStore.HistoryPair update(ModpackSnapshot snapshot, String diagnosticId) throws IOException {
        return store.update(history, snapshot, diagnostics(diagnosticId), RuntimeWindow.unavailable(),
                "rules-1", COMPATIBILITY, COVERAGE);
    }

    private static List<String> changes(List<DiffEntry> entries) {
        // Renders each entry as "TYPE category key", for example "ADDED mods beta".
        return entries.stream().map(entry -> entry.changeType() + " " + entry.category() + " " + entry.key()).toList();
    }

    private static List<String> ids(DiagnosticHistoryIndex index) {
        return index.entries().stream().map(DiagnosticHistoryIndex.Entry::id).toList();
    }

    /**
     * A store with one WARNING diagnostic whose id is also its title, so the indexes can be
     * checked by id alone.
     */
    private static DiagnosticStore diagnostics(String id) {
        return new DiagnosticStore(List.of(new Diagnostic(id, id, "test", DiagnosticSeverity.WARNING,
                List.of(), List.of(), "", List.of(), Confidence.of(1.0D), List.of())));
    }

    /**
     * Every mod is version 1.0.0, and the only recipe is alpha:plate, whose output is the one
     * recipe field the tests change.
     */
    private static ModpackSnapshot snapshot(String createdAt, String pack, List<String> modIds, String plateOutput) {
        List<ModInfo> mods = modIds.stream()
                .map(id -> new ModInfo(id, id, "1.0.0", "", "", id + ".jar", List.of()))
                .toList();
        RecipeInfo plate = new RecipeInfo("alpha:plate", "minecraft:crafting_shapeless",
                "minecraft:crafting_shapeless", "alpha", List.of(), plateOutput, 1,
                false, false, false, 0, 0, List.of());
        return new ModpackSnapshot(createdAt, "1.21.1", "Fabric", "test", "21", pack, mods, List.of(),
                List.of(), List.of(plate), List.of(), List.of(), List.of(), List.of());
    }
}
