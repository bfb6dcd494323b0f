/*
 * Overview screen built on a stage that keeps the 900:468 design ratio. A row of four action
 * buttons sits at its top, a two-row module grid at its bottom, and a drawn dashboard in the band
 * between them. method_25426 runs updateStageLayout first, and the button positions and
 * method_25394 both read the geometry fields it sets. method_25394 clears dashboardLinks and the
 * drawing helpers add back a clickable rectangle for each metric, badge and the Static/Live row.
 * method_25402 tests those rectangles before passing the click to the superclass. Scan and Report
 * go through ClientCoreTaskRunner.submit, with operationBusy blocking overlap and status holding
 * the line drawn above the stage.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.search.SearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Overview screen. It views the current snapshot and diagnostics; Scan or Report may be run
 * explicitly here.
 */
public final class MelvaVoOverviewScreen extends MelvaVoScreen {
    /**
     * Used only as a ratio when sizing the stage, never as pixel sizes.
     */
    private static final int DESIGN_WIDTH = 900;
    private static final int DESIGN_HEIGHT = 468;
    private static final int ACTION_COLUMNS = 4;
    private static final int MODULE_COLUMNS = 4;
    private static final int MODULE_ROWS = 2;

    /**
     * An empty value means nothing is drawn. method_25394 picks the error colour only when the
     * text starts with "Scan failed" or "Report failed", so those prefixes must stay in step with
     * the failure callbacks.
     */
    private String status = "";
    /**
     * Set before each submit and cleared in both the success and failure callbacks. Scan and
     * Report share this one flag, so neither can start while the other is running.
     */
    private boolean operationBusy;

    /**
     * Written by updateStageLayout and still zero before its first call. workspaceWidth and
     * workspaceLeft fall back to the superclass while stageWidth is 0.
     */
    private int stageLeft;
    private int stageTop;
    private int stageWidth;
    private int stageHeight;
    /**
     * The vertical band between the action row and the module grid, where the dashboard cards are
     * drawn.
     */
    private int dashboardTop;
    private int dashboardBottom;
    private int moduleGridTop;

    /**
     * Rebuilt on every method_25394 call, so it holds only the rectangles from the last drawing
     * pass.
     */
    private final List<DashboardLink> dashboardLinks = new ArrayList<>();

    public MelvaVoOverviewScreen(class_437 parent) {
        super(MelvaVoTranslations.component("MelvaVo / Overview"), parent);
    }

