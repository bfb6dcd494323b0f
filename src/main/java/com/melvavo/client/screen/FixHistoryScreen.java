/*
 * Shows the recorded fix history as a paged list on the left and the selected entry's details as a
 * scrollable panel on the right, with actions to roll back a staged or applied fix and to rescan
 * afterwards. Entries come from MelvaVoRuntime.core().fixHistory(), which is read again on each
 * method_25426 call and after every rollback, and the selection is carried across those reloads by
 * historyId. Rollback and rescan go through ClientCoreTaskRunner, and operationBusy stops a second
 * operation from starting while one is running. After an APPLIED entry is rolled back,
 * rescanSuggested and waitingForReload hold back the rescan until reloadBusy() reports no running
 * or queued datapack reload, and method_25393 checks this on each call. updatePage has to run
 * after any change to history, selected, offset or operationBusy so that row labels and button
 * states stay in step.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class FixHistoryScreen extends MelvaVoScreen {
    /**
     * Vertical step between list rows and the divisor for pageSize; each row is 30 tall, which
     * leaves a 4-pixel gap.
     */
    private static final int HISTORY_ROW_HEIGHT = 34;
    /**
     * Day-first layout that formatShortTime depends on: it checks for dots at positions 2 and 5
     * and cuts out fixed substrings, so changing this pattern also changes the short row time.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * A fixed pool of pageSize row widgets built in method_25426; updatePage relabels them for the
     * current offset instead of creating new ones.
     */
    private final List<class_4185> rows = new ArrayList<>();
    /**
     * Starts as an empty list so that size() and isEmpty() work before the first load; it is only
     * ever replaced as a whole, never changed in place.
     */
    private List<FixHistoryEntry> history = List.of();
    /**
     * Null when nothing is selected or the history is empty; it is matched by historyId rather
     * than by reference because every reload replaces the entry objects.
     */
    private FixHistoryEntry selected;
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 rollbackButton;
    private class_4185 technicalButton;
    private class_4185 rescanButton;
    /**
     * A blank value makes the header fall back to a fixed explanatory text drawn in MUTED instead
     * of statusColor.
     */
    private String status = "";
    private int statusColor = INFO;
    /**
     * Index into history of the first entry shown in the list.
     */
    private int offset;
    private int pageSize;
    private int detailOffset;
    /**
     * Recomputed on every render from the detail panel height; it starts at 1 so that a scroll
     * before the first render still has a valid page size.
     */
    private int detailPageSize = 1;
    /**
     * Panel bounds are set in method_25426 and read by the render pass and by the scroll hit test
     * in method_25401.
     */
    private int listLeft;
    private int listRight;
    private int detailLeft;
    private int detailRight;
    private int panelTop;
    private int panelBottom;
    /**
     * Set after an APPLIED entry is rolled back and cleared by a successful rescan or by a staged
     * rollback; it survives repeated method_25426 calls and so decides whether the Rescan button
     * is shown.
     */
    private boolean rescanSuggested;
    /**
     * True while a datapack reload still has to finish after a rollback; method_25393 polls
     * reloadBusy() while it is set.
     */
    private boolean waitingForReload;
    /**
     * Switches the rescan success message to the rollback-verification wording and is cleared
     * after one rescan.
     */
    private boolean rollbackVerificationPending;
    /**
     * Blocks new rollbacks and rescans while a background task runs, and keeps rows and action
     * buttons at field_22763 = false in updatePage.
     */
    private boolean operationBusy;
    private boolean technicalDetailsVisible;
    /**
     * Only consulted when no current selection survives the reload; a blank value means no
     * preference.
     */
    private final String preferredHistoryId;

    public FixHistoryScreen(class_437 parent) {
        this(parent, "");
    }

    public FixHistoryScreen(class_437 parent, String preferredHistoryId) {
        super(MelvaVoTranslations.component("MelvaVo / Fix History"), parent);
        // Null is turned into an empty string so that the later isBlank() check cannot throw.
        this.preferredHistoryId = preferredHistoryId == null ? "" : preferredHistoryId;
    }

    @Override
    protected void method_25426() {
        // Selection is resolved in order: the previous selection found again by id, then
        // preferredHistoryId, then the first entry, and it stays null only when the history is
        // empty.
        history = MelvaVoRuntime.core().fixHistory();
        if (selected != null) {
            selected = findById(selected.historyId());
        }
        if (selected == null && !preferredHistoryId.isBlank()) {
            selected = findById(preferredHistoryId);
        }
        if (selected == null && !history.isEmpty()) {
            selected = history.getFirst();
        }

        rescanButton = addButton(workspaceRight() - 70, contentTop(), 70, "Rescan",
            "After an APPLIED rollback, wait for the datapack reload to finish and then rescan to verify static state.", this::rescan);
        // Both flags come from fields that persist between calls, so the Rescan button's state
        // after a rollback carries over when this method runs again.
        rescanButton.field_22764 = rescanSuggested;
        rescanButton.field_22763 = rescanSuggested && !reloadBusy();
        // If a reload is still running or queued, waiting is resumed so that method_25393 turns
        // the button on later.
        if (rescanSuggested && reloadBusy()) {
            waitingForReload = true;
        }

        panelTop = contentTop() + 46;
        panelBottom = contentBottom();
        // workspaceWidth() * 10 / 20 puts the split at half the width, rounded down; each panel
        // then keeps a 3-pixel gap from it.
        int split = workspaceLeft() + workspaceWidth() * 10 / 20;
        listLeft = workspaceLeft();
        listRight = split - 3;
        detailLeft = split + 3;
        detailRight = workspaceRight();
        // The 34 pixels are taken off for the panel title and the rows' start position; for
        // example, a panel 250 tall gives (250 - 34) / 34 = 6 rows, and the result is never below
        // 1.
        pageSize = Math.max(1, (panelBottom - panelTop - 34) / HISTORY_ROW_HEIGHT);
        int selectedIndex = selected == null ? -1 : indexOfHistoryId(selected.historyId());
        if (selectedIndex >= 0) {
            // Jumps to the page that holds the selected entry: with selectedIndex 13 and pageSize
            // 6, the integer division gives 13 / 6 * 6 = 12, so the list starts at entry 12.
            offset = clampOffset(selectedIndex / pageSize * pageSize, history.size(), pageSize);
        }
        // Clearing first keeps the pool at exactly pageSize widgets when this method runs again.
        rows.clear();

        int rowY = panelTop + 26;
        int rowW = Math.max(40, listRight - listLeft - 16);
        for (int i = 0; i < pageSize; i++) {
            int rowIndex = i;
            class_4185 row = new CompatButton(listLeft + 8, rowY + i * HISTORY_ROW_HEIGHT,
                rowW, 30, class_2561.method_43473(), button -> selectAt(offset + rowIndex));
            // Rows start with field_22764 false, and updatePage sets it only for slots that have
            // an entry.
            row.field_22764 = false;
            rows.add(method_37063(row));
        }

        int actionY = panelBottom - 26;
        // The two action buttons share the detail width minus 20 px of padding and a 6 px gap; for
        // a 200-wide panel, 180 is split into (180 - 6) / 2 = 87 for Technical and 180 - 87 - 6 =
        // 87 for Rollback.
        int detailActionWidth = Math.max(88, detailRight - detailLeft - 20);
        int technicalWidth = Math.max(40, (detailActionWidth - 6) / 2);
        int rollbackWidth = Math.max(40, detailActionWidth - technicalWidth - 6);
        technicalButton = addButton(detailLeft + 10, actionY, technicalWidth, "Show technical",
            "Show diagnostic IDs, storage paths, hashes and Scan fingerprints for the selected history entry.", this::toggleTechnicalDetails);
        rollbackButton = addButton(detailLeft + 10 + technicalWidth + 6, actionY, rollbackWidth, "Rollback",
            "Check backup/current hashes and restore the exact pre-fix generated state.", this::rollbackSelected);
        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        // Fills the row labels and sets the initial enabled state of every button from the state
        // resolved above.
        updatePage();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Once the reload is no longer running or queued, the pending wait ends and Rescan becomes
        // usable with a status prompt; this runs once per change because waitingForReload is
        // reset.
        if (waitingForReload && !reloadBusy()) {
            waitingForReload = false;
            status = "Rollback reload finished · Rescan to verify static state.";
            statusColor = INFO;
            if (rescanButton != null) {
                rescanButton.field_22764 = true;
                rescanButton.field_22763 = true;
                rescanButton.method_25355(MelvaVoTranslations.component("Rescan"));
            }
        }
    }

    private void previousPage() {
        // Clamped at zero so that Prev on the first page does not produce a negative offset.
        offset = Math.max(0, offset - pageSize);
        updatePage();
    }

    private void nextPage() {
        offset = clampOffset(offset + pageSize, history.size(), pageSize);
        updatePage();
    }

    private void selectAt(int index) {
        // Clicks on slots past the end of the history are ignored, which covers a short last page.
        if (index < 0 || index >= history.size()) {
            return;
        }
        selected = history.get(index);
        // A new selection starts at the top of its details with the technical section collapsed.
        detailOffset = 0;
        technicalDetailsVisible = false;
        updatePage();
    }

    private void toggleTechnicalDetails() {
        technicalDetailsVisible = !technicalDetailsVisible;
        // The detail list changes length when the technical section is toggled, so scrolling
        // restarts from the top.
        detailOffset = 0;
        if (technicalButton != null) {
            technicalButton.method_25355(MelvaVoTranslations.component(
                technicalDetailsVisible ? "Hide technical" : "Show technical"
            ));
        }
    }

    private void rollbackSelected() {
        if (selected == null || rollbackButton == null) {
            return;
        }
        // The index is looked up again by id because history may have been replaced since the
        // entry was selected.
        int index = indexOfHistoryId(selected.historyId());
        if (index >= 0) {
            rollbackAt(index, rollbackButton);
        }
    }

    private void rollbackAt(int index, class_4185 button) {
        // Guards against overlapping operations and against an index made stale by a reload.
        if (operationBusy || index < 0 || index >= history.size()) {
            return;
        }
        FixHistoryEntry entry = history.get(index);
        String selectedHistoryId = entry.historyId();
        // The status is captured before the rollback because history is reloaded afterwards and
        // the old entry's status decides which follow-up path is taken.
        FixHistoryStatus previousStatus = entry.status();
        operationBusy = true;
        // Only the triggering button is disabled here; it is set again by updatePage in either
        // callback.
        button.field_22763 = false;
        status = "Checking rollback integrity...";
        statusColor = INFO;
        ClientCoreTaskRunner.<RollbackOutcome>submit(field_22787, () -> {
            // A non-blank blocked reason ends the task with no rollback and is reported as a
            // warning instead of an error.
            String blocked = MelvaVoRuntime.core().rollbackBlockedReason(entry.historyId());
            if (!blocked.isBlank()) {
                return new RollbackOutcome(blocked, false);
            }
            try {
                MelvaVoRuntime.core().rollbackFix(entry.historyId());
                return new RollbackOutcome("", true);
            } catch (IOException exception) {
                // rollbackFix throws the checked IOException, which the lambda cannot throw as is,
                // so it is wrapped in CompletionException and reaches the failure callback.
                throw new CompletionException(exception);
            }
        }, outcome -> {
            operationBusy = false;
            if (!outcome.blockedReason().isBlank()) {
                status = "Rollback blocked: " + outcome.blockedReason();
                statusColor = WARNING;
                updatePage();
                return;
            }
            // History is reloaded so the rolled-back entry shows its new status; if its id has
            // gone, the first entry is selected instead.
            history = MelvaVoRuntime.core().fixHistory();
            selected = findById(selectedHistoryId);
            if (selected == null && !history.isEmpty()) {
                selected = history.getFirst();
            }
            detailOffset = 0;
            // Only a rollback of an APPLIED entry asks for a rescan, and whether reload is still
            // busy at this moment decides between "Reloading..." and an immediately usable Rescan
            // button.
            if (previousStatus == FixHistoryStatus.APPLIED) {
                rollbackVerificationPending = true;
                rescanSuggested = true;
                waitingForReload = reloadBusy();
                status = waitingForReload
                    ? "Rollback files restored and hash-verified · reload confirmation pending..."
                    : "Rollback reload finished · refresh history before rescanning.";
                statusColor = INFO;
                if (rescanButton != null) {
                    rescanButton.field_22764 = true;
                    rescanButton.field_22763 = !waitingForReload;
                    rescanButton.method_25355(MelvaVoTranslations.component(waitingForReload ? "Reloading..." : "Rescan"));
                }
            } else {
                // Any other previous status, in practice STAGED since updatePage only offers
                // rollback for STAGED and APPLIED, needs no reload, so every rescan flag is
                // cleared and the button is hidden.
                rollbackVerificationPending = false;
                rescanSuggested = false;
                waitingForReload = false;
                status = "Staged fix rolled back and hash-verified · no Minecraft datapack reload was needed.";
                statusColor = SUCCESS;
                if (rescanButton != null) {
                    rescanButton.field_22764 = false;
                    rescanButton.field_22763 = false;
                }
            }
            updatePage();
        }, throwable -> {
            // On failure the history is still reloaded, since the rollback may have changed its
            // record before failing; selected may become null if the id is gone.
            operationBusy = false;
            status = "Rollback failed: " + safeMessage(throwable);
            statusColor = ERROR;
            MelvaVoLog.LOGGER.error("Fix rollback failed from GUI", throwable);
            history = MelvaVoRuntime.core().fixHistory();
            selected = findById(selectedHistoryId);
            updatePage();
        });
    }

    private void rescan() {
        if (operationBusy) {
            return;
        }
        // A rescan during a running or queued reload is refused and switched to waiting, so
        // method_25393 turns it on again once the reload ends.
        if (reloadBusy()) {
            waitingForReload = true;
            status = "Rescan unavailable · Minecraft datapack reload is still running.";
            statusColor = WARNING;
            if (rescanButton != null) {
                rescanButton.field_22764 = true;
                rescanButton.field_22763 = false;
                rescanButton.method_25355(MelvaVoTranslations.component("Reloading..."));
            }
            return;
        }
        operationBusy = true;
        status = "Scanning...";
        statusColor = INFO;
        // The scan runs as a task and returns both counts in one array, index 0 for static and
        // index 1 for runtime/live findings.
        ClientCoreTaskRunner.<int[]>submit(field_22787, () -> {
            MelvaVoRuntime.core().scan();
            return new int[] {
                MelvaVoRuntime.core().latestStaticFindingCount(),
                MelvaVoRuntime.core().latestRuntimeLiveFindingCount()
            };
        }, counts -> {
            operationBusy = false;
            int staticCount = counts[0];
            int runtimeCount = counts[1];
            // A partial scan is reported in WARNING colour, a complete one in SUCCESS.
            boolean partial = MelvaVoRuntime.core().lastScanPartial();
            if (rollbackVerificationPending) {
                status = "ROLLBACK VERIFIED · generated data restored exactly · "
                    + (partial ? "Scan PARTIAL" : "Scan COMPLETE")
                    + " · Static " + staticCount
                    + " · Runtime/live " + runtimeCount + " (rolling; may differ)";
            } else {
                status = (partial ? "Rescan PARTIAL" : "Rescan COMPLETE")
                    + " · Static " + staticCount
                    + " · Runtime/live " + runtimeCount + ".";
            }
            statusColor = partial ? WARNING : SUCCESS;
            rollbackVerificationPending = false;
            rescanSuggested = false;
            if (rescanButton != null) {
                rescanButton.field_22764 = false;
                rescanButton.field_22763 = false;
                rescanButton.method_25355(MelvaVoTranslations.component("Rescan"));
            }
        }, throwable -> {
            operationBusy = false;
            status = "Rescan failed: " + safeMessage(throwable);
            statusColor = ERROR;
        });
    }

    private boolean reloadBusy() {
        // Treats a queued reload the same as a running one.
        return MelvaVoRuntime.core().serverDataReloadInProgress()
            || MelvaVoRuntime.core().serverDataReloadQueued();
    }

    private static String safeMessage(Throwable exception) {
        // Falls back to the exception's simple class name when the message is null or blank, so
        // the status line never ends in "null".
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    @Override
    protected boolean scrollContent(int direction) {
        int previous = offset;
        // The list scroll returns true only when the offset actually moved.
        offset = scrollOffset(offset, history.size(), pageSize, direction);
        updatePage();
        return previous != offset;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input inside the detail panel bounds scrolls the details and is consumed; anywhere
        // else it goes to the superclass, which leads to scrollContent.
        if (scrollY != 0.0D && mouseX >= detailLeft && mouseX < detailRight && mouseY >= panelTop && mouseY < panelBottom) {
            List<DetailLine> lines = buildDetailLines();
            // A positive scrollY gives direction -1, so scrolling up moves toward earlier lines.
            int direction = scrollY > 0.0D ? -1 : 1;
            detailOffset = scrollOffset(detailOffset, lines.size(), detailPageSize, direction);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private void updatePage() {
        // Offset is clamped first because history may have shrunk since it was set, for example
        // after a reload.
        offset = clampOffset(offset, history.size(), pageSize);
        for (int i = 0; i < rows.size(); i++) {
            class_4185 row = rows.get(i);
            int index = offset + i;
            if (index < history.size()) {
                FixHistoryEntry entry = history.get(index);
                boolean isSelected = selected != null && selected.historyId().equals(entry.historyId());
                String resource = primaryResource(entry);
                String time = formatShortTime(entryTime(entry));
                String primary = tr(statusDisplay(entry.status())) + " · " + entry.safetyLevel();
                String secondaryBase = resource.isBlank() ? tr(entry.title()) : resource;
                // The time suffix is measured first and the resource gets the rest of the width:
                // in a 200-wide row, secondaryWidth is 184, and if the suffix is 60 px the
                // resource is cut to 124, but never below 20.
                int secondaryWidth = Math.max(40, row.method_25368() - 16);
                String timeSuffix = time.isBlank() ? "" : " · " + time;
                int resourceWidth = Math.max(20, secondaryWidth - field_22793.method_1727(timeSuffix));
                String secondary = fit(secondaryBase, resourceWidth) + timeSuffix;
                row.method_25355(MelvaVoTranslations.component(fit(primary, Math.max(40, row.method_25368() - 16))));
                if (row instanceof CompatButton compatButton) {
                    compatButton.setSecondaryMessage(MelvaVoTranslations.component(secondary));
                }
                String tooltip = tr(statusDisplay(entry.status())) + " · " + tr(entry.title())
                    + (resource.isBlank() ? "" : " · " + resource)
                    + (formatDisplayTime(entryTime(entry)).isBlank() ? "" : " · " + formatDisplayTime(entryTime(entry)));
                setTooltip(row, tooltip);
                setSelected(row, isSelected);
                row.field_22764 = true;
                // Rows stay visible but unclickable during an operation so that the list does not
                // jump.
                row.field_22763 = !operationBusy;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevButton != null) {
            // Prev is enabled on any page after the first, and Next only while entries remain past
            // the current page.
            prevButton.field_22763 = offset > 0;
        }
        if (nextButton != null) {
            nextButton.field_22763 = offset + pageSize < history.size();
        }
        if (rollbackButton != null) {
            // Rollback is offered only for STAGED and APPLIED entries; it is hidden for every
            // other status, not merely disabled.
            boolean rollbackAvailable = selected != null
                && (selected.status() == FixHistoryStatus.STAGED || selected.status() == FixHistoryStatus.APPLIED);
            rollbackButton.field_22764 = rollbackAvailable;
            rollbackButton.field_22763 = rollbackAvailable && !operationBusy;
        }
        if (technicalButton != null) {
            technicalButton.field_22764 = selected != null;
            technicalButton.field_22763 = selected != null && !operationBusy;
            technicalButton.method_25355(MelvaVoTranslations.component(
                technicalDetailsVisible ? "Hide technical" : "Show technical"
            ));
        }
        // Rescan visibility is only updated while a rescan is suggested; otherwise the values set
        // by the rollback or rescan callbacks are kept.
        if (rescanButton != null && rescanSuggested) {
            boolean busy = reloadBusy();
            rescanButton.field_22764 = true;
            rescanButton.field_22763 = !busy;
            rescanButton.method_25355(MelvaVoTranslations.component(busy ? "Reloading..." : "Rescan"));
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        int left = workspaceLeft();
        // 82 pixels are kept free on the right for the 70-wide Rescan button at the top.
        int statusWidth = Math.max(60, workspaceWidth() - 82);
        String header = status.isBlank()
            ? "History records what MelvaVo changed, where it wrote the generated data, when it happened and whether the change is still active."
            : status;
        int headerColor = status.isBlank() ? MUTED : statusColor;
        int headerY = contentTop() + 4;
        List<String> headerLines = wrapText(tr(header), statusWidth);
        // At most two wrapped header lines are drawn; any further text is not shown.
        for (int i = 0; i < Math.min(2, headerLines.size()); i++) {
            graphics.method_51433(field_22793, tr(headerLines.get(i)), left, headerY + i * 12, headerColor, false);
        }

        drawCard(graphics, listLeft, panelTop, listRight, panelBottom, PANEL);
        drawCard(graphics, detailLeft, panelTop, detailRight, panelBottom, PANEL_ALT);
        drawSectionTitle(graphics, "Fix history", listLeft + 10, panelTop + 8);
        String count = "Entries: " + history.size();
        graphics.method_51433(field_22793, tr(count), listRight - 10 - field_22793.method_1727(tr(count)), panelTop + 9, MUTED, false);
        drawSectionTitle(graphics, "Selected history entry", detailLeft + 10, panelTop + 8);
        if (history.isEmpty()) {
            graphics.method_51433(field_22793, tr("No fix history yet. Stage or Apply a supported plan first."), listLeft + 10, panelTop + 32, MUTED, false);
        }

        List<DetailLine> detailLines = buildDetailLines();
        int contentTop = panelTop + 30;
        int contentBottom = panelBottom - 34;
        // Detail lines are 12 px apart inside the area between the section title and the action
        // buttons; a panel 250 tall gives (250 - 64) / 12 = 15 lines per page.
        detailPageSize = Math.max(1, (contentBottom - contentTop) / 12);
        detailOffset = clampOffset(detailOffset, detailLines.size(), detailPageSize);
        int end = Math.min(detailLines.size(), detailOffset + detailPageSize);
        // The y + 9 check also stops drawing before a line would cross contentBottom.
        for (int i = detailOffset, y = contentTop; i < end && y + 9 < contentBottom; i++, y += 12) {
            DetailLine line = detailLines.get(i);
            if (!line.text().isBlank()) {
                graphics.method_51433(field_22793, tr(line.text()), detailLeft + 10, y, line.color(), line.shadow());
            }
        }
        // The page label appears only when the details overflow one page.
        if (detailLines.size() > detailPageSize) {
            String page = pageLabel(detailOffset, detailLines.size(), detailPageSize);
            graphics.method_51433(field_22793, tr(page), detailRight - 10 - field_22793.method_1727(tr(page)), panelBottom - 42, MUTED, false);
        }

        if (!history.isEmpty()) {
            drawFooterInfo(graphics, "History " + pageLabel(offset, history.size(), pageSize));
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private List<DetailLine> buildDetailLines() {
        // The wrap width is the panel width minus 20 px of padding, but never below 60.
        int max = Math.max(60, detailRight - detailLeft - 20);
        ArrayList<DetailLine> out = new ArrayList<>();
        if (selected == null) {
            addDetailWrapped(out, "Select a history entry to see exactly what MelvaVo changed.", max, MUTED, false);
            // Each return gives back an unmodifiable copy; the list is rebuilt on every render and
            // every detail scroll.
            return List.copyOf(out);
        }

        String resource = primaryResource(selected);
        String provider = providerFromPlanId(selected.fixPlanId());
        String happenedAt = formatDisplayTime(entryTime(selected));
        String finalizedAt = formatDisplayTime(selected.rolledBackAt());

        // The first line carries the status label in the status colour, followed by the wrapped
        // title in shadowed text.
        out.add(new DetailLine(tr(statusDisplay(selected.status())) + " · " + selected.safetyLevel(), statusColor(selected.status()), true));
        addDetailWrapped(out, tr(selected.title()), max, TEXT, true);
        out.add(new DetailLine("", MUTED, false));

        if (!resource.isBlank()) {
            out.add(new DetailLine("Resource", INFO, true));
            addDetailWrapped(out, resource, max, TEXT, false);
        }
        if (!provider.isBlank()) {
            out.add(new DetailLine("Provider", INFO, true));
            addDetailWrapped(out, provider, max, ACCENT, false);
        }

        out.add(new DetailLine("When", INFO, true));
        // The time shown is rolledBackAt when it is set and stagedAt otherwise, as chosen by
        // entryTime.
        addDetailWrapped(out, happenedAt.isBlank() ? "Time not recorded" : happenedAt, max, TEXT, false);
        if (!finalizedAt.isBlank() && !finalizedAt.equals(happenedAt)) {
            addDetailWrapped(out, "Finalized: " + finalizedAt, max, MUTED, false);
        }

        out.add(new DetailLine("State", INFO, true));
        addDetailWrapped(out, stateDescription(selected.status()), max, TEXT, false);
        addDetailWrapped(out, "Changed files: " + selected.filesChanged().size(), max, MUTED, false);

        out.add(new DetailLine("", MUTED, false));
        out.add(new DetailLine("What happened", INFO, true));
        addDetailWrapped(out, actionDescription(selected.status()), max, TEXT, false);

        // Without technical details the list ends here, which is why toggling them changes its
        // length.
        if (!technicalDetailsVisible) {
            return List.copyOf(out);
        }

        out.add(new DetailLine("", MUTED, false));
        out.add(new DetailLine("Technical details", INFO, true));
        addDetailWrapped(out, "Technical status: " + selected.status(), max, MUTED, false);
        addDetailWrapped(out, "Diagnostic ID: " + selected.diagnosticId(), max, MUTED, false);
        addDetailWrapped(out, "Fix plan ID: " + selected.fixPlanId(), max, MUTED, false);
        addDetailWrapped(out, "History ID: " + selected.historyId(), max, MUTED, false);
        addDetailWrapped(out, "Target directory: " + selected.targetDirectory(), max, MUTED, false);
        addDetailWrapped(out, "Target existed before: " + tr(selected.targetExistedBefore() ? "Yes" : "No"), max, MUTED, false);
        if (selected.filesChanged().isEmpty()) {
            addDetailWrapped(out, "Changed files: none recorded", max, MUTED, false);
        } else {
            out.add(new DetailLine("Changed files", INFO, true));
            for (String file : selected.filesChanged()) {
                addDetailWrapped(out, "• " + file, max, TEXT, false);
            }
        }
        addDetailWrapped(out, "Backup directory: " + selected.backupDirectory(), max, MUTED, false);
        // Each hash and the fingerprint are listed only when non-blank.
        if (!selected.hashBefore().isBlank()) {
            addDetailWrapped(out, "Before hash: " + selected.hashBefore(), max, MUTED, false);
        }
        if (!selected.hashAfter().isBlank()) {
            addDetailWrapped(out, "After hash: " + selected.hashAfter(), max, MUTED, false);
        }
        if (!selected.rollbackHash().isBlank()) {
            addDetailWrapped(out, "Rollback hash: " + selected.rollbackHash(), max, MUTED, false);
        }
        if (!selected.snapshotFingerprint().isBlank()) {
            addDetailWrapped(out, "Scan fingerprint: " + selected.snapshotFingerprint(), max, MUTED, false);
        }
        return List.copyOf(out);
    }

    /**
     * The switch has no default, so adding a FixHistoryStatus constant requires a new case here
     * and in the three switches below.
     */
    private static String actionDescription(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> "MelvaVo prepared generated compatibility data, but did not activate it in the live server-data stack.";
            case PENDING_APPLY_RELOAD -> "MelvaVo wrote the SAFE generated data and is waiting for Minecraft to confirm the datapack reload.";
            case APPLIED -> "MelvaVo wrote the SAFE generated data and Minecraft confirmed that the active data reload completed.";
            case PENDING_ROLLBACK_RELOAD -> "MelvaVo restored the saved pre-fix data and is waiting for Minecraft to confirm the datapack reload.";
            case SUPERSEDED -> "A newer fix for the same diagnostic and target replaced this generated fix as the active choice.";
            case ROLLED_BACK -> "MelvaVo restored the exact generated-data state that existed before this fix.";
            case FAILED -> "The fix transaction failed or could not be finalized safely; review the technical details before retrying.";
        };
    }

    private static String stateDescription(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> "Prepared only; not active in the live game data.";
            case PENDING_APPLY_RELOAD -> "Written to the active generated datapack; reload confirmation is pending.";
            case APPLIED -> "Applied and active.";
            case PENDING_ROLLBACK_RELOAD -> "Backup restored; reload confirmation is pending.";
            case SUPERSEDED -> "No longer active; replaced by a newer fix.";
            case ROLLED_BACK -> "Rolled back; this fix is no longer active.";
            case FAILED -> "Failed; this history entry is not an active fix.";
        };
    }

    private static String statusDisplay(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> "Staged";
            case PENDING_APPLY_RELOAD -> "Applying";
            case APPLIED -> "Applied";
            case PENDING_ROLLBACK_RELOAD -> "Rolling back";
            case SUPERSEDED -> "Replaced";
            case ROLLED_BACK -> "Rolled back";
            case FAILED -> "Failed";
        };
    }

    private static int statusColor(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> WARNING;
            case PENDING_APPLY_RELOAD -> INFO;
            case APPLIED -> ACCENT;
            case PENDING_ROLLBACK_RELOAD -> INFO;
            case SUPERSEDED -> MUTED;
            case ROLLED_BACK -> SUCCESS;
            case FAILED -> ERROR;
        };
    }

    private static String entryTime(FixHistoryEntry entry) {
        if (entry == null) {
            return "";
        }
        // rolledBackAt takes priority, so a rolled-back entry is listed and sorted by eye under
        // its rollback time.
        return !entry.rolledBackAt().isBlank() ? entry.rolledBackAt() : entry.stagedAt();
    }

    private static String formatDisplayTime(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            // Parses an ISO-8601 instant and shows it in the system time zone.
            return DISPLAY_TIME.format(Instant.parse(value).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException exception) {
            // Text that does not parse is shown unchanged instead of being dropped.
            return value;
        }
    }

    private static String formatShortTime(String value) {
        String formatted = formatDisplayTime(value);
        // When the value matches DISPLAY_TIME, the day and month (characters 0 to 4) and the hour
        // and minute (11 to 15) are kept and the year and seconds are dropped; any other text,
        // such as an unparsed fallback, is returned whole.
        if (formatted.length() >= 16 && formatted.charAt(2) == '.' && formatted.charAt(5) == '.') {
            return formatted.substring(0, 5) + " " + formatted.substring(11, 16);
        }
        return formatted;
    }

    private static String providerFromPlanId(String planId) {
        if (planId == null || planId.isBlank()) {
            return "";
        }
        // The provider is whatever follows the last ":resolved:" marker; for example,
        // "x:resolved:foo" gives "foo", and a plan id without the marker gives an empty string.
        int marker = planId.lastIndexOf(":resolved:");
        if (marker < 0) {
            return "";
        }
        String provider = planId.substring(marker + ":resolved:".length()).trim();
        return provider.isBlank() ? "" : provider;
    }

    private static String primaryResource(FixHistoryEntry entry) {
        if (entry == null) {
            return "";
        }
        // Returns the first changed file that maps to a non-blank name, so bookkeeping files
        // listed first are skipped.
        for (String file : entry.filesChanged()) {
            String friendly = friendlyGeneratedFile(file);
            if (!friendly.isBlank()) {
                return friendly;
            }
        }
        return "";
    }

    private static String friendlyGeneratedFile(String file) {
        if (file == null || file.isBlank()) {
            return "";
        }
        // Backslashes are turned into forward slashes first so that paths written with either
        // separator match the checks below.
        String normalized = file.replace('\\', '/');
        // Manifest, readme, pack metadata and transaction bookkeeping files map to an empty
        // string, which removes them as candidates for the primary resource.
        if (normalized.equals("manifest.json")
            || normalized.equals("README.txt")
            || normalized.endsWith("melvavo-last-apply.json")
            || normalized.endsWith("pack.mcmeta")
            || normalized.contains(".melvavo-apply-transaction")
            || normalized.contains(".melvavo-rollback-transaction")) {
            return "";
        }
        // A path under data/ or assets/ becomes namespace:path; for example,
        // "data/mymod/recipe/a.json" gives "mymod:recipe/a.json". A path with nothing after the
        // namespace stays as it is.
        if (normalized.startsWith("data/")) {
            String rest = normalized.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash > 0 && slash + 1 < rest.length()) {
                return rest.substring(0, slash) + ":" + rest.substring(slash + 1);
            }
        }
        if (normalized.startsWith("assets/")) {
            String rest = normalized.substring("assets/".length());
            int slash = rest.indexOf('/');
            if (slash > 0 && slash + 1 < rest.length()) {
                return rest.substring(0, slash) + ":" + rest.substring(slash + 1);
            }
        }
        // Any other path is shown in its normalized form.
        return normalized;
    }

    private void addDetailWrapped(List<DetailLine> out, String value, int maxWidth, int color, boolean shadow) {
        // Each wrapped line becomes its own DetailLine so that the detail scroll counts screen
        // lines, not fields.
        for (String line : wrapText(tr(value), maxWidth)) {
            out.add(new DetailLine(line, color, shadow));
        }
    }

    /**
     * Returns the position in the current history list, or -1 when the id is absent.
     */
    private int indexOfHistoryId(String historyId) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).historyId().equals(historyId)) {
                return i;
            }
        }
        return -1;
    }

    private FixHistoryEntry findById(String historyId) {
        // A blank id never matches, so a blank preferredHistoryId falls through to the next
        // selection rule.
        if (historyId == null || historyId.isBlank()) {
            return null;
        }
        return history.stream()
            .filter(entry -> historyId.equals(entry.historyId()))
            .findFirst()
            .orElse(null);
    }

    /**
     * One drawn line of the detail panel, with its colour and shadow flag.
     */
    private record DetailLine(String text, int color, boolean shadow) {
    }

    /**
     * A blank blockedReason means the rollback ran; otherwise it holds the reason shown to the
     * user.
     */
    private record RollbackOutcome(String blockedReason, boolean changed) {
    }
}
