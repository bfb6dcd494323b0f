// Stand-in for Minecraft 1.21.1 (intermediary name class_332 = DrawContext / GuiGraphics): only what MelvaVo calls.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Draws for real with Java2D into an image; gui coordinates are multiplied by the gui scale. */
public class class_332 {
    private final Graphics2D graphics;
    private final int guiScale;
    private final class_4587 pose = new class_4587();
    private final List<DrawnText> drawnText = new ArrayList<>();

    // host side: one frame drawn into the launcher's image
    public class_332(BufferedImage image, int guiScale) {
        this.graphics = image.createGraphics();
        this.guiScale = guiScale;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    // host side: a string drawn this frame, at its gui position (after the pose's translation)
    public record DrawnText(String text, int x, int y, int color) {
    }

    // host side: every string drawn this frame, in drawing order
    public List<DrawnText> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        graphics.setColor(new Color(color, true));
        graphics.fillRect(screenX(left), screenY(top), (Math.max(x1, x2) - left) * guiScale, (Math.max(y1, y2) - top) * guiScale);
    }

    /** drawText: returns the x where the text ends */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        // A null text returns x here; the game returns 0.
        if (text == null) {
            return x;
        }
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000; // as in the game, a colour without alpha is drawn opaque
        }
        drawnText.add(new DrawnText(text, Math.round(x + pose.x()), Math.round(y + pose.y()), color));
        graphics.setFont(font.awtFont().deriveFont(class_327.GUI_SIZE * guiScale));
        int baseline = 8; // gui pixels from the top of the line to the baseline
        if (shadow) {
            int shadowColor = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            graphics.setColor(new Color(shadowColor, true));
            graphics.drawString(text, screenX(x + 1), screenY(y + 1 + baseline));
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, screenX(x), screenY(y + baseline));
        return x + font.method_1727(text) + (shadow ? 1 : 0);
    }

    /** drawText (a wrapped line) */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.text(), x, y, color, shadow);
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return pose;
    }

    private int screenX(float x) {
        return Math.round((x + pose.x()) * guiScale);
    }

    private int screenY(float y) {
        return Math.round((y + pose.y()) * guiScale);
    }
}
