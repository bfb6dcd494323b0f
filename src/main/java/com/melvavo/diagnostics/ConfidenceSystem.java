/*
 * Sums evidence contributions into one Confidence and clamps the total to 0–1.
 */
package com.melvavo.diagnostics;

import java.util.Collection;

/** Combines evidence contributions up to a cap of 1.0. */
public final class ConfidenceSystem {
	private ConfidenceSystem() {}

	public static Confidence fromContributions(Collection<Double> contributions) {
		double sum = 0.0;
		// NaN and infinite values are skipped and negatives lower the sum, so 0.6, 0.7 and -0.2
		// sum to 1.1 and clamp to 1.0; empty input gives 0.0, which is WEAK.
		for (double c : contributions) if (!Double.isNaN(c) && !Double.isInfinite(c)) sum += c;
		return Confidence.of(clamp(sum));
	}

	public static double clamp(double value) {
		return Math.max(0.0, Math.min(1.0, value));
	}
}
