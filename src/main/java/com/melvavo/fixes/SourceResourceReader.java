package com.melvavo.fixes;

import java.io.IOException;

/** Reads the bytes of a resource from its recorded source. */
@FunctionalInterface
public interface SourceResourceReader {
    /**
     * Callers pass the expected SHA-256 and a byte limit along with the resource's location.
     */
    byte[] read(String packType, String namespace, String path, String providerModId,
                String expectedSha256, long maxBytes) throws IOException;
}
