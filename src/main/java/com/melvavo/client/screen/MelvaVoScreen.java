/*
 * Provides a shared base for the mod's screens: a dark ARGB palette, a layout that resizes with
 * the screen, keyboard and mouse-wheel routing, and text helpers that translate, truncate and wrap
 * strings. The layout methods build on each other: uiMargin feeds workspaceWidth, which feeds
 * workspaceLeft, workspaceRight, compactWidth and the grid helpers, while headerHeight and
 * footerHeight bound the content area. Subclasses draw by calling drawBackground, the card and
 * badge helpers and drawFooter themselves, because the vanilla background hook is emptied. They
 * opt into keyboard shortcuts by overriding four hooks that return false here. The drawing and
 * button helpers pass their strings through MelvaVoTranslations before measuring or drawing them.
 */
package com.melvavo.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import org.lwjgl.glfw.GLFW;

/**
 * Subclasses supply the screen to return to; a null parent hides the Esc hint in the header.
 */
public abstract class MelvaVoScreen extends class_437 {
    /**
     * Colors are ARGB and fully opaque except PANEL and PANEL_ALT, whose 0xF2 alpha leaves panels
     * slightly translucent.
     */
    protected static final int TEXT = 0xFFE6E6E6;
    protected static final int MUTED = 0xFF9A9A9A;
    protected static final int ACCENT = 0xFF7CC7FF;
    protected static final int ERROR = 0xFFFF6868;
    protected static final int WARNING = 0xFFFFC96B;
    protected static final int INFO = 0xFF8BD7FF;
    protected static final int PANEL = 0xF21A2029;
    protected static final int PANEL_ALT = 0xF2202732;
    protected static final int BORDER = 0xFF344252;
    protected static final int BORDER_SOFT = 0xFF273340;
    protected static final int SUCCESS = 0xFF7ED6A5;
    /**
     * MARGIN, HEADER_HEIGHT and FOOTER_HEIGHT are the large-screen sizes; uiMargin, headerHeight
     * and footerHeight swap in smaller values on small screens.
     */
    protected static final int MARGIN = 12;
    protected static final int HEADER_HEIGHT = 34;
    protected static final int FOOTER_HEIGHT = 30;
    protected static final int GAP = 6;
    protected static final int ROW_HEIGHT = 23;

    protected final class_437 parent;

    protected MelvaVoScreen(class_2561 title, class_437 parent) {
        // The title is flattened to its plain string and looked up again as English text, so any
        // styling on the passed component is lost.
        super(MelvaVoTranslations.component(title.getString()));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        // Closing switches back to the parent screen; nothing happens while field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Vanilla background is suppressed; drawBackground paints this screen's backdrop.
    }

