// Stand-in for Minecraft 1.21.1 (intermediary name class_9226 = VersionedIdentifier / KnownPack): only what MelvaVo calls.
package net.minecraft;

/** A pack known to both sides by namespace, id and version (host-side component names). */
public record class_9226(String namespace, String id, String version) {
}
