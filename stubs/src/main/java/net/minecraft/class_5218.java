// Stand-in for Minecraft 1.21.1 (intermediary name class_5218 = WorldSavePath / LevelResource): only what MelvaVo calls.
package net.minecraft;

/** A place in the world directory, by its path relative to the world's root. */
public final class class_5218 {
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    // host side
    public String relativePath() {
        return relativePath;
    }
}
