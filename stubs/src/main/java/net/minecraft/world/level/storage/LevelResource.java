// Stand-in for Minecraft 1.21.1 (Mojang name LevelResource; intermediary twin class_5218): only what MelvaVo calls.
package net.minecraft.world.level.storage;

/** A path inside the world folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
