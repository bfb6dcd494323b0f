// Stand-in for Minecraft 1.21.1 (intermediary name class_155 = SharedConstants): only what MelvaVo calls.
package net.minecraft;

public class class_155 {
    // The game version this stand-in stands for.
    private static final class_6489 GAME_VERSION = () -> "1.21.1";

    private class_155() {
    }

    /** getGameVersion */
    public static class_6489 method_16673() {
        return GAME_VERSION;
    }
}