    @Override
    protected void method_25426() {
        // Must run first, because every button position below reads the stage fields it sets.
        updateStageLayout();

        int actionCols = ACTION_COLUMNS;
        // Matches the gap rule in updateStageLayout: 4 px below a 520-px stage, 6 px otherwise.
        int buttonGap = stageWidth < 520 ? 4 : 6;
        int actionY = stageTop;

        int actionCellWidth = fixedGridCellWidth(actionCols, buttonGap);
        String[] actionLabels = {"Scan", "Report", "Search", "Diagnostics"};
        // These arrays are parallel by index and the loop runs to actionLabels.length, so a label,
        // tooltip and runner must be added or removed together.
        String[] actionTooltips = {
                "Refresh the current snapshot plus static and runtime/crash diagnostics. Read-only.",
                "Export the current completed Scan to HTML + JSON and show the exact save folder. No hidden rescan.",
                "Browse mods, items, recipes, tags, resources and findings.",
                "Open the findings list with filters for priority and signal severity."
        };
        Runnable[] actionRunners = {
                this::runScan,
                this::generateReport,
                () -> field_22787.method_1507(new GlobalSearchScreen(this)),
                () -> field_22787.method_1507(new DiagnosticsScreen(this))
        };
        for (int i = 0; i < actionLabels.length; i++) {
            // Example: with a 900-px stage and a 6-px gap, each cell is (900 - 18) / 4 = 220 px
            // wide, so button 2 starts at stageLeft + 452.
            addButton(stageLeft + i * (actionCellWidth + buttonGap), actionY, actionCellWidth, actionLabels[i], actionTooltips[i], actionRunners[i]);
        }

        // Eight entries exactly fill the MODULE_COLUMNS × MODULE_ROWS grid that updateStageLayout
        // reserves at the stage bottom. Keep the count within that product.
        List<NavAction> modules = List.of(
                new NavAction("Graph", "Explore required/optional dependencies and dependents between loaded mods.", () -> field_22787.method_1507(new DependencyGraphScreen(this))),
                new NavAction("Simulation", "Estimate removal impact without changing files or runtime state.", () -> field_22787.method_1507(new SimulationScreen(this))),
                new NavAction("Fixes", "Preview, validate and stage supported fix plans. Apply SAFE is the active write path.", () -> field_22787.method_1507(new FixesScreen(this))),
                new NavAction("Runtime", "Inspect grouped runtime events, crash evidence and performance observations.", () -> field_22787.method_1507(new RuntimeScreen(this))),
                new NavAction("Changes", "View persisted MelvaVo-generated changes and their Scan verification; pack comparisons are separate.", () -> field_22787.method_1507(new ChangesScreen(this))),
                new NavAction("Settings", "Edit the main MelvaVo options stored under config/melvavo.", () -> field_22787.method_1507(new SettingsScreen(this))),
                new NavAction("Server API", "View server-authoritative MelvaVo data when connected to a supported server.", () -> field_22787.method_1507(new NetworkApiScreen(this))),
                new NavAction("Help", "Open the task-oriented in-game guide and terminology reference.", () -> field_22787.method_1507(new HelpScreen(this)))
        );
        int bottomCols = MODULE_COLUMNS;
        int bottomCellWidth = fixedGridCellWidth(bottomCols, buttonGap);
        for (int i = 0; i < modules.size(); i++) {
            int col = i % bottomCols;
            int row = i / bottomCols;
            NavAction module = modules.get(i);
            // The 24-px row pitch equals moduleHeight 20 plus moduleGap 4 in updateStageLayout, so
            // the rows line up with moduleGridTop.
            addButton(stageLeft + col * (bottomCellWidth + buttonGap), moduleGridTop + row * 24, bottomCellWidth, module.label(), module.tooltip(), module.action());
        }
    }

    /**
     * Fits the stage into the area below the header. The width comes from the height at the design
     * ratio, capped by the available width. The module grid is then anchored to the stage bottom,
     * and the dashboard band is whatever remains between the grid and the action row.
     */
    private void updateStageLayout() {
        int horizontalPadding = field_22789 < 520 ? 6 : 12;
        int areaTop = headerHeight() + 8;
        // Keeps the area at least 120 px tall even when the window is shorter.
        int areaBottom = Math.max(areaTop + 120, field_22790 - 8);
        int availableW = Math.max(160, field_22789 - horizontalPadding * 2);
        int availableH = Math.max(120, areaBottom - areaTop);

        // Keep the stage at the design aspect ratio, shrinking to whichever dimension is tighter.
        int scaledByHeight = Math.max(160, availableH * DESIGN_WIDTH / DESIGN_HEIGHT);
        // Example: with availableW 976 and availableH 300, scaledByHeight = 270000 / 468 = 576.
        // The width becomes min(976, 576) = 576 and the height 576 × 468 / 900 = 299, which fits.
        stageWidth = Math.max(160, Math.min(availableW, scaledByHeight));
        stageHeight = Math.max(120, stageWidth * DESIGN_HEIGHT / DESIGN_WIDTH);
        // Guards the height against exceeding availableH. When clamped, the width is recomputed
        // from the new height.
        if (stageHeight > availableH) {
            stageHeight = availableH;
            stageWidth = Math.max(160, stageHeight * DESIGN_WIDTH / DESIGN_HEIGHT);
        }
        stageLeft = (field_22789 - stageWidth) / 2;
        stageTop = areaTop;

        int gap = stageWidth < 520 ? 4 : 6;
        int actionHeight = 20;
        int moduleRows = MODULE_ROWS;
        int moduleHeight = 20;
        int moduleGap = 4;
        int actionRowGap = stageHeight < 300 ? 6 : 10;
        // Anchors the two module rows to the stage bottom: stageTop + stageHeight - 44. A 299-px
        // stage puts the grid at stageTop + 255.
        moduleGridTop = stageTop + stageHeight - moduleRows * moduleHeight - (moduleRows - 1) * moduleGap;
        int actionY = stageTop;
        // Continuing the example (gap 6 because the height is at least 300 is false), the
        // dashboard runs from stageTop + 26 to stageTop + 249.
        int contentTop = actionY + actionHeight + actionRowGap;
        int contentBottom = moduleGridTop - actionRowGap;
        dashboardTop = contentTop;
        dashboardBottom = contentBottom;
    }

