// Stand-in for Minecraft 1.21.1 (intermediary name class_156 = Util): only what MelvaVo calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.Locale;

public final class class_156 {
    private class_156() {
    }

    /** getOperatingSystem */
    public static class_158 method_668() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return class_158.WINDOWS;
        }
        if (name.contains("mac")) {
            return class_158.OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return class_158.LINUX;
        }
        return class_158.UNKNOWN;
    }

    /** OperatingSystem (the constant names are this stand-in's own; the mod names none) */
    public enum class_158 {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** open: the launcher prints what it would open */
        public void method_60932(Path path) {
            // Only prints the path; the game opens it.
            System.out.println("[open] " + path);
        }
    }
}
