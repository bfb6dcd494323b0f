/*
 * Turns a loot-table JSON path under the modern or legacy folder into a logical id by cutting off
 * the folder prefix and the .json suffix; any other path gives null.
 */
package com.melvavo.scanner;

/** Maps modern and legacy Minecraft loot-table datapack paths to logical ids. */
final class LootResourcePaths {
    private static final String MODERN = "loot_table/";
    private static final String LEGACY = "loot_tables/";

    private LootResourcePaths() {}

    static String logicalPath(String relativePath) {
        if (relativePath == null || !relativePath.endsWith(".json")) return null;
        String prefix = relativePath.startsWith(MODERN)
                ? MODERN
                : relativePath.startsWith(LEGACY) ? LEGACY : null;
        if (prefix == null) return null;
        // For example, loot_tables/chests/x.json gives chests/x, while loot_table/.json leaves
        // nothing and returns null.
        String logical = relativePath.substring(prefix.length(), relativePath.length() - ".json".length());
        return logical.isBlank() ? null : logical;
    }
}
