// Stand-in for Minecraft 1.21.1 (intermediary name class_3259 = DirectoryResourcePack / PathPackResources): only what MelvaVo calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.Objects;

public class class_3259 {
    private class_3259() {
    }

    /** DirectoryBackedFactory / PathResourcesSupplier: a pack read from a directory. */
    public static class class_8619 implements class_3288.class_7680 {
        private final Path path;

        public class_8619(Path path) {
            this.path = Objects.requireNonNull(path, "path");
        }

        // host side: the pack's root directory.
        @Override
        public Path path() {
            return path;
        }
    }
}
