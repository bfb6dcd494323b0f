// Stand-in for Minecraft 1.21.1 (Mojang name PathPackResources; intermediary twin class_3259): only what MelvaVo calls.
package net.minecraft.server.packs;

import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.server.packs.repository.Pack;

/** A pack whose files are under a folder (or a folder of a zip file system). */
public class PathPackResources {
    private PathPackResources() {
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = Objects.requireNonNull(content, "content");
        }

        @Override
        public Path root() {
            return content;
        }
    }
}
