/*
 * Record for a loaded mod: its metadata, declared dependencies and origin. The two constructors
 * fill in a missing origin differently.
 */
package com.melvavo.model.mod;

import com.melvavo.model.dependency.DependencyInfo;

import java.util.List;

public record ModInfo(
        String modId,
        String displayName,
        String version,
        String description,
        String authors,
        String sourceFileName,
        List<DependencyInfo> dependencies,
        ModOrigin modOrigin
) {
    public ModInfo {
        // A null dependencies list is not tolerated here, because List.copyOf throws
        // NullPointerException.
        dependencies = List.copyOf(dependencies);
        // Passing null as the origin to the canonical constructor gives UNVERIFIED.
        modOrigin = modOrigin == null ? ModOrigin.UNVERIFIED : modOrigin;
    }

    public ModInfo(
            String modId,
            String displayName,
            String version,
            String description,
            String authors,
            String sourceFileName,
            List<DependencyInfo> dependencies
    ) {
        // The seven-argument form assumes NATIVE instead. Callers that omit the origin get NATIVE,
        // while callers that pass null explicitly get UNVERIFIED.
        this(modId, displayName, version, description, authors, sourceFileName, dependencies, ModOrigin.NATIVE);
    }
}
