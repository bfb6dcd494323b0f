// Stand-in for Minecraft 1.21.1 (intermediary name class_327 = TextRenderer / Font): only what MelvaVo calls.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Measures text with a fixed monospaced java.awt.Font: one glyph advance is 6 gui pixels, a line is 9. */
public class class_327 {
    // host side: the font's size in gui pixels (a monospaced glyph of this size advances 6 pixels)
    static final float GUI_SIZE = 10f;
    /** fontHeight: the line height in gui pixels */
    public final int field_2000 = 9;
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(GUI_SIZE);
    private final FontMetrics metrics;

    // host side: the launcher creates the client's one text renderer
    public class_327() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = graphics.getFontMetrics(font);
        graphics.dispose();
    }

    // host side: the java.awt.Font at gui size, for class_332 to draw with
    Font awtFont() {
        return font;
    }

    /** getWidth */
    public int method_1727(String text) {
        // Measured with AWT metrics; the game sums the advances of its own glyphs.
        return text == null ? 0 : metrics.stringWidth(text);
    }

    /** trimToWidth: the longest start of the text that fits into maxWidth */
    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /** wrapLines: word-wraps the text into lines no wider than maxWidth (a too-long word is cut) */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (method_1727(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    add(lines, line.toString());
                }
                String rest = word;
                while (method_1727(rest) > maxWidth) {
                    String part = method_27523(rest, maxWidth);
                    if (part.isEmpty()) {
                        part = rest.substring(0, 1);
                    }
                    add(lines, part);
                    rest = rest.substring(part.length());
                }
                line.setLength(0);
                line.append(rest);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<class_5481> lines, String line) {
        lines.add(() -> line);
    }
}
