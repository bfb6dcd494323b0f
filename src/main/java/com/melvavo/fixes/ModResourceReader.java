package com.melvavo.fixes;

/** Reads one entry from a loaded mod, up to a byte limit. */
@FunctionalInterface
public interface ModResourceReader {
    /**
     * maxBytes bounds how much of the entry may be read.
     */
    byte[] read(String modId, String entryPath, long maxBytes) throws java.io.IOException;
}
