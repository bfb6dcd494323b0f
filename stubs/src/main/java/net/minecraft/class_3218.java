// Stand-in for Minecraft 1.21.1 (intermediary name class_3218 = ServerWorld / ServerLevel): only what MelvaVo calls.
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3218 extends class_1937 {
    private final class_3215 chunkSource = new class_3215();
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    // host side
    public class_3218() {
    }

    /** getChunkManager */
    public class_3215 method_14178() {
        return chunkSource;
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() {
        return Collections.unmodifiableList(entities);
    }

    // host side: the live list of entities in this level, filled by the host.
    public List<class_1297> entities() {
        return entities;
    }
}
