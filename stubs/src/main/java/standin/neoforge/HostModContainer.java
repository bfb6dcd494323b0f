// Stand-in host (not an FML type): the concrete ModContainer of the stand-in FML 4 / NeoForge 21.1.
package standin.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod with its own mod event bus (null for built-in containers that have no @Mod classes). */
public final class HostModContainer extends ModContainer {
    private final IEventBus eventBus;

    public HostModContainer(IModInfo modInfo, IEventBus eventBus) {
        super(modInfo);
        this.eventBus = eventBus;
    }

    /** The mod's event bus: the launcher passes it to the @Mod constructors and posts the mod-bus events on it. */
    public IEventBus getEventBus() {
        return eventBus;
    }
}
