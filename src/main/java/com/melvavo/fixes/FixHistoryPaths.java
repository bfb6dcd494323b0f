/*
 * target and backup re-derive the generated, staging and backup roots from the FixContext on each
 * call. They pass every root and result through PathSecurity.requireInside, and they throw
 * IllegalArgumentException for a missing entry or a location they cannot place. Stored text only
 * picks among these derived locations, and backup never returns the stored text at all.
 */
package com.melvavo.fixes;

import com.melvavo.util.PathSecurity;

import java.nio.file.Path;

/**
 * Converts between persisted path text and concrete MelvaVo-owned write
 * locations. Paths inside the game directory are stored relative to it;
 * absolute paths remain readable.
 */
final class FixHistoryPaths {
    private FixHistoryPaths() {
    }

    /**
     * Example: game /srv/game and path /srv/game/gen/active give "gen/active", and Windows
     * backslashes become slashes. A null path is stored as "".
     */
    static String store(Path gameDirectory, Path path) {
        if (path == null) {
            return "";
        }
        Path game = gameDirectory.toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /srv/game2 is not treated as inside
        // /srv/game.
        if (normalized.startsWith(game)) {
            return game.relativize(normalized).toString().replace('\\', '/');
        }
        return normalized.toString();
    }

    static Path target(FixHistoryEntry entry, FixContext context) {
        if (entry == null) {
            throw new IllegalArgumentException("Fix history entry is missing.");
        }
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path generatedRoot = PathSecurity.requireInside(game, context.generatedRoot(), "generated fix directory");
        Path active = PathSecurity.requireInside(generatedRoot, GeneratedPackLayout.activeDataPack(generatedRoot), "active generated datapack");
        Path stagingRoot = PathSecurity.requireInside(generatedRoot, generatedRoot.resolve("staging"), "fix staging directory");
        Path candidate = resolvePortableTarget(entry, context, game);
        // Only two targets are accepted: the active datapack itself, or a direct child of the
        // staging directory. Anything nested deeper in staging is refused.
        if (candidate.equals(active)) {
            return candidate;
        }
        if (candidate.getParent() != null && candidate.getParent().equals(stagingRoot)) {
            return PathSecurity.requireInside(stagingRoot, candidate, "staged fix target");
        }
        throw new IllegalArgumentException("Fix history target is outside MelvaVo-owned generated locations: " + entry.targetDirectory());
    }

    static Path backup(FixHistoryEntry entry, FixContext context) {
        if (entry == null) {
            throw new IllegalArgumentException("Fix history entry is missing.");
        }
        if (entry.historyId() == null || entry.historyId().isBlank()) {
            throw new IllegalArgumentException("Fix history entry has no historyId; backup path cannot be trusted.");
        }
        // The pattern admits only letters, digits, dot, underscore and hyphen, so the id cannot
        // contain a path separator.
        if (!entry.historyId().matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("Fix history entry has an unsafe historyId: " + entry.historyId());
        }
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path backupRoot = PathSecurity.requireInside(game, context.backupRoot(), "fix backup directory");
        Path expected = PathSecurity.requireInside(backupRoot, backupRoot.resolve(entry.historyId()), "fix backup payload");
        String stored = entry.backupDirectory();
        if (stored == null || stored.isBlank()) {
            return expected;
        }
        Path parsed = parse(stored);
        if (parsed != null && !parsed.isAbsolute()) {
            Path portable = game.resolve(parsed).toAbsolutePath().normalize();
            if (portable.startsWith(backupRoot) && portable.getFileName() != null && portable.getFileName().toString().equals(entry.historyId())) {
                PathSecurity.requireInside(backupRoot, portable, "fix backup payload");
            }
        }
        // Whatever text was stored, a successful call returns backupRoot/historyId built from the
        // current context.
        return expected;
    }

    /**
     * Tries, in order: a relative stored path resolved against the current game directory, then an
     * absolute one already inside it, then a rebase of a known generated suffix onto the current
     * generated root.
     */
    private static Path resolvePortableTarget(FixHistoryEntry entry, FixContext context, Path game) {
        Path parsed = parse(entry.targetDirectory());
        if (parsed != null && !parsed.isAbsolute()) {
            return game.resolve(parsed).toAbsolutePath().normalize();
        }
        if (parsed != null && parsed.toAbsolutePath().normalize().startsWith(game)) {
            return parsed.toAbsolutePath().normalize();
        }

        String stored = entry.targetDirectory() == null ? "" : entry.targetDirectory().replace('\\', '/');
        // Older histories may come from a different or moved game directory.
        // Re-root only the MelvaVo-owned suffix beneath the current
        // generated root; never trust an arbitrary external absolute path.
        if (stored.endsWith("/active/server_data")) {
            return GeneratedPackLayout.activeDataPack(context.generatedRoot());
        }
        // Example: a stored absolute path outside the game directory that ends in "/staging/fix-1"
        // gives leaf "fix-1" and the target generatedRoot/staging/fix-1. A leaf with a further
        // slash or other characters is not rebased.
        int staging = stored.lastIndexOf("/staging/");
        if (staging >= 0) {
            String leaf = stored.substring(staging + "/staging/".length());
            if (!leaf.isBlank() && !leaf.contains("/") && leaf.matches("[A-Za-z0-9._-]+")) {
                return context.generatedRoot().resolve("staging").resolve(leaf).toAbsolutePath().normalize();
            }
        }
        // A blank or unparseable target reaches this point with parsed null and is reported as
        // malformed. A readable path outside every known location gets the second message.
        if (parsed == null) {
            throw new IllegalArgumentException("Malformed fix history target path: " + entry.targetDirectory());
        }
        throw new IllegalArgumentException("Fix history target cannot be rebased safely: " + entry.targetDirectory());
    }

    private static Path parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for text the platform
            // cannot represent, and that case is treated like a blank value.
            return Path.of(value).normalize();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
