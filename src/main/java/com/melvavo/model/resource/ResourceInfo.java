/*
 * Record for one file in a resource or data pack: location, provider, origin file, size, sha256
 * string, JSON checks, and optional active and effective states. The two shorter constructors fill
 * those states with null, so null means unknown rather than false. logicalKey joins type,
 * namespace and path into one string.
 */
package com.melvavo.model.resource;

public record ResourceInfo(
        String packType,
        String namespace,
        String path,
        String providerModId,
        String sourceFileName,
        long sizeBytes,
        String sha256,
        boolean json,
        boolean validJson,
        Boolean active,
        Boolean effective
) {
    /**
     * Creates a resource with both {@code active} and {@code effective} left unset.
     */
    public ResourceInfo(
            String packType,
            String namespace,
            String path,
            String providerModId,
            String sourceFileName,
            long sizeBytes,
            String sha256,
            boolean json,
            boolean validJson
    ) {
        this(
                packType,
                namespace,
                path,
                providerModId,
                sourceFileName,
                sizeBytes,
                sha256,
                json,
                validJson,
                null,
                null
        );
    }

    /**
     * Creates a resource with only the {@code effective} state set; {@code active} stays unset.
     */
    public ResourceInfo(
            String packType,
            String namespace,
            String path,
            String providerModId,
            String sourceFileName,
            long sizeBytes,
            String sha256,
            boolean json,
            boolean validJson,
            Boolean effective
    ) {
        this(
                packType,
                namespace,
                path,
                providerModId,
                sourceFileName,
                sizeBytes,
                sha256,
                json,
                validJson,
                null,
                effective
        );
    }

    public String logicalKey() {
        // Provider and source file are left out, so the same path from two mods gives equal keys.
        // For example, "assets", "minecraft" and "models/a.json" give
        // "assets:minecraft:models/a.json", and a null part prints as "null".
        return packType + ":" + namespace + ":" + path;
    }
}
