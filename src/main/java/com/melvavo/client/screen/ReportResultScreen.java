/*
 * Shows where a generated report was saved and what it contains, with buttons that open or copy
 * the saved paths. The HTML and JSON paths are fixed when the screen is built, and the folder is
 * derived from them. Each frame draws two panels. The left panel reads file size and modification
 * time from disk on every render. The right panel counts the core's latest diagnostics, splitting
 * current ones from historical ones. Button actions only set `status` and `statusColor`, which the
 * render method draws above the panels on later frames.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticPriority;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ReportResultScreen extends MelvaVoScreen {
    /**
     * The zone is required because `Instant` carries no zone of its own, and year/hour fields
     * cannot be formatted from it without one.
     */
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final Path jsonPath;
    private final Path htmlPath;
    private final Path folder;

    /**
     * An empty status is never drawn (render checks `isBlank`), so `ACCENT` below is not seen
     * until an action replaces both fields.
     */
    private String status = "";
    private int statusColor = ACCENT;

    public ReportResultScreen(final class_437 parent, final Path jsonPath, final Path htmlPath) {
        super(MelvaVoTranslations.component("MelvaVo / Report"), parent);
        // Paths are made absolute and normalized so the displayed and copied text is the full
        // location rather than one relative to the working directory.
        this.jsonPath = jsonPath == null ? null : jsonPath.toAbsolutePath().normalize();
        this.htmlPath = htmlPath == null ? null : htmlPath.toAbsolutePath().normalize();
        // The folder comes from the HTML file's parent, or the JSON file's parent when no HTML
        // path was given; with both null it stays null and folder actions report the path as
        // unavailable.
        final Path source = this.htmlPath != null ? this.htmlPath : this.jsonPath;
        this.folder = source == null ? null : source.getParent();
    }

    @Override
    protected void method_25426() {
        final int left = workspaceLeft();
        final int y1 = contentBottom() - 48;
        final int y2 = contentBottom() - 24;
        final int gap = 6;
        // Worked sizing: if `workspaceRight() - left` is 400 and the width is at least 250,
        // available = max(160, 400-130-6) = 264 and each button is (264-12)/3 = 84 wide. In a
        // cramped workspace the floor of 160 gives (160-12)/3 = 49, raised to 50.
        final int backReserve = workspaceWidth() >= 250 ? 130 : 70;
        final int available = Math.max(160, workspaceRight() - left - backReserve - gap);
        final int buttonWidth = Math.max(50, (available - gap * 2) / 3);

        addButton(left, y1, buttonWidth,
                "Open Folder",
                "Open the folder containing the generated report files.",
                this::openFolder);
        addButton(left + buttonWidth + gap, y1, buttonWidth,
                "Open HTML",
                "Open the human-readable HTML report in the default browser/application.",
                this::openHtml);
        addButton(left + (buttonWidth + gap) * 2, y1, buttonWidth,
                "Findings",
                "Open the current Diagnostics view used to build this report.",
                () -> field_22787.method_1507(new DiagnosticsScreen(this)));
        addButton(left, y2, buttonWidth,
                "Copy Folder",
                "Copy the exact folder where MelvaVo saved the report files.",
                this::copyFolder);
        addButton(left + buttonWidth + gap, y2, buttonWidth,
                "Copy HTML",
                "Copy the full path to the generated HTML report.",
                this::copyHtml);
        addButton(left + (buttonWidth + gap) * 2, y2, buttonWidth,
                "Copy JSON",
                "Copy the full path to the generated JSON report.",
                this::copyJson);
        addBackButton();
    }

    private void openFolder() {
        open(folder, "Opened report folder.", "Could not open folder · path copied.");
    }

    private void openHtml() {
        open(htmlPath, "Opened HTML report.", "Could not open HTML · path copied.");
    }

    /**
     * Checks run in order: a missing client or path gives an error; a path that no longer exists
     * is copied instead of opened; otherwise the open is attempted. Only a `RuntimeException` from
     * the open call leads to the copy fallback.
     */
    private void open(final Path path, final String success, final String fallback) {
        if (field_22787 == null || path == null) {
            status = "Path is unavailable.";
            statusColor = ERROR;
            return;
        }
        if (!Files.exists(path)) {
            field_22787.field_1774.method_1455(path.toString());
            status = "File/folder no longer exists · path copied";
            statusColor = WARNING;
            return;
        }
        try {
            class_156.method_668().method_60932(path);
            status = success;
            statusColor = SUCCESS;
        } catch (final RuntimeException exception) {
            field_22787.field_1774.method_1455(path.toString());
            status = fallback;
            statusColor = WARNING;
        }
    }

    private void copyFolder() {
        copy(folder, "Folder path copied.");
    }

    private void copyHtml() {
        copy(htmlPath, "HTML path copied.");
    }

    private void copyJson() {
        copy(jsonPath, "JSON path copied.");
    }

    /**
     * With no client or no path it returns silently, leaving whatever status was shown before.
     */
    private void copy(final Path path, final String message) {
        if (field_22787 == null || path == null) {
            return;
        }
        field_22787.field_1774.method_1455(path.toString());
        status = message;
        statusColor = SUCCESS;
    }

    @Override
    public void method_25394(final class_332 graphics, final int mouseX, final int mouseY,
            final float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);

        final int left = workspaceLeft();
        final int right = workspaceRight();
        final int top = contentTop();
        // 56 pixels are held back above `contentBottom()` for the two button rows placed at
        // offsets 48 and 24.
        final int bottom = contentBottom() - 56;
        final int gap = 6;
        // The files panel takes three fifths of the width. For a width of 400 the split is at
        // left+240, the left card ends at left+237 and the right card starts at left+243.
        final int split = left + workspaceWidth() * 3 / 5;
        final int leftRight = split - gap / 2;
        final int rightLeft = split + gap / 2;
        drawCard(graphics, left, top, leftRight, bottom, PANEL);
        drawCard(graphics, rightLeft, top, right, bottom, PANEL_ALT);

        renderFilesPanel(graphics, left + 12, top + 12, leftRight - 12, bottom - 10);
        renderSummaryPanel(graphics, rightLeft + 12, top + 12, right - 12, bottom - 10);

        // The status line sits 12 pixels above the content, but never higher than just below the
        // header.
        if (!status.isBlank()) {
            graphics.method_51433(field_22793,
                    fit(status, workspaceWidth() - 12),
                    workspaceLeft(),
                    Math.max(headerHeight() + 1, contentTop() - 12),
                    statusColor,
                    false);
        }
        // The superclass is called last, so its widgets are drawn over the cards.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private void renderFilesPanel(final class_332 graphics, final int x, final int y,
            final int right, final int bottom) {
        final int max = Math.max(40, right - x);
        int currentY = y;
        // Each step first checks that a 9-pixel text line still fits above `bottom`. Drawing stops
        // at the first step that does not fit, so short panels lose their lower content.
        if (!hasLineRoom(currentY, bottom)) return;
        drawSectionTitle(graphics, "Report generated", x, currentY);
        currentY += 18;
        if (!hasLineRoom(currentY, bottom)) return;
        graphics.method_51433(field_22793,
                fit("HTML is for people; JSON is structured data for tools and deeper inspection.", max),
                x, currentY, SUCCESS, false);
        currentY += 18;

        if (!hasLineRoom(currentY, bottom)) return;
        drawSectionTitle(graphics, "Saved location", x, currentY);
        currentY += 15;
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Folder", pathText(folder), x, currentY, right);
        // `sizeText` queries the file system on every frame, so a report deleted while this screen
        // is open shows "size unavailable".
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "HTML", fileText(htmlPath) + " · " + sizeText(htmlPath), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "JSON", fileText(jsonPath) + " · " + sizeText(jsonPath), x, currentY, right);

        currentY += 7;
        // The later blocks use larger thresholds (28, 13, 35) so that each block is drawn whole or
        // not at all, rather than per line.
        if (bottom - currentY >= 28) {
            drawSectionTitle(graphics, "How to find it later", x, currentY);
            currentY += 15;
            graphics.method_51433(field_22793,
                    fit("Default: <Minecraft game folder>/melvavo/reports", max),
                    x, currentY, TEXT, false);
            currentY += 13;
        }
        if (bottom - currentY >= 13) {
            graphics.method_51433(field_22793,
                    fit("For Prism/CurseForge/etc. this is the current instance game folder.", max),
                    x, currentY, MUTED, false);
            currentY += 13;
        }
        if (bottom - currentY >= 13) {
            graphics.method_51433(field_22793,
                    fit("Change it in Settings > Reports or report.directory.", max),
                    x, currentY, MUTED, false);
            currentY += 13;
        }
        if (bottom - currentY >= 35) {
            currentY += 7;
            drawSectionTitle(graphics, "File time", x, currentY);
            currentY += 15;
            // The time shown is the last-modified time of the HTML file, or of the JSON file when
            // there is no HTML path, read again each frame.
            graphics.method_51433(field_22793, fit("Generated: " + generatedTime(), max), x, currentY,
                    MUTED, false);
        }
    }

    private void renderSummaryPanel(final class_332 graphics, final int x, final int y,
            final int right, final int bottom) {
        final int max = Math.max(40, right - x);
        int currentY = y;
        if (!hasLineRoom(currentY, bottom)) return;
        drawSectionTitle(graphics, "Report contents", x, currentY);
        currentY += 18;

        final ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        final List<Diagnostic> diagnostics = MelvaVoRuntime.core().latestDiagnostics().all();
        // Example: with five diagnostics where one has category "Crash", historical is 1 and
        // current holds four. If one of those is INFO, attention is 3.
        final long historical = diagnostics.stream().filter(ReportResultScreen::isHistorical).count();
        final List<Diagnostic> current = diagnostics.stream().filter(d -> !isHistorical(d)).toList();
        final long info = current.stream().filter(d -> d.priority() == DiagnosticPriority.INFO).count();
        // Every priority other than `INFO` counts as needing attention. The `max` keeps the value
        // from going below zero.
        final long attention = Math.max(0L, current.size() - info);
        // Diagnostics without an occurrence add zero to this sum; a missing affected-target count
        // likewise adds zero to the next one.
        final int occurrences = current.stream()
                .mapToInt(d -> d.occurrence() == null ? 0 : d.occurrence().count())
                .sum();
        final int affected = current.stream().mapToInt(d ->
                d.occurrence() != null && d.occurrence().affectedTargetCount() != null
                        ? d.occurrence().affectedTargetCount()
                        : 0).sum();

        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Current findings", Integer.toString(current.size()), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Needs attention", Long.toString(attention), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Informational", Long.toString(info), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Historical", Long.toString(historical), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Occurrences", Integer.toString(occurrences), x, currentY, right);
        if (hasLineRoom(currentY, bottom)) currentY = drawLine(graphics, "Affected targets", Integer.toString(affected), x, currentY, right);

        // This block needs both a snapshot and more than 52 pixels left. Its four lines are then
        // drawn without further per-line checks.
        if (snapshot != null && bottom - currentY > 52) {
            currentY += 8;
            drawSectionTitle(graphics, "Snapshot", x, currentY);
            currentY += 15;
            currentY = drawLine(graphics, "Minecraft", snapshot.minecraftVersion(), x, currentY, right);
            currentY = drawLine(graphics, "Mods", Integer.toString(snapshot.mods().size()), x, currentY, right);
            currentY = drawLine(graphics, "Pack", shortFingerprint(snapshot.packFingerprint()), x, currentY, right);
            currentY = drawLine(graphics, "Scan", MelvaVoRuntime.core().lastScanUsedCache() ? "cache" : "fresh", x, currentY, right);
        }
        if (bottom - currentY > 28) {
            currentY += 8;
            graphics.method_51433(field_22793,
                    fit("The HTML report uses the same Priority, Signal, Current/Historical and affected-target terminology as the in-game Diagnostics screen.", max),
                    x, currentY, INFO, false);
        }
    }

    /**
     * The value is limited to half the width (at least 20) and right-aligned, but starts no
     * further left than x+24. The key gets the space before it minus an 8-pixel gap. Example: x=0,
     * right=200, value 60 wide gives valueX=140 and keyMax=132. Returns the y for the next row, 13
     * pixels lower.
     */
    private int drawLine(final class_332 graphics, final String key, final String value,
            final int x, final int y, final int right) {
        final int available = Math.max(40, right - x);
        final String shownValue = fit(value, Math.max(20, available / 2));
        final int valueWidth = field_22793.method_1727(shownValue);
        final int valueX = Math.max(x + 24, right - valueWidth);
        final int keyMax = Math.max(20, valueX - x - 8);
        graphics.method_51433(field_22793, fit(key, keyMax), x, y, MUTED, false);
        graphics.method_51433(field_22793, shownValue, valueX, y, TEXT, false);
        return y + 13;
    }

    private static boolean hasLineRoom(final int y, final int bottom) {
        return y + 9 <= bottom;
    }

    private String generatedTime() {
        final Path path = htmlPath != null ? htmlPath : jsonPath;
        if (path == null) return "unavailable";
        try {
            return LOCAL_TIME.format(Files.getLastModifiedTime(path).toInstant());
        } catch (final IOException ignored) {
            return "unavailable";
        }
    }

    /**
     * `Locale.ROOT` keeps a dot as the decimal separator. Examples: 1536 bytes gives "1.5 KiB" and
     * 3145728 bytes gives "3.00 MiB". A null path reads "unavailable", while a read failure reads
     * "size unavailable".
     */
    private static String sizeText(final Path path) {
        if (path == null) return "unavailable";
        try {
            final long bytes = Files.size(path);
            if (bytes < 1024L) return bytes + " B";
            final double kib = bytes / 1024.0;
            if (kib < 1024.0) return String.format(Locale.ROOT, "%.1f KiB", kib);
            return String.format(Locale.ROOT, "%.2f MiB", kib / 1024.0);
        } catch (final IOException ignored) {
            return "size unavailable";
        }
    }

    /**
     * Matching ignores case. A diagnostic is historical when its category is exactly "crash", its
     * category starts with "historical", or its id starts with "crash:". Null fields become empty
     * strings and so never match.
     */
    private static boolean isHistorical(final Diagnostic diagnostic) {
        final String category = diagnostic.category() == null
                ? ""
                : diagnostic.category().toLowerCase(Locale.ROOT);
        final String id = diagnostic.id() == null
                ? ""
                : diagnostic.id().toLowerCase(Locale.ROOT);
        return "crash".equals(category) || category.startsWith("historical") || id.startsWith("crash:");
    }

    private static String shortFingerprint(final String value) {
        if (value == null || value.isBlank()) return "unavailable";
        // Values longer than 12 characters are cut to their first 12; shorter ones are shown
        // whole.
        return value.length() <= 12 ? value : value.substring(0, 12);
    }

    private static String pathText(final Path path) {
        return path == null ? "unavailable" : path.toString();
    }

    private static String fileText(final Path path) {
        // `getFileName` is null for a root path, which is shown as "unavailable" like a null path.
        return path == null || path.getFileName() == null ? "unavailable" : path.getFileName().toString();
    }
}
