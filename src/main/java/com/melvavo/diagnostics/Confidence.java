/*
 * Holds a score clamped to 0–1 with a label, which is derived from the score when none is given.
 */
package com.melvavo.diagnostics;

/** Normalized 0-1 confidence with a product-facing label. */
public record Confidence(double score, String label) {
	public Confidence {
		score = Math.max(0.0, Math.min(1.0, score));
		// Runs after the clamp, so a score of 1.7 becomes 1.0 and is labelled VERY_LIKELY; NaN
		// passes through the clamp unchanged and is labelled WEAK.
		label = label == null || label.isBlank() ? labelFor(score) : label;
	}

	public static Confidence of(double score) {
		return new Confidence(score, labelFor(score));
	}

	/**
	 * Lower bounds are inclusive: 0.75 is LIKELY and 0.749 is POSSIBLE.
	 */
	private static String labelFor(double s) {
		if (s >= 0.95) return "VERY_LIKELY";
		if (s >= 0.75) return "LIKELY";
		if (s >= 0.50) return "POSSIBLE";
		return "WEAK";
	}
}
