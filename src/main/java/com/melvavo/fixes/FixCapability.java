/*
 * Classifies what a fix plan can actually do, separately from how confident the problem is. The
 * constructor requires a kind and defaults safety to UNSUPPORTED and reason to empty.
 */
package com.melvavo.fixes;

/** Capacità operativa reale del piano, separata dalla confidence del problema. */
public record FixCapability(FixCapability.Kind kind, FixSafetyLevel safety, boolean stagePossible, boolean requiresChoice, String reason) {
    public enum Kind { READY, PLAN_ONLY, BLOCKED, NONE }
    public FixCapability {
        if (kind == null) throw new IllegalArgumentException("Fix capability kind is required.");
        safety = safety == null ? FixSafetyLevel.UNSUPPORTED : safety;
        reason = reason == null ? "" : reason;
    }
    /**
     * With no executable apply the result is PLAN_ONLY whatever the other flags. READY needs the
     * apply to be validated, enabled and not yet applied, so an already-applied fix is BLOCKED;
     * NONE is never returned.
     */
    public static FixCapability assess(FixSafetyLevel safety, boolean stagePossible, boolean requiresChoice,
                                       boolean hasExecutableApply, boolean applyValidated, boolean applyEnabled,
                                       boolean alreadyApplied, String reason) {
        if (!hasExecutableApply) return new FixCapability(Kind.PLAN_ONLY, safety, stagePossible, requiresChoice, reason);
        if (applyValidated && applyEnabled && !alreadyApplied) return new FixCapability(Kind.READY, safety, stagePossible, requiresChoice, reason);
        return new FixCapability(Kind.BLOCKED, safety, stagePossible, requiresChoice, reason);
    }
}
