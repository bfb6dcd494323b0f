// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api;

/**
 * A mod version. Versions of the form {@code 1.2.3[-prerelease][+build]} compare by their numbers (missing ones
 * count as 0), then a prerelease comes before the release; other versions compare as plain text.
 */
public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** host side: the version written in a mod's metadata. */
    static Version parse(String text) {
        // Unlike Fabric Loader, this parse never throws VersionParsingException.
        return new ParsedVersion(text);
    }
}
