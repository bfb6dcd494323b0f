/*
 * Builds a two-panel screen for browsing the dependency graph from the latest scan: a searchable,
 * paged list of loaded mods on the left and, on the right, the dependency edges of the selected
 * mod, filtered by one of four view modes. The setup method reads the snapshot, diagnostics and
 * graph from MelvaVoRuntime, lays out fixed pools of row buttons, and then fills them. Every user
 * action follows the same pattern: it changes selection, query, mode or an offset; rebuilds the
 * affected list (filteredModIds or relations); and calls the matching refresh method, which
 * relabels rows, sets the paging buttons and updates the action buttons. Offsets are always
 * clamped against the current list size and page size before rows are filled.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphRelation;
import com.melvavo.model.mod.ModInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DependencyGraphScreen extends MelvaVoScreen {
    /**
     * Mode order matters: updateModeButtons pairs button i with values()[i]. DEPENDENCIES shows
     * outgoing required edges only. DEPENDENTS shows incoming required and optional edges.
     * OPTIONAL shows optional edges in both directions. ALL shows both kinds in both directions.
     */
    private enum ViewMode {
        DEPENDENCIES("Dependencies"),
        DEPENDENTS("Dependents"),
        OPTIONAL("Optional"),
        ALL("All");

        private final String label;

        ViewMode(String label) {
            this.label = label;
        }
    }

    /**
     * Fallback selection used when setup runs again and the current selectedModId is no longer
     * among the loaded mods.
     */
    private final String initialSelectedModId;
    private final List<class_4185> modRows = new ArrayList<>();
    private final List<class_4185> relationRows = new ArrayList<>();
    private final List<class_4185> modeButtons = new ArrayList<>();
    private class_342 searchBox;
    private List<String> allModIds = List.of();
    /**
     * Holds the same list object as allModIds while the query is blank; otherwise it is a
     * separately sorted, filtered copy.
     */
    private List<String> filteredModIds = List.of();
    private List<RelationRow> relations = List.of();
    /**
     * Keyed by mod id and rebuilt on every setup. Labels are "displayName (modId)", and the counts
     * are the diagnostics that name each mod as an actor.
     */
    private final Map<String, String> modLabelIndex = new HashMap<>();
    private final Map<String, Integer> findingCountIndex = new HashMap<>();
    private String selectedModId;
    private String queryValue = "";
    private ViewMode viewMode = ViewMode.DEPENDENCIES;
    /**
     * Index into filteredModIds of the first visible mod row; relationOffset plays the same role
     * for relations.
     */
    private int modOffset;
    private int relationOffset;
    /**
     * Overwritten during setup with the number of whole rows that fit; it can become 0, and the
     * paging methods then do nothing.
     */
    private int modPageSize = 1;
    private int relationPageSize = 1;

    /**
     * Layout edges computed during setup and reused by the render method, so drawing and button
     * placement stay aligned.
     */
    private int bodyTop;
    private int bodyBottom;
    private int modListTop;
    private int relationListTop;
    private int listBottom;
    private int panelActionY;
    private boolean panelActionsVisible;
    private int modLeft;
    private int modRight;
    private int relationLeft;
    private int relationRight;

    private class_4185 prevMods;
    private class_4185 nextMods;
    private class_4185 prevRelations;
    private class_4185 nextRelations;
    private class_4185 inspectButton;
    private class_4185 findingsButton;
    private class_4185 simulateButton;

    public DependencyGraphScreen(class_437 parent) {
        this(parent, null);
    }

    /**
     * A null or unknown selectedModId is resolved during setup to the first mod in sorted order.
     */
    public DependencyGraphScreen(class_437 parent, String selectedModId) {
        super(MelvaVoTranslations.component("MelvaVo / Dependency Graph"), parent);
        this.initialSelectedModId = selectedModId;
        this.selectedModId = selectedModId;
    }

    @Override
    protected void method_25426() {
        // The pools are cleared before widgets are recreated, so a repeated setup does not keep
        // references to buttons from an earlier layout.
        modRows.clear();
        relationRows.clear();
        modeButtons.clear();
        rebuildLookupIndexes();
        if (MelvaVoRuntime.core().latestSnapshot() != null) {
            allModIds = MelvaVoRuntime.core().latestSnapshot().mods().stream()
                    .map(mod -> mod.modId())
                    .sorted()
                    .toList();
        } else {
            allModIds = List.of();
        }
        // The current selection is kept if that mod still exists. Otherwise the constructor's id
        // is tried, then the alphabetically first mod, and null only when no mods are loaded.
        if (selectedModId == null || !allModIds.contains(selectedModId)) {
            if (initialSelectedModId != null && allModIds.contains(initialSelectedModId)) {
                selectedModId = initialSelectedModId;
            } else {
                selectedModId = allModIds.isEmpty() ? null : allModIds.getFirst();
            }
        }

        int left = workspaceLeft();
        int top = contentTop();
        searchBox = new class_342(field_22793, left, top, workspaceWidth(), 20,
                MelvaVoTranslations.component("Search mod"));
        searchBox.method_1880(128);
        searchBox.method_47404(MelvaVoTranslations.component("Filter loaded mods by ID or display name..."));
        searchBox.method_1852(queryValue);
        // Any edit jumps back to the first page, because the old offset may point past the end of
        // the new, shorter match list.
        searchBox.method_1863(value -> {
            queryValue = value;
            modOffset = 0;
            rebuildModFilter();
            refreshModRows();
        });
        method_37063(searchBox);

        buildModeButtons(top + 28);

        this.bodyTop = top + 54;
        this.bodyBottom = contentBottom();
        // The mod panel takes two fifths of the width. With a width of 500, split is left+200, the
        // mod panel ends at left+197 and the relation panel starts at left+203, leaving a 6px
        // gutter.
        int split = left + workspaceWidth() * 2 / 5;
        this.modLeft = left;
        this.modRight = split - 3;
        this.relationLeft = split + 3;
        this.relationRight = workspaceRight();
        this.modListTop = bodyTop + 25;
        this.relationListTop = bodyTop + 47;
        this.listBottom = bodyBottom - 34;

        // Rows are 20px tall with a 23px stride
        int modListHeight = Math.max(0, listBottom - modListTop);
        int relationListHeight = Math.max(0, listBottom - relationListTop);
        // Only whole rows count. For example, a 100px list with a row height of 23 fits 4 rows,
        // while anything shorter than one row gives 0 and no row buttons are created.
        this.modPageSize = modListHeight < ROW_HEIGHT ? 0 : modListHeight / ROW_HEIGHT;
        this.relationPageSize = relationListHeight < ROW_HEIGHT ? 0 : relationListHeight / ROW_HEIGHT;

        for (int i = 0; i < modPageSize; i++) {
            // rowIndex is the slot number; modOffset is read when the click happens, so the same
            // button selects whichever mod is currently shown in that slot.
            int rowIndex = i;
            class_4185 row = new CompatButton(modLeft + 8, modListTop + i * ROW_HEIGHT,
                    Math.max(40, modRight - modLeft - 16), 20,
                    class_2561.method_43473(), button -> selectModAt(modOffset + rowIndex));
            // Rows start with field_22764 off; refreshModRows turns it on only for slots that have
            // a mod to show.
            row.field_22764 = false;
            modRows.add(method_37063(row));
        }
        for (int i = 0; i < relationPageSize; i++) {
            int rowIndex = i;
            class_4185 row = new CompatButton(relationLeft + 8, relationListTop + i * ROW_HEIGHT,
                    Math.max(40, relationRight - relationLeft - 16), 20,
                    class_2561.method_43473(), button -> openRelationAt(relationOffset + rowIndex));
            row.field_22764 = false;
            relationRows.add(method_37063(row));
        }

        int modActionY = bodyBottom - 27;
        this.panelActionY = modActionY;
        // If the body is under 70px tall, the panel action buttons are given a false field_22764
        // flag, and the render method shows a size warning instead of graph content.
        this.panelActionsVisible = bodyBottom - bodyTop >= 70;
        int modButtonWidth = Math.max(36, (modRight - modLeft - 20) / 2);
        prevMods = addButton(modLeft + 8, modActionY, modButtonWidth, "< Mods",
                "Previous page of matching mods.", this::previousMods);
        nextMods = addButton(modRight - 8 - modButtonWidth, modActionY, modButtonWidth, "Mods >",
                "Next page of matching mods.", this::nextMods);

        int relationWidth = relationRight - relationLeft - 16;
        int actionGap = 4;
        // The three relation actions share the panel width, with two 4px gaps between them. A
        // relation width of 280 gives (280-8)/3 = 90px each, and each button is at least 32px.
        int actionCell = Math.max(32, (relationWidth - actionGap * 2) / 3);
        inspectButton = addButton(relationLeft + 8, modActionY, actionCell, "Inspect",
                "Open details for the selected mod.", this::inspectSelected);
        findingsButton = addButton(relationLeft + 8 + actionCell + actionGap, modActionY, actionCell,
                "Findings", "Open Diagnostics filtered to the selected mod.", this::openFindings);
        simulateButton = addButton(relationLeft + 8 + (actionCell + actionGap) * 2, modActionY, actionCell,
                "Simulate", "Estimate the impact of removing the selected mod. Read-only.", this::simulateSelected);
        prevMods.field_22764 = panelActionsVisible;
        nextMods.field_22764 = panelActionsVisible;
        inspectButton.field_22764 = panelActionsVisible;
        findingsButton.field_22764 = panelActionsVisible;
        simulateButton.field_22764 = panelActionsVisible;

        prevRelations = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev",
                "Previous page of relationships.", this::previousRelations);
        nextRelations = addButton(workspaceLeft() + 68, footerButtonY(), 62,
                "Next >", "Next page of relationships.", this::nextRelations);
        addBackButton();

        // Order matters: the filter must exist before the selection can be paged into view, and
        // relations must be rebuilt before refreshRelationRows clamps relationOffset against them
        // and labels rows.
        rebuildModFilter();
        ensureSelectedModVisible();
        rebuildRelations();
        refreshModRows();
        refreshRelationRows();
        method_48265(searchBox);
    }

    /**
     * Both indexes are rebuilt from scratch, so labels and counts reflect the latest snapshot and
     * diagnostics at setup time. If a mod id appears twice, the later entry's label wins.
     */
    private void rebuildLookupIndexes() {
        modLabelIndex.clear();
        findingCountIndex.clear();
        if (MelvaVoRuntime.core().latestSnapshot() != null) {
            for (ModInfo mod : MelvaVoRuntime.core().latestSnapshot().mods()) {
                modLabelIndex.put(mod.modId(), mod.displayName() + " (" + mod.modId() + ")");
            }
        }
        for (Diagnostic diagnostic : MelvaVoRuntime.core().latestDiagnostics().all()) {
            for (String actor : DiagnosticAttribution.actorIds(diagnostic)) {
                // merge adds 1 per actor occurrence, so a mod named by three diagnostics maps to
                // 3.
                findingCountIndex.merge(actor, 1, Integer::sum);
            }
        }
    }

    private void buildModeButtons(int top) {
        modeButtons.clear();
        int gap = 6;
        // Four equal cells with three 6px gaps. A width of 500 gives (500-18)/4 = 120px per
        // button, and never less than 40px.
        int cell = Math.max(40, (workspaceWidth() - gap * 3) / 4);
        ViewMode[] values = ViewMode.values();
        for (int i = 0; i < values.length; i++) {
            ViewMode mode = values[i];
            String tip = switch (mode) {
                case DEPENDENCIES -> "Required dependencies used by the selected mod.";
                case DEPENDENTS -> "Mods that require or optionally depend on the selected mod.";
                case OPTIONAL -> "Optional dependency links in either direction.";
                case ALL -> "All required and optional dependency links in either direction.";
            };
            class_4185 button = addButton(workspaceLeft() + i * (cell + gap), top, cell, mode.label, tip,
                    () -> selectMode(mode));
            modeButtons.add(button);
        }
        updateModeButtons();
    }

    /**
     * Switching mode resets to the first relation page, because the new list can be shorter than
     * the old offset.
     */
    private void selectMode(ViewMode mode) {
        viewMode = mode;
        relationOffset = 0;
        rebuildRelations();
        refreshRelationRows();
        updateModeButtons();
    }

    private void updateModeButtons() {
        for (int i = 0; i < modeButtons.size() && i < ViewMode.values().length; i++) {
            class_4185 button = modeButtons.get(i);
            // Every mode button stays enabled; the current mode is shown only through setSelected.
            button.field_22763 = true;
            setSelected(button, ViewMode.values()[i] == viewMode);
        }
    }

    private void rebuildModFilter() {
        // Matching is a case-insensitive substring test on mod id or display name using
        // Locale.ROOT. For example, "JEI" matches an id "jei" or a name containing "jei".
        String query = queryValue == null ? "" : queryValue.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            filteredModIds = allModIds;
        } else if (MelvaVoRuntime.core().latestSnapshot() == null) {
            filteredModIds = List.of();
        } else {
            filteredModIds = MelvaVoRuntime.core().latestSnapshot().mods().stream()
                    .filter(mod -> mod.modId().toLowerCase(Locale.ROOT).contains(query)
                            || mod.displayName().toLowerCase(Locale.ROOT).contains(query))
                    .map(ModInfo::modId)
                    .sorted()
                    .toList();
        }
        // The offset is clamped here because the match list may have shrunk below the current page
        // start.
        modOffset = clampOffset(modOffset, filteredModIds.size(), modPageSize);
    }

    private void rebuildRelations() {
        if (selectedModId == null) {
            relations = List.of();
            return;
        }
        // Graph nodes for mods carry a "mod:" prefix, and toRow strips it again for display.
        String nodeId = "mod:" + selectedModId;
        ArrayList<RelationRow> out = new ArrayList<>();
        // Outgoing edges (the selected mod depends on the other mod) are collected for every mode
        // except DEPENDENTS; only DEPENDENCIES narrows them to required links.
        if (viewMode == ViewMode.DEPENDENCIES || viewMode == ViewMode.ALL || viewMode == ViewMode.OPTIONAL) {
            for (GraphEdge edge : MelvaVoRuntime.core().latestGraph().relationIndex().outgoing(nodeId)) {
                if (!isDependencyRelation(edge.relation())) {
                    continue;
                }
                if (viewMode == ViewMode.DEPENDENCIES && edge.relation() != GraphRelation.DEPENDS_ON) {
                    continue;
                }
                if (viewMode == ViewMode.OPTIONAL && edge.relation() != GraphRelation.OPTIONAL_DEPENDS_ON) {
                    continue;
                }
                out.add(toRow(edge, true));
            }
        }
        // Incoming edges (the other mod depends on the selected mod) are collected for every mode
        // except DEPENDENCIES. In ALL mode, a mod linked in both directions therefore appears
        // twice.
        if (viewMode == ViewMode.DEPENDENTS || viewMode == ViewMode.ALL || viewMode == ViewMode.OPTIONAL) {
            for (GraphEdge edge : MelvaVoRuntime.core().latestGraph().relationIndex().incoming(nodeId)) {
                if (!isDependencyRelation(edge.relation())) {
                    continue;
                }
                if (viewMode == ViewMode.OPTIONAL && edge.relation() != GraphRelation.OPTIONAL_DEPENDS_ON) {
                    continue;
                }
                out.add(toRow(edge, false));
            }
        }
        // Rows with an empty target are dropped, and required links sort before optional ones,
        // then by target id. Required edges to "c" and "a" plus an optional edge to "b" give the
        // order a, c, b.
        relations = out.stream()
                .filter(row -> row.targetModId() != null && !row.targetModId().isBlank())
                .sorted(Comparator.comparing((RelationRow row) -> row.relation() == GraphRelation.DEPENDS_ON ? 0 : 1)
                        .thenComparing(RelationRow::targetModId))
                .toList();
        relationOffset = clampOffset(relationOffset, relations.size(), relationPageSize);
    }

    private static boolean isDependencyRelation(GraphRelation relation) {
        return relation == GraphRelation.DEPENDS_ON || relation == GraphRelation.OPTIONAL_DEPENDS_ON;
    }

    private static RelationRow toRow(GraphEdge edge, boolean outgoing) {
        // The row target is the far end of the edge: edge.to for outgoing edges and edge.from for
        // incoming ones.
        String node = outgoing ? edge.to() : edge.from();
        // Node ids without the "mod:" prefix are kept whole; openRelationAt then ignores clicks on
        // them because they are not in allModIds.
        String target = node.startsWith("mod:") ? node.substring(4) : node;
        return new RelationRow(target, edge.relation(), outgoing);
    }

    private void selectModAt(int index) {
        // Out-of-range indexes come from clicking a slot on a page that has no mod in it, and are
        // ignored.
        if (index < 0 || index >= filteredModIds.size()) {
            return;
        }
        selectedModId = filteredModIds.get(index);
        relationOffset = 0;
        rebuildRelations();
        refreshModRows();
        refreshRelationRows();
    }

    /**
     * Clicking a relation makes its target the selected mod, so the user can walk the graph one
     * hop at a time.
     */
    private void openRelationAt(int index) {
        if (index < 0 || index >= relations.size()) {
            return;
        }
        String target = relations.get(index).targetModId();
        // Targets that are not loaded mods, such as missing dependencies, cannot be selected, and
        // the click does nothing.
        if (!allModIds.contains(target)) {
            return;
        }
        selectedModId = target;
        // The search is cleared so the target is guaranteed to be in filteredModIds;
        // ensureSelectedModVisible can then page to it.
        queryValue = "";
        if (searchBox != null) {
            searchBox.method_1852("");
        }
        modOffset = 0;
        relationOffset = 0;
        rebuildModFilter();
        ensureSelectedModVisible();
        rebuildRelations();
        refreshModRows();
        refreshRelationRows();
    }

    private void ensureSelectedModVisible() {
        if (selectedModId == null || filteredModIds.isEmpty() || modPageSize <= 0) {
            return;
        }
        int index = filteredModIds.indexOf(selectedModId);
        if (index < 0) {
            return;
        }
        // Snaps the offset to the start of the page that holds the selection. With index 9 and a
        // page size of 4, the offset becomes 8.
        modOffset = (index / modPageSize) * modPageSize;
    }

    private void previousMods() {
        if (modPageSize <= 0) {
            return;
        }
        // Stepping back stops at offset 0 rather than going negative.
        modOffset = Math.max(0, modOffset - modPageSize);
        refreshModRows();
    }

    private void nextMods() {
        if (modPageSize <= 0) {
            return;
        }
        // clampOffset keeps the next page start within the list for the given page size.
        modOffset = clampOffset(modOffset + modPageSize, filteredModIds.size(), modPageSize);
        refreshModRows();
    }

    private void previousRelations() {
        if (relationPageSize <= 0) {
            return;
        }
        relationOffset = Math.max(0, relationOffset - relationPageSize);
        refreshRelationRows();
    }

    private void nextRelations() {
        if (relationPageSize <= 0) {
            return;
        }
        relationOffset = clampOffset(relationOffset + relationPageSize, relations.size(), relationPageSize);
        refreshRelationRows();
    }

    private void refreshModRows() {
        // Clamped first so a list that shrank since the last refresh never leaves the visible
        // slots past its end.
        modOffset = clampOffset(modOffset, filteredModIds.size(), modPageSize);
        for (int i = 0; i < modRows.size(); i++) {
            class_4185 row = modRows.get(i);
            int index = modOffset + i;
            if (index < filteredModIds.size()) {
                String modId = filteredModIds.get(index);
                boolean selected = modId.equals(selectedModId);
                // The selected mod gets a "> " prefix, and each label is fitted to the button
                // width minus 14px, with a minimum of 30px.
                row.method_25355(MelvaVoTranslations.component((selected ? "> " : "")
                        + fit(modLabel(modId), Math.max(30, row.method_25368() - 14))));
                setSelected(row, selected);
                row.field_22764 = true;
                row.field_22763 = true;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevMods != null) {
            prevMods.field_22763 = modPageSize > 0 && modOffset > 0;
        }
        if (nextMods != null) {
            // Next is enabled only if items remain after this page. With 10 mods, a page size of 4
            // and an offset of 8, 8+4 is not below 10, so it is disabled.
            nextMods.field_22763 = modPageSize > 0 && modOffset + modPageSize < filteredModIds.size();
        }
        updateActions();
    }

    private void refreshRelationRows() {
        relationOffset = clampOffset(relationOffset, relations.size(), relationPageSize);
        for (int i = 0; i < relationRows.size(); i++) {
            class_4185 row = relationRows.get(i);
            int index = relationOffset + i;
            if (index < relations.size()) {
                RelationRow relation = relations.get(index);
                boolean hasFindings = hasFindings(relation.targetModId());
                String type = relation.relation() == GraphRelation.DEPENDS_ON ? "REQ" : "OPT";
                String direction = relation.outgoing() ? "->" : "<-";
                // The prefix encodes flags, kind and direction. A required dependency that has
                // findings shows as "! [REQ ->] ", and an optional dependent without findings
                // shows as "[OPT <-] ".
                String prefix = (hasFindings ? "! " : "") + "[" + type + " " + direction + "] ";
                row.method_25355(MelvaVoTranslations.component(prefix + fit(modLabel(relation.targetModId()),
                        Math.max(30, row.method_25368() - field_22793.method_1727(prefix) - 14))));
                setTooltip(row, relation.outgoing()
                        ? "Selected mod depends on " + relation.targetModId() + ". Click to make it the selected mod."
                        : relation.targetModId() + " depends on the selected mod. Click to make it the selected mod.");
                row.field_22764 = true;
                row.field_22763 = true;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevRelations != null) {
            prevRelations.field_22763 = relationPageSize > 0 && relationOffset > 0;
        }
        if (nextRelations != null) {
            nextRelations.field_22763 = relationPageSize > 0 && relationOffset + relationPageSize < relations.size();
        }
        updateActions();
    }

    /**
     * outgoing is true when the selected mod is the source of the edge, meaning the selected mod
     * depends on targetModId.
     */
    private record RelationRow(String targetModId, GraphRelation relation, boolean outgoing) {
    }

    private String modLabel(String modId) {
        // Ids that are not in the snapshot, such as unresolved dependency targets, fall back to
        // the raw id.
        return modLabelIndex.getOrDefault(modId, modId);
    }

    private boolean hasFindings(String modId) {
        return findingCount(modId) > 0;
    }

    private int findingCount(String modId) {
        return findingCountIndex.getOrDefault(modId, 0);
    }

    private void updateActions() {
        boolean active = selectedModId != null;
        if (inspectButton != null) {
            inspectButton.field_22763 = active;
        }
        if (findingsButton != null) {
            // Findings is enabled only when the selected mod has at least one attributed
            // diagnostic, so the diagnostics screen is never opened with an empty filter.
            findingsButton.field_22763 = active && hasFindings(selectedModId);
        }
        if (simulateButton != null) {
            simulateButton.field_22763 = active;
        }
    }

    private void inspectSelected() {
        if (selectedModId != null) {
            field_22787.method_1507(new ModInspectorScreen(this, selectedModId));
        }
    }

    private void openFindings() {
        if (selectedModId != null) {
            field_22787.method_1507(new DiagnosticsScreen(this, selectedModId));
        }
    }

    private void simulateSelected() {
        if (selectedModId != null) {
            field_22787.method_1507(new SimulationScreen(this, selectedModId));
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
        if (selectedModId == null) {
            return false;
        }
        inspectSelected();
        return true;
    }

    /**
     * Moves the selection through the filtered list by delta and scrolls just enough to keep it on
     * screen. It returns false only when there is nothing to move through.
     */
    @Override
    protected boolean movePrimarySelection(int delta) {
        if (filteredModIds.isEmpty()) {
            return false;
        }
        int current = selectedModId == null ? -1 : filteredModIds.indexOf(selectedModId);
        if (current < 0) {
            // When the selection is not in the filtered list, a forward step starts before index 0
            // and lands on it, and a backward step clamps to 0. Either way, the first match is
            // selected.
            current = delta > 0 ? -1 : 0;
        }
        int next = Math.max(0, Math.min(filteredModIds.size() - 1, current + delta));
        // Already at an end of the list: the key is reported as handled, but nothing is rebuilt.
        if (next == current && selectedModId != null) {
            return true;
        }
        selectedModId = filteredModIds.get(next);
        if (next < modOffset) {
            modOffset = next;
        } else if (next >= modOffset + modPageSize) {
            // Scrolls so the new selection becomes the last visible row. With a page size of 4, an
            // offset of 0 and next at 4, the offset becomes 1.
            modOffset = clampOffset(next - modPageSize + 1, filteredModIds.size(), modPageSize);
        }
        relationOffset = 0;
        rebuildRelations();
        refreshModRows();
        refreshRelationRows();
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);

        drawCard(graphics, modLeft, bodyTop, modRight, bodyBottom, PANEL);
        drawCard(graphics, relationLeft, bodyTop, relationRight, bodyBottom, PANEL_ALT);

        drawSectionTitle(graphics, "Mods", modLeft + 10, bodyTop + 8);
        // The count shows matches against total, for example "3 / 120" while a search is active.
        String modMeta = filteredModIds.size() + " / " + allModIds.size();
        graphics.method_51433(field_22793, modMeta, modRight - 10 - field_22793.method_1727(modMeta), bodyTop + 9,
                MUTED, false);

        drawSectionTitle(graphics, "Relationships", relationLeft + 10, bodyTop + 8);
        // Messages are checked in priority order: a window that is too short, then no scan, then
        // no selection, and only then the selected mod's details.
        if (!panelActionsVisible) {
            graphics.method_51433(field_22793, fit("Window height is too small for graph content; increase height or lower GUI Scale.",
                            Math.max(40, workspaceWidth() - 20)), workspaceLeft() + 10, bodyTop + 24,
                    WARNING, false);
        } else if (MelvaVoRuntime.core().latestSnapshot() == null) {
            graphics.method_51433(field_22793, fit("No scan data. Return to Overview and run Scan first.", workspaceWidth() - 20),
                    workspaceLeft() + 10, bodyTop + 34, WARNING, false);
        } else if (selectedModId == null) {
            graphics.method_51433(field_22793, tr("No mod selected."), relationLeft + 10, bodyTop + 34,
                    MUTED, false);
        } else {
            String selectedText = "Selected: " + modLabel(selectedModId);
            graphics.method_51433(field_22793, fit(selectedText, Math.max(40, relationRight - relationLeft - 20)),
                    relationLeft + 10, bodyTop + 22, TEXT, false);
            String relationMeta = viewMode.label + " · " + relations.size() + " relation(s) · "
                    + findingCount(selectedModId) + " finding(s)";
            graphics.method_51433(field_22793, fit(relationMeta, Math.max(40, relationRight - relationLeft - 20)),
                    relationLeft + 10, bodyTop + 34, MUTED, false);
            if (filteredModIds.isEmpty()) {
                graphics.method_51433(field_22793, fit("No mods match the search. Clear the search box to show all loaded mods.",
                                Math.max(40, modRight - modLeft - 20)), modLeft + 10, bodyTop + 34,
                        INFO, false);
            }
            // The empty-list hint is drawn only if at least 12px of relation list space remain
            // above the action buttons.
            if (relations.isEmpty() && relationListTop + 12 < panelActionY) {
                String empty = switch (viewMode) {
                    case DEPENDENCIES -> "No required dependencies. Try Optional, Dependents or All.";
                    case DEPENDENTS -> "No dependent mods in the current graph. Try All.";
                    case OPTIONAL -> "No optional dependency links for this mod.";
                    case ALL -> "No dependency links are known for this mod.";
                };
                graphics.method_51433(field_22793, fit(empty, Math.max(40, relationRight - relationLeft - 20)),
                        relationLeft + 10, relationListTop + 4, INFO, false);
            }
        }

        // With the actions visible but no room for even one relation row, a warning replaces the
        // relation page counter in the footer.
        if (panelActionsVisible && relationPageSize <= 0) {
            graphics.method_51433(field_22793, fit("Window height is too small for graph rows; controls remain available.",
                            Math.max(40, workspaceWidth() - 20)), workspaceLeft() + 10,
                    Math.max(bodyTop + 20, panelActionY - 12), WARNING, false);
        } else if (panelActionsVisible && !relations.isEmpty()) {
            drawFooterInfo(graphics, "Relations " + pageLabel(relationOffset, relations.size(), relationPageSize));
        }

        // Called last, so whatever the base class draws lands over the cards and text drawn above.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
