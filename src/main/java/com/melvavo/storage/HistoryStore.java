/*
 * Persists the fix history as a JSON list wrapped in a versioned envelope, with new entries placed
 * at the front, and keeps state rules on it. Every mutating method reads the file strictly, edits
 * a copy in memory and writes it back through a temporary file. A corrupt or unsupported-version
 * file therefore makes the operation throw instead of being replaced. Reads accept the envelope or
 * a legacy bare array and pass the entries through normalizeExclusiveStates. Superseding,
 * reactivation and trimming all group entries by the chain of diagnostic id plus target directory.
 */
package com.melvavo.storage;

import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class HistoryStore {
    /**
     * Written into every envelope, and the only version readChecked accepts for an object root.
     */
    private static final String FORMAT_VERSION = "1";
    /**
     * Written into every envelope but not checked when reading.
     */
    private static final String PATH_ENCODING = "game-relative";
    private static final Type LIST_TYPE = new TypeToken<List<FixHistoryEntry>>() {
    }.getType();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Any IOException is swallowed here, including PersistenceFormatException for corrupt or
     * unsupported files, so callers cannot tell a missing file from a bad one.
     */
    public List<FixHistoryEntry> read(Path historyFile) {
        try {
            return readChecked(historyFile);
        } catch (IOException ignored) {
            // Tolerant read: an unreadable history file reads as empty.
            return List.of();
        }
    }

    /**
     * Reads v1 or legacy history, throwing instead of returning empty when the file is
     * unreadable or uses an unsupported format version.
     */
    public List<FixHistoryEntry> readStrict(Path historyFile) throws IOException {
        return readChecked(historyFile);
    }

    private List<FixHistoryEntry> readChecked(Path historyFile) throws IOException {
        // A missing file, or a path that is not a regular file, reads as an empty history rather
        // than an error.
        if (!Files.isRegularFile(historyFile)) {
            return List.of();
        }
        JsonElement root;
        // IOExceptions from opening or reading pass through the first catch unchanged. Parser
        // RuntimeExceptions become CORRUPT with an empty version.
        try (Reader reader = VersionedJsonStoreSupport.openBoundedUtf8Reader(historyFile, "Fix history")) {
            root = JsonParser.parseReader(reader);
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    historyFile,
                    "",
                    "Fix history is not valid JSON; refusing to overwrite it: " + historyFile,
                    exception);
        }
        try {
            List<FixHistoryEntry> entries;
            if (root != null && root.isJsonArray()) {
                // A bare array is the legacy format without an envelope; the next write wraps it
                // in a versioned envelope.
                entries = gson.fromJson(root, LIST_TYPE);
            } else if (root != null && root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                JsonElement versionElement = object.get("formatVersion");
                // A formatVersion that is absent, or that is the number 1 instead of the string
                // "1", counts as corrupt rather than as an unsupported version.
                if (versionElement == null || !versionElement.isJsonPrimitive()
                        || !versionElement.getAsJsonPrimitive().isString()) {
                    throw new PersistenceFormatException(
                            PersistenceFormatException.Reason.CORRUPT,
                            historyFile,
                            "Fix history envelope is missing string formatVersion: " + historyFile);
                }
                String version = versionElement.getAsString();
                // Only an exact "1" passes. Values such as "2" or "1.0" raise UNSUPPORTED_VERSION
                // carrying that string.
                if (!FORMAT_VERSION.equals(version)) {
                    throw new PersistenceFormatException(
                            PersistenceFormatException.Reason.UNSUPPORTED_VERSION,
                            historyFile,
                            version,
                            "Fix history uses unsupported formatVersion " + version
                                    + "; refusing to overwrite it: " + historyFile);
                }
                // The pathEncoding component is mapped onto the record but not used afterwards.
                HistoryEnvelope envelope = gson.fromJson(object, HistoryEnvelope.class);
                if (envelope == null || envelope.entries() == null) {
                    throw new PersistenceFormatException(
                            PersistenceFormatException.Reason.CORRUPT,
                            historyFile,
                            "Fix history envelope has no entries payload: " + historyFile);
                }
                entries = envelope.entries();
            } else {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        historyFile,
                        "Fix history root must be an array (legacy) or object envelope: " + historyFile);
            }
            // Both formats are normalized here, so every caller of readChecked receives an
            // immutable list in which duplicate active states are already demoted to superseded.
            return entries == null ? List.of() : normalizeExclusiveStates(entries);
        } catch (PersistenceFormatException exception) {
            // Rethrown as is so its CORRUPT or UNSUPPORTED_VERSION reason reaches the caller
            // intact.
            throw exception;
        } catch (RuntimeException exception) {
            // Any runtime failure while mapping or normalizing, such as a null element in the
            // array, is reported as CORRUPT with an empty version.
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    historyFile,
                    "",
                    "Fix history is unreadable; refusing to overwrite it: " + historyFile,
                    exception);
        }
    }

    /**
     * Tolerant lookup: a missing or bad file gives empty. When several entries share the id, the
     * one nearest the front wins.
     */
    public Optional<FixHistoryEntry> find(Path historyFile, String historyId) {
        return read(historyFile).stream()
                .filter(entry -> entry.historyId().equals(historyId))
                .findFirst();
    }

    /**
     * Same lookup as find, except that format and I/O errors propagate instead of reading as
     * empty.
     */
    public Optional<FixHistoryEntry> findStrict(Path historyFile, String historyId) throws IOException {
        return readChecked(historyFile).stream()
                .filter(entry -> entry.historyId().equals(historyId))
                .findFirst();
    }

    /**
     * The pre-check makes a bad existing file fail before any work is done. A null list writes an
     * empty history, and supplied duplicates of an active state are demoted before writing.
     */
    public void replaceAllStrict(Path historyFile, List<FixHistoryEntry> entries) throws IOException {
        if (Files.exists(historyFile)) {
            readChecked(historyFile);
        }
        write(historyFile, entries == null ? List.of() : normalizeExclusiveStates(entries));
    }

    /**
     * Inserts the entry at the front, trims, and returns the entries trimmed away, which are no
     * longer in the written file.
     */
    public List<FixHistoryEntry> append(Path historyFile, FixHistoryEntry entry, int maxEntries) throws IOException {
        List<FixHistoryEntry> entries = new ArrayList<>(readChecked(historyFile));
        // Runs before the insert, so the incoming entry cannot supersede itself. The history-id
        // check also spares an older entry that shares its id.
        supersedeConflictingActive(entries, entry);
        entries.add(0, entry);
        List<FixHistoryEntry> removed = trimRetainingRollbackChains(entries, maxEntries);
        write(historyFile, entries);
        return removed;
    }

    /**
     * Replaces in place by history id, or inserts at the front when the id is absent. Unlike
     * append it supersedes nothing, so a duplicate active state it creates is written as is and
     * only demoted when the file is next read.
     */
    public List<FixHistoryEntry> replace(Path historyFile, FixHistoryEntry replacement,
                                         int maxEntries) throws IOException {
        List<FixHistoryEntry> entries = new ArrayList<>(readChecked(historyFile));
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).historyId().equals(replacement.historyId())) {
                entries.set(i, replacement);
                found = true;
                break;
            }
        }
        if (!found) {
            entries.add(0, replacement);
        }
        List<FixHistoryEntry> removed = trimRetainingRollbackChains(entries, maxEntries);
        write(historyFile, entries);
        return removed;
    }

    /**
     * Replaces the entry with the same history id (or inserts it first), then supersedes older
     * entries with the same staged or applied status for its diagnostic and directory.
     */
    public List<FixHistoryEntry> commitPendingApply(Path historyFile, FixHistoryEntry applied,
                                                    int maxEntries) throws IOException {
        List<FixHistoryEntry> entries = new ArrayList<>(readChecked(historyFile));
        boolean replaced = false;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).historyId().equals(applied.historyId())) {
                entries.set(i, applied);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            entries.add(0, applied);
        }
        // Runs after placement, so the applied entry is already in the list, and the history-id
        // check keeps it from superseding itself.
        supersedeConflictingActive(entries, applied);
        List<FixHistoryEntry> removed = trimRetainingRollbackChains(entries, maxEntries);
        write(historyFile, entries);
        return removed;
    }

    /**
     * Example: an APPLIED entry for diagnostic D in directory P is rolled back with previousStatus
     * APPLIED. The nearest SUPERSEDED entry for D and P further down the list is turned back to
     * APPLIED, so the chain keeps an active entry.
     */
    public List<FixHistoryEntry> replaceAfterRollback(Path historyFile, FixHistoryEntry replacement,
                                                      FixHistoryStatus previousStatus,
                                                      int maxEntries) throws IOException {
        List<FixHistoryEntry> entries = new ArrayList<>(readChecked(historyFile));
        int replacedIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).historyId().equals(replacement.historyId())) {
                entries.set(i, replacement);
                replacedIndex = i;
                break;
            }
        }
        if (replacedIndex < 0) {
            entries.add(0, replacement);
            replacedIndex = 0;
        }
        // Reactivate the nearest older superseded entry of the same diagnostic and directory
        // with the status the rolled-back entry had.
        if (previousStatus == FixHistoryStatus.STAGED || previousStatus == FixHistoryStatus.APPLIED) {
            // Scanning starts just after the replaced slot, toward the end of the list where the
            // oldest entries sit. It stops at the first match, so at most one entry is
            // reactivated.
            for (int i = replacedIndex + 1; i < entries.size(); i++) {
                FixHistoryEntry candidate = entries.get(i);
                if (candidate.status() == FixHistoryStatus.SUPERSEDED
                        && candidate.diagnosticId().equals(replacement.diagnosticId())
                        && candidate.targetDirectory().equals(replacement.targetDirectory())) {
                    entries.set(i, candidate.reactivate(previousStatus));
                    break;
                }
            }
        }
        List<FixHistoryEntry> removed = trimRetainingRollbackChains(entries, maxEntries);
        write(historyFile, entries);
        return removed;
    }

    private static List<FixHistoryEntry> trimRetainingRollbackChains(List<FixHistoryEntry> entries,
                                                                     int maxEntries) {
        // A maxEntries of zero or less is clamped to a limit of 1.
        int limit = Math.max(1, maxEntries);
        List<FixHistoryEntry> removed = new ArrayList<>();
        if (entries.size() <= limit) {
            return removed;
        }
        // Chains with any active or pending status are collected first, so that superseded entries
        // of those chains survive as rollback targets.
        Set<String> protectedChains = new HashSet<>();
        for (FixHistoryEntry entry : entries) {
            if (entry.status() == FixHistoryStatus.STAGED
                    || entry.status() == FixHistoryStatus.APPLIED
                    || entry.status() == FixHistoryStatus.PENDING_APPLY_RELOAD
                    || entry.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD) {
                protectedChains.add(chainKey(entry));
            }
        }
        // Evict oldest entries first, keeping active entries and superseded entries of chains
        // that still have an active entry.
        for (int i = entries.size() - 1; i >= 0 && entries.size() > limit; i--) {
            FixHistoryEntry candidate = entries.get(i);
            boolean active = candidate.status() == FixHistoryStatus.STAGED
                    || candidate.status() == FixHistoryStatus.APPLIED
                    || candidate.status() == FixHistoryStatus.PENDING_APPLY_RELOAD
                    || candidate.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD;
            boolean rollbackAncestor = candidate.status() == FixHistoryStatus.SUPERSEDED
                    && protectedChains.contains(chainKey(candidate));
            if (!active && !rollbackAncestor) {
                removed.add(entries.remove(i));
            }
        }
        // The evicted entries are returned as an immutable copy, while the entries list itself is
        // trimmed in place.
        return List.copyOf(removed);
    }

    /**
     * A NUL character between the fields keeps diagnostic and directory separate in the key. The
     * directory contributes its string form.
     */
    private static String chainKey(FixHistoryEntry entry) {
        return entry.diagnosticId() + "\0" + entry.targetDirectory();
    }

    /**
     * Supersedes other entries that share the incoming entry's staged or applied status,
     * diagnostic and directory.
     */
    private static void supersedeConflictingActive(List<FixHistoryEntry> entries, FixHistoryEntry incoming) {
        // Only STAGED and APPLIED trigger superseding. Pending-reload and all other statuses leave
        // the list unchanged.
        FixHistoryStatus status = incoming.status();
        if (status != FixHistoryStatus.STAGED && status != FixHistoryStatus.APPLIED) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            FixHistoryEntry existing = entries.get(i);
            // The status must be equal, so an incoming APPLIED entry leaves a STAGED entry of the
            // same chain active.
            if (existing.status() == status
                    && !existing.historyId().equals(incoming.historyId())
                    && existing.diagnosticId().equals(incoming.diagnosticId())
                    && existing.targetDirectory().equals(incoming.targetDirectory())) {
                entries.set(i, existing.superseded());
            }
        }
    }

    /**
     * Keeps only the first active entry per status, diagnostic and directory; later duplicates
     * become superseded.
     */
    private static List<FixHistoryEntry> normalizeExclusiveStates(List<FixHistoryEntry> source) {
        List<FixHistoryEntry> normalized = new ArrayList<>(source);
        Set<String> seen = new HashSet<>();
        // The entry nearest the front keeps its state. For example, APPLIED entries of one chain
        // at indexes 0 and 3 leave index 3 superseded. A STAGED entry of that chain at index 1
        // stays active, because the status is part of the key.
        for (int i = 0; i < normalized.size(); i++) {
            FixHistoryEntry entry = normalized.get(i);
            FixHistoryStatus status = entry.status();
            if (status == FixHistoryStatus.STAGED
                    || status == FixHistoryStatus.APPLIED
                    || status == FixHistoryStatus.PENDING_APPLY_RELOAD
                    || status == FixHistoryStatus.PENDING_ROLLBACK_RELOAD) {
                String key = status.name() + '\0' + entry.diagnosticId() + '\0' + entry.targetDirectory();
                if (!seen.add(key)) {
                    normalized.set(i, entry.superseded());
                }
            }
        }
        // The result is immutable, so callers that edit it first copy it into a new ArrayList.
        return List.copyOf(normalized);
    }

    private void write(Path historyFile, List<FixHistoryEntry> entries) throws IOException {
        // Refuse to overwrite an existing file that is corrupt or uses an unsupported version.
        if (Files.exists(historyFile)) {
            readChecked(historyFile);
        }
        Files.createDirectories(historyFile.getParent());
        // The temporary file is the history file name plus .tmp in the same directory, so the
        // final move does not leave that directory.
        Path temporary = historyFile.resolveSibling(historyFile.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(new HistoryEnvelope(FORMAT_VERSION, PATH_ENCODING, entries), writer);
            }
            try {
                // An atomic replace is tried first, so a reader sees either the old or the new
                // whole file. If the file system refuses, a plain replacing move is used.
                Files.move(temporary, historyFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(temporary, historyFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Preserve the original history write failure while cleaning up the staged file.
            }
            throw exception;
        }
    }

    /**
     * The record components become the JSON keys formatVersion, pathEncoding and entries, the same
     * names readChecked looks up.
     */
    private record HistoryEnvelope(String formatVersion, String pathEncoding, List<FixHistoryEntry> entries) {
    }
}
