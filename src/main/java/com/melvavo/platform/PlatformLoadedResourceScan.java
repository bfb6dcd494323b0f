/*
 * The result of a server-data scan: the retained resources, the roots that failed, counts of
 * resources skipped as oversize or over budget, and the retained byte total. The three-argument
 * constructor derives that total from the resources and counts no budget skips.
 */
package com.melvavo.platform;

import java.util.List;
import java.util.Set;

public record PlatformLoadedResourceScan(
		List<PlatformLoadedResource> resources,
		Set<String> failedRoots,
		int skippedOversizeResources,
		int skippedBudgetResources,
		long retainedBytes
) {
	public PlatformLoadedResourceScan(
			List<PlatformLoadedResource> resources,
			Set<String> failedRoots,
			int skippedOversizeResources) {
		// The byte total is computed before the compact constructor runs, so it sees the caller's
		// list.
		this(resources, failedRoots, skippedOversizeResources, 0, retainedBytes(resources));
	}

	public static PlatformLoadedResourceScan empty() {
		return new PlatformLoadedResourceScan(List.of(), Set.of(), 0, 0, 0);
	}

	/**
	 * Collections are copied into immutable ones, and negative numbers clamp to 0. List.copyOf and
	 * Set.copyOf throw on null elements, so neither collection may contain nulls.
	 */
	public PlatformLoadedResourceScan {
		resources = resources == null ? List.of() : List.copyOf(resources);
		failedRoots = failedRoots == null ? Set.of() : Set.copyOf(failedRoots);
		skippedOversizeResources = Math.max(0, skippedOversizeResources);
		skippedBudgetResources = Math.max(0, skippedBudgetResources);
		retainedBytes = Math.max(0, retainedBytes);
	}

	public boolean budgetTruncated() {
		return skippedBudgetResources > 0;
	}

	private static long retainedBytes(List<PlatformLoadedResource> resources) {
		if (resources == null || resources.isEmpty()) return 0;
		long total = 0;
		for (PlatformLoadedResource resource : resources) {
			if (resource == null) continue;
			total += resource.sizeBytes();
			// A sum that overflows turns negative and is pinned to Long.MAX_VALUE.
			if (total < 0) return Long.MAX_VALUE;
		}
		return total;
	}
}