    private int fixedGridCellWidth(int columns, int gap) {
        // Splits the stage width minus the gaps evenly, with a 24-px floor per cell.
        return Math.max(24, (stageWidth - gap * (columns - 1)) / columns);
    }

    @Override
    protected int workspaceWidth() {
        return stageWidth > 0 ? stageWidth : super.workspaceWidth();
    }

    @Override
    protected int workspaceLeft() {
        return stageWidth > 0 ? stageLeft : super.workspaceLeft();
    }

    private void runScan() {
        if (operationBusy) {
            return;
        }
        operationBusy = true;
        status = "Scanning...";
        // The first lambda scans and returns the core. The second handles success and the third
        // handles failure. Both callbacks clear operationBusy.
        ClientCoreTaskRunner.submit(field_22787, () -> {
            MelvaVoRuntime.core().scan();
            return MelvaVoRuntime.core();
        }, scannedCore -> {
            operationBusy = false;
            // Builds a one-line summary: static, runtime/live and total counts, plus the coverage
            // reason count when partial and a cache or fresh marker.
            int diagnostics = scannedCore.latestDiagnostics().size();
            int staticCount = scannedCore.latestStaticFindingCount();
            int runtimeCount = scannedCore.latestRuntimeLiveFindingCount();
            boolean partial = scannedCore.lastScanPartial();
            int reasonCount = partial ? scannedCore.lastScanPartialReasons().size() : 0;
            status = (partial ? "Scan PARTIAL" : "Scan COMPLETE")
                    + " \u00b7 Static " + staticCount
                    + " \u00b7 Runtime/live " + runtimeCount
                    + " \u00b7 Total " + diagnostics
                    + (partial ? " \u00b7 coverage reasons " + reasonCount : "")
                    + (scannedCore.lastScanUsedCache() ? " \u00b7 cache" : " \u00b7 fresh");
        }, throwable -> {
            operationBusy = false;
            status = "Scan failed: " + safeMessage(throwable);
            MelvaVoLog.LOGGER.error("Client scan failed", throwable);
        });
    }

    private void generateReport() {
        if (operationBusy) {
            return;
        }
        operationBusy = true;
        status = "Generating report...";
        ClientCoreTaskRunner.submit(field_22787, () -> {
            try {
                return MelvaVoRuntime.core().writeLatestReports();
            } catch (IOException exception) {
                // IOException is checked, so it is wrapped in the unchecked CompletionException to
                // leave the supplier lambda.
                throw new CompletionException(exception);
            }
        }, pair -> {
            operationBusy = false;
            // Clears the status before opening ReportResultScreen with the json and html values
            // from the result.
            status = "";
            field_22787.method_1507(new ReportResultScreen(this, pair.json(), pair.html()));
        }, throwable -> {
            operationBusy = false;
            status = "Report failed: " + safeMessage(throwable);
            MelvaVoLog.LOGGER.error("Client report generation failed", throwable);
        });
    }

