// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import java.util.Collection;
import java.util.List;

/** One entry of a mod's depends/recommends/suggests/conflicts/breaks lists. */
public interface ModDependency {
    Kind getKind();

    String getModId();

    /** The accepted versions: any one of them matches (a JSON array in the metadata gives several). */
    Collection<VersionPredicate> getVersionRequirements();

    /** Whether the version satisfies one of the requirements (always, when there are none). */
    boolean matches(Version version);

    enum Kind {
        DEPENDS, RECOMMENDS, SUGGESTS, CONFLICTS, BREAKS
    }

    /**
     * host side: a dependency on {@code modId} with the version requirement texts of the metadata
     * ("*", "1.2.3", ">=1.2 <2", "~1.2", "^1.2", "1.21.x", ...); a malformed text throws IllegalArgumentException.
     */
    static ModDependency of(Kind kind, String modId, Collection<String> versionRequirements) {
        List<VersionPredicate> predicates = versionRequirements.stream().map(VersionPredicate::parse).toList();
        return new ModDependency() {
            @Override
            public Kind getKind() {
                return kind;
            }

            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Collection<VersionPredicate> getVersionRequirements() {
                return predicates;
            }

            @Override
            public boolean matches(Version version) {
                return predicates.isEmpty() || predicates.stream().anyMatch(predicate -> predicate.test(version));
            }
        };
    }
}
