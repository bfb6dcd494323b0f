// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** A loaded mod: its metadata, where it came from and its files. */
public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    /** The mod this one is nested in (jar-in-jar), or empty. */
    Optional<ModContainer> getContainingMod();

    /** A file of the mod ('/'-separated path inside its root folders), or empty when no root has it. */
    Optional<Path> findPath(String file);

    /**
     * host side: a container with the given data; {@code rootPaths} are the mod's root folders (a folder, or
     * the root of a jar's file system); {@code containingMod} may be null.
     */
    static ModContainer of(ModMetadata metadata, ModOrigin origin, List<Path> rootPaths, ModContainer containingMod) {
        List<Path> roots = List.copyOf(rootPaths);
        return new ModContainer() {
            @Override
            public ModMetadata getMetadata() {
                return metadata;
            }

            @Override
            public ModOrigin getOrigin() {
                return origin;
            }

            @Override
            public Optional<ModContainer> getContainingMod() {
                return Optional.ofNullable(containingMod);
            }

            @Override
            public Optional<Path> findPath(String file) {
                String relative = file;
                while (relative.startsWith("/")) {
                    relative = relative.substring(1);
                }
                for (Path root : roots) {
                    Path base = root.normalize();
                    Path candidate = base.resolve(relative.replace("/", root.getFileSystem().getSeparator())).normalize();
                    if (candidate.startsWith(base) && Files.exists(candidate)) {
                        return Optional.of(candidate);
                    }
                }
                return Optional.empty();
            }
        };
    }
}
