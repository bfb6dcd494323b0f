// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier.exceptions;

/** A typed line that does not fit the command tree, with the position where it stopped fitting. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String input;
    private final int cursor;

    /** host side: message, the typed line (may be null) and the position of the error in it. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message followed by the line up to the error, as the game shows it: "... at position 8: melvavo foo<--[HERE]". */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder context = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            context.append("...");
        }
        context.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        // Unlike Brigadier, the text after the error also comes before the marker.
        context.append(input.substring(at)).append("<--[HERE]");
        return message + " at position " + cursor + ": " + context;
    }
}
