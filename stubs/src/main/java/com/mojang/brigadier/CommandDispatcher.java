// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree of one source type: registers commands, runs a typed line (given without the leading '/')
 * and completes a partly typed one. Words are separated by single spaces; a node whose requires() check fails
 * for the source is treated as if it did not exist.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command";
    private static final String INCORRECT_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** host side: matches the typed line against the tree; see {@link ParseResults#getException()}. */
    public ParseResults<S> parse(String input, S source) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int next = 0;
        while (true) {
            Step<S> step = step(node, input, next, source);
            if (step.child() == null) {
                CommandSyntaxException error = step.error() != null ? step.error()
                        : new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, input, next);
                return new ParseResults<>(new CommandContext<>(source, input, arguments), null, error);
            }
            arguments.putAll(step.values());
            node = step.child();
            if (step.end() >= input.length()) {
                break;
            }
            if (step.end() + 1 >= input.length()) {
                // Only a trailing space is left: nothing follows the separator.
                return new ParseResults<>(new CommandContext<>(source, input, arguments), null,
                        new CommandSyntaxException(INCORRECT_ARGUMENT, input, step.end()));
            }
            next = step.end() + 1;
        }
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        if (node.getCommand() == null) {
            return new ParseResults<>(context, null, new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length()));
        }
        return new ParseResults<>(context, node.getCommand(), null);
    }

    /** Runs the command of the node the typed line ends at and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        if (parse.getException() != null) {
            throw parse.getException();
        }
        return parse.getCommand().run(parse.getContext());
    }

    /**
     * Completions for a partly typed line: the words followed by a space are matched against the tree, then
     * every usable child of the node reached completes the last (unfinished) word: a literal when it starts
     * with that word, an argument through its suggests() provider.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String partialInput, S source) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int next = 0;
        while (true) {
            Step<S> step = step(node, partialInput, next, source);
            if (step.child() == null || step.end() >= partialInput.length()) {
                break;
            }
            arguments.putAll(step.values());
            node = step.child();
            next = step.end() + 1;
        }
        CommandContext<S> context = new CommandContext<>(source, partialInput, arguments);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(partialInput, next)));
            }
        }
        if (futures.isEmpty()) {
            return new SuggestionsBuilder(partialInput, next).buildFuture();
        }
        // Brigadier's own method takes a ParseResults; this stub takes the raw line and the
        // source.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(done -> Suggestions.merge(partialInput,
                        futures.stream().map(CompletableFuture::join).toList()));
    }

    /** The first usable child of {@code node} that reads the text at {@code next}, or the first argument error. */
    private Step<S> step(CommandNode<S> node, String input, int next, S source) {
        CommandSyntaxException error = null;
        // Takes the first child that reads; Brigadier prefers a matching literal, otherwise it
        // weighs all argument children.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(next);
            Map<String, Object> values = new HashMap<>();
            try {
                if (child.parse(reader, values)) {
                    return new Step<>(child, reader.getCursor(), values, null);
                }
            } catch (CommandSyntaxException e) {
                // Keeps the first error; Brigadier rethrows a child's error only when exactly one
                // child failed.
                if (error == null) {
                    error = e;
                }
            }
        }
        return new Step<>(null, next, Map.of(), error);
    }

    private record Step<S>(CommandNode<S> child, int end, Map<String, Object> values, CommandSyntaxException error) {
    }
}
