// Stand-in for Minecraft 1.21.1 (Mojang name PackSource; intermediary twin class_5352): only what MelvaVo calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource BUILT_IN = new PackSource() {
        @Override
        public String toString() {
            return "built-in";
        }
    };
}
