/*
 * Keeps one snapshot file per cache directory and returns it only when its fingerprint matches the
 * caller's. Reads go through SnapshotStore.readStrict, and every failure returns empty so the
 * caller sees a cache miss. Format failures marked as an unsupported version and plain I/O
 * failures leave the file on disk, while other format failures move it aside or delete it.
 */
package com.melvavo.storage;

import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.ModpackSnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Optional;

public final class CacheStore {
    private static final String LATEST_SNAPSHOT_FILE = "latest-snapshot.json";

    private final SnapshotStore snapshotStore;

    public CacheStore(SnapshotStore snapshotStore) {
        this.snapshotStore = snapshotStore;
    }

    /**
     * A null fingerprint never matches, so it yields empty even when a snapshot exists.
     */
    public Optional<ModpackSnapshot> find(Path cacheDirectory, String fingerprint) {
        Path snapshotFile = cacheDirectory.resolve(LATEST_SNAPSHOT_FILE);
        try {
            return snapshotStore.readStrict(snapshotFile)
                    .filter(snapshot -> fingerprint != null && fingerprint.equals(snapshot.fingerprint()));
        } catch (PersistenceFormatException exception) {
            if (exception.reason() == PersistenceFormatException.Reason.UNSUPPORTED_VERSION) {
                MelvaVoLog.LOGGER.warn("MelvaVo snapshot cache uses unsupported format version {}; leaving it untouched: {}",
                        exception.formatVersion(), snapshotFile);
            } else {
                // Any format failure not flagged as an unsupported version, such as CORRUPT, is
                // moved out of the cache path so later reads stop hitting it.
                quarantineInvalidCache(snapshotFile);
            }
            return Optional.empty();
        } catch (IOException exception) {
            MelvaVoLog.LOGGER.warn("MelvaVo snapshot cache could not be read; leaving it untouched: {}",
                    snapshotFile, exception);
            return Optional.empty();
        }
    }

    private static void quarantineInvalidCache(Path snapshotFile) {
        try {
            // For example, at epoch millisecond 12345 latest-snapshot.json becomes
            // latest-snapshot.json.invalid-12345, and REPLACE_EXISTING covers a leftover with that
            // same name.
            String suffix = ".invalid-" + Instant.now().toEpochMilli();
            Path target = snapshotFile.resolveSibling(snapshotFile.getFileName() + suffix);
            Files.move(snapshotFile, target, StandardCopyOption.REPLACE_EXISTING);
            MelvaVoLog.LOGGER.warn("MelvaVo snapshot cache was unreadable and was moved to {}", target);
        } catch (IOException moveFailed) {
            // Deletion is the fallback when the rename fails. If that also fails, the file stays
            // and the problem is only logged, never thrown.
            try {
                Files.deleteIfExists(snapshotFile);
                MelvaVoLog.LOGGER.warn("MelvaVo snapshot cache was unreadable and was deleted: {}", snapshotFile);
            } catch (IOException deleteFailed) {
                MelvaVoLog.LOGGER.warn("MelvaVo snapshot cache is unreadable and could not be quarantined: {}",
                        snapshotFile, deleteFailed);
            }
        }
    }

    public void save(Path cacheDirectory, ModpackSnapshot snapshot) throws IOException {
        snapshotStore.write(cacheDirectory.resolve(LATEST_SNAPSHOT_FILE), snapshot);
    }
}
