/*
 * Maps a supported version string to the integer pack_format written into pack.mcmeta, with
 * separate tables for data packs and resource packs; the two tables differ for some versions.
 */
package com.melvavo.fixes;

public final class MinecraftPackFormats {
    private MinecraftPackFormats() {
    }

    public static int dataPackFormat(String minecraftVersion) {
        // Any other version throws IllegalArgumentException, and a null string makes the switch
        // throw NullPointerException.
        return switch (minecraftVersion) {
            case "1.20.1" -> 15;
            case "1.20.2" -> 18;
            case "1.20.4" -> 26;
            case "1.21.1" -> 48;
            default -> throw new IllegalArgumentException("Unsupported Minecraft data pack format: " + minecraftVersion);
        };
    }

    public static int resourcePackFormat(String minecraftVersion) {
        return switch (minecraftVersion) {
            case "1.20.1" -> 15;
            case "1.20.2" -> 18;
            case "1.20.4" -> 22;
            case "1.21.1" -> 34;
            default -> throw new IllegalArgumentException("Unsupported Minecraft resource pack format: " + minecraftVersion);
        };
    }
}
