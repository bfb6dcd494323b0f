// Stand-in for Minecraft 1.21.1 (intermediary name class_1937 = World / Level): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1937 {
    // The level's ticking block entities. MelvaVo finds this field by reflection (a declared List<class_5562>).
    protected final List<class_5562> blockEntityTickers = new ArrayList<>();

    protected class_1937() {
    }

    // host side: the live list of ticking block entities, filled by the host.
    public List<class_5562> blockEntityTickers() {
        return blockEntityTickers;
    }
}
