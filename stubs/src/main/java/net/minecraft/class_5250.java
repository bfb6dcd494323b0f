// Stand-in for Minecraft 1.21.1 (intermediary name class_5250 = MutableText / MutableComponent): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A text: its own string, the texts appended to it, and its formatting. */
public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private final List<class_124> formatting = new ArrayList<>();

    class_5250(String text) {
        this.text = text == null ? "" : text;
    }

    /** append */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 format) {
        if (format != null && !formatting.contains(format)) {
            if (format.colorValue() != null) {
                formatting.removeIf(f -> f.colorValue() != null); // one colour at a time
            }
            formatting.add(format);
        }
        return this;
    }

    /** formatted (several) */
    public class_5250 method_27695(class_124... formats) {
        for (class_124 format : formats) {
            method_27692(format);
        }
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    // host side: the text's own string (without the siblings)
    public String text() {
        return text;
    }

    // host side: the appended texts, in order
    public List<class_2561> siblings() {
        return Collections.unmodifiableList(siblings);
    }

    // host side: the formatting applied to this text
    public List<class_124> formatting() {
        return Collections.unmodifiableList(formatting);
    }
}
