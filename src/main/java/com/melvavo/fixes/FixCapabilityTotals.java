/*
 * Counts fix capabilities into ready, plan-only and blocked buckets, plus how many can be staged.
 */
package com.melvavo.fixes;

import java.util.Collection;

/** Totali consistenti con i bucket Ready/Plan-only/Blocked della lista. */
public record FixCapabilityTotals(int ready, int planOnly, int blocked, int stageable) {
    public static FixCapabilityTotals from(Collection<FixCapability> capabilities) {
        int ready = 0, plan = 0, blocked = 0, stageable = 0;
        if (capabilities != null) for (FixCapability capability : capabilities) if (capability != null) {
            // Null entries and NONE kinds are skipped, and the continue also skips the stageable
            // check, so stageable counts only bucketed capabilities.
            switch (capability.kind()) { case READY -> ready++; case PLAN_ONLY -> plan++; case BLOCKED -> blocked++; case NONE -> { continue; } }
            if (capability.stagePossible()) stageable++;
        }
        return new FixCapabilityTotals(ready, plan, blocked, stageable);
    }
}
