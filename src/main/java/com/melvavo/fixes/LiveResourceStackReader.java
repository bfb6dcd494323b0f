package com.melvavo.fixes;

import com.melvavo.platform.PlatformLoadedResource;

import java.util.List;

/** Reads the resources visible in the server's active ResourceManager stack for one path. */
@FunctionalInterface
public interface LiveResourceStackReader {
    /**
     * Entries for one path. The verifier treats null or empty as absent.
     */
    List<PlatformLoadedResource> read(String namespace, String relativePath);
}
