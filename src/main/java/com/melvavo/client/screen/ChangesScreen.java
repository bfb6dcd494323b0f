/*
 * Shows the persisted record of MelvaVo actions as a filterable, paged list with a detail panel
 * beside it. Each init reloads the ledger from the core runtime's fix history, the latest scan
 * snapshot and a state report. It then rebuilds the search field, the filter buttons, a fixed pool
 * of row buttons and the detail actions. Search text and group buttons feed applyFilter, which
 * recomputes the visible list, keeps or replaces the selection and refreshes rows and button
 * counts. Rendering rebuilds the detail lines every frame and pages them separately from the list.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.fixes.MelvaVoChangeLedger;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.report.FixStateReport;
import com.melvavo.report.FixStateReportBuilder;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ChangesScreen extends MelvaVoScreen {
    /**
     * Day.month.year with 24-hour time and seconds, applied after converting the stored instant to
     * the system time zone.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Fixed pool of row buttons created once per init and relabelled as the list pages, rather
     * than one button per entry.
     */
    private final List<class_4185> rows = new ArrayList<>();
    private final List<class_4185> filterButtons = new ArrayList<>();

    /**
     * Full ledger from the last reload; visible is the subset after the group filter and the
     * search query.
     */
    private List<MelvaVoChangeLedger.Entry> ledger = List.of();
    private List<MelvaVoChangeLedger.Entry> visible = List.of();
    private MelvaVoChangeLedger.Entry selected;
    private MelvaVoChangeLedger.Group group = MelvaVoChangeLedger.Group.ALL;
    private class_342 search;
    private class_4185 technicalButton;
    private boolean technicalDetailsVisible;
    private class_4185 previous, next, historyButton;
    private String error = "";
    /**
     * offset is the index in visible of the first row shown, and detailsOffset is the first detail
     * line drawn. detailPageSize starts at 1 until the first render computes the real value.
     */
    private int offset, pageSize, detailsOffset, detailPageSize = 1;
    private int listLeft, listRight, detailLeft, detailRight, panelTop, panelBottom;
    private String query = "";

    public ChangesScreen(class_437 parent) {
        super(MelvaVoTranslations.component("MelvaVo / Changes"), parent);
    }

    @Override
    protected void method_25426() {
        // Runs on every init, so a resize or a return from another screen rereads history instead
        // of showing stale entries.
        reloadLedger();

        int left = workspaceLeft();
        int top = contentTop();
        int compareWidth = compactWidth() ? 80 : 120;
        // For example, a 400-wide workspace that is not compact gives 400 - 120 - 6 = 274 for the
        // search field, with a floor of 50.
        int inputWidth = Math.max(50, workspaceWidth() - compareWidth - 6);

        search = new class_342(field_22793, left, top, inputWidth, 20,
                MelvaVoTranslations.component("Search MelvaVo actions"));
        search.method_47404(MelvaVoTranslations.component("Search fixes, resources, IDs..."));
        search.method_1880(160);
        // The stored query is restored before the responder is attached, so restoring it does not
        // start a filter pass before the rows and buttons exist.
        search.method_1852(query);
        search.method_1863(text -> {
            query = text;
            // A new query may shrink the list, so paging restarts at the top.
            offset = 0;
            applyFilter();
        });
        method_37063(search);
        addButton(left + inputWidth + 6, top, compareWidth, "Compare pack",
                "Open separate comparison of the last Scan and saved baseline. These are not MelvaVo actions.",
                () -> field_22787.method_1507(new PackDiffScreen(this)));

        filterButtons.clear();
        MelvaVoChangeLedger.Group[] groups = MelvaVoChangeLedger.Group.values();
        // Narrow workspaces split the five groups into a row of three and a row of two. For
        // example, a width of 300 gives buttons (300 - 12) / 3 = 96 wide on the first row and (300
        // - 6) / 2 = 147 on the second.
        boolean twoRows = workspaceWidth() < 340;
        for (int i = 0; i < groups.length; i++) {
            MelvaVoChangeLedger.Group value = groups[i];
            int countOnRow = twoRows ? (i < 3 ? 3 : 2) : groups.length;
            int column = twoRows ? (i < 3 ? i : i - 3) : i;
            int row = twoRows && i >= 3 ? 1 : 0;
            int filterWidth = Math.max(24, (workspaceWidth() - 6 * (countOnRow - 1)) / countOnRow);
            int x = left + column * (filterWidth + 6);
            // The last button in a row stretches to workspaceRight() so that integer-division
            // remainders do not leave a gap.
            int actualWidth = column == countOnRow - 1 ? workspaceRight() - x : filterWidth;
            filterButtons.add(addButton(x, top + 26 + row * 26, actualWidth, groupLabel(value),
                    groupTooltip(value), () -> selectGroup(value)));
        }

        // A second filter row pushes the panels down by 26, matching the row spacing used above.
        panelTop = top + (twoRows ? 99 : 73);
        panelBottom = contentBottom();
        // The list takes three fifths of the width. At a width of 400 the split is at left + 240,
        // leaving a 6-pixel gap between list and detail panels.
        int split = left + workspaceWidth() * 3 / 5;
        listLeft = left;
        listRight = split - 3;
        detailLeft = split + 3;
        detailRight = workspaceRight();
        // Reserves 34 pixels for the list heading above the rows, which start 26 below panelTop.
        // At least one row is always created.
        pageSize = Math.max(1, (panelBottom - panelTop - 34) / ROW_HEIGHT);

        rows.clear();
        int rowWidth = Math.max(40, listRight - listLeft - 16);
        for (int i = 0; i < pageSize; i++) {
            // Copied into a final local so that each click handler adds its fixed slot to whatever
            // offset is current at click time.
            int rowIndex = i;
            class_4185 button = new CompatButton(listLeft + 8, panelTop + 26 + i * ROW_HEIGHT, rowWidth, 20,
                    class_2561.method_43473(), b -> selectAt(offset + rowIndex));
            // Rows start hidden; updateRows shows only the slots that have an entry.
            button.field_22764 = false;
            rows.add(method_37063(button));
        }

        int actionWidth = Math.max(44, detailRight - detailLeft - 20);
        int technicalWidth = Math.max(24, (actionWidth - 6) / 2);
        technicalButton = addButton(detailLeft + 10, panelBottom - 27, technicalWidth,
                "Show technical", "Show the full diagnostic, plan and history IDs for this action.",
                this::toggleTechnicalDetails);
        historyButton = addButton(detailLeft + 10 + technicalWidth + 6, panelBottom - 27,
                actionWidth - technicalWidth - 6, "Open in history",
                "Inspect the persisted action, hashes, rollback options and exact files.", this::openHistory);
        previous = addButton(left, footerButtonY(), 62, "< Prev", this::previousPage);
        next = addButton(left + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        // Called last because it also updates the paging, history and technical buttons, which
        // must exist by now.
        applyFilter();
    }

    private void reloadLedger() {
        error = "";
        // Cleared before reading so that a failure leaves an empty ledger plus the error text,
        // never the previous contents.
        ledger = List.of();
        try {
            MelvaVoCore core = MelvaVoRuntime.core();
            List<FixHistoryEntry> history = core.fixHistoryViewStrict().entries();
            FixStateReport report;
            // Without a snapshot no report can be built, so the ledger gets an unavailable report
            // and an empty creation time.
            if (core.latestSnapshot() == null) {
                report = FixStateReport.unavailable(
                        "A completed Scan is needed to verify active changes.");
            } else {
                report = FixStateReportBuilder.build(core.latestSnapshot(),
                        core.latestDiagnostics(), history, core.latestDiff());
            }
            ledger = MelvaVoChangeLedger.build(history, report,
                    core.latestSnapshot() == null ? "" : core.latestSnapshot().createdAt());
        } catch (IOException | RuntimeException exception) {
            // Falls back to the exception's class name when it carries no message, so the error
            // branch in details() always has text.
            error = exception.getMessage() == null ? exception.getClass().getSimpleName()
                    : exception.getMessage();
        }
    }

    private void selectGroup(MelvaVoChangeLedger.Group nextGroup) {
        // Clicking the active group does nothing, which keeps the current page and selection.
        if (group == nextGroup) return;
        group = nextGroup;
        offset = 0;
        selected = null;
        detailsOffset = 0;
        applyFilter();
    }

    private static String groupLabel(MelvaVoChangeLedger.Group value) {
        return switch (value) {
            case ALL -> "All actions";
            case APPLIED -> "Applied";
            case PREPARED -> "Prepared";
            case PENDING -> "Pending";
            case ARCHIVE -> "Archive";
        };
    }

    private static String groupTooltip(MelvaVoChangeLedger.Group value) {
        return switch (value) {
            case ALL -> "All recorded actions, including staged, applied, pending and archived.";
            case APPLIED -> "Applied changes from saved history; Scan verification may still be unavailable.";
            case PREPARED -> "Staged files only; not activated in Minecraft.";
            case PENDING -> "Apply or rollback is awaiting reload confirmation; do not treat it as completed.";
            case ARCHIVE -> "Rolled back, superseded or failed actions.";
        };
    }

    private void updateFilterButtons() {
        MelvaVoChangeLedger.Counts counts = MelvaVoChangeLedger.counts(ledger);
        for (int i = 0; i < filterButtons.size(); i++) {
            // Relies on filterButtons having been added in Group.values() order during init, so
            // index i maps to the same group.
            MelvaVoChangeLedger.Group value = MelvaVoChangeLedger.Group.values()[i];
            int count = switch (value) {
                case ALL -> counts.total();
                case APPLIED -> counts.applied();
                case PREPARED -> counts.prepared();
                case PENDING -> counts.pending();
                case ARCHIVE -> counts.archived();
            };
            class_4185 button = filterButtons.get(i);
            button.method_25355(MelvaVoTranslations.component(fit(
                    tr(groupLabel(value)) + " (" + count + ")", button.method_25368() - 8)));
            setSelected(button, group == value);
        }
    }

    private void toggleTechnicalDetails() {
        technicalDetailsVisible = !technicalDetailsVisible;
        // Showing or hiding the technical lines changes the detail line count, so detail paging
        // restarts.
        detailsOffset = 0;
        if (technicalButton != null) {
            technicalButton.method_25355(MelvaVoTranslations.component(
                    technicalDetailsVisible ? "Hide technical" : "Show technical"));
        }
    }

    private void applyFilter() {
        visible = MelvaVoChangeLedger.filter(ledger, group, query);
        // The filtered list may be shorter than before, so the offset is clamped to keep a valid
        // page.
        offset = clampOffset(offset, visible.size(), pageSize);
        if (selected == null || visible.stream().noneMatch(value -> same(value, selected))) {
            // When the previous selection is filtered out, the first visible entry is selected
            // instead, or nothing if the list is empty.
            selected = visible.isEmpty() ? null : visible.getFirst();
            detailsOffset = 0;
        } else {
            // Swaps in the matching instance from the new list so that indexOf in
            // movePrimarySelection finds it.
            selected = visible.stream().filter(value -> same(value, selected)).findFirst().orElse(selected);
        }
        updateRows();
        updateFilterButtons();
    }

    private static boolean same(MelvaVoChangeLedger.Entry a, MelvaVoChangeLedger.Entry b) {
        // Entries are matched by history id, and a null on either side never matches.
        return a != null && b != null && a.action().historyId().equals(b.action().historyId());
    }

    private void updateRows() {
        for (int i = 0; i < rows.size(); i++) {
            class_4185 row = rows.get(i);
            int index = offset + i;
            // Slots past the end of the filtered list are hidden, for example on the last, partly
            // filled page.
            if (index >= visible.size()) {
                row.field_22764 = false;
                continue;
            }
            MelvaVoChangeLedger.Entry entry = visible.get(index);
            String title = tr(statusLabel(entry.action().status()))
                    + " · " + tr(entry.action().title());
            row.method_25355(MelvaVoTranslations.component(
                    fit((same(entry, selected) ? "> " : "") + title, Math.max(40, row.method_25368() - 12))));
            setTooltip(row, title);
            setSelected(row, same(entry, selected));
            row.field_22764 = true;
            row.field_22763 = true;
        }
        if (previous != null) previous.field_22763 = offset > 0;
        // Next is enabled only while entries remain past the current page. For example, offset 10
        // with a page of 10 and 25 entries still enables it.
        if (next != null) next.field_22763 = offset + pageSize < visible.size();
        if (historyButton != null) historyButton.field_22763 = selected != null;
        if (technicalButton != null) technicalButton.field_22763 = selected != null;
    }

    private void selectAt(int index) {
        // Ignores clicks on slots that point past the filtered list.
        if (index < 0 || index >= visible.size()) return;
        selected = visible.get(index);
        detailsOffset = 0;
        updateRows();
    }

    private void previousPage() {
        offset = Math.max(0, offset - pageSize);
        updateRows();
    }

    private void nextPage() {
        // Clamping stops the last page from running past the end of the list.
        offset = clampOffset(offset + pageSize, visible.size(), pageSize);
        updateRows();
    }

    private void openHistory() {
        if (selected != null) {
            field_22787.method_1507(new FixHistoryScreen(this, selected.action().historyId()));
        }
    }

    @Override
    protected boolean focusPrimarySearch() {
        if (search == null) return false;
        method_25395(search);
        search.method_25365(true);
        return true;
    }

    @Override
    protected boolean activatePrimarySelection() {
        if (selected == null) return false;
        openHistory();
        return true;
    }

    @Override
    protected boolean movePrimarySelection(int delta) {
        if (visible.isEmpty()) return false;
        // With no selection, current is -1, so moving down by one selects index 0.
        int current = selected == null ? -1 : visible.indexOf(selected);
        int nextIndex = Math.max(0, Math.min(visible.size() - 1, current + delta));
        selected = visible.get(nextIndex);
        detailsOffset = 0;
        // Scrolls just enough to keep the new selection on screen. For example, with 4 rows,
        // offset 0 and a move to index 4, the offset becomes 1 and the selection shows in the
        // bottom row.
        if (nextIndex < offset) {
            offset = nextIndex;
        } else if (nextIndex >= offset + pageSize) {
            offset = clampOffset(nextIndex - pageSize + 1, visible.size(), pageSize);
        }
        updateRows();
        return true;
    }

    @Override
    protected boolean scrollContent(int direction) {
        int old = offset;
        offset = scrollOffset(offset, visible.size(), pageSize, direction);
        updateRows();
        // Reports whether the list actually moved, so a scroll at either end is not counted as
        // handled.
        return old != offset;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input over the detail panel pages the detail lines instead of the list. Wheel up
        // (positive scrollY) moves back.
        if (scrollY != 0.0D && mouseX >= detailLeft && mouseX < detailRight
                && mouseY >= panelTop && mouseY < panelBottom) {
            int direction = scrollY > 0.0D ? -1 : 1;
            // Uses the detailPageSize from the last render, since the page size is only computed
            // while drawing.
            detailsOffset = scrollOffset(detailsOffset, details().size(), detailPageSize, direction);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        drawCard(graphics, listLeft, panelTop, listRight, panelBottom, PANEL);
        drawCard(graphics, detailLeft, panelTop, detailRight, panelBottom, PANEL_ALT);

        // Counts come from the whole ledger, not the filtered list, so the summary does not change
        // with the search or group.
        MelvaVoChangeLedger.Counts counts = MelvaVoChangeLedger.counts(ledger);
        String summary = tr("Applied (history): ") + counts.applied()
                + " · " + tr("Prepared: ") + counts.prepared()
                + " · " + tr("Pending reload: ") + counts.pending()
                + " · " + tr("Archive: ") + counts.archived();
        graphics.method_51433(field_22793, fit(summary, workspaceWidth()), workspaceLeft(),
                panelTop - 17, MUTED, false);

        drawSectionTitle(graphics, "MelvaVo actions", listLeft + 9, panelTop + 8);
        drawSectionTitle(graphics, selected == null ? "State" : "Recorded change",
                detailLeft + 10, panelTop + 8);

        List<DetailLine> lines = details();
        int top = panelTop + 30;
        int bottom = panelBottom - 35;
        // Lines are 12 pixels apart. A 200-pixel panel leaves 200 - 65 = 135 pixels, which gives
        // 11 lines per page.
        detailPageSize = Math.max(1, (bottom - top) / 12);
        detailsOffset = clampOffset(detailsOffset, lines.size(), detailPageSize);
        int y = top;
        // Also stops if the next line would cross the bottom margin, even when the page size would
        // allow more.
        for (int i = detailsOffset; i < lines.size() && i < detailsOffset + detailPageSize && y + 10 < bottom;
                i++, y += 12) {
            DetailLine line = lines.get(i);
            if (!line.text().isBlank()) {
                graphics.method_51433(field_22793, line.text(), detailLeft + 10, y, line.color(), false);
            }
        }
        // The page label appears only when the lines do not fit on one page.
        if (lines.size() > detailPageSize) {
            String page = pageLabel(detailsOffset, lines.size(), detailPageSize);
            graphics.method_51433(field_22793, page,
                    detailRight - 10 - field_22793.method_1727(page),
                    panelBottom - 38, MUTED, false);
        }

        if (!visible.isEmpty()) {
            drawFooterInfo(graphics, tr(groupLabel(group)) + ": " + pageLabel(offset, visible.size(), pageSize));
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private List<DetailLine> details() {
        // Wrap width follows the detail panel, with a floor of 55.
        int max = Math.max(55, detailRight - detailLeft - 20);
        ArrayList<DetailLine> out = new ArrayList<>();
        // A read error replaces all other content so that nothing is shown from the empty ledger.
        if (!error.isBlank()) {
            line(out, "Change history cannot be read", ERROR, max);
            line(out, error, WARNING, max);
            line(out, "History files were not reset. Check the persisted Fix History before making further changes.",
                    MUTED, max);
            return out;
        }
        // With no selection, the panel shows ledger-wide counts and explains why the list may be
        // empty.
        if (selected == null) {
            line(out, "Persisted MelvaVo actions", INFO, max);
            line(out, "These records remain after repeated scans. Preview and simulation are read-only and do not appear here.",
                    TEXT, max);
            MelvaVoChangeLedger.Counts counts = MelvaVoChangeLedger.counts(ledger);
            line(out, "Applied (history): " + counts.applied(), ACCENT, max);
            line(out, "Prepared: " + counts.prepared(), ACCENT, max);
            line(out, "Pending reload: " + counts.pending(), ACCENT, max);
            line(out, "Archive: " + counts.archived(), ACCENT, max);
            line(out, "All actions: " + counts.total(), ACCENT, max);
            if (ledger.isEmpty()) {
                line(out, "No recorded MelvaVo changes yet. This does not mean the modpack contains no external changes.",
                        MUTED, max);
            } else if (visible.isEmpty()) {
                line(out, "No actions match this filter. Try All actions or clear the search.",
                        MUTED, max);
            }
            line(out, "Compare pack opens separate Scan/baseline differences; those are not counted as actions by MelvaVo.",
                    MUTED, max);
            return out;
        }

        FixHistoryEntry action = selected.action();
        line(out, statusLabel(action.status()),
                selected.activeApplied() ? SUCCESS : statusColor(action.status()), max);
        line(out, action.title(), TEXT, max);
        line(out, "Safety: " + tr(action.safetyLevel().name()), ACCENT, max);
        line(out, "Time: " + formatTime(action.stagedAt()), MUTED, max);
        if (!action.rolledBackAt().isBlank()) {
            line(out, "Closed: " + formatTime(action.rolledBackAt()), MUTED, max);
        }
        blank(out);

        line(out, "Effect on the game", INFO, max);
        line(out, stateDescription(action.status()), TEXT, max);
        // Verification text appears only for applied actions; the other statuses have nothing for
        // a Scan to confirm.
        if (action.status() == FixHistoryStatus.APPLIED) {
            line(out, verificationDescription(selected.verification()),
                    selected.verification() == MelvaVoChangeLedger.Verification.CONFIRMED
                            ? SUCCESS : WARNING, max);
            if (selected.verification() != MelvaVoChangeLedger.Verification.CONFIRMED) {
                line(out, "An unconfirmed Scan is not proof that an applied file was removed.",
                        MUTED, max);
            }
        }
        blank(out);

        line(out, "Recorded files: " + selected.changedFiles().size(), INFO, max);
        // At most five files are listed. With 8 recorded files, five are shown followed by "+3
        // more".
        int shown = Math.min(selected.changedFiles().size(), 5);
        for (int i = 0; i < shown; i++) {
            line(out, selected.changedFiles().get(i), TEXT, max);
        }
        if (shown < selected.changedFiles().size()) {
            line(out, "+" + (selected.changedFiles().size() - shown)
                    + " more; open History for all files.", MUTED, max);
        }
        // An empty file list gets its own hint; the "+more" line cannot appear in that case
        // because shown is 0.
        if (selected.changedFiles().isEmpty()) {
            line(out, "No changed file list was recorded; inspect History.", MUTED, max);
        }
        blank(out);
        if (technicalDetailsVisible) {
            line(out, "Technical details", INFO, max);
            line(out, "Type: " + action.fixPlanId(), MUTED, max);
            if (!action.diagnosticId().isBlank()) {
                line(out, "Diagnostic: " + action.diagnosticId(), MUTED, max);
            }
            line(out, "ID: " + action.historyId(), MUTED, max);
            line(out, "Scan source hash: " + selected.sourceHashState().name(), MUTED, max);
        } else {
            line(out, "Use Technical details to inspect full IDs.", MUTED, max);
        }
        return out;
    }

    private void line(List<DetailLine> out, String text, int color, int max) {
        // Text is translated before wrapping so that line breaks follow the translated length, and
        // each wrapped piece keeps the colour.
        for (String value : wrapText(tr(text), max)) {
            out.add(new DetailLine(value, color));
        }
    }

    private static void blank(List<DetailLine> out) {
        // Blank lines are skipped when drawing but still take a 12-pixel slot, acting as spacers.
        out.add(new DetailLine("", MUTED));
    }

    private static int statusColor(FixHistoryStatus status) {
        // These switch expressions have no default, so adding a status constant stops compilation
        // until each mapping covers it.
        return switch (status) {
            case APPLIED -> SUCCESS;
            case STAGED, PENDING_APPLY_RELOAD, PENDING_ROLLBACK_RELOAD -> WARNING;
            case ROLLED_BACK, SUPERSEDED -> MUTED;
            case FAILED -> ERROR;
        };
    }

    private static String statusLabel(FixHistoryStatus status) {
        return switch (status) {
            case APPLIED -> "Applied";
            case STAGED -> "Staged";
            case PENDING_APPLY_RELOAD -> "Apply pending reload";
            case PENDING_ROLLBACK_RELOAD -> "Rollback pending reload";
            case ROLLED_BACK -> "Rolled back";
            case SUPERSEDED -> "Superseded";
            case FAILED -> "Failed";
        };
    }

    private static String stateDescription(FixHistoryStatus status) {
        return switch (status) {
            case APPLIED -> "MelvaVo applied this generated change. Its current Scan verification is shown below.";
            case STAGED -> "Staging generated files were saved but not activated in Minecraft.";
            case PENDING_APPLY_RELOAD -> "Files were written; the server-data reload has not been confirmed.";
            case PENDING_ROLLBACK_RELOAD -> "Rollback is in progress; resource reload confirmation is pending.";
            case ROLLED_BACK -> "Rollback finished. This operation is retained in the archive, not as an active change.";
            case SUPERSEDED -> "A newer operation replaced this one. It remains in the archive.";
            case FAILED -> "The operation failed or was reverted. It is not classified as an active change.";
        };
    }

    private static String verificationDescription(MelvaVoChangeLedger.Verification verification) {
        return switch (verification) {
            case CONFIRMED -> "Confirmed by the latest Scan";
            case NOT_CONFIRMED -> "Not confirmed by the latest Scan; inspect hashes and generated layer";
            case AWAITING_SCAN -> "Awaiting a Scan after application";
            case UNKNOWN -> "Verification unavailable or incomplete";
            case NOT_APPLICABLE -> "Scan verification not applicable";
        };
    }

    private static String formatTime(String value) {
        try {
            // Expects an ISO-8601 instant. Text that does not parse is shown as stored.
            return DATE_TIME.format(Instant.parse(value).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException exception) {
            return value == null ? "" : value;
        }
    }

    /**
     * One wrapped detail line with its colour, built fresh on each details() call.
     */
    private record DetailLine(String text, int color) {
    }
}
