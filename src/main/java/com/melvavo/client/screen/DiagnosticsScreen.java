/*
 * Lists the core's latest diagnostics, sorted by priority then title. A search box, three filter
 * buttons (priority, severity, INFO visibility) and an optional mod filter passed in at
 * construction narrow the list. method_25426 reloads and sorts the diagnostics and rebuilds the
 * lowercase search index. It also creates pageSize row buttons, which updatePage relabels for the
 * current offset instead of recreating them. Every filter change resets offset and selectedIndex,
 * then applyFilters rebuilds the visible list and calls updatePage. Clicking a row or activating
 * the keyboard selection opens a WhyScreen for that diagnostic's id.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.diagnostics.DiagnosticSeverity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DiagnosticsScreen extends MelvaVoScreen {
    private List<Diagnostic> allDiagnostics = List.of();
    private List<Diagnostic> diagnostics = List.of();
    /**
     * Keyed by identity, so equal diagnostics still get separate entries. Both maps are cleared
     * and refilled from allDiagnostics on every method_25426.
     */
    private final Map<Diagnostic, String> searchIndex = new IdentityHashMap<>();
    /**
     * Holds each diagnostic's actor ids as copied in rebuildFilterIndex.
     */
    private final Map<Diagnostic, List<String>> actorIndex = new IdentityHashMap<>();
    private final List<class_4185> rows = new ArrayList<>();
    private final String initialRelatedMod;
    private final DiagnosticSeverity initialSeverity;
    private class_342 searchBox;
    private class_4185 priorityButton;
    private class_4185 severityButton;
    private class_4185 infoButton;
    private class_4185 prevButton;
    private class_4185 nextButton;
    private DiagnosticPriority priorityFilter;
    private DiagnosticSeverity severityFilter;
    private String relatedModFilter;
    /**
     * INFO-priority findings start hidden. Choosing INFO as the priority or severity filter flips
     * this to false.
     */
    private boolean hideInfo = true;
    /**
     * Guards the one-time copy of the constructor's mod and severity into the live filters, so a
     * later method_25426 keeps filters the user has since changed.
     */
    private boolean stateInitialized;
    private String queryValue = "";
    private int offset;
    private int pageSize;
    private int listTop;
    /**
     * Index into the filtered diagnostics list, not into the page, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;

    public DiagnosticsScreen(class_437 parent) {
        this(parent, null, null);
    }

    public DiagnosticsScreen(class_437 parent, String relatedMod) {
        this(parent, relatedMod, null);
    }

    public DiagnosticsScreen(class_437 parent, DiagnosticSeverity severity) {
        this(parent, null, severity);
    }

    public DiagnosticsScreen(class_437 parent, String relatedMod, DiagnosticSeverity severity) {
        super(MelvaVoTranslations.component("MelvaVo / Diagnostics"), parent);
        this.initialRelatedMod = relatedMod;
        this.initialSeverity = severity;
    }

    @Override
    protected void method_25426() {
        // Lower priority ordinal comes first, with ties ordered by title. The list is re-read on
        // each method_25426, so it follows the latest scan.
        allDiagnostics = MelvaVoRuntime.core().latestDiagnostics().all().stream()
            .sorted(Comparator.comparingInt((Diagnostic d) -> d.priority().ordinal()).thenComparing(Diagnostic::title))
            .toList();
        rebuildFilterIndex();
        if (!stateInitialized) {
            relatedModFilter = initialRelatedMod;
            severityFilter = initialSeverity;
            // Also flips hideInfo, so the INFO button label agrees with an initial INFO severity
            // filter.
            if (severityFilter == DiagnosticSeverity.INFO) {
                hideInfo = false;
            }
            stateInitialized = true;
        }
        int left = workspaceLeft();
        int top = contentTop();
        int gap = 6;
        // Below 420 px the buttons shrink. priorityLabel, severityLabel and infoLabel test the
        // same width and switch to short prefixes.
        boolean compactFilters = workspaceWidth() < 420;
        int priorityW = compactFilters ? 64 : 92;
        int severityW = compactFilters ? 68 : 96;
        int infoW = compactFilters ? 68 : 86;
        // The search box gets the width left after the three buttons and three gaps, but never
        // less than 70 px. For example, a 600 px workspace gives 600 - 92 - 96 - 86 - 18 = 308.
        int searchW = Math.max(70, workspaceWidth() - priorityW - severityW - infoW - gap * 3);
        searchBox = new class_342(field_22793, left, top, searchW, 20, MelvaVoTranslations.component("Filter diagnostics"));
        searchBox.method_1880(160);
        searchBox.method_47404(MelvaVoTranslations.component("Search issue, mod, ID, category, operation..."));
        searchBox.method_1852(queryValue);
        // Each edit returns to the first page and drops the selection before refiltering.
        searchBox.method_1863(value -> {
            queryValue = value;
            offset = 0;
            selectedIndex = -1;
            applyFilters();
        });
        method_37063(searchBox);
        int x = left + searchW + gap;
        priorityButton = addButton(x, top, priorityW, priorityLabel(),
            "Priority is MelvaVo triage: what should be investigated first.", this::cyclePriority);
        x += priorityW + gap;
        severityButton = addButton(x, top, severityW, severityLabel(),
            "Signal is the original event severity (CRITICAL / ERROR / WARNING / INFO).", this::cycleSeverity);
        x += severityW + gap;
        infoButton = addButton(x, top, infoW, infoLabel(),
            "Show or hide informational findings. INFO is hidden by default.", this::toggleInfo);
        listTop = top + 48;
        pageSize = listPageSize(listTop, ROW_HEIGHT);
        rows.clear();
        // Creates exactly pageSize rows. rowIndex is captured per row, so a click opens offset +
        // rowIndex using the offset at the moment of the click.
        for (int i = 0; i < pageSize; i++) {
            int rowIndex = i;
            class_4185 row = new CompatButton(left, listTop + i * ROW_HEIGHT, workspaceWidth(), 20, class_2561.method_43473(),
                button -> openAt(offset + rowIndex));
            rows.add(method_37063(row));
        }
        prevButton = addButton(left, footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(left + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        method_48265(searchBox);
        // Runs last, after the rows and paging buttons exist, so updatePage can label them.
        applyFilters();
    }

    /**
     * Cycles from All through each DiagnosticPriority in declaration order, then back to All
     * (null).
     */
    private void cyclePriority() {
        DiagnosticPriority[] values = DiagnosticPriority.values();
        if (priorityFilter == null) {
            priorityFilter = values[0];
        } else {
            int next = priorityFilter.ordinal() + 1;
            priorityFilter = next >= values.length ? null : values[next];
        }
        // Selecting INFO priority also shows INFO, keeping the INFO button label consistent with
        // the filter.
        if (priorityFilter == DiagnosticPriority.INFO) {
            hideInfo = false;
        }
        offset = 0;
        selectedIndex = -1;
        updateFilterButtons();
        applyFilters();
    }

    private void cycleSeverity() {
        // Fixed order independent of the enum's declaration order: CRITICAL, ERROR, WARNING, INFO,
        // then back to All.
        DiagnosticSeverity[] order = {DiagnosticSeverity.CRITICAL, DiagnosticSeverity.ERROR, DiagnosticSeverity.WARNING, DiagnosticSeverity.INFO};
        if (severityFilter == null) {
            severityFilter = order[0];
        } else {
            int current = -1;
            for (int i = 0; i < order.length; i++) {
                if (order[i] == severityFilter) {
                    current = i;
                }
            }
            // A value not found in order leaves current at -1 and also falls back to All.
            severityFilter = current >= 0 && current + 1 < order.length ? order[current + 1] : null;
        }
        if (severityFilter == DiagnosticSeverity.INFO) {
            hideInfo = false;
        }
        offset = 0;
        selectedIndex = -1;
        updateFilterButtons();
        applyFilters();
    }

    private void toggleInfo() {
        hideInfo = !hideInfo;
        offset = 0;
        selectedIndex = -1;
        updateFilterButtons();
        applyFilters();
    }

    private void updateFilterButtons() {
        if (priorityButton != null) {
            priorityButton.method_25355(MelvaVoTranslations.component(priorityLabel()));
        }
        if (severityButton != null) {
            severityButton.method_25355(MelvaVoTranslations.component(severityLabel()));
        }
        if (infoButton != null) {
            infoButton.method_25355(MelvaVoTranslations.component(infoLabel()));
        }
    }

    private String priorityLabel() {
        String value = priorityFilter == null ? "All" : priorityFilter.name();
        return workspaceWidth() < 420 ? "P: " + value : "Priority: " + value;
    }

    private String severityLabel() {
        String value = severityFilter == null ? "All" : severityFilter.name();
        return workspaceWidth() < 420 ? "S: " + value : "Signal: " + value;
    }

    private String infoLabel() {
        if (workspaceWidth() < 420) {
            return hideInfo ? "INFO: Off" : "INFO: On";
        }
        return hideInfo ? "INFO: Hidden" : "INFO: Shown";
    }

    /**
     * Builds one lowercase string per diagnostic so that a search becomes a single substring test.
     * It joins id, title, description, category, priority, severity, objects and actor ids. When
     * present, it also adds the operation type and the subject's type and id.
     */
    private void rebuildFilterIndex() {
        searchIndex.clear();
        actorIndex.clear();
        for (Diagnostic diagnostic : allDiagnostics) {
            List<String> actors = List.copyOf(DiagnosticAttribution.actorIds(diagnostic));
            actorIndex.put(diagnostic, actors);
            StringBuilder text = new StringBuilder(192);
            text.append(diagnostic.id()).append(' ')
                .append(diagnostic.title()).append(' ')
                .append(diagnostic.description()).append(' ')
                .append(diagnostic.category()).append(' ')
                .append(diagnostic.priority()).append(' ')
                .append(diagnostic.severity()).append(' ')
                .append(String.join(" ", diagnostic.objects())).append(' ')
                .append(String.join(" ", actors));
            if (diagnostic.operationType() != null) {
                text.append(' ').append(diagnostic.operationType());
            }
            if (diagnostic.subject() != null) {
                text.append(' ').append(diagnostic.subject().type()).append(' ').append(diagnostic.subject().id());
            }
            // Lowercased with Locale.ROOT, matching how applyFilters lowercases the query.
            searchIndex.put(diagnostic, text.toString().toLowerCase(Locale.ROOT));
        }
    }

    private void applyFilters() {
        // Reads the box directly. Before the box exists the query is empty, and an empty query
        // matches every diagnostic.
        String query = searchBox == null ? "" : searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        ArrayList<Diagnostic> visible = new ArrayList<>(Math.min(allDiagnostics.size(), 512));
        for (Diagnostic diagnostic : allDiagnostics) {
            // INFO-priority rows are skipped only while hideInfo is set and neither filter asks
            // for INFO.
            if (hideInfo && diagnostic.priority() == DiagnosticPriority.INFO
                && priorityFilter != DiagnosticPriority.INFO
                && severityFilter != DiagnosticSeverity.INFO) {
                continue;
            }
            if (priorityFilter != null && diagnostic.priority() != priorityFilter) {
                continue;
            }
            if (severityFilter != null && diagnostic.severity() != severityFilter) {
                continue;
            }
            // A null or blank mod filter matches all diagnostics.
            if (relatedModFilter != null && !relatedModFilter.isBlank()
                && !DiagnosticRelations.relatedToMod(diagnostic, relatedModFilter)) {
                continue;
            }
            // A diagnostic missing from the index counts as empty text and matches no non-empty
            // query.
            if (!query.isEmpty() && !searchIndex.getOrDefault(diagnostic, "").contains(query)) {
                continue;
            }
            visible.add(diagnostic);
        }
        diagnostics = List.copyOf(visible);
        offset = clampOffset(offset, diagnostics.size(), pageSize);
        // Keeps the selection if it is still a valid index; otherwise it moves to the first row of
        // the already clamped page. For example, with offset 0 and 3 matches, a stale selection of
        // 7 becomes 0.
        if (diagnostics.isEmpty()) {
            selectedIndex = -1;
        } else if (selectedIndex < 0 || selectedIndex >= diagnostics.size()) {
            selectedIndex = Math.min(offset, diagnostics.size() - 1);
        }
        updatePage();
    }

    private void previousPage() {
        offset = Math.max(0, offset - pageSize);
        updatePage();
    }

    private void nextPage() {
        offset = clampOffset(offset + pageSize, diagnostics.size(), pageSize);
        updatePage();
    }

    /**
     * Checks the index against the filtered list before opening, so an out-of-range slot does
     * nothing.
     */
    private void openAt(int index) {
        if (index >= 0 && index < diagnostics.size()) {
            field_22787.method_1507(new WhyScreen(this, diagnostics.get(index).id()));
        }
    }

    @Override
    protected boolean scrollContent(int direction) {
        int previous = offset;
        offset = scrollOffset(offset, diagnostics.size(), pageSize, direction);
        updatePage();
        return previous != offset;
    }

    /**
     * Row slot i shows diagnostics[offset + i] with a priority and severity prefix and a "> "
     * marker on the selection. The title is fitted to the width left after the prefix, never under
     * 30. Slots past the end of the list get both field_22764 and field_22763 set false.
     */
    private void updatePage() {
        offset = clampOffset(offset, diagnostics.size(), pageSize);
        for (int i = 0; i < rows.size(); i++) {
            class_4185 row = rows.get(i);
            int index = offset + i;
            if (index < diagnostics.size()) {
                Diagnostic diagnostic = diagnostics.get(index);
                String prefix = "[" + diagnostic.priority() + "] [" + diagnostic.severity() + "] ";
                row.method_25355(MelvaVoTranslations.component((index == selectedIndex ? "> " : "") + prefix
                    + fit(diagnostic.title(), Math.max(30, contentWidth() - field_22793.method_1727(prefix) - 22))));
                setSelected(row, index == selectedIndex);
                row.field_22764 = true;
                row.field_22763 = true;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevButton != null) {
            prevButton.field_22763 = offset > 0;
        }
        if (nextButton != null) {
            nextButton.field_22763 = offset + pageSize < diagnostics.size();
        }
    }

    @Override
    protected boolean focusPrimarySearch() {
        if (searchBox == null) {
            return false;
        }
        method_25395(searchBox);
        searchBox.method_25365(true);
        return true;
    }

    @Override
    protected boolean activatePrimarySelection() {
        if (selectedIndex >= 0 && selectedIndex < diagnostics.size()) {
            openAt(selectedIndex);
            return true;
        }
        return false;
    }

    @Override
    protected boolean movePrimarySelection(int delta) {
        if (diagnostics.isEmpty()) {
            return false;
        }
        // With no selection, moving down starts from -1 so the first step lands on 0. Moving up
        // starts from 0 and stays there.
        int current = selectedIndex < 0 ? (delta > 0 ? -1 : 0) : selectedIndex;
        // Clamped to the list bounds, so the selection stops at either end instead of wrapping.
        int next = Math.max(0, Math.min(diagnostics.size() - 1, current + delta));
        selectedIndex = next;
        // Scrolls only as far as needed to keep the selection on the page. For example, pageSize
        // 10 and next 12 give offset 12 - 10 + 1 = 3, placing it on the bottom row.
        if (next < offset) {
            offset = next;
        } else if (next >= offset + pageSize) {
            offset = clampOffset(next - pageSize + 1, diagnostics.size(), pageSize);
        }
        updatePage();
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        int left = workspaceLeft();
        int right = workspaceRight();
        int top = contentTop() + 24;
        drawCard(graphics, left, top, right, top + 20, PANEL_ALT);
        String summary = diagnostics.size() + " visible / " + allDiagnostics.size() + " total";
        if (relatedModFilter != null && !relatedModFilter.isBlank()) {
            summary += " · mod " + relatedModFilter + " (click here to clear)";
        }
        // The accent colour is used whenever relatedModFilter is non-null, even when it is blank.
        graphics.method_51433(field_22793, fit(summary, workspaceWidth() - 20), left + 10, top + 6,
            relatedModFilter == null ? MUTED : ACCENT, false);
        if (diagnostics.isEmpty()) {
            String empty;
            // Chooses the empty message by cause: no snapshot yet, a scan with no findings, or
            // findings all removed by the filters.
            if (MelvaVoRuntime.core().latestSnapshot() == null) {
                empty = "No scan data. Return to Overview and run Scan first.";
            } else if (allDiagnostics.isEmpty()) {
                empty = "No findings in the current scan.";
            } else {
                empty = "No findings match. Clear the search, set filters to All, or show INFO.";
            }
            graphics.method_51433(field_22793, fit(empty, workspaceWidth() - 20), left + 10, listTop + 4,
                INFO, false);
        } else {
            String page = "Showing " + pageLabel(offset, diagnostics.size(), pageSize);
            drawFooterInfo(graphics, page);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Same 20 px band as the summary card in method_25394. A click there while a mod filter is
        // set clears it and refilters from the first page.
        int top = contentTop() + 24;
        if (relatedModFilter != null && mouseX >= workspaceLeft() && mouseX <= workspaceRight()
            && mouseY >= top && mouseY <= top + 20) {
            relatedModFilter = null;
            offset = 0;
            selectedIndex = -1;
            applyFilters();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }
}
