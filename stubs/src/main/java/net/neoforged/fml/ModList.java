// Stand-in for FML 4 / NeoForge 21.1 (ModList): only what MelvaVo calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods; empty until the launcher installs them. */
public final class ModList {
    private static volatile ModList current = new ModList(List.of());

    private final Map<String, ModContainer> byId = new LinkedHashMap<>();

    private ModList(List<? extends ModContainer> containers) {
        for (ModContainer container : containers) {
            byId.put(container.getModInfo().getModId(), container);
        }
    }

    /**
     * This stub gives an empty list before install; FML's ModList.get() gives null until its mod
     * list exists.
     */
    public static ModList get() {
        return current;
    }

    /** host side: installs the loaded mods (their containers, in load order). */
    public static void install(List<? extends ModContainer> containers) {
        current = new ModList(containers);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(byId.get(modId));
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>(byId.size());
        for (ModContainer container : byId.values()) {
            mods.add(container.getModInfo());
        }
        return List.copyOf(mods);
    }
}
