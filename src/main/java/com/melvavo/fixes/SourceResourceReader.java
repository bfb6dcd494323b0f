package com.melvavo.fixes;

import java.io.IOException;

/** Reads the bytes of a resource from its recorded source. */
@FunctionalInterface
public interface SourceResourceReader {
    byte[] read(String sourceId, String jarPath, String internalPath, String resourceType,
                String expectedSha256, long lastModifiedEpochMillis) throws IOException;
}
