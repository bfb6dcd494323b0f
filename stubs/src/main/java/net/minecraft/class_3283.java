// Stand-in for Minecraft 1.21.1 (intermediary name class_3283 = ResourcePackManager / PackRepository): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The packs its sources offer (available, by id) and the selected ones in order, bottom first.
 * The host creates it with its sources, scans it (method_14445) and sets the first selection (setSelected).
 */
public class class_3283 {
    // The sources. MelvaVo's Mixin accessor reads and replaces this field by name.
    private Set<class_3285> field_14227;
    private Map<String, class_3288> available = Map.of();
    private List<class_3288> selected = List.of();

    // host side
    public class_3283(class_3285... sources) {
        this.field_14227 = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(sources)));
    }

    /** scanPacks: asks every source for its packs again; the selection keeps the packs still available. */
    public synchronized void method_14445() {
        Map<String, class_3288> found = new TreeMap<>();
        for (class_3285 source : field_14227) {
            source.method_14453(pack -> found.put(pack.id(), pack));
        }
        available = Collections.unmodifiableMap(found);
        selected = buildSelection(idsOf(selected));
    }

    /** getIds: the available pack ids. */
    public synchronized Collection<String> method_29206() {
        return available.keySet();
    }

    /** getEnabledIds: the selected pack ids, bottom first. */
    public synchronized Collection<String> method_29210() {
        return idsOf(selected);
    }

    /** enable: selects an available pack at its default position; whether the selection changed. */
    public synchronized boolean method_49427(String id) {
        class_3288 pack = available.get(id);
        if (pack == null || idsOf(selected).contains(id)) {
            return false;
        }
        List<class_3288> packs = new ArrayList<>(selected);
        insert(packs, pack);
        selected = List.copyOf(packs);
        return true;
    }

    // host side: selects the available packs with these ids in this order (bottom first); required packs
    // stay selected. Unknown ids are dropped, as in the game.
    public synchronized void setSelected(Collection<String> ids) {
        selected = buildSelection(List.copyOf(ids));
    }

    // host side: the selected packs, bottom first.
    public synchronized List<class_3288> selectedPacks() {
        return selected;
    }

    private List<class_3288> buildSelection(List<String> ids) {
        List<class_3288> packs = new ArrayList<>();
        Set<String> taken = new LinkedHashSet<>();
        for (String id : ids) {
            class_3288 pack = available.get(id);
            if (pack != null && taken.add(id)) {
                packs.add(pack);
            }
        }
        for (class_3288 pack : available.values()) {
            if (pack.selectionConfig().required() && !taken.contains(pack.id())) {
                insert(packs, pack);
            }
        }
        return List.copyOf(packs);
    }

    // TOP goes last, BOTTOM first; a movable pack goes inside the fixed packs already at that end.
    private static void insert(List<class_3288> packs, class_3288 pack) {
        class_9225 config = pack.selectionConfig();
        boolean top = config.defaultPosition() == class_3288.class_3289.field_14280;
        int index = top ? packs.size() : 0;
        if (!config.fixedPosition()) {
            if (top) {
                while (index > 0 && isFixedAt(packs.get(index - 1), class_3288.class_3289.field_14280)) {
                    index--;
                }
            } else {
                while (index < packs.size() && isFixedAt(packs.get(index), class_3288.class_3289.field_14281)) {
                    index++;
                }
            }
        }
        packs.add(index, pack);
    }

    private static boolean isFixedAt(class_3288 pack, class_3288.class_3289 position) {
        return pack.selectionConfig().fixedPosition() && pack.selectionConfig().defaultPosition() == position;
    }

    private static List<String> idsOf(List<class_3288> packs) {
        List<String> ids = new ArrayList<>(packs.size());
        for (class_3288 pack : packs) {
            ids.add(pack.id());
        }
        return Collections.unmodifiableList(ids);
    }
}
