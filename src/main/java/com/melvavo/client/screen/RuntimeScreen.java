/*
 * Shows the latest runtime events as deduplicated groups in a paged list, beside a scrolling
 * detail panel, with severity and text filters. Widget setup computes the layout. rebuildGroups
 * then folds the runtime state's events into groups, keyed by severity, category, source,
 * timestamp-stripped message and likely mods, and sorts them newest first. applyFilters narrows
 * those groups into the filtered list and finds the selection again by key. refreshRows pushes
 * that list into a fixed pool of row buttons. Paging, scrolling, keyboard moves and the
 * asynchronous Refresh all change eventOffset, selected or detailOffset, then update the widgets
 * through refreshRows or applyFilters.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.runtime.PerformanceSummary;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.search.SearchService;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class RuntimeScreen extends MelvaVoScreen {
    /**
     * Matches one bracketed prefix at the very start plus any whitespace after it, so "[x]  Tick
     * lag" becomes "Tick lag". Brackets later in the message are left alone.
     */
    private static final Pattern LEADING_EVENT_TIMESTAMP = Pattern.compile("^\\[[^\\]]+\\]\\s*");

    /**
     * cycleSeverity steps through these in declaration order. ALL turns the severity check in
     * applyFilters off.
     */
    private enum SeverityFilter { ALL, ERROR, WARNING, INFO }

    /**
     * Fixed pool of eventPageSize row buttons, created once per layout. refreshRows relabels them
     * and hides the slots past the end of filtered.
     */
    private final List<class_4185> rows = new ArrayList<>();
    private String status = "Runtime data is local. Dedicated-server data is available through Server API.";
    private boolean refreshBusy;
    /**
     * groups holds every group from the last rebuild, newest lastSeen first. filtered is the
     * subset that passes the current severity and query, and row indices count from its start.
     */
    private List<EventGroup> groups = List.of();
    private List<EventGroup> filtered = List.of();
    /**
     * Matched back by GroupKey after each rebuild or filter, because every rebuild creates new
     * EventGroup instances.
     */
    private EventGroup selected;
    private class_342 searchBox;
    private class_4185 severityButton;
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 searchModButton;
    private class_4185 findingsButton;
    /**
     * Index into filtered of the first visible row. clampOffset keeps it in range whenever the
     * list or the page size changes.
     */
    private int eventOffset;
    private int eventPageSize = 1;
    private int detailOffset;
    /**
     * Recomputed on every render from the detail panel height, so wheel scrolling uses the size
     * from the last frame. The starting value of 1 keeps clamping sensible before the first frame.
     */
    private int detailPageSize = 1;
    private int listLeft;
    private int listRight;
    private int detailLeft;
    private int detailRight;
    private int panelTop;
    private int panelBottom;
    private SeverityFilter severityFilter = SeverityFilter.ALL;
    /**
     * Kept outside the widget, so a re-layout puts the search text back into the new box.
     */
    private String queryValue = "";

    public RuntimeScreen(class_437 parent) { super(MelvaVoTranslations.component("MelvaVo / Runtime"), parent); }
    /**
     * Lays out the toolbar, the list panel and the detail panel from the workspace width, then
     * groups and filters the events. Fixed widths shrink below 430 pixels, and the search box
     * takes what is left, at least 80. For example, a width of 600 gives 600-126-88-92-18 = 276.
     */
    protected void method_25426() {
        int left = workspaceLeft();
        int top = contentTop();
        int gap = 6;
        int refreshW = workspaceWidth() < 430 ? 92 : 126;
        int serverW = workspaceWidth() < 430 ? 72 : 88;
        int severityW = workspaceWidth() < 430 ? 72 : 92;
        int searchW = Math.max(80, workspaceWidth() - refreshW - serverW - severityW - gap * 3);
        addButton(left, top, refreshW, "Refresh", "Re-read runtime logs/crashes and refresh performance observations.", this::refresh);
        addButton(left + refreshW + gap, top, serverW, "Server API", "Open dedicated-server runtime/API information.", () -> field_22787.method_1507(new NetworkApiScreen(this)));
        severityButton = addButton(left + refreshW + serverW + gap * 2, top, severityW, severityLabel(), "Filter runtime groups by signal severity.", this::cycleSeverity);
        searchBox = new class_342(field_22793, left + refreshW + serverW + severityW + gap * 3, top, searchW, 20, MelvaVoTranslations.component("Filter runtime"));
        searchBox.method_1880(160);
        searchBox.method_47404(MelvaVoTranslations.component("Search category, source, message or mod..."));
        searchBox.method_1852(queryValue);
        // Each edit goes back to the first page before filtering, so the offset never points past
        // a shorter result.
        searchBox.method_1863(value -> { queryValue = value; eventOffset = 0; applyFilters(); });
        method_37063(searchBox);
        panelTop = top + 30;
        panelBottom = contentBottom();
        // The list gets three fifths of the width. The gap is split around the divide, giving each
        // panel a 3-pixel margin.
        int split = left + workspaceWidth() * 3 / 5;
        listLeft = left;
        listRight = split - gap / 2;
        detailLeft = split + gap / 2;
        detailRight = workspaceRight();
        // Rows start 27 pixels below the panel top, and subtracting 36 reserves the header and
        // bottom space. For example, a 300-pixel panel with 22-pixel rows gives 264/22 = 12 rows.
        eventPageSize = Math.max(1, (panelBottom - panelTop - 36) / ROW_HEIGHT);
        rows.clear();
        int rowY = panelTop + 27;
        int rowW = Math.max(40, listRight - listLeft - 16);
        for (int i=0;i<eventPageSize;i++) {
            // Each row captures its own slot, so a click selects the current eventOffset plus this
            // slot, not the offset at creation time.
            final int rowIndex = i;
            class_4185 row = new CompatButton(listLeft + 8, rowY + i * ROW_HEIGHT, rowW, 20, class_2561.method_43473(), button -> selectAt(eventOffset + rowIndex));
            // Hidden until refreshRows gives it a group.
            row.field_22764 = false;
            rows.add(method_37063(row));
        }
        prevButton = addButton(left, footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(left + 68, footerButtonY(), 62, "Next >", this::nextPage);
        int actionGap = 4;
        // The two action buttons share the panel width, less 20 pixels of padding and the gap,
        // with at least 50 each.
        int actionW = Math.max(50, (detailRight - detailLeft - 20 - actionGap) / 2);
        int actionX = detailLeft + 10;
        int actionY = panelBottom - 26;
        searchModButton = addButton(actionX, actionY, actionW, "Search", "Search for the mod associated with the selected runtime event.", this::searchSelectedMod);
        findingsButton = addButton(actionX + actionW + actionGap, actionY, actionW, "Findings", "Open Diagnostics for the mod associated with the selected event.", this::openSelectedFindings);
        addBackButton();
        // Groups must exist before applyFilters, which also picks the first selection and fills
        // the row labels.
        rebuildGroups();
        applyFilters();
    }

    /**
     * refreshBusy ensures only one analysis task is pending at a time. On success the callback
     * resets paging and regroups from the new state. On failure it shows the exception message, or
     * the simple class name when the message is null or blank, and logs the error.
     */
    private void refresh() {
        if (refreshBusy) return;
        refreshBusy = true;
        status = "Refreshing runtime data...";
        ClientCoreTaskRunner.submit(field_22787, () -> MelvaVoRuntime.core().refreshRuntimeAnalysis(), state -> {
            refreshBusy = false;
            status = "Refreshed: " + state.events().size() + " raw event(s), " + state.crashes().size() + " crash report(s)";
            eventOffset = 0;
            rebuildGroups();
            applyFilters();
        }, throwable -> {
            refreshBusy = false;
            String message = throwable.getMessage();
            status = "Refresh failed: " + (message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message);
            MelvaVoLog.LOGGER.error("Runtime GUI refresh failed", throwable);
        });
    }

    /**
     * Cycles ALL, ERROR, WARNING, INFO and back to ALL, relabels the button, and refilters from
     * the first page.
     */
    private void cycleSeverity() {
        severityFilter = switch (severityFilter) { case ALL -> SeverityFilter.ERROR; case ERROR -> SeverityFilter.WARNING; case WARNING -> SeverityFilter.INFO; case INFO -> SeverityFilter.ALL; };
        severityButton.method_25355(MelvaVoTranslations.component(severityLabel()));
        eventOffset = 0;
        applyFilters();
    }

    private String severityLabel() { return workspaceWidth() < 430 ? "S: " + severityFilter.name() : "Signal: " + severityFilter.name(); }

    /**
     * Events share a group when severity, category, stripped message, source and likely mods are
     * all equal; the record key gives the HashMap that value equality. The mod list is copied, so
     * the key cannot change when the event's list does. Afterwards the selection moves to the new
     * group with the same key, or is cleared if no such group remains.
     */
    private void rebuildGroups() {
        Map<GroupKey, MutableGroup> mapped = new HashMap<>();
        for (RuntimeEvent event : MelvaVoRuntime.core().latestRuntimeState().events()) {
            GroupKey key = new GroupKey(event.severity(), event.category(), event.source(), groupingMessage(event.message()), List.copyOf(event.likelyMods()));
            MutableGroup group = mapped.computeIfAbsent(key, ignored -> new MutableGroup(key));
            group.add(event);
        }
        ArrayList<EventGroup> out = new ArrayList<>(mapped.size());
        for (MutableGroup group : mapped.values()) out.add(group.freeze());
        // The arguments are swapped, so the group with the latest lastSeen comes first.
        out.sort((a, b) -> compareEventTime(b.lastSeen(), a.lastSeen()));
        groups = List.copyOf(out);
        if (selected != null) {
            GroupKey selectedKey = selected.key();
            selected = null;
            for (EventGroup group : groups) if (group.key().equals(selectedKey)) { selected = group; break; }
        }
    }

    // Drops a leading "[...]" timestamp so repeated messages fall into the same group.
    private static String groupingMessage(String message) {
        if (message == null || message.isBlank()) return "";
        return LEADING_EVENT_TIMESTAMP.matcher(message).replaceFirst("");
    }

    /**
     * Orders parseable timestamps by time and ranks any parseable value above an unparseable one.
     * Under the reversed sort in rebuildGroups, groups without a readable time therefore fall to
     * the end. Two unparseable values are compared as plain strings, with null treated as empty.
     */
    private static int compareEventTime(String left, String right) {
        Instant leftInstant = eventInstant(left);
        Instant rightInstant = eventInstant(right);
        if (leftInstant != null && rightInstant != null) return leftInstant.compareTo(rightInstant);
        if (leftInstant != null) return 1;
        if (rightInstant != null) return -1;
        return (left == null ? "" : left).compareTo(right == null ? "" : right);
    }

    /**
     * Tries an offset date-time first, then a bare instant. It returns null for a blank value or
     * when both parses throw, for example a local time with no offset.
     */
    private static Instant eventInstant(String value) {
        if (value == null || value.isBlank()) return null;
        try { return OffsetDateTime.parse(value).toInstant(); }
        catch (RuntimeException ignored) {}
        try { return Instant.parse(value); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * The query is trimmed and lower-cased with the root locale to match the lower-cased
     * searchText. The previous selection is kept while its key is still visible; otherwise the
     * first filtered group, or none, is selected.
     */
    private void applyFilters() {
        String query = searchBox == null ? "" : searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        // 512 only caps the starting capacity; the list still grows to hold every match.
        ArrayList<EventGroup> visible = new ArrayList<>(Math.min(groups.size(), 512));
        GroupKey selectedKey = selected == null ? null : selected.key();
        EventGroup selectedMatch = null;
        for (EventGroup group : groups) {
            if (severityFilter != SeverityFilter.ALL) {
                if (severityFilter == SeverityFilter.ERROR && group.severity() != RuntimeEventSeverity.ERROR) continue;
                if (severityFilter == SeverityFilter.WARNING && group.severity() != RuntimeEventSeverity.WARNING) continue;
                if (severityFilter == SeverityFilter.INFO && group.severity() != RuntimeEventSeverity.INFO) continue;
            }
            // Substring match over category, source, message and mods joined by spaces, so a query
            // may span neighbouring fields.
            if (!query.isEmpty() && !group.searchText().contains(query)) continue;
            visible.add(group);
            if (selectedKey != null && group.key().equals(selectedKey)) selectedMatch = group;
        }
        filtered = List.copyOf(visible);
        eventOffset = clampOffset(eventOffset, filtered.size(), eventPageSize);
        EventGroup nextSelected = selectedMatch != null ? selectedMatch : (filtered.isEmpty() ? null : filtered.getFirst());
        // The detail scroll resets only when the selected key actually changes, so refiltering
        // keeps the reading position on the same group.
        if (selected == null || nextSelected == null || !selected.key().equals(nextSelected.key())) detailOffset = 0;
        selected = nextSelected;
        refreshRows();
    }

    private void previousPage() {
        // Steps back one full page and stops at the top.
        eventOffset = Math.max(0, eventOffset - eventPageSize);
        refreshRows();
    }

    private void nextPage() {
        // clampOffset bounds the advanced offset against the list size and page size.
        eventOffset = clampOffset(eventOffset + eventPageSize, filtered.size(), eventPageSize);
        refreshRows();
    }

    @Override
    protected boolean scrollContent(int direction) {
        int previous = eventOffset;
        eventOffset = scrollOffset(eventOffset, filtered.size(), eventPageSize, direction);
        refreshRows();
        // Reports whether the list really moved, so a scroll at either end counts as unhandled.
        return previous != eventOffset;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A wheel over the detail panel scrolls detail lines instead of the list, and scrolling up
        // moves one step back. The lines are rebuilt only to learn their count, and detailPageSize
        // comes from the last render. The event is consumed even when the offset cannot move.
        if (scrollY != 0 && mouseX >= detailLeft && mouseX < detailRight && mouseY >= panelTop && mouseY < panelBottom) {
            List<DetailLine> lines = buildDetailLines();
            int direction = scrollY > 0 ? -1 : 1;
            detailOffset = scrollOffset(detailOffset, lines.size(), detailPageSize, direction);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private void selectAt(int index) {
        // Ignores indices outside filtered, as from a slot with no group.
        if (index < 0 || index >= filtered.size()) return;
        selected = filtered.get(index);
        detailOffset = 0;
        refreshRows();
    }

    /**
     * Slot i shows filtered[eventOffset + i]. A selected group gets a "> " marker, and a count
     * above 1 adds a suffix, for example "[WARNING] tick x3 · msg". Labels are fitted to the
     * button width minus 12, while the tooltip keeps the full text. Empty slots are hidden and
     * disabled.
     */
    private void refreshRows() {
        for (int i=0;i<rows.size();i++) {
            class_4185 row = rows.get(i);
            int index = eventOffset + i;
            if (index < filtered.size()) {
                EventGroup group = filtered.get(index);
                String marker = selected != null && selected.key().equals(group.key()) ? "> " : "";
                String count = group.count() > 1 ? " x" + group.count() : "";
                String text = marker + "[" + group.severity().name() + "] " + group.category() + count + " · " + group.message();
                row.method_25355(MelvaVoTranslations.component(fit(text, Math.max(40, row.method_25368() - 12))));
                setTooltip(row, text);
                setSelected(row, selected != null && selected.key().equals(group.key()));
                row.field_22764 = true;
                row.field_22763 = true;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevButton != null) prevButton.field_22763 = eventOffset > 0;
        // Next is enabled only while rows remain after the current page.
        if (nextButton != null) nextButton.field_22763 = eventOffset + eventPageSize < filtered.size();
        // Search and Findings are enabled only when the selection names at least one likely mod.
        String mod = selectedModId();
        if (searchModButton != null) searchModButton.field_22763 = mod != null;
        if (findingsButton != null) findingsButton.field_22763 = mod != null;
    }

    /**
     * Returns the first likely mod of the selection, or null when nothing is selected or the list
     * is empty.
     */
    private String selectedModId() { return selected == null || selected.likelyMods().isEmpty() ? null : selected.likelyMods().getFirst(); }
    private void searchSelectedMod() { String mod = selectedModId(); if (mod != null) field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.MODS, mod)); }
    private void openSelectedFindings() { String mod = selectedModId(); if (mod != null) field_22787.method_1507(new DiagnosticsScreen(this, mod)); }

    @Override protected boolean focusPrimarySearch() { if (searchBox == null) return false; method_25395(searchBox); searchBox.method_25365(true); return true; }
    /**
     * Opens the mod search for the selection. Returns false when nothing is selected or the
     * selection has no likely mod.
     */
    @Override protected boolean activatePrimarySelection() {
        if (selected == null) return false;
        String mod = selectedModId(); if (mod != null) { searchSelectedMod(); return true; } return false;
    }
    /**
     * Moves the selection by delta, clamped to the ends of the list. With no current selection, a
     * forward move lands on delta-1 and a backward move on 0, so delta 1 selects the first group.
     * The page then scrolls just enough to show the new row: up to it when it is above, or so it
     * becomes the last visible row when it is below.
     */
    @Override protected boolean movePrimarySelection(int delta) {
        if (filtered.isEmpty()) return false;
        int current = selected == null ? -1 : filtered.indexOf(selected);
        if (current < 0) current = delta > 0 ? -1 : 0;
        int next = Math.max(0, Math.min(filtered.size()-1, current + delta));
        selected = filtered.get(next);
        detailOffset = 0;
        if (next < eventOffset) eventOffset = next;
        else if (next >= eventOffset + eventPageSize) eventOffset = clampOffset(next - eventPageSize + 1, filtered.size(), eventPageSize);
        refreshRows();
        return true;
    }
    /**
     * Draws both panels and the grouped-versus-raw counts, then the visible slice of detail lines.
     * A page label appears only when the lines overflow.
     */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        RuntimeState state = MelvaVoRuntime.core().latestRuntimeState();
        drawCard(graphics, listLeft, panelTop, listRight, panelBottom, PANEL);
        drawCard(graphics, detailLeft, panelTop, detailRight, panelBottom, PANEL_ALT);
        drawSectionTitle(graphics, "Runtime groups", listLeft + 10, panelTop + 8);
        graphics.method_51433(field_22793, groups.size() + " grouped / " + state.events().size() + " raw", listLeft + 104, panelTop + 9, MUTED, false);
        drawSectionTitle(graphics, "Selected event", detailLeft + 10, panelTop + 8);
        List<DetailLine> detailLines = buildDetailLines();
        int contentTop = detailTop();
        int contentBottom = panelBottom - 34;
        // Uses a 12-pixel line height, so a 200-pixel area gives 16 lines. The offset is
        // re-clamped right after, so a detail list that got shorter never leaves the view past its
        // end.
        detailPageSize = Math.max(1, (contentBottom - contentTop) / 12);
        detailOffset = clampOffset(detailOffset, detailLines.size(), detailPageSize);
        int end = Math.min(detailLines.size(), detailOffset + detailPageSize);
        // Stops at the page end, or earlier when a 9-pixel line would cross contentBottom. Blank
        // lines take space without drawing.
        for (int y=contentTop, i=detailOffset; i<end && y + 9<contentBottom; y+=12, i++) {
            DetailLine line = detailLines.get(i);
            if (!line.text().isBlank()) graphics.method_51433(field_22793, tr(line.text()), detailLeft + 10, y, line.color(), line.shadow());
        }
        if (detailLines.size() > detailPageSize) {
            String page = pageLabel(detailOffset, detailLines.size(), detailPageSize);
            graphics.method_51433(field_22793, tr(page), detailRight - 10 - field_22793.method_1727(page), panelBottom - 42, MUTED, false);
        }
        if (!filtered.isEmpty()) drawFooterInfo(graphics, "Groups " + pageLabel(eventOffset, filtered.size(), eventPageSize));
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Builds the detail text afresh from the latest state and profile on each call. Panels shorter
     * than 190 pixels get a compact form with fewer summary and field lines. Text wraps at the
     * panel width minus 20, at least 60, and the result is immutable.
     */
    private List<DetailLine> buildDetailLines() {
        RuntimeState state = MelvaVoRuntime.core().latestRuntimeState();
        PerformanceSummary p = state.performance();
        RuntimeProfileSummary profile = MelvaVoRuntime.core().latestRuntimeProfile();
        int max = Math.max(60, detailRight - detailLeft - 20);
        boolean compactDetails = panelBottom - panelTop < 190;
        ArrayList<DetailLine> out = new ArrayList<>();
        if (!compactDetails) {
            // Uses the error colour when the status starts with the same "Refresh failed" prefix
            // that refresh's failure callback writes.
            addWrapped(out, status, max, status.startsWith("Refresh failed") ? ERROR : MUTED, false);
            addWrapped(out, String.format(Locale.ROOT, "TPS %.2f · avg %.2f ms · p95 %.2f ms · max %.2f ms", p.estimatedTps(), p.averageTickMs(), p.p95TickMs(), p.maxTickMs()), max, TEXT, false);
            addWrapped(out, "Profiler slow/severe " + profile.slowTicks() + "/" + profile.severeTicks() + " · crashes " + state.crashes().size(), max, WARNING, false);
            out.add(new DetailLine("", MUTED, false));
        } else {
            addWrapped(out, String.format(Locale.ROOT, "TPS %.2f · p95 %.2f ms", p.estimatedTps(), p.p95TickMs()), max, TEXT, false);
            out.add(new DetailLine("", MUTED, false));
        }
        if (selected == null) {
            addWrapped(out, "No runtime events match the current filters.", max, MUTED, false);
            addWrapped(out, "Try Signal: ALL, clear the search, or press Refresh.", max, INFO, false);
            return List.copyOf(out);
        }
        // Any severity other than ERROR or WARNING is coloured as INFO.
        int severityColor = selected.severity() == RuntimeEventSeverity.ERROR ? ERROR : selected.severity() == RuntimeEventSeverity.WARNING ? WARNING : INFO;
        addWrapped(out, selected.severity().name() + " · " + selected.category(), max, severityColor, true);
        addWrapped(out, "Occurrences: " + selected.count(), max, TEXT, false);
        if (!compactDetails) addWrapped(out, "First seen: " + displayTime(selected.firstSeen()), max, MUTED, false);
        addWrapped(out, "Last seen: " + displayTime(selected.lastSeen()), max, MUTED, false);
        if (!compactDetails) addWrapped(out, "Source: " + selected.source(), max, MUTED, false);
        if (!selected.likelyMods().isEmpty()) addWrapped(out, "Likely mods: " + String.join(", ", selected.likelyMods()), max, ACCENT, false);
        out.add(new DetailLine("", MUTED, false));
        out.add(new DetailLine("Message", INFO, true));
        addWrapped(out, selected.message(), max, TEXT, false);
        if (!compactDetails) {
            out.add(new DetailLine("", MUTED, false));
            out.add(new DetailLine("Interpretation", INFO, true));
            addWrapped(out, "Repeated identical log events are grouped here so one noisy problem does not fill the whole screen.", max, MUTED, false);
        }
        return List.copyOf(out);
    }

    private void addWrapped(List<DetailLine> out, String value, int maxWidth, int color, boolean shadow) {
        for (String line : wrapText(value, maxWidth)) out.add(new DetailLine(line, color, shadow));
    }

    private int detailTop() { return panelTop + 30; }

    private static String displayTime(String value) { return value == null || value.isBlank() ? "unknown" : value; }

    private record DetailLine(String text, int color, boolean shadow) {}

    /**
     * Accumulates the count and the earliest and latest timestamps for one key. freeze then turns
     * it into an immutable EventGroup with precomputed search text.
     */
    private static final class MutableGroup {
        private final GroupKey key;
        private int count;
        private String firstSeen = "";
        private String lastSeen = "";

        private MutableGroup(GroupKey key) { this.key = key; }

        private void add(RuntimeEvent event) {
            count++;
            // Falls back to rawTimestamp when the parsed timestamp is blank. An event with neither
            // still counts but leaves the time range unchanged. Comparisons go through
            // compareEventTime, so its ranking of unparseable values applies here too.
            String time = event.timestamp().isBlank() ? event.rawTimestamp() : event.timestamp();
            if (time == null || time.isBlank()) return;
            if (firstSeen.isBlank() || compareEventTime(time, firstSeen) < 0) firstSeen = time;
            if (lastSeen.isBlank() || compareEventTime(time, lastSeen) > 0) lastSeen = time;
        }

        private EventGroup freeze() {
            // Lower-cased with the root locale so applyFilters can compare it directly with its
            // lower-cased query.
            String searchText = (key.category() + " " + key.source() + " " + key.message() + " " + String.join(" ", key.likelyMods())).toLowerCase(Locale.ROOT);
            return new EventGroup(key, key.severity(), key.category(), key.source(), key.message(), key.likelyMods(), count, firstSeen, lastSeen, searchText);
        }
    }

    /**
     * Record equality over all five fields drives both grouping and finding the selection again.
     */
    private record GroupKey(RuntimeEventSeverity severity, String category, String source, String message, List<String> likelyMods) {}
    /**
     * Repeats the key's fields beside the count, the time range and the search text, so callers
     * read them without going through key.
     */
    private record EventGroup(GroupKey key, RuntimeEventSeverity severity, String category, String source, String message, List<String> likelyMods, int count, String firstSeen, String lastSeen, String searchText) {}
}
