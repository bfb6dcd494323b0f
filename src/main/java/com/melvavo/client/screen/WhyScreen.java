/*
 * Shows a paged, read-only explanation for one target. The setup method asks WhyService for a
 * result built from the runtime core's latest snapshot, graph and diagnostics. It then wraps the
 * result's lines to the workspace width and works out how many rows fit on a page. The Prev and
 * Next buttons and scrolling all move one shared offset, and each change then calls updateButtons
 * to re-clamp the offset and set both buttons' field_22763. Rendering draws a title bar, the slice
 * of lines from offset onward coloured by severity markers, and a footer with the line range.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.explain.WhyResult;
import com.melvavo.explain.WhyService;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class WhyScreen extends MelvaVoScreen {
    private final String target;
    private WhyResult result;
    private List<String> displayLines = List.of();
    private class_4185 prevButton;
    private class_4185 nextButton;
    private int offset;
    private int pageSize;

    public WhyScreen(class_437 parent, String target) {
        super(MelvaVoTranslations.component("MelvaVo / WHY"), parent);
        this.target = target;
    }

    @Override
    protected void method_25426() {
        // The result is rebuilt from the core's latest snapshot, graph and diagnostics each time
        // this method runs, so the text reflects the data current at that moment rather than when
        // the screen was constructed.
        result = new WhyService().explain(
                target,
                MelvaVoRuntime.core().latestSnapshot(),
                MelvaVoRuntime.core().latestGraph(),
                MelvaVoRuntime.core().latestDiagnostics());
        // A null result leaves an empty list, so paging and button checks work with a size of
        // zero. The wrap width is the workspace width less the 10-pixel inset drawn on each side.
        displayLines = result == null ? List.of() : wrapLines(result.lines(), workspaceWidth() - 20);
        int listTop = contentTop() + 28;
        // Rows sit 13 pixels apart starting 28 below the content top, with 6 pixels kept free at
        // the bottom; a 200-pixel content area gives (200 - 28 - 6) / 13 = 12 rows. Math.max keeps
        // at least one row so each page step moves.
        pageSize = Math.max(1, (contentBottom() - listTop - 6) / 13);

        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        updateButtons();
    }

    private void previousPage() {
        offset = Math.max(0, offset - pageSize);
        updateButtons();
    }

    private void nextPage() {
        offset = clampOffset(offset + pageSize, displayLines.size(), pageSize);
        updateButtons();
    }

    @Override
    protected boolean scrollContent(int amount) {
        int previous = offset;
        offset = scrollOffset(offset, displayLines.size(), pageSize, amount);
        updateButtons();
        // Reports whether the offset actually changed, so a scroll already at either end is not
        // treated as handled.
        return previous != offset;
    }

    private void updateButtons() {
        // Clamping comes first so both button states are computed from the final offset.
        offset = clampOffset(offset, displayLines.size(), pageSize);
        if (prevButton != null) {
            prevButton.field_22763 = offset > 0;
        }
        if (nextButton != null) {
            // With 30 lines and 12 per page, Next stays enabled at offset 12 (24 < 30) and turns
            // off at offset 24 (36 is not below 30).
            nextButton.field_22763 = offset + pageSize < displayLines.size();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        int x = workspaceLeft();
        int right = workspaceRight();
        int y = contentTop();
        int bottom = contentBottom();
        drawCard(graphics, x, y, right, bottom, PANEL);

        if (result == null) {
            drawSectionTitle(graphics, "No explanation available", x + 10, y + 10);
            graphics.method_51433(field_22793, fit("Run a scan first or return to the related object/finding and try WHY again.", workspaceWidth() - 20), x + 10, y + 28, WARNING, false);
        } else {
            drawCard(graphics, x, y, right, y + 20, PANEL_ALT);
            graphics.method_51433(field_22793, fit(result.title(), workspaceWidth() - 20), x + 10, y + 6, ACCENT, true);
            int start = y + 28;
            int rowLimit = Math.min(displayLines.size(), offset + pageSize);
            for (int i = offset, rowY = start; i < rowLimit; i++, rowY += 13) {
                String line = displayLines.get(i);
                // Error markers are tested before the warning marker, so a line holding both is
                // drawn in ERROR.
                int color = line.contains("[CRITICAL]") || line.contains("[ERROR]") ? ERROR : line.contains("[WARNING]") ? WARNING : TEXT;
                // Stops before a row whose 9-pixel text would reach the card's bottom edge, even
                // if the page still has lines left.
                if (rowY + 9 >= bottom) {
                    break;
                }
                graphics.method_51433(field_22793, fit(line, workspaceWidth() - 20), x + 10, rowY, color, false);
            }
            if (!displayLines.isEmpty()) {
                String pageInfo = "Lines " + pageLabel(offset, displayLines.size(), pageSize);
                drawFooterInfo(graphics, pageInfo);
            }
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
