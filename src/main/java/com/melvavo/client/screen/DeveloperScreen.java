/*
 * Shows a developer page with one object ID box and three actions: inspecting that ID against the
 * core's latest snapshot, graph and diagnostics, reloading custom rules, and running a synthetic
 * self-test. Each action replaces the shared lines list with wrapped output and sets status. It
 * then resets offset to zero and calls updateButtons, so paging starts at the top of the new
 * output. method_25426 lays out the controls and computes bodyTop, listTop and pageSize. The
 * render method and the paging methods then read those values.
 */
package com.melvavo.client.screen;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.developer.DeveloperInspectorService;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.testpack.DeveloperSelfTestResult;
import com.melvavo.testpack.DeveloperSelfTestService;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DeveloperScreen extends MelvaVoScreen {
    private final DeveloperInspectorService inspector = new DeveloperInspectorService();
    private class_342 targetBox;
    private String targetValue = "";
    private List<String> lines = List.of();
    private String status = "";
    private class_4185 prevButton;
    private class_4185 nextButton;
    private int offset;
    private int pageSize;
    private int bodyTop;
    private int listTop;

    public DeveloperScreen(class_437 parent) {
        super(MelvaVoTranslations.component("MelvaVo / Developer Mode"), parent);
    }

    @Override
    protected void method_25426() {
        // A non-null targetBox means method_25426 is running again on this instance, so the old
        // box's text is copied into targetValue before the box is replaced and refilled with it.
        if (targetBox != null) {
            targetValue = targetBox.method_1882();
        }
        targetBox = new class_342(field_22793, workspaceLeft(), contentTop(), workspaceWidth(), 20,
            MelvaVoTranslations.component("Object ID"));
        targetBox.method_1880(180);
        targetBox.method_47404(MelvaVoTranslations.component("modid, namespace:item, recipe id, tag id, resource key..."));
        targetBox.method_1852(targetValue);
        // Keeps targetValue in step with every edit, so a rebuild restores the latest text.
        targetBox.method_1863(value -> targetValue = value);
        method_37063(targetBox);
        method_48265(targetBox);

        int gap = 6;
        // Places the three actions in cols columns: button i goes to column i % cols and row i /
        // cols, with rows 24 px apart. With cols = 2, Self Test (i = 2) lands in column 0 of the
        // second row.
        int cols = responsiveColumns(3, 82, gap);
        int w = gridCellWidth(cols, gap);
        String[] labels = {"Inspect", "Rules", "Self Test"};
        Runnable[] actions = {this::inspect, this::reloadRules, this::selfTest};
        for (int i = 0; i < labels.length; i++) {
            addButton(workspaceLeft() + (i % cols) * (w + gap), contentTop() + 26 + (i / cols) * 24, w, labels[i], actions[i]);
        }
        // Ceiling of 3 / cols gives the number of button rows. For example, cols = 2 gives (3 + 1)
        // / 2 = 2, so bodyTop sits below both rows.
        int actionRows = (3 + cols - 1) / cols;
        bodyTop = contentTop() + 26 + actionRows * 24 + 6;
        // Leaves 52 px under bodyTop for the section title, subtitle and status lines, which the
        // render method draws at bodyTop + 10, + 24 and + 37.
        listTop = bodyTop + 52;
        // Each list line takes 13 px, and max(1, …) keeps pageSize at least 1 even in a very short
        // window. For example, 200 px between listTop and contentBottom leaves (200 - 6) / 13 = 14
        // lines.
        pageSize = Math.max(1, (contentBottom() - listTop - 6) / 13);
        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        // Re-clamps offset, since pageSize may have changed during this rebuild.
        updateButtons();
    }

    /**
     * Runs only while DEVELOPER_MODE_ENABLED is set; otherwise it clears the output. The render
     * method draws the message in the error colour because it contains "disabled".
     */
    private void inspect() {
        if (!MelvaVoConfig.DEVELOPER_MODE_ENABLED.get()) {
            status = "Developer Mode is disabled in config.";
            lines = List.of();
            offset = 0;
            updateButtons();
            return;
        }
        MelvaVoCore core = MelvaVoRuntime.core();
        // Reads the box's current text and wraps to workspaceWidth() - 20, the same width the
        // render method fits each line to.
        lines = wrapLines(inspector.inspect(targetBox.method_1882(), core.latestSnapshot(), core.latestGraph(), core.latestDiagnostics()),
            workspaceWidth() - 20);
        status = "Inspection complete";
        offset = 0;
        updateButtons();
    }

    /**
     * Unlike inspect and selfTest, this does not check the developer mode flag. It lists the rule
     * set's warnings and summarises the counts in status.
     */
    private void reloadRules() {
        CustomRuleSet rules = MelvaVoRuntime.core().reloadCustomRules();
        status = "Rules: " + rules.ruleCount() + " from " + rules.sourceFiles().size() + " file(s); warnings " + rules.warnings().size();
        lines = wrapLines(rules.warnings(), workspaceWidth() - 20);
        offset = 0;
        updateButtons();
    }

    private void selfTest() {
        if (!MelvaVoConfig.DEVELOPER_MODE_ENABLED.get()) {
            status = "Developer Mode is disabled in config.";
            lines = List.of();
            offset = 0;
            updateButtons();
            return;
        }
        DeveloperSelfTestResult result = new DeveloperSelfTestService().run();
        // A status containing FAIL is drawn in the error colour.
        status = result.passed() ? "Synthetic testpack: PASS" : "Synthetic testpack: FAIL";
        lines = wrapLines(result.lines(), workspaceWidth() - 20);
        offset = 0;
        updateButtons();
    }

    private void previousPage() {
        offset = Math.max(0, offset - pageSize);
        updateButtons();
    }

    private void nextPage() {
        // clampOffset bounds the jump by the line count, so Next on the last page cannot move past
        // it.
        offset = clampOffset(offset + pageSize, lines.size(), pageSize);
        updateButtons();
    }

    @Override
    protected boolean scrollContent(int direction) {
        // Reports whether scrolling actually moved the view, returning false when offset is
        // unchanged.
        int previous = offset;
        offset = scrollOffset(offset, lines.size(), pageSize, direction);
        updateButtons();
        return previous != offset;
    }

    private void updateButtons() {
        // Re-clamps first because lines may have been replaced. The null checks cover calls made
        // before method_25426 has created the buttons.
        offset = clampOffset(offset, lines.size(), pageSize);
        if (prevButton != null) {
            prevButton.field_22763 = offset > 0;
        }
        if (nextButton != null) {
            // True only while lines remain past this page. For example, offset 0, pageSize 14 and
            // 20 lines gives 14 < 20, true; offset 14 gives 28 < 20, false.
            nextButton.field_22763 = offset + pageSize < lines.size();
        }
    }

    @Override
    protected boolean focusPrimarySearch() {
        if (targetBox == null) {
            return false;
        }
        method_25395(targetBox);
        targetBox.method_25365(true);
        return true;
    }

    @Override
    protected boolean activatePrimarySelection() {
        // Inspects only for a non-blank box; otherwise it returns false and leaves the input to
        // the caller.
        if (targetBox != null && !targetBox.method_1882().isBlank()) {
            inspect();
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        int left = workspaceLeft();
        int right = workspaceRight();
        int bottom = contentBottom();
        drawCard(graphics, left, bodyTop, right, bottom, PANEL);
        int x = left + 10;
        int y = bodyTop + 10;
        drawSectionTitle(graphics, "Developer tools", x, y);
        graphics.method_51433(field_22793, fit("Author: Jane Sample · advanced inspection only", workspaceWidth() - 20), x, y + 14,
            MUTED, false);
        if (!status.isBlank()) {
            graphics.method_51433(field_22793, fit(status, workspaceWidth() - 20), x, y + 27,
                status.contains("FAIL") || status.contains("disabled") ? ERROR : INFO, false);
        }
        int lineY = listTop;
        // Stops after pageSize lines, or earlier if the next 13 px line would reach the card's
        // bottom edge.
        for (int i = offset; i < Math.min(lines.size(), offset + pageSize) && lineY + 9 < bottom; i++, lineY += 13) {
            graphics.method_51433(field_22793, fit(lines.get(i), workspaceWidth() - 20), x, lineY, TEXT, false);
        }
        // The hint appears only before any action has run, because every action sets a non-blank
        // status.
        if (lines.isEmpty() && status.isBlank()) {
            graphics.method_51433(field_22793, fit("Enter an object ID and choose Inspect, Rules or Self Test.", workspaceWidth() - 20), x, listTop,
                MUTED, false);
        }
        if (!lines.isEmpty()) {
            String page = "Lines " + pageLabel(offset, lines.size(), pageSize);
            drawFooterInfo(graphics, page);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
