/*
 * One declared dependency of a mod, with flags for whether it applies to the current side, whether
 * its target is loaded and whether the version range is satisfied.
 */
package com.melvavo.platform;

public record PlatformDependency(
		String modId,
		String versionRange,
		String type,
		String ordering,
		String side,
		boolean applicableToCurrentSide,
		boolean targetLoaded,
		boolean versionSatisfied
) {
}
