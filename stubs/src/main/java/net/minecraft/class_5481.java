// Stand-in for Minecraft 1.21.1 (intermediary name class_5481 = OrderedText / FormattedCharSequence): only what MelvaVo calls.
package net.minecraft;

/** One laid-out line of text (a result of class_327.method_1728); it keeps its text. */
public interface class_5481 {
    // host side: the line's plain text, read by class_332 when drawing it
    String text();
}
