// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** host side: a typed line matched against the command tree by CommandDispatcher.parse. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, Command<S> command, CommandSyntaxException exception) {
        this.context = context;
        this.command = command;
        this.exception = exception;
    }

    /** host side: the source and the argument values read so far. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** host side: why the line cannot run (unknown, incomplete or a bad argument), or null when it can. */
    public CommandSyntaxException getException() {
        return exception;
    }

    Command<S> getCommand() {
        return command;
    }
}
