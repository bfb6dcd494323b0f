/*
 * Metadata for one loaded mod, including its dependencies and origin. Dependencies are copied into
 * an immutable list, so a null list throws, and a null origin becomes UNVERIFIED.
 */
package com.melvavo.platform;

import com.melvavo.model.mod.ModOrigin;

import java.util.List;

public record PlatformMod(
		String modId,
		String displayName,
		String version,
		String description,
		String authors,
		String sourceFileName,
		String sourceFilePath,
		List<PlatformDependency> dependencies,
		ModOrigin modOrigin
) {
	public PlatformMod {
		dependencies = List.copyOf(dependencies);
		modOrigin = modOrigin == null ? ModOrigin.UNVERIFIED : modOrigin;
	}

	/**
	 * Without an origin argument the mod is taken as NATIVE, unlike a null origin passed to the
	 * canonical constructor.
	 */
	public PlatformMod(String modId, String displayName, String version, String description,
			String authors, String sourceFileName, String sourceFilePath,
			List<PlatformDependency> dependencies) {
		this(modId, displayName, version, description, authors, sourceFileName,
				sourceFilePath, dependencies, ModOrigin.NATIVE);
	}
}
