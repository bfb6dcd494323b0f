/*
 * Carries the pack, environment, analysis, combined cache and legacy pack fingerprints as hex
 * strings. The canonical constructor turns any null into "", so fields never hold null. The two
 * shorter constructors fill the missing environment fingerprint, and in the three-argument form
 * the legacy fingerprint as well, with "".
 */
package com.melvavo.core;

public record ModpackFingerprints(
        String packFingerprint,
        String environmentFingerprint,
        String analysisFingerprint,
        String cacheFingerprint,
        String legacyPackFingerprint
) {
    /**
     * Mapping null to "" lets callers compare fields with equals without null checks.
     */
    public ModpackFingerprints {
        packFingerprint = packFingerprint == null ? "" : packFingerprint;
        environmentFingerprint = environmentFingerprint == null ? "" : environmentFingerprint;
        analysisFingerprint = analysisFingerprint == null ? "" : analysisFingerprint;
        cacheFingerprint = cacheFingerprint == null ? "" : cacheFingerprint;
        legacyPackFingerprint = legacyPackFingerprint == null ? "" : legacyPackFingerprint;
    }

    /**
     * Convenience constructor without an environment fingerprint.
     */
    public ModpackFingerprints(String packFingerprint, String analysisFingerprint, String cacheFingerprint, String legacyPackFingerprint) {
        this(packFingerprint, "", analysisFingerprint, cacheFingerprint, legacyPackFingerprint);
    }

    /**
     * Convenience constructor without environment and legacy fingerprints.
     */
    public ModpackFingerprints(String packFingerprint, String analysisFingerprint, String cacheFingerprint) {
        this(packFingerprint, "", analysisFingerprint, cacheFingerprint, "");
    }
}