    /**
     * Returns "unknown error" for a null throwable, the class's simple name when the message is
     * null or blank, and otherwise the message itself.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? "" : throwable.getMessage();
        return message == null || message.isBlank() ? (throwable == null ? "unknown error" : throwable.getClass().getSimpleName()) : message;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        // Draws the background, then the dashboard, then the status line, and calls super last.
        drawBackground(graphics);
        int drawLeft = stageLeft;
        int drawRight = stageLeft + stageWidth;

        MelvaVoCore core = MelvaVoRuntime.core();
        ModpackSnapshot snapshot = core.latestSnapshot();
        // When there is no snapshot the list stays empty, so every click goes straight to the
        // superclass.
        dashboardLinks.clear();

        if (snapshot == null) {
            drawCard(graphics, drawLeft, dashboardTop, drawRight, dashboardBottom, PANEL);
            int pad = stageWidth < 520 ? 8 : 14;
            drawSectionTitle(graphics, "No scan data", drawLeft + pad, dashboardTop + pad);
            graphics.method_51433(field_22793, fit("Run Scan to build the current modpack snapshot and diagnostics.", stageWidth - pad * 2), drawLeft + pad, dashboardTop + pad + 20, MUTED, false);
        } else {
            renderDashboard(graphics, core, snapshot, drawLeft, dashboardTop, drawRight, dashboardBottom, mouseX, mouseY);
        }

        if (!status.isBlank()) {
            int color = status.startsWith("Scan failed") || status.startsWith("Report failed")
                    ? ERROR
                    : SUCCESS;
            String shown = fit(status, stageWidth);
            // Places the status 11 px above the stage top, but never above headerHeight() + 1.
            graphics.method_51433(field_22793, shown, drawLeft, Math.max(headerHeight() + 1, stageTop - 11), color, false);
        }
        super.method_25394(graphics, mouseX, mouseY, deltaTicks);
    }

    /**
     * Draws a snapshot card on the left three fifths and a diagnostics card on the right. The band
     * height picks compact spacing: below 190 px is tight and below 150 px is micro. Example: a
     * 223-px band is neither, so padding is 12.
     */
    private void renderDashboard(class_332 graphics, MelvaVoCore core, ModpackSnapshot snapshot, int left, int topY, int right, int bottom, int mouseX, int mouseY) {
        int availableHeight = Math.max(1, bottom - topY);
        boolean tight = availableHeight < 190;
        boolean micro = availableHeight < 150;
        int gap = stageWidth < 520 ? 4 : 8;
        int padding = micro ? 6 : tight ? 8 : 12;
        int total = right - left;
        // Example: a 576-px stage with an 8-px gap splits at left + 345, so the left card ends at
        // left + 341 and the right card starts at left + 349.
        int split = left + total * 3 / 5;
        int leftCardRight = split - gap / 2;
        int rightCardLeft = split + gap / 2;

        drawCard(graphics, left, topY, leftCardRight, bottom, PANEL);
        drawCard(graphics, rightCardLeft, topY, right, bottom, PANEL_ALT);

        int sx = left + padding;
        int sy = topY + padding;
        drawSectionTitle(graphics, "Modpack snapshot", sx, sy);
        sy += micro ? 13 : tight ? 15 : 20;
        int labelW = stageWidth < 520 ? 62 : 92;
        int keyValueValueW = leftCardRight - (sx + labelW) - padding;
        drawKeyValue(graphics, "Minecraft", snapshot.minecraftVersion(), sx, sy, sx + labelW, keyValueValueW);
        sy += micro ? 11 : tight ? 12 : 15;
        drawKeyValue(graphics, "Loader", snapshot.loader() + " " + snapshot.loaderVersion(), sx, sy, sx + labelW, keyValueValueW);
        sy += micro ? 12 : tight ? 14 : 20;

        int metricLeft = sx;
        // Example: a 341-px left card with 12-px padding gives metricWidth 317 and, with a 14-px
        // gap, columns 151 px wide. The second column still stretches to the card edge minus
        // padding.
        int metricWidth = Math.max(80, (leftCardRight - left - padding * 2));
        int metricColumnGap = stageWidth < 520 ? 10 : 14;
        int metricColumnW = Math.max(60, (metricWidth - metricColumnGap) / 2);
        int col1X = metricLeft;
        int col2X = metricLeft + metricColumnW + metricColumnGap;
        int col1Right = col1X + metricColumnW;
        int col2Right = leftCardRight - padding;

        int lineH = micro ? 10 : tight ? 12 : 15;
        int contentY = sy;
        int contentRowY = contentY;
        int contentRightColY = contentY;
        // Each drawMetric call returns the next row's y. The fourth return value is not stored, so
        // contentRowY ends at the Resources row's y.
        contentRowY = drawMetric(graphics, col1X, contentRowY, col1Right, "Mods", snapshot.mods().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.MODS)));
        contentRowY = drawMetric(graphics, col1X, contentRowY, col1Right, "Recipes", snapshot.recipes().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.RECIPES)));
        contentRowY = drawMetric(graphics, col1X, contentRowY, col1Right, "Tags", snapshot.tags().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.TAGS)));
        drawMetric(graphics, col1X, contentRowY, col1Right, "Resources", snapshot.resources().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.RESOURCES)));

        contentRightColY = drawMetric(graphics, col2X, contentRightColY, col2Right, "Registry", snapshot.registryEntries().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.REGISTRY)));
        contentRightColY = drawMetric(graphics, col2X, contentRightColY, col2Right, "Loot", snapshot.loot().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.LOOT)));
        contentRightColY = drawMetric(graphics, col2X, contentRightColY, col2Right, "Worldgen", snapshot.worldgen().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.WORLDGEN)));
        drawMetric(graphics, col2X, contentRightColY, col2Right, "Graph", core.latestGraph().nodes().size(), lineH, mouseX, mouseY, () -> field_22787.method_1507(new DependencyGraphScreen(this)));

        // Reserves one 9-px line above the bottom padding. The line is skipped in micro mode or
        // unless it sits more than 4 px below contentRowY.
        int fpStart = bottom - padding - 9;
        if (!micro && fpStart > contentRowY + 4) {
            // Each fingerprint passes through clip with 14 and 12, then the whole line is fit to
            // the left card's inner width.
            String packFingerprint = fit("Pack " + clip(snapshot.packFingerprint(), 14) + " \u00b7 Env "
                    + clip(snapshot.environmentFingerprint(), 12), leftCardRight - sx - padding);
            graphics.method_51433(field_22793, packFingerprint, left + padding, fpStart, MUTED, false);
        }

        // The map may lack a severity, so getOrDefault shows 0 for it.
        Map<DiagnosticSeverity, Integer> counts = core.latestDiagnostics().countsBySeverity();
        int rx = rightCardLeft + padding;
        int ry = topY + padding;
        drawSectionTitle(graphics, "Diagnostics", rx, ry);
        ry += micro ? 15 : tight ? 17 : 22;
        int badgeStep = micro ? 14 : tight ? 15 : 18;
        // Badges stack by badgeStep. CRITICAL and ERROR share the ERROR colour, and each badge
        // opens DiagnosticsScreen filtered to its own severity.
        ry = drawSeverityBadge(graphics, rx, ry, "CRITICAL", counts.getOrDefault(DiagnosticSeverity.CRITICAL, 0), ERROR, right - padding, badgeStep, mouseX, mouseY, () -> field_22787.method_1507(new DiagnosticsScreen(this, DiagnosticSeverity.CRITICAL)));
        ry = drawSeverityBadge(graphics, rx, ry, "ERROR", counts.getOrDefault(DiagnosticSeverity.ERROR, 0), ERROR, right - padding, badgeStep, mouseX, mouseY, () -> field_22787.method_1507(new DiagnosticsScreen(this, DiagnosticSeverity.ERROR)));
        ry = drawSeverityBadge(graphics, rx, ry, "WARNING", counts.getOrDefault(DiagnosticSeverity.WARNING, 0), WARNING, right - padding, badgeStep, mouseX, mouseY, () -> field_22787.method_1507(new DiagnosticsScreen(this, DiagnosticSeverity.WARNING)));
        ry = drawSeverityBadge(graphics, rx, ry, "INFO", counts.getOrDefault(DiagnosticSeverity.INFO, 0), INFO, right - padding, badgeStep, mouseX, mouseY, () -> field_22787.method_1507(new DiagnosticsScreen(this, DiagnosticSeverity.INFO)));

        // The row and its link are added only if its 9-px line fits within bottom - padding + 2.
        if (ry + 9 <= bottom - padding + 2) {
            int staticCount = core.latestStaticFindingCount();
            int runtimeCount = core.latestRuntimeLiveFindingCount();
            boolean hoverSplit = isInside(mouseX, mouseY, rx, ry - 2, right - padding, ry + 9 + 2);
            if (hoverSplit) {
                graphics.method_25294(rx - 2, ry - 2, right - padding + 2, ry + 9 + 2, 0x332F6E94);
            }
            graphics.method_51433(field_22793, tr("Static / Live"), rx, ry, hoverSplit ? ACCENT : MUTED, false);
            String rightString = staticCount + " / " + runtimeCount;
            // Right-aligns the counts against the card's inner right edge.
            graphics.method_51433(field_22793, rightString, right - padding - field_22793.method_1727(rightString), ry, hoverSplit ? ACCENT : TEXT, false);
            dashboardLinks.add(new DashboardLink(rx, ry - 2, right - padding, ry + 9 + 2, () -> field_22787.method_1507(new DiagnosticsScreen(this))));
        }
    }

    /**
     * Puts the label on the left and right-aligns the number, never placing the number left of x +
     * 8. The label is fit to the remaining width, at least 20 px. The 2-px-padded hover box is
     * also registered as the link, so the hover area and click area match. Returns y + step.
     */
    private int drawMetric(class_332 graphics, int x, int y, int right, String label, int value, int step, int mouseX, int mouseY, Runnable action) {
        String number = Integer.toString(value);
        int numberW = field_22793.method_1727(number);
        int numberX = Math.max(x + 8, right - numberW);
        int labelW = Math.max(20, numberX - x - 8);
        boolean hovered = isInside(mouseX, mouseY, x - 2, y - 2, right + 2, y + 9 + 2);
        if (hovered) {
            graphics.method_25294(x - 2, y - 2, right + 2, y + 9 + 2, 0x332F6E94);
        }
        graphics.method_51433(field_22793, fit(label, labelW), x, y, hovered ? ACCENT : MUTED, false);
        graphics.method_51433(field_22793, number, numberX, y, hovered ? ACCENT : TEXT, false);
        dashboardLinks.add(new DashboardLink(x - 2, y - 2, right + 2, y + 9 + 2, action));
        return y + step;
    }

    private int drawSeverityBadge(class_332 graphics, int x, int y, String label, int count, int color, int right, int step, int mouseX, int mouseY, Runnable action) {
        // The hit box runs from y - 1 to y + 14, and the count is drawn at y + 3 to sit level with
        // the badge.
        boolean hovered = isInside(mouseX, mouseY, x - 2, y - 1, right + 2, y + 14);
        if (hovered) graphics.method_25294(x - 2, y - 1, right + 2, y + 14, 0x332F6E94);
        drawBadge(graphics, label, x, y, hovered ? ACCENT : color);
        String value = Integer.toString(count);
        graphics.method_51433(field_22793, value, right - field_22793.method_1727(value), y + 3, hovered ? ACCENT : TEXT, false);
        dashboardLinks.add(new DashboardLink(x - 2, y - 1, right + 2, y + 14, action));
        return y + step;
    }

    private static boolean isInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        // All four edges are inclusive, so rectangles that share an edge both match a point on
        // that edge.
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled. Links are tested in the order they were drawn, and the first
        // one containing the point runs and consumes the click.
        if (button == 0) {
            for (DashboardLink link : dashboardLinks) {
                if (isInside(mouseX, mouseY, link.left(), link.top(), link.right(), link.bottom())) {
                    link.action().run();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private record DashboardLink(int left, int top, int right, int bottom, Runnable action) {}

    private record NavAction(String label, String tooltip, Runnable action) {}
}
