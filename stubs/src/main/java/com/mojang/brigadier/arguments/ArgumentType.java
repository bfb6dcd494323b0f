// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The kind of value an argument node reads from the typed line. */
public interface ArgumentType<T> {
    /** host side: reads the value at the reader's cursor and moves the cursor past it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
