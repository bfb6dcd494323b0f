/*
 * Holds before and after fingerprints, the change rows, and a separate list of resolved metadata
 * rows. Both lists are copied and default to empty. The counting helpers look only at the change
 * rows.
 */
package com.melvavo.diff;

import java.util.List;

public record ModpackDiff(
        String beforeFingerprint,
        String afterFingerprint,
        List<DiffEntry> entries,
        List<DiffEntry> resolvedMetadataEntries) {

    public ModpackDiff {
        entries = entries == null ? List.of() : List.copyOf(entries);
        resolvedMetadataEntries = resolvedMetadataEntries == null ? List.of() : List.copyOf(resolvedMetadataEntries);
    }

    public ModpackDiff(
            String beforeFingerprint,
            String afterFingerprint,
            List<DiffEntry> entries) {
        this(beforeFingerprint, afterFingerprint, entries, List.of());
    }

    /**
     * Both fingerprints are empty strings and both lists are empty.
     */
    public static ModpackDiff empty() {
        return new ModpackDiff("", "", List.of(), List.of());
    }

    public int added() {
        return count(ChangeType.ADDED);
    }

    public int removed() {
        return count(ChangeType.REMOVED);
    }

    public int changed() {
        return count(ChangeType.CHANGED);
    }

    /**
     * Counts matching rows in entries only, ignoring resolvedMetadataEntries; a null type counts
     * rows whose change type is null.
     */
    public int count(ChangeType type) {
        return (int) entries.stream().filter(entry -> entry.changeType() == type).count();
    }
}
