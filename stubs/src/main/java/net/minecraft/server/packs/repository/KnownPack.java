// Stand-in for Minecraft 1.21.1 (Mojang name KnownPack; intermediary twin class_9226): only what MelvaVo calls.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
