// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The action of a command node; returns the command's result. */
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier also defines SINGLE_SUCCESS here; this stub does not.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
