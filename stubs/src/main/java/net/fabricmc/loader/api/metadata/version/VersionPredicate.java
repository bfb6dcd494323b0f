// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata.version;

import net.fabricmc.loader.api.Version;

import java.util.function.Predicate;

/** One version requirement text of a dependency; toString() gives the text back. */
public interface VersionPredicate extends Predicate<Version> {
    /**
     * host side: parses a requirement: "*", space-separated terms that must all hold, each an optional operator
     * (>=, <=, >, <, =, ~, ^) before a version, or a version ending in x/X/* ("1.21.x"). Malformed text throws
     * IllegalArgumentException.
     */
    static VersionPredicate parse(String text) {
        // Fabric Loader throws VersionParsingException here instead.
        return new ParsedVersionPredicate(text);
    }
}
