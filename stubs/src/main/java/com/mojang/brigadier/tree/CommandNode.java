// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** One node of the command tree: its children, the command it runs and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** host side: the literal word or the argument name. */
    public abstract String getName();

    /** host side: the command run when the typed line ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** host side: whether the source passes this node's requires() check. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** host side: the children, literals before arguments (a matching literal wins over an argument). */
    public List<CommandNode<S>> getChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>(children.values());
        ordered.sort(Comparator.comparing(child -> child instanceof ArgumentCommandNode));
        return ordered;
    }

    /** host side: adds a child; a child with the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        // Brigadier throws when the child is a RootCommandNode; this stub adds it.
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.children.values()) {
            existing.addChild(grandchild);
        }
    }

    /**
     * host side: tries to read this node at the reader's cursor. Returns false when the text there is not
     * this node; an argument whose text is malformed throws. On success the cursor is after the node's text
     * and an argument's value is put into {@code arguments}.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** host side: completions of this node for the text from the builder's start to the end of the line. */
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder);
}
