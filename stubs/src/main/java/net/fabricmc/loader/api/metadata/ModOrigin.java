// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

/** Where a mod was loaded from. */
public interface ModOrigin {
    Kind getKind();

    /** The jar(s) or folder(s) of a PATH origin; empty for the other kinds. */
    List<Path> getPaths();

    /** The mod a NESTED origin is inside of; null for the other kinds. */
    String getParentModId();

    enum Kind {
        PATH, NESTED, UNKNOWN
    }

    /** host side: an origin; {@code paths} is used for PATH and {@code parentModId} for NESTED. */
    static ModOrigin of(Kind kind, List<Path> paths, String parentModId) {
        List<Path> ownPaths = kind == Kind.PATH ? List.copyOf(paths) : List.of();
        String parent = kind == Kind.NESTED ? parentModId : null;
        return new ModOrigin() {
            @Override
            public Kind getKind() {
                return kind;
            }

            @Override
            public List<Path> getPaths() {
                // Empty for non-PATH kinds, where Fabric Loader throws
                // UnsupportedOperationException.
                return ownPaths;
            }

            @Override
            public String getParentModId() {
                return parent;
            }
        };
    }
}
