/*
 * Decides whether the resource a fix targets is the one the live resource stack serves now, by
 * hashing each entry's contents and comparing the result with the scanned SHA-256. verify first
 * checks its inputs, then looks for entries from the named provider. If that provider appears at
 * all, one of its entries must match or the check fails. Only when the provider never appears does
 * it fall back to "pack:" entries whose source pack name equals the provider's JAR file name.
 */
package com.melvavo.fixes;

import com.melvavo.platform.PlatformLoadedResource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Verifies that the selected candidate is exactly what remains visible in the active ResourceManager stack. */
public final class LiveFixSourceProof {
    private LiveFixSourceProof() {
    }

    /**
     * The reason is empty on success and holds a user-facing message on failure.
     */
    public record Result(boolean verified, String reason) {
        public static Result ok() { return new Result(true, ""); }
        public static Result fail(String reason) { return new Result(false, reason); }
    }

    /**
     * A provider identifiable in the stack is mandatory. Without it, MelvaVo cannot prove which source
     * currently wins, even when the JAR file exists on disk.
     */
    public static Result verify(String provider, String expectedHash,
                                List<PlatformLoadedResource> liveStack,
                                Map<String, String> modSourcePaths) {
        // The hash must be exactly 64 hex digits, in either case; anything else fails before the
        // stack is examined.
        if (provider == null || provider.isBlank() || expectedHash == null || !expectedHash.matches("(?i)[0-9a-f]{64}")) {
            return Result.fail("Selected provider or scanned SHA-256 is missing/invalid.");
        }
        if (liveStack == null || liveStack.isEmpty()) {
            return Result.fail("The selected path is absent from the active ResourceManager stack; a JAR file alone is not sufficient proof.");
        }

        boolean providerSeen = false;
        for (PlatformLoadedResource entry : liveStack) {
            if (entry == null || !provider.equals(entry.providerId())) continue;
            providerSeen = true;
            // The first matching entry from the provider succeeds; null entries are skipped.
            if (sameHash(expectedHash, entry.contents())) return Result.ok();
        }
        // Once the provider has appeared, a mismatch fails at once without trying the JAR
        // fallback.
        if (providerSeen) {
            return Result.fail("The live provider exists but its bytes do not match the last Scan SHA-256.");
        }

        // Fall back to a "pack:" entry named after the provider's JAR file, still requiring matching bytes.
        String expectedJar = jarFileName(provider, modSourcePaths);
        // The fallback is skipped when the map has no usable entry for the provider or its file
        // name does not end in ".jar".
        if (!expectedJar.isEmpty()) {
            for (PlatformLoadedResource entry : liveStack) {
                if (entry == null || entry.providerId() == null || !entry.providerId().startsWith("pack:")) continue;
                // Example: "/mods/Example.JAR" yields "example.jar", which matches a "pack:" entry
                // whose sourcePackId is "file/Example.jar".
                if (expectedJar.equals(normalizePackName(entry.sourcePackId())) && sameHash(expectedHash, entry.contents())) {
                    return Result.ok();
                }
            }
        }
        return Result.fail("The selected provider is not identifiable in the live stack with the scanned SHA-256; the resource may be filtered, overridden or represented by an ambiguous pack ID.");
    }

    private static boolean sameHash(String expected, byte[] contents) {
        if (contents == null) return false;
        try {
            return expected.equalsIgnoreCase(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(contents)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }

    }

    /**
     * Returns the lowercased file name only when it ends in ".jar". An invalid path string, or a
     * path with no file name, throws inside the try and yields an empty result.
     */
    private static String jarFileName(String modId, Map<String, String> paths) {
        if (paths == null) return "";
        String path = paths.get(modId);
        if (path == null || path.isBlank()) return "";
        try {
            String filename = java.nio.file.Path.of(path).getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            return filename.endsWith(".jar") ? filename : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Turns backslashes into slashes, trims, lowercases and strips one leading "file/" or "file:"
     * prefix.
     */
    private static String normalizePackName(String pack) {
        if (pack == null) return "";
        String normalized = pack.replace('\\', '/').trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.startsWith("file/")) normalized = normalized.substring("file/".length());
        else if (normalized.startsWith("file:")) normalized = normalized.substring("file:".length());
        return normalized;
    }

}
