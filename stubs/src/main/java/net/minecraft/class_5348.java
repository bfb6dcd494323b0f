// Stand-in for Minecraft 1.21.1 (intermediary name class_5348 = StringVisitable / FormattedText): only what MelvaVo calls.
package net.minecraft;

public interface class_5348 {
    /** The plain text (what the text renderer wraps). */
    String getString();
}