    /**
     * Paints the full-screen backdrop, a header band with a one-pixel bottom rule, and the title
     * with an optional Esc hint at the right.
     */
    protected void drawBackground(class_332 graphics) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0E1217);
        int headerHeight = headerHeight();
        graphics.method_25294(0, 0, this.field_22789, headerHeight, 0xFF151B22);
        graphics.method_25294(0, headerHeight - 1, this.field_22789, headerHeight, BORDER_SOFT);
        int left = workspaceLeft();
        // 9 is the font's line height
        int titleY = Math.max(8, (headerHeight - 9) / 2);
        String back = this.parent == null ? "" : tr("Esc  Back");
        int backWidth = back.isBlank() ? 0 : this.field_22793.method_1727(back);
        // The title gets the workspace width minus the hint and 16 pixels of spacing, but at least
        // 40; a 960 workspace with a 60-pixel hint leaves 884.
        int titleMaxWidth = Math.max(40, workspaceWidth() - (backWidth == 0 ? 0 : backWidth + 16));
        // With a 34-pixel header the title sits at y 12, since (34 - 9) / 2 = 12; with a 30-pixel
        // header it sits at y 10.
        graphics.method_51433(this.field_22793, fit(this.field_22785.getString(), titleMaxWidth), left, titleY, ACCENT, true);
        // When the title's budget is under 90 pixels, the hint is dropped so it does not crowd the
        // title.
        if (!back.isBlank() && titleMaxWidth >= 90) {
            graphics.method_51433(this.field_22793, back, workspaceRight() - backWidth, titleY, MUTED, false);
        }
    }

    /**
     * Width is raised to at least 24 and height is fixed at 20. The label is translated here, so
     * callers pass English source text.
     */
    protected class_4185 addButton(int x, int y, int width, String label, Runnable action) {
        return method_37063(new CompatButton(x, y, Math.max(24, width), 20,
                MelvaVoTranslations.component(label), btn -> action.run()));
    }


    protected class_4185 addButton(int x, int y, int width, String label, String tooltip, Runnable action) {
        class_4185 button = addButton(x, y, width, label, action);
        setTooltip(button, tooltip);
        return button;
    }

    protected void setTooltip(class_4185 button, String tooltip) {
        // Null buttons and null or blank tooltips are ignored, so callers can pass optional
        // tooltip text directly.
        if (button != null && tooltip != null && !tooltip.isBlank()) {
            button.method_47400(class_7919.method_47407(MelvaVoTranslations.component(tooltip)));
        }
    }

    protected void setSelected(class_4185 button, boolean selected) {
        // Only CompatButton tracks a selected state; other button types are left as they are.
        if (button instanceof CompatButton compatButton) {
            compatButton.setSelected(selected);
        }
    }

    /**
     * Hook for Ctrl+F; returning true consumes the key, and false lets it fall through to the
     * later checks.
     */
    protected boolean focusPrimarySearch() {
        return false;
    }

    /**
     * Hook for Enter and keypad Enter.
     */
    protected boolean activatePrimarySelection() {
        return false;
    }

    /**
     * Hook for the Up (-1) and Down (+1) arrow keys.
     */
    protected boolean movePrimarySelection(int delta) {
        return false;
    }

    /**
     * Hook for the mouse wheel, with direction -1 or +1 as mapped in method_25401.
     */
    protected boolean scrollContent(int direction) {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY != 0.0) {
            // A positive vertical delta maps to -1 (earlier content) and a negative one to +1.
            // Horizontal-only scrolling skips the hook and goes to the superclass.
            int direction = deltaY > 0.0 ? -1 : 1;
            if (scrollContent(direction)) {
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are checked in the order Ctrl+F, Enter, Up, Down, Escape. Each hook consumes its
        // key only when it returns true.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_F && focusPrimarySearch()) {
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && activatePrimarySelection()) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP && movePrimarySelection(-1)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN && movePrimarySelection(1)) {
            return true;
        }
        // Escape is always consumed and returns to the parent, whatever the hooks report and
        // before the superclass sees the key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Back sits at the right end of the footer row. Unless this is the help screen or the
     * workspace is under 250 pixels, a Help button sits left of it, GAP apart. Only the Back
     * button is returned.
     */
    protected class_4185 addBackButton() {
        int y = footerButtonY();
        int backWidth = compactWidth() ? 54 : 64;
        int backX = workspaceRight() - backWidth;
        if (!(this instanceof HelpScreen) && workspaceWidth() >= 250) {
            int helpWidth = compactWidth() ? 50 : 58;
            int helpX = backX - helpWidth - GAP;
            // The help screen gets this screen as its parent, so leaving it comes back here.
            addButton(helpX, y, helpWidth, "? Help",
                    "Open the in-game guide for this workflow and MelvaVo terminology.",
                    () -> this.field_22787.method_1507(new HelpScreen(this)));
        }
        return addButton(backX, y, backWidth, "Back", "Return to the previous MelvaVo screen.", this::method_25419);
    }

    protected void drawFooter(class_332 graphics) {
        // The footer starts footerHeight above the bottom, but never above the header's lower
        // edge, so the two bands cannot overlap on very short screens.
        int y = Math.max(headerHeight(), this.field_22790 - footerHeight());
        graphics.method_25294(0, y, this.field_22789, this.field_22790, 0xE8171B21);
        graphics.method_25294(0, y, this.field_22789, y + 1, 0xFF2A3543);
    }

    protected void drawCard(class_332 graphics, int left, int top, int right, int bottom, int color) {
        // Empty or inverted rectangles draw nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        graphics.method_25294(left, top, right, bottom, color);
        // The top edge uses the brighter BORDER and the other edges BORDER_SOFT; each edge is one
        // pixel thick and lies inside the rectangle.
        graphics.method_25294(left, top, right, top + 1, BORDER);
        graphics.method_25294(left, bottom - 1, right, bottom, BORDER_SOFT);
        graphics.method_25294(left, top, left + 1, bottom, BORDER_SOFT);
        graphics.method_25294(right - 1, top, right, bottom, BORDER_SOFT);
    }

    protected void drawSectionTitle(class_332 graphics, String title, int x, int y) {
        graphics.method_51433(this.field_22793, tr(title), x, y, ACCENT, true);
    }

    protected void drawKeyValue(class_332 graphics, String label, String value, int x, int y, int valueX, int maxValueWidth) {
        graphics.method_51433(this.field_22793, tr(label), x, y, MUTED, false);
        // The value is fitted to at least 16 pixels, so a tiny or negative budget still shows an
        // ellipsis. The label is never truncated.
        graphics.method_51433(this.field_22793, fit(value, Math.max(16, maxValueWidth)), valueX, y, TEXT, false);
    }

    protected void drawBadge(class_332 graphics, String label, int x, int y, int color) {
        label = tr(label);
        // The badge is the label width plus 10 (6 before the text, 4 after) and 13 tall, with a
        // 2-pixel stripe in the label color on its left.
        int width = this.field_22793.method_1727(label) + 10;
        graphics.method_25294(x, y, x + width, y + 13, 0xD91A2029);
        graphics.method_25294(x, y, x + 2, y + 13, color);
        graphics.method_51433(this.field_22793, label, x + 6, y + 3, color, false);
    }

    protected int workspaceWidth() {
        int margin = uiMargin();
        // Takes the screen width minus both margins, capped at 960 and raised to at least 120. A
        // 1000-pixel screen gives 960, a 200-pixel screen 184, and a 100-pixel screen 120.
        return Math.max(120, Math.min(this.field_22789 - margin * 2, 960));
    }

    protected int workspaceLeft() {
        // Centers the workspace but never starts left of the margin: 1000 wide gives max(12, 20) =
        // 20, and 100 wide gives 8.
        return Math.max(uiMargin(), (this.field_22789 - workspaceWidth()) / 2);
    }

    protected int workspaceRight() {
        // Clamped to the right margin, so when the 120 floor applies the workspace ends at width
        // minus margin; for 100 wide that is 92, not 128.
        return Math.min(this.field_22789 - uiMargin(), workspaceLeft() + workspaceWidth());
    }

    /**
     * Returns the translated text if it fits. Otherwise it returns the longest prefix that fits
     * beside an ellipsis, or an empty string when the ellipsis alone does not fit.
     */
    protected String fit(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        text = tr(text);
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);
        if (ellipsisWidth >= maxWidth) {
            return "";
        }
        int low = 0;
        int high = text.length();
        // Binary search over prefix length. low always holds a length known to fit, and 0 fits
        // because the ellipsis fits. Rounding mid up keeps the loop moving when high is low + 1.
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (this.field_22793.method_1727(text.substring(0, mid)) + ellipsisWidth <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return text.substring(0, low) + ellipsis;
    }

    /**
     * Wraps each newline-separated paragraph greedily by pixel width. Blank input yields one empty
     * line, and widths below 24 are raised to 24.
     */
    protected List<String> wrapText(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of("");
        }
        text = tr(text);
        int width = Math.max(24, maxWidth);
        ArrayList<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n\n" yields "a", "", "".
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isBlank()) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                // A word joins the current line while the joined text still fits; otherwise the
                // line is flushed and the word starts a new one.
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (this.field_22793.method_1727(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (!line.isEmpty()) {
                        out.add(line.toString());
                        line.setLength(0);
                    }
                    if (this.field_22793.method_1727(word) <= width) {
                        line.append(word);
                    } else {
                        // A word wider than the line is cut into pieces with fit. The ellipsis is
                        // stripped, keeping at least one character, and one character is taken
                        // when fit returns nothing, so each pass shortens remaining.
                        String remaining = word;
                        while (!remaining.isEmpty()) {
                            String part = fit(remaining, width);
                            if (part.endsWith("...")) {
                                part = part.substring(0, Math.max(1, part.length() - 3));
                            }
                            if (part.isEmpty()) {
                                part = remaining.substring(0, 1);
                            }
                            out.add(part);
                            remaining = remaining.substring(Math.min(part.length(), remaining.length()));
                        }
                    }
                }
            }
            if (!line.isEmpty()) {
                out.add(line.toString());
            }
        }
        return List.copyOf(out);
    }

    /**
     * Returns the y just below the last line drawn, so callers can stack more content. Blank text
     * still advances one line.
     */
    protected int drawWrappedText(class_332 graphics, String text, int x, int y, int maxWidth,
                                  int color, boolean shadow, int lineHeight) {
        int step = Math.max(1, lineHeight);
        for (String line : wrapText(text, maxWidth)) {
            graphics.method_51433(this.field_22793, line, x, y, color, shadow);
            y += step;
        }
        return y;
    }

    protected List<String> wrapLines(List<String> values, int maxWidth) {
        // Each entry is wrapped separately, and a blank entry still contributes one empty line.
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        ArrayList<String> out = new ArrayList<>();
        for (String value : values) {
            out.addAll(wrapText(value, maxWidth));
        }
        return List.copyOf(out);
    }

    protected static String tr(String source) {
        return MelvaVoTranslations.text(source);
    }

    /**
     * Moves the first visible row by direction, clamped between 0 and the last start that fills a
     * page. With total 50 and pageSize 10, maxStart is 40, so offset 40 plus 1 stays 40.
     */
    protected static int scrollOffset(int offset, int total, int pageSize, int direction) {
        int maxStart = Math.max(0, total - Math.max(1, pageSize));
        return Math.max(0, Math.min(maxStart, offset + direction));
    }

    protected int contentWidth() {
        return workspaceWidth();
    }


    /**
     * Right-aligns muted text in the footer between a reserved left area (136 pixels, 112 when
     * compact) and the addBackButton buttons on the right. That is 130 pixels when Help is shown
     * and 70 for Back alone, using the same test as addBackButton.
     */
    protected void drawFooterInfo(class_332 graphics, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        int left = workspaceLeft() + (compactWidth() ? 112 : 136);
        int right = (this instanceof HelpScreen || workspaceWidth() < 250) ? workspaceRight() - 70 : workspaceRight() - 130;
        int available = right - left;
        // Under 36 pixels of room the text is skipped rather than shrunk to an ellipsis.
        if (available < 36) {
            return;
        }
        String shown = fit(text, available);
        int x = right - this.field_22793.method_1727(shown);
        // x is clamped so the text never starts left of the reserved area. The y offset of 6
        // roughly centers it against the 20-pixel footer buttons.
        graphics.method_51433(this.field_22793, shown, Math.max(left, x), footerButtonY() + 6, MUTED, false);
    }

    protected int uiMargin() {
        // Screens narrower than 300 pixels use an 8-pixel margin.
        return this.field_22789 < 300 ? 8 : MARGIN;
    }

    protected int headerHeight() {
        // Screens shorter than 240 pixels use a 30-pixel header and a 28-pixel footer.
        return this.field_22790 < 240 ? 30 : HEADER_HEIGHT;
    }

    protected int footerHeight() {
        return this.field_22790 < 240 ? 28 : FOOTER_HEIGHT;
    }

    protected int contentTop() {
        return headerHeight() + 8;
    }

    protected int contentBottom() {
        // Content ends 6 pixels above the footer but keeps at least 20 pixels of height on very
        // short screens.
        return Math.max(contentTop() + 20, this.field_22790 - footerHeight() - 6);
    }

    protected int footerButtonY() {
        // Buttons sit 26 pixels above the bottom, leaving a 6-pixel gap under a 20-pixel button,
        // but never higher than 2 pixels below the header.
        return Math.max(headerHeight() + 2, this.field_22790 - 26);
    }

    protected boolean compactWidth() {
        return workspaceWidth() < 360;
    }

    protected boolean compactHeight() {
        return this.field_22790 < 300;
    }

    protected int responsiveColumns(int preferred, int minCellWidth, int gap) {
        // The gap after the last cell is counted as free. A 960 workspace with 200-pixel cells and
        // gap 6 gives 966 / 206 = 4 columns, which is then limited to preferred and kept at least
        // 1.
        int possible = Math.max(1, (workspaceWidth() + gap) / Math.max(1, minCellWidth + gap));
        return Math.max(1, Math.min(preferred, possible));
    }

    protected int gridCellWidth(int columns, int gap) {
        // Splits the workspace evenly after subtracting the gaps between columns, with a minimum
        // of 40: four columns with gap 6 in 960 give (960 - 18) / 4 = 235.
        return Math.max(40, (workspaceWidth() - gap * Math.max(0, columns - 1)) / Math.max(1, columns));
    }

    protected int listPageSize(int top, int rowHeight) {
        return Math.max(1, (contentBottom() - top) / Math.max(1, rowHeight));
    }

    /**
     * Unlike scrollOffset, this clamps to a page boundary. With total 25 and pageSize 10, the last
     * start is ((25 - 1) / 10) * 10 = 20, so offset 35 becomes 20.
     */
    protected static int clampOffset(int offset, int total, int pageSize) {
        if (total <= 0 || pageSize <= 0) {
            return 0;
        }
        int maxStart = Math.max(0, ((total - 1) / pageSize) * pageSize);
        return Math.max(0, Math.min(offset, maxStart));
    }

    /**
     * Gives a one-based inclusive range; offset 20, total 25 and pageSize 10 give "21-25 / 25".
     */
    protected static String pageLabel(int offset, int total, int pageSize) {
        if (total <= 0) {
            return "0 / 0";
        }
        int start = Math.min(total, offset + 1);
        int end = Math.min(total, offset + Math.max(1, pageSize));
        return start + "-" + end + " / " + total;
    }

    /**
     * Cuts by character count, not pixels: a 15-character value with maxChars 10 becomes its first
     * 7 characters plus "...".
     */
    protected static String clip(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxChars ? value
                : value.substring(0, Math.max(0, maxChars - 3)) + "...";
    }
}
