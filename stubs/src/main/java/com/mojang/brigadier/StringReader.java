// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier;

/** A cursor over a typed command line, used by the argument types to read their value. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space (or the end of the line) and leaves the cursor on that space. */
    public String readWord() {
        // Not in Brigadier; its readUnquotedString also stops at characters such as ':' or '/'.
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads everything that is left on the line. */
    public String readRemaining() {
        String rest = getRemaining();
        cursor = string.length();
        return rest;
    }
}
