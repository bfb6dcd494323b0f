/*
 * Immutable set of caps for static file scans and live resource scans. The constructor rejects any
 * value below one, defaults() supplies a fixed set of values, and the byte accessors convert the
 * MiB caps to bytes.
 */
package com.melvavo.platform;

public record ResourceScanLimits(
        int maxStaticFiles,
        int maxStaticTraversalEntries,
        int maxStaticMiB,
        int maxStaticSeconds,
        int maxLiveResources,
        int maxLiveMiB
) {
    public ResourceScanLimits {
        if (maxStaticFiles < 1 || maxStaticTraversalEntries < 1 || maxStaticMiB < 1 || maxStaticSeconds < 1 || maxLiveResources < 1 || maxLiveMiB < 1) {
            throw new IllegalArgumentException("Resource scan limits must all be positive");
        }
    }

    public static ResourceScanLimits defaults() {
        return new ResourceScanLimits(250_000, 500_000, 1024, 60, 100_000, 256);
    }

    public long maxStaticBytes() {
        return mibToBytes(maxStaticMiB);
    }

    public long maxLiveBytes() {
        return mibToBytes(maxLiveMiB);
    }

    /**
     * Joins all six limits with colons in declaration order, so changing any single limit changes
     * the string.
     */
    public String fingerprintIdentity() {
        return maxStaticFiles + ":" + maxStaticTraversalEntries + ":" + maxStaticMiB + ":" + maxStaticSeconds
                + ":" + maxLiveResources + ":" + maxLiveMiB;
    }

    private static long mibToBytes(int mib) {
        // The long factor widens the product, so 1024 MiB gives 1,073,741,824 bytes; even the
        // largest int MiB value fits in a long.
        return Math.multiplyExact(mib, 1024L * 1024L);
    }
}
