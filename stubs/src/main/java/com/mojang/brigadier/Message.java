// Stand-in for Brigadier (the command library of Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package com.mojang.brigadier;

/** A text a command can show (Minecraft's text type implements it). */
public interface Message {
    String getString();
}
