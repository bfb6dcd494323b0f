/*
 * Guards configured filesystem paths by normalizing them to absolute form and rejecting lexical
 * escapes with component-wise startsWith, so /gamex does not count as inside /game.
 * ensureContained then compares the real path of the nearest existing ancestor against the real
 * root, and walks the existing components below the root to reject symbolic links. Paths that do
 * not exist yet pass if their existing prefix stays inside. Failures surface as
 * IllegalArgumentException, or as SecurityException for link problems.
 */
package com.melvavo.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Validates that configurable paths stay under their intended root. */
public final class PathSecurity {
    private PathSecurity() {
    }

    /** Resolves a config path under {@code gameDirectory}. Absolute paths are rejected. */
    public static Path resolveInsideGame(Path gameDirectory, String configuredPath, String label) {
        if (gameDirectory == null) {
            throw new IllegalArgumentException("Minecraft working directory is unavailable.");
        }
        if (configuredPath == null || configuredPath.isBlank()) {
            throw new IllegalArgumentException("Configured " + label + " is blank.");
        }
        Path configured = Path.of(configuredPath);
        // Absolute input is refused outright rather than checked for containment.
        if (configured.isAbsolute()) {
            throw new IllegalArgumentException("Configured " + label + " must be relative to the Minecraft "
                + "working directory: " + configuredPath);
        }
        Path game = gameDirectory.toAbsolutePath().normalize();
        // With game /g and configured "../x", the path normalizes to /x and then fails
        // startsWith(/g) in ensureContained.
        Path resolved = game.resolve(configured).toAbsolutePath().normalize();
        ensureContained(game, resolved, label);
        return resolved;
    }

    /** Verifies that {@code candidate} stays under {@code root} and returns its normalized absolute form. */
    public static Path requireInside(Path root, Path candidate, String label) {
        if (root == null || candidate == null) {
            throw new IllegalArgumentException(label + " path is unavailable.");
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        ensureContained(normalizedRoot, normalizedCandidate, label);
        return normalizedCandidate;
    }

    /**
     * The check is purely lexical, so equal paths also count as overlapping, while links that make
     * them overlap are not detected.
     */
    public static void ensureDisjoint(Path first, Path second, String firstLabel, String secondLabel) {
        Path a = first.toAbsolutePath().normalize();
        Path b = second.toAbsolutePath().normalize();
        if (a.startsWith(b) || b.startsWith(a)) {
            throw new IllegalArgumentException(firstLabel + " and " + secondLabel
                + " must not overlap: " + a + " / " + b);
        }
    }

    private static void ensureContained(Path root, Path candidate, String label) {
        if (!candidate.startsWith(root)) {
            throw new IllegalArgumentException(label + " escapes its allowed root: " + candidate);
        }

        try {
            // The root itself may not exist yet, so its closest existing ancestor is resolved
            // instead; links above the root are resolved on both sides and are therefore
            // tolerated.
            Path realRoot = nearestExisting(root).toRealPath();
            Path ancestor = nearestExisting(candidate);
            Path realAncestor = ancestor.toRealPath();
            // This catches a link or junction inside the existing prefix that leads outside the
            // resolved root.
            if (!realAncestor.startsWith(realRoot)) {
                throw new SecurityException(label + " resolves through a symlink/junction outside its allowed root: "
                    + candidate);
            }

            // Walks downward from the root one component at a time; the walk stops at the first
            // missing component because nothing below it exists.
            Path relative = root.relativize(candidate);
            Path current = root;
            for (Path part : relative) {
                current = current.resolve(part);
                if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                    return;
                }
                // Any link component is rejected, even one whose target stays inside the root.
                if (Files.isSymbolicLink(current)) {
                    throw new SecurityException(label + " contains a symbolic link component: " + current);
                }
            }
        } catch (IOException exception) {
            // This also covers a dangling link, which counts as existing under NOFOLLOW_LINKS but
            // makes toRealPath throw.
            throw new IllegalArgumentException("Unable to verify " + label + " containment: " + candidate, exception);
        }
    }

    private static Path nearestExisting(Path path) throws IOException {
        Path current = path.toAbsolutePath().normalize();
        // Climbs parent by parent until something exists without following links.
        while (current != null && !Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            current = current.getParent();
        }
        if (current == null) {
            throw new IOException("No existing ancestor for " + path);
        }
        return current;
    }
}
