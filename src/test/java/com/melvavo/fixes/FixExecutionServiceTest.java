/*
 * Drives FixExecutionService against a temporary game folder with the test config installed,
 * comparing the target folder's files and DirectoryHasher hash before and after staging, applying
 * and rolling back. The context built here reads every source resource as the fixed SOURCE bytes,
 * so a plan's sha256 matches when it is the digest of SOURCE. Successive stages share one target
 * folder, and rolling back the later entry must return it to the state the first entry left.
 * Tampering with the generated data or with the stored backup must block rollback with the given
 * reasons.
 */
package com.melvavo.fixes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.testsupport.TestConfig;
import com.melvavo.util.PathSecurity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixExecutionServiceTest {
    /**
     * The only bytes the source reader returns; plan() puts their SHA-256 into the resource
     * operation.
     */
    private static final byte[] SOURCE = "{\"type\":\"minecraft:crafting_shaped\"}".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path game;

    private final FixExecutionService service = new FixExecutionService();
    private FixContext context;
    private int maxHistory;

    /**
     * Runs before each test, so each test gets a fresh context in its own temporary game folder;
     * maxHistory is read from the installed config.
     */
    @BeforeEach
    void installConfig() {
        TestConfig.install(game);
        maxHistory = MelvaVoConfig.MAX_FIX_HISTORY.get();
        context = fixContext();
    }

    @Test
    void rollbackRestoresTheTreeBytesAndHashBeforeTheStage() throws Exception {
        FixHistoryEntry first = service.stage(plan("fix:first", true), null, context, maxHistory).historyEntry();
        Path target = FixHistoryPaths.target(first, context);
        // The first stage finds no target folder, so its hashBefore is the ABSENT marker.
        assertEquals("ABSENT", first.hashBefore());
        Map<String, String> firstTree = tree(target);
        String firstHash = new DirectoryHasher().hash(target);

        FixHistoryEntry second = service.stage(plan("fix:second", false), null, context, maxHistory).historyEntry();
        assertEquals(target, FixHistoryPaths.target(second, context));
        // The second plan only reviews, yet the shared target's tree must differ after it.
        assertNotEquals(firstTree, tree(target));

        FixHistoryEntry rolledBack = service.rollback(second.historyId(), context, maxHistory);
        assertEquals(FixHistoryStatus.ROLLED_BACK, rolledBack.status());
        assertEquals(firstTree, tree(target));
        // Rollback must restore the hash as well as the bytes, and record that hash as the entry's
        // rollbackHash.
        assertEquals(firstHash, new DirectoryHasher().hash(target));
        assertEquals(firstHash, rolledBack.rollbackHash());

        // The first stage found no target; rolling it back leaves none.
        service.rollback(first.historyId(), context, maxHistory);
        assertFalse(Files.exists(target));
        assertEquals("ABSENT", new DirectoryHasher().hash(target));
    }

    @Test
    void tamperedGeneratedDataBlocksRollback() throws Exception {
        service.stage(plan("fix:first", true), null, context, maxHistory);
        FixHistoryEntry second = service.stage(plan("fix:second", false), null, context, maxHistory).historyEntry();
        Path manifest = FixHistoryPaths.target(second, context).resolve("manifest.json");
        byte[] staged = Files.readAllBytes(manifest);

        // Same-length edits, so only the bytes differ.
        byte[] tampered = staged.clone();
        tampered[0] = ' ';
        Files.write(manifest, tampered);
        String changed = "Generated data changed after this history entry; rollback is blocked because newer fixes/data are active.";
        assertEquals(changed, service.rollbackBlockedReason(second.historyId(), context));
        IllegalStateException blocked = assertThrows(IllegalStateException.class,
                () -> service.rollback(second.historyId(), context, maxHistory));
        assertEquals(changed, blocked.getMessage());
        // A blocked rollback must leave the tampered file exactly as it was.
        assertArrayEquals(tampered, Files.readAllBytes(manifest));

        // The manifest is put back first, so the next reason can only come from the edited backup
        // copy of shaped.json.
        Files.write(manifest, staged);
        Path backedUp = FixHistoryPaths.backup(second, context).resolve("previous/data/demo/recipe/shaped.json");
        // Replacing shaped with shapes changes the backup's content without changing its length.
        Files.writeString(backedUp, new String(SOURCE, StandardCharsets.UTF_8).replace("shaped", "shapes"));
        assertEquals("Rollback backup failed integrity verification; expected pre-fix data does not match the stored backup.",
                service.rollbackBlockedReason(second.historyId(), context));
    }

    @Test
    void anApplyWaitingForItsReloadStaysPendingThroughAnotherStageAndIsRevertedWhenTheReloadFails() throws Exception {
        // Same folders and reader as context, with the eleventh constructor argument set to true;
        // the apply below runs on this context.
        FixContext live = new FixContext(null, null, null, context.gameDirectory(), context.generatedRoot(), context.historyFile(),
                context.backupRoot(), Map.of(), null, context.sourceResourceReader(), true, false, null);
        FixPlan resource = plan("fix:apply", true);
        // Same plan as resource except for the last constructor flag, which is true here.
        FixPlan safe = new FixPlan(resource.id(), resource.diagnosticId(), resource.title(), "", FixSafetyLevel.SAFE,
                resource.operations(), List.of(), false, true);
        FixHistoryEntry applied = service.apply(safe, null, live, maxHistory).historyEntry();
        Path recipe = FixHistoryPaths.target(applied, live).resolve("data/demo/recipe/shaped.json");
        assertArrayEquals(SOURCE, Files.readAllBytes(recipe));

        // A stage in between must not end the pending apply; failing its reload then removes the
        // recipe it wrote and marks the entry FAILED.
        service.stage(plan("fix:second", false), null, live, maxHistory);
        service.failApplyReload(applied.historyId(), live, maxHistory);
        assertFalse(Files.exists(recipe));
        assertEquals(FixHistoryStatus.FAILED, service.history(live).stream()
                .filter(entry -> entry.historyId().equals(applied.historyId())).findFirst().orElseThrow().status());
    }

    private FixContext fixContext() {
        // Built like MelvaVoCore.fixContext() from the configured folders.
        Path gameDirectory = game.toAbsolutePath().normalize();
        // Each configured folder is resolved inside the game folder through PathSecurity; the
        // history file sits in the history folder.
        Path generatedRoot = PathSecurity.resolveInsideGame(gameDirectory, MelvaVoConfig.GENERATED_FIX_DIRECTORY.get(), "generated fix directory");
        Path historyRoot = PathSecurity.resolveInsideGame(gameDirectory, MelvaVoConfig.FIX_HISTORY_DIRECTORY.get(), "fix history directory");
        Path backupRoot = PathSecurity.resolveInsideGame(gameDirectory, MelvaVoConfig.FIX_BACKUP_DIRECTORY.get(), "fix backup directory");
        // Ignores every argument, including the expected hash and the size limit, and returns
        // SOURCE.
        SourceResourceReader sources = (packType, namespace, path, provider, expectedSha256, maxBytes) -> SOURCE;
        return new FixContext(null, null, null, gameDirectory, generatedRoot, historyRoot.resolve("fix-history.json"), backupRoot,
                Map.of(), null, sources, false, false, null);
    }

    /** A SAFE plan for diagnostic {@code demo:duplicate}; with a resource it also writes data/demo/recipe/shaped.json. */
    private static FixPlan plan(String id, boolean withResource) throws Exception {
        // With a resource, the operation carries the pack type, namespace, path, provider and the
        // hex SHA-256 of SOURCE, so the reader's bytes match; without one, the plan has a single
        // REVIEW operation.
        List<FixOperation> operations = withResource
                ? List.of(new FixOperation(FixOperationType.CREATE_GENERATED_RESOURCE, "demo:recipe/shaped", "Copy the canonical recipe", true,
                        Map.of("packType", "data", "namespace", "demo", "path", "recipe/shaped.json", "sourceProvider", "demo",
                                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(SOURCE)))))
                : List.of(new FixOperation(FixOperationType.REVIEW, "demo:recipe/shaped", "Review the recipes", true));
        return new FixPlan(id, "demo:duplicate", "Duplicate recipe", "", FixSafetyLevel.SAFE, operations, List.of(), false, false);
    }

    /**
     * Maps each path under root, root itself as the empty path, to a slash for folders or to the
     * file's bytes read as ISO-8859-1. That charset maps each byte to one char, so different bytes
     * give different strings. The TreeMap sorts the keys, so equal trees give equal maps.
     */
    private static Map<String, String> tree(Path root) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.toList()) {
                files.put(root.relativize(path).toString(),
                        Files.isDirectory(path) ? "/" : new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }
}
