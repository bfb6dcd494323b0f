// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

import java.util.Collection;
import java.util.List;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    String getDescription();

    Collection<Person> getAuthors();

    Collection<ModDependency> getDependencies();

    /** host side: metadata with the given values, as read from the mod's metadata file. */
    static ModMetadata of(String id, String name, Version version, String description,
            Collection<Person> authors, Collection<ModDependency> dependencies) {
        List<Person> ownAuthors = List.copyOf(authors);
        List<ModDependency> ownDependencies = List.copyOf(dependencies);
        return new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Version getVersion() {
                return version;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public Collection<Person> getAuthors() {
                return ownAuthors;
            }

            @Override
            public Collection<ModDependency> getDependencies() {
                return ownDependencies;
            }
        };
    }
}
