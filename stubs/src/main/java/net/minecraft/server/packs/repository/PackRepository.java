// Stand-in for Minecraft 1.21.1 (Mojang name PackRepository; intermediary twin class_3283): only what MelvaVo calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The available packs (found by the repository sources) and the selected ones, lowest priority first. */
public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    /** host side */
    public PackRepository() {
    }

    /** host side: adds a source; its packs appear at the next {@link #reload()}. */
    public synchronized void addSource(RepositorySource source) {
        sources.add(source);
    }

    /** host side: the sources, in the order they were added. */
    public synchronized List<RepositorySource> getSources() {
        return List.copyOf(sources);
    }

    /**
     * host side: asks every source for its packs again (a later pack with the same id replaces an earlier one),
     * then keeps the selection of the packs that still exist, plus the required ones.
     */
    public synchronized void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> found.put(pack.getId(), pack));
        }
        available.clear();
        available.putAll(found);
        List<String> keep = new ArrayList<>();
        for (Pack pack : selected) {
            keep.add(pack.getId());
        }
        setSelected(keep);
    }

    /** host side: packs available, in the order found. */
    public synchronized Collection<Pack> getAvailablePacks() {
        return List.copyOf(available.values());
    }

    /** host side: the available pack with this id, or null. */
    public synchronized Pack getPack(String id) {
        return available.get(id);
    }

    /**
     * host side: selects the available packs with these ids, in this order (lowest priority first); unknown ids
     * are ignored. Required packs are always selected: added at the top or the bottom as their selection config says.
     */
    public synchronized void setSelected(Collection<String> ids) {
        Set<String> wanted = new LinkedHashSet<>(ids);
        List<Pack> result = new ArrayList<>();
        for (String id : wanted) {
            Pack pack = available.get(id);
            if (pack != null) {
                result.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.selectionConfig().required() && !result.contains(pack)) {
                // This stub ignores fixedPosition, so a required pack goes straight to the end or
                // the start; Minecraft's Position.insert also steps past packs with a fixed
                // position.
                if (pack.selectionConfig().defaultPosition() == Pack.Position.TOP) {
                    result.add(pack);
                } else {
                    result.add(0, pack);
                }
            }
        }
        selected.clear();
        selected.addAll(result);
    }

    /** host side: the selected packs, lowest priority first. */
    public synchronized List<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    public synchronized Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>(selected.size());
        for (Pack pack : selected) {
            ids.add(pack.getId());
        }
        return List.copyOf(ids);
    }
}
