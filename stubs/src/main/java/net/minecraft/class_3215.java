// Stand-in for Minecraft 1.21.1 (intermediary name class_3215 = ServerChunkManager / ServerChunkCache): only what MelvaVo calls.
package net.minecraft;

public class class_3215 extends class_2802 {
    private volatile int loadedChunks;

    // host side
    public class_3215() {
    }

    /** getLoadedChunkCount */
    @Override
    public int method_14151() {
        return loadedChunks;
    }

    // host side: the number of loaded chunks.
    public void setLoadedChunkCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("negative chunk count: " + count);
        }
        this.loadedChunks = count;
    }
}
