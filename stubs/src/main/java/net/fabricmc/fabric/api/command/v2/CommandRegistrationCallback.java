// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

/** Fired when the server builds its command tree; listeners add their commands to the dispatcher. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            callbacks -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback callback : callbacks) {
                    callback.register(dispatcher, registryAccess, environment);
                }
            });

    void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess,
            class_2170.class_5364 environment);
}
