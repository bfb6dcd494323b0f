// Stand-in for NeoForge 21.1 (AddPackFindersEvent): only what MelvaVo calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus, once per pack type, so mods can add pack sources to that type's repository. */
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<RepositorySource> sources = new ArrayList<>();

    /** host side */
    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public void addRepositorySource(RepositorySource source) {
        // This only collects the source, where NeoForge passes it straight to the repository.
        synchronized (sources) {
            sources.add(source);
        }
    }

    public PackType getPackType() {
        return packType;
    }

    /** host side: the sources added, in order (the launcher adds them to the repository of this pack type). */
    public List<RepositorySource> getRepositorySources() {
        synchronized (sources) {
            return List.copyOf(sources);
        }
    }
}
