/*
 * Records how often a grouped diagnostic occurred and which targets it hit, keeping the target
 * total consistent with the returned target list.
 */
package com.melvavo.diagnostics;

import java.util.List;

/** Occurrence data for grouped diagnostics. */
public record DiagnosticOccurrence(int count,
								   String firstSeen,
								   String lastSeen,
								   String representativeEventId,
								   Integer affectedTargetCount,
								   List<String> affectedTargets,
								   boolean affectedTargetsSampled,
								   int affectedTargetsReturned) {
	public DiagnosticOccurrence {
		// Counts below 1, including 0 and negatives, are raised to 1.
		count = Math.max(1, count);
		firstSeen = firstSeen == null ? "" : firstSeen;
		lastSeen = lastSeen == null ? "" : lastSeen;
		representativeEventId = representativeEventId == null ? "" : representativeEventId;
		affectedTargets = affectedTargets == null ? List.of() : List.copyOf(affectedTargets);
		// The total is never below the list size, and it stays null only when no total is given
		// and the list is empty.
		if (affectedTargetCount != null) {
			affectedTargetCount = Math.max(affectedTargetCount, affectedTargets.size());
		} else if (!affectedTargets.isEmpty()) {
			affectedTargetCount = affectedTargets.size();
		}
		// Always recomputed from the list, overriding the argument; for example, a total of 10
		// with 3 targets gives 3 returned and sampled true.
		affectedTargetsReturned = affectedTargets.size();
		// An explicit true is kept even when all targets were returned.
		affectedTargetsSampled = affectedTargetsSampled
				|| affectedTargetCount != null && affectedTargetCount > affectedTargetsReturned;
	}

	public DiagnosticOccurrence(int count,
								String firstSeen,
								String lastSeen,
								String representativeEventId,
								Integer affectedTargetCount,
								List<String> affectedTargets) {
		// Precomputes the same sampled flag and list size that the canonical constructor
		// recomputes anyway.
		this(count, firstSeen, lastSeen, representativeEventId, affectedTargetCount,
				affectedTargets,
				affectedTargetCount != null && affectedTargets != null
						&& affectedTargetCount > affectedTargets.size(),
				affectedTargets == null ? 0 : affectedTargets.size());
	}

	/**
	 * No target data is given: the total stays null, the list is empty and sampled is false.
	 */
	public DiagnosticOccurrence(int count, String firstSeen, String lastSeen, String representativeEventId) {
		this(count, firstSeen, lastSeen, representativeEventId, null, List.of(), false, 0);
	}
}
