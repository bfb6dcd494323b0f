// Stand-in for Minecraft 1.21.1 (Mojang name RepositorySource; intermediary twin class_3285): only what MelvaVo calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
