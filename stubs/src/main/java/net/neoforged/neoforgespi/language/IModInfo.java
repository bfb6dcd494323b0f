// Stand-in for NeoForge SPI 9 (IModInfo): only what MelvaVo calls.
package net.neoforged.neoforgespi.language;

import java.util.List;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;

import net.neoforged.api.distmarker.Dist;
import standin.neoforge.NeoEnvironment;

public interface IModInfo {
    IModFileInfo getOwningFile();

    String getModId();

    String getDisplayName();

    String getDescription();

    ArtifactVersion getVersion();

    List<? extends ModVersion> getDependencies();

    IConfigurable getConfig();

    enum Ordering {
        BEFORE,
        AFTER,
        NONE
    }

    enum DependencySide {
        CLIENT,
        SERVER,
        BOTH;

        /** Whether the dependency applies to the side this game runs as. */
        public boolean isCorrectSide() {
            Dist dist = NeoEnvironment.dist();
            return switch (this) {
                case BOTH -> true;
                case CLIENT -> dist == Dist.CLIENT;
                case SERVER -> dist == Dist.DEDICATED_SERVER;
            };
        }
    }

    enum DependencyType {
        REQUIRED,
        OPTIONAL,
        INCOMPATIBLE,
        DISCOURAGED
    }

    interface ModVersion {
        String getModId();

        VersionRange getVersionRange();

        DependencyType getType();

        Ordering getOrdering();

        DependencySide getSide();
    }
}
