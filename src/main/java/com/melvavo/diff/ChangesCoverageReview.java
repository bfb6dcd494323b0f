/*
 * Counts vanilla-provided diff entries in three domains: added resources, added loot and changed
 * worldgen. A domain is flagged for coverage review only once its count reaches 40. analyze builds
 * the counts from a diff. reviewCount and needsCoverageReview then apply the same threshold, to
 * the totals and to a single entry respectively.
 */
package com.melvavo.diff;

public record ChangesCoverageReview(int vanillaResourcesAdded,
                                    int vanillaLootAdded,
                                    int vanillaWorldgenChanged) {
    private static final int LARGE_VANILLA_DOMAIN_THRESHOLD = 40;

    public static ChangesCoverageReview analyze(ModpackDiff diff) {
        if (diff == null) {
            // A null diff gives all-zero counts, so no entry ever needs review.
            return new ChangesCoverageReview(0, 0, 0);
        }

        int resources = 0;
        int loot = 0;
        int worldgen = 0;
        for (DiffEntry entry : diff.entries()) {
            if (!vanillaProvider(entry)) {
                continue;
            }
            if (entry.changeType() == ChangeType.ADDED && "resources".equals(entry.category())) {
                resources++;
            } else if (entry.changeType() == ChangeType.ADDED && "loot".equals(entry.category())) {
                loot++;
            } else if (entry.changeType() == ChangeType.CHANGED && "worldgen".equals(entry.category())) {
                worldgen++;
            }
        }
        return new ChangesCoverageReview(resources, loot, worldgen);
    }

    public int reviewCount() {
        // Only domains at or above the threshold add their full count. For example, 45 resources,
        // 39 loot and 40 worldgen give 45 + 0 + 40 = 85.
        return (vanillaResourcesAdded >= LARGE_VANILLA_DOMAIN_THRESHOLD ? vanillaResourcesAdded : 0)
                + (vanillaLootAdded >= LARGE_VANILLA_DOMAIN_THRESHOLD ? vanillaLootAdded : 0)
                + (vanillaWorldgenChanged >= LARGE_VANILLA_DOMAIN_THRESHOLD ? vanillaWorldgenChanged : 0);
    }

    public boolean needsCoverageReview(DiffEntry entry) {
        if (!vanillaProvider(entry)) {
            return false;
        }
        // && binds tighter than ||, so this is three separate tests, each combining a domain, a
        // change type and that domain's threshold.
        return "resources".equals(entry.category()) && entry.changeType() == ChangeType.ADDED
                && vanillaResourcesAdded >= LARGE_VANILLA_DOMAIN_THRESHOLD
                || "loot".equals(entry.category()) && entry.changeType() == ChangeType.ADDED
                && vanillaLootAdded >= LARGE_VANILLA_DOMAIN_THRESHOLD
                || "worldgen".equals(entry.category()) && entry.changeType() == ChangeType.CHANGED
                && vanillaWorldgenChanged >= LARGE_VANILLA_DOMAIN_THRESHOLD;
    }

    /**
     * An entry counts as vanilla-provided when its key ends with |minecraft and its category is
     * one of the three domains. Removed entries pass this check but are never counted or flagged.
     */
    private static boolean vanillaProvider(DiffEntry entry) {
        return entry != null
                && entry.key() != null
                && entry.category() != null
                && entry.key().endsWith("|minecraft")
                && ("resources".equals(entry.category())
                || "loot".equals(entry.category())
                || "worldgen".equals(entry.category()));
    }
}
