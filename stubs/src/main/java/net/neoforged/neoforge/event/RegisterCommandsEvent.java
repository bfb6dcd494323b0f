// Stand-in for NeoForge 21.1 (RegisterCommandsEvent): only what MelvaVo calls.
// The dispatcher's source type is the intermediary class_2168 (CommandSourceStack), because MelvaVo's command tree
// is written against the intermediary names on both loaders.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.neoforged.bus.api.Event;

/** Fired on NeoForge.EVENT_BUS when the server builds its command tree. */
public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<class_2168> dispatcher;

    /** host side */
    public RegisterCommandsEvent(CommandDispatcher<class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }
}
