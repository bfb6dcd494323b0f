// Stand-in for Minecraft 1.21.1 (intermediary name class_2802 = ChunkManager / ChunkSource): only what MelvaVo calls.
package net.minecraft;

public abstract class class_2802 {
    protected class_2802() {
    }

    /** getLoadedChunkCount */
    public abstract int method_14151();
}
