/*
 * unsupported() gives UNSUPPORTED with no user choice, and a null level also becomes UNSUPPORTED.
 */
package com.melvavo.fixes;

public record FixPreviewSummary(FixSafetyLevel safetyLevel, boolean requiresUserChoice) {
    public FixPreviewSummary {
        safetyLevel = safetyLevel == null ? FixSafetyLevel.UNSUPPORTED : safetyLevel;
    }

    public static FixPreviewSummary unsupported() {
        return new FixPreviewSummary(FixSafetyLevel.UNSUPPORTED, false);
    }
}
