// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata;

/** An author or contributor named in a mod's metadata. */
public interface Person {
    String getName();

    /** host side: a person with the given name. */
    static Person of(String name) {
        return () -> name;
    }
}
