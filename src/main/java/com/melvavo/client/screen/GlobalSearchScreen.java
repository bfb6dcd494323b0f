/*
 * A two-panel search screen. A query box and a grid of scope buttons drive a background
 * SearchService query over the latest pack snapshot and diagnostic store. The results fill a fixed
 * set of row buttons on the left, and a wrapped text summary of the selected hit fills the right
 * panel. Typing only marks a search as pending. The tick method counts down a short debounce and
 * then calls updateResults, which submits the work tagged with a generation number, so only the
 * newest completion writes results, selection and offset. Paging, scrolling and selection changes
 * all go through rebuildDetailLines and refreshRows, and the action buttons pass the selection, or
 * a mod id derived from it, to other screens.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.GraphIds;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import com.melvavo.platform.PlatformFrameworks;
import com.melvavo.search.SearchResult;
import com.melvavo.search.SearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class GlobalSearchScreen extends MelvaVoScreen {
    /**
     * Cap passed to each search. When the result count reaches it, the header shows the count with
     * a trailing "+" because more matches may exist.
     */
    private static final int SEARCH_RESULT_LIMIT = 500;
    /**
     * Ticks to wait after the last keystroke before searching. Every keystroke resets the
     * countdown to this value, so a burst of typing yields a single search.
     */
    private static final int SEARCH_DEBOUNCE_TICKS = 3;
    private final SearchService searchService = new SearchService();
    /**
     * One reusable button per visible row, created once per layout. refreshRows relabels them for
     * the current offset instead of creating new ones.
     */
    private final List<class_4185> resultButtons = new ArrayList<>();
    /**
     * Kept in the same order as visibleScopes(), which updateScopeButtons relies on to pair each
     * button with its scope by index.
     */
    private final List<class_4185> scopeButtons = new ArrayList<>();
    private class_342 searchBox;
    /**
     * Never null: both search callbacks replace it with an empty list when the result is null or
     * the search fails.
     */
    private List<SearchResult> results = List.of();
    /**
     * After each completed search it is re-resolved by id in the new results, falling back to the
     * first result. Once a search has completed, it is null exactly when results are empty.
     */
    private SearchResult selected;
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 openButton;
    private class_4185 whyButton;
    private class_4185 copyButton;
    private class_4185 findingsButton;
    private class_4185 fixesButton;
    private class_4185 graphButton;
    private class_4185 simulationButton;
    private final SearchService.SearchScope initialScope;
    /**
     * Seeded by the constructor and updated by the method_1863 callback. The layout code writes it
     * back into the newly created query box.
     */
    private String queryValue;
    /**
     * Index of the result shown in the top row. Every change passes through clampOffset, Math.max
     * or the row arithmetic in movePrimarySelection.
     */
    private int offset;
    /**
     * Number of result rows that fit the left panel, computed in buildResultPanels and never below
     * 1.
     */
    private int pageSize;
    /**
     * Current scope. It can differ from initialScope after a scope click or a recognised query
     * prefix.
     */
    private SearchService.SearchScope scope;
    private int resultLeft;
    private int resultRight;
    private int resultTop;
    private int resultBottom;
    private int detailLeft;
    private int detailRight;
    private int detailTop;
    private int detailBottom;
    private int detailActionsTop;
    private int rowWidth;
    /**
     * Wrapped detail text for the selection. Render draws detailPageSize lines of it, starting at
     * detailOffset.
     */
    private List<String> detailLines = List.of();
    private int detailOffset;
    /**
     * Zero means the panel has no room for a single line, and render then draws no detail text at
     * all.
     */
    private int detailPageSize = 1;
    /**
     * Set by the query box callback and cleared by updateResults. While it is true, the tick
     * method counts searchDelayTicks down.
     */
    private boolean searchPending;
    private int searchDelayTicks;
    /**
     * Incremented on every keystroke and on every submitted search. A completion whose captured
     * generation no longer matches is ignored.
     */
    private long searchGeneration;
    /**
     * True from submission until the matching completion arrives. A keystroke also clears it,
     * since the keystroke makes the in-flight search stale.
     */
    private boolean searchRunning;
    /**
     * Message from the last failed search, shown in the detail panel when nothing is selected. It
     * is cleared whenever a new search starts.
     */
    private String searchError = "";

    /**
     * Opens on the ALL scope with an empty query.
     */
    public GlobalSearchScreen(class_437 parent) {
        this(parent, SearchService.SearchScope.ALL, "");
    }

    public GlobalSearchScreen(class_437 parent, SearchService.SearchScope initialScope) {
        this(parent, initialScope, "");
    }

    /**
     * A null scope falls back to ALL and a null query to the empty string, so later code can rely
     * on both being non-null.
     */
    public GlobalSearchScreen(class_437 parent, SearchService.SearchScope initialScope, String initialQuery) {
        super(MelvaVoTranslations.component("MelvaVo / Search"), parent);
        this.initialScope = initialScope == null ? SearchService.SearchScope.ALL : initialScope;
        this.queryValue = initialQuery == null ? "" : initialQuery;
        this.scope = this.initialScope;
    }

    @Override
    protected void method_25426() {
        // Lays out the query box, scope grid, result and detail panels, action rows and paging
        // buttons, then starts a search straight away with the stored query and scope.
        int left = workspaceLeft();
        int width = workspaceWidth();
        searchBox = new class_342(field_22793, left, contentTop(), width, 20, MelvaVoTranslations.component("Search"));
        searchBox.method_1880(160);
        searchBox.method_47404(MelvaVoTranslations.component("Search mods, #tags, items, recipes, resources, loot, worldgen, diagnostics..."));
        searchBox.method_1852(queryValue);
        // On each call: store the value, return to the first page, invalidate any in-flight search
        // by bumping the generation, and restart the debounce countdown. The search itself runs
        // later, from the tick method.
        searchBox.method_1863(value -> {
            queryValue = value;
            offset = 0;
            searchGeneration++;
            searchRunning = false;
            searchPending = true;
            searchDelayTicks = SEARCH_DEBOUNCE_TICKS;
        });
        method_37063(searchBox);

        buildScopeButtons();
        buildResultPanels();
        buildContextActions();

        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();

        method_48265(searchBox);
        // Runs the first search immediately rather than waiting for the debounce, so results
        // appear as soon as the layout exists.
        updateResults();
    }

    /**
     * Places visibleScopes() in a grid five cells wide below the query box, 24 pixels per row, so
     * ten scopes make two rows. For example, a workspace 500 pixels wide gives cells of (500 - 24)
     * / 5 = 95 pixels.
     */
    private void buildScopeButtons() {
        scopeButtons.clear();
        int left = workspaceLeft();
        int top = contentTop() + 28;
        SearchService.SearchScope[] scopes = visibleScopes();
        int columns = 5;
        int gap = 6;
        int cellWidth = (workspaceWidth() - gap * (columns - 1)) / columns;
        for (int i = 0; i < scopes.length; i++) {
            SearchService.SearchScope rowScope = scopes[i];
            int col = i % columns;
            int row = i / columns;
            class_4185 button = new CompatButton(left + col * (cellWidth + gap), top + row * 24, cellWidth, 20,
                    MelvaVoTranslations.component(scopeButtonLabel(rowScope)), ignored -> {
                // A scope click switches to that scope, goes back to page one, drops any pending
                // debounced search and searches at once with the current query.
                scope = rowScope;
                offset = 0;
                searchPending = false;
                updateScopeButtons();
                updateResults();
            });
            setTooltip(button, "Limit results to " + rowScope.label() + ". Leave the search box empty to browse this category.");
            scopeButtons.add(method_37063(button));
        }
        updateScopeButtons();
    }

    /**
     * Marks only the button whose scope equals the current scope as selected. A scope missing from
     * visibleScopes, such as REGISTRY reached through a registry: prefix, leaves no button marked.
     */
    private void updateScopeButtons() {
        SearchService.SearchScope[] scopes = visibleScopes();
        for (int i = 0; i < scopeButtons.size() && i < scopes.length; i++) {
            class_4185 button = scopeButtons.get(i);
            button.field_22763 = true;
            setSelected(button, scopes[i] == scope);
        }
    }

    /**
     * Ten scopes in button order. REGISTRY is not among them, so it has no button.
     */
    private SearchService.SearchScope[] visibleScopes() {
        return new SearchService.SearchScope[]{
                SearchService.SearchScope.ALL,
                SearchService.SearchScope.MODS,
                SearchService.SearchScope.ITEMS,
                SearchService.SearchScope.RECIPES,
                SearchService.SearchScope.TAGS,
                SearchService.SearchScope.RESOURCES,
                SearchService.SearchScope.DIAGNOSTICS,
                SearchService.SearchScope.LOOT,
                SearchService.SearchScope.WORLDGEN,
                SearchService.SearchScope.BLOCKS
        };
    }

    /**
     * Uses the full labels when the workspace is at least 420 pixels wide. Below that, short fixed
     * labels keep the five-column grid readable.
     */
    private String scopeButtonLabel(SearchService.SearchScope value) {
        if (workspaceWidth() >= 420) {
            return value.label();
        }
        return switch (value) {
            case ALL -> "All";
            case MODS -> "Mods";
            case ITEMS -> "Items";
            case BLOCKS -> "Blocks";
            case RECIPES -> "Recipes";
            case TAGS -> "Tags";
            case RESOURCES -> "Res";
            case LOOT -> "Loot";
            case WORLDGEN -> "World";
            case DIAGNOSTICS -> "Diag";
            case REGISTRY -> "Reg";
        };
    }

    /**
     * Splits the area below the scope grid at three fifths of the width: results on the left,
     * details on the right, with a 6-pixel gutter. The row count is the panel height minus 30
     * pixels of header and padding, divided by ROW_HEIGHT, and is at least 1. For example, a
     * 230-pixel panel with ROW_HEIGHT 20 gives (230 - 30) / 20 = 10 rows.
     */
    private void buildResultPanels() {
        int top = contentTop() + 80;
        int bottom = contentBottom();
        int split = workspaceLeft() + workspaceWidth() * 3 / 5;
        resultLeft = workspaceLeft();
        resultRight = split - 3;
        detailLeft = split + 3;
        detailRight = workspaceRight();
        resultTop = top;
        resultBottom = bottom;
        detailTop = top;
        detailBottom = bottom;
        pageSize = Math.max(1, (resultBottom - resultTop - 30) / ROW_HEIGHT);
        rowWidth = Math.max(40, resultRight - resultLeft - 16);
        resultButtons.clear();
        int rowY = resultTop + 24;
        for (int i = 0; i < pageSize; i++) {
            int rowIndex = i;
            // Each row selects the result at its position on the current page. The index is
            // computed at click time from the current offset, so the same button follows paging.
            class_4185 row = new CompatButton(resultLeft + 8, rowY + i * ROW_HEIGHT, rowWidth, 20, class_2561.method_43473(), button -> selectAt(offset + rowIndex));
            // Rows start with field_22764 cleared. refreshRows sets it for the rows that have a
            // result.
            row.field_22764 = false;
            resultButtons.add(method_37063(row));
        }
    }

    /**
     * Anchors two rows of action buttons to the bottom of the detail panel: three wider cells 48
     * pixels up and four narrower cells 24 pixels up. For example, a 200-pixel panel leaves 184
     * pixels, giving primary cells of (184 - 8) / 3 = 58 and secondary cells of (184 - 12) / 4 =
     * 43.
     */
    private void buildContextActions() {
        int gap = 4;
        int inner = 8;
        int available = Math.max(72, detailRight - detailLeft - inner * 2);
        int primaryCell = Math.max(24, (available - gap * 2) / 3);
        int primaryY = detailBottom - 48;
        copyButton = addButton(detailLeft + inner, primaryY, primaryCell, "Copy", "Copy the selected internal ID to the clipboard.", this::copySelection);
        whyButton = addButton(detailLeft + inner + primaryCell + gap, primaryY, primaryCell, "WHY", "Explain why this result is related to the current pack or finding.", this::openWhyForSelection);
        openButton = addButton(detailLeft + inner + (primaryCell + gap) * 2, primaryY, primaryCell, "Open", "Open the detailed inspector for the selected result.", this::openSelection);
        // Second row: four related-analysis actions, with short labels when the cell is narrow.
        int cell = Math.max(24, (available - gap * 3) / 4);
        int y = detailBottom - 24;
        // A label keeps its long form only if its text width plus 14 pixels of padding fits the
        // cell.
        String findingsLabel = cell >= field_22793.method_1727("Findings") + 14 ? "Findings" : "Find";
        String fixesLabel = cell >= field_22793.method_1727("Fixes") + 14 ? "Fixes" : "Fix";
        String graphLabel = cell >= field_22793.method_1727("Graph") + 14 ? "Graph" : "Graph";
        String simulateLabel = cell >= field_22793.method_1727("Simulate") + 14 ? "Simulate" : "Sim";
        findingsButton = addButton(detailLeft + inner, y, cell, findingsLabel, "Open Diagnostics filtered to the related mod when possible.", this::openFindingsForSelection);
        fixesButton = addButton(detailLeft + inner + cell + gap, y, cell, fixesLabel, "Open related fix plans. Diagnostics can jump directly to Fix Preview.", this::openFixesForSelection);
        graphButton = addButton(detailLeft + inner + (cell + gap) * 2, y, cell, graphLabel, "Open dependency relationships for the related mod.", this::openGraphForSelection);
        simulationButton = addButton(detailLeft + inner + (cell + gap) * 3, y, cell, simulateLabel, "Estimate the impact of removing the related provider mod. Read-only.", this::openSimulationForSelection);
        detailActionsTop = primaryY;
        // Detail text fills the space between the panel title and the action rows;
        // zero lines when there is no room for even one.
        int detailTextHeight = Math.max(0, detailActionsTop - (detailTop + 28) - 4);
        // Each line takes 12 pixels. For example, if the action rows start 132 pixels below
        // detailTop, the height is 132 - 28 - 4 = 100, which gives 8 lines; any height under 12
        // gives 0.
        detailPageSize = detailTextHeight < 12 ? 0 : Math.max(1, detailTextHeight / 12);
    }

    private void previousPage() {
        // Steps back one page and stops at the first result.
        offset = Math.max(0, offset - pageSize);
        refreshRows();
    }

    private void nextPage() {
        // Steps forward one page. clampOffset bounds the new offset against the result count and
        // page size.
        offset = clampOffset(offset + pageSize, results.size(), pageSize);
        refreshRows();
    }

    @Override
    protected boolean scrollContent(int direction) {
        int previous = offset;
        // Returns whether the offset actually moved, so the caller can tell if the scroll had any
        // effect.
        offset = scrollOffset(offset, results.size(), pageSize, direction);
        refreshRows();
        return previous != offset;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the detail panel pages its text. The event is consumed
        // even at the last page so it does not fall through to the results list.
        if (scrollY != 0.0 && mouseX >= detailLeft && mouseX < detailRight
                && mouseY >= detailTop && mouseY < detailActionsTop) {
            // A positive scrollY steps toward earlier detail lines.
            int direction = scrollY > 0.0 ? -1 : 1;
            int previous = detailOffset;
            detailOffset = scrollOffset(detailOffset, detailLines.size(),
                    Math.max(1, detailPageSize), direction);
            return previous != detailOffset || !detailLines.isEmpty();
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Consumes the pending flag, applies any scope inferred from a prefix, captures the inputs and
     * submits the search through ClientCoreTaskRunner. The success callback installs the results,
     * clamps the offset, re-finds the previous selection by id and repaints. The failure callback
     * records a message and clears the results, selection and offset.
     */
    private void updateResults() {
        searchPending = false;
        searchDelayTicks = 0;
        // A query prefix such as mod: or #tag switches the visible scope.
        String rawQuery = searchBox == null ? "" : searchBox.method_1882();
        // For example, "#logs" or "tag:logs" infers TAGS. A query without a known prefix keeps the
        // current scope, and the prefix stays in the query text sent to the search.
        SearchService.SearchScope inferred = inferScope(rawQuery);
        if (inferred != null && inferred != scope) {
            scope = inferred;
            updateScopeButtons();
        }

        // The search runs in the background; results of superseded searches
        // are recognised by their generation and discarded on completion.
        long generation = ++searchGeneration;
        // Capture the selection and the search inputs by value so the worker
        // sees a stable snapshot while the panel mutates on the UI thread.
        String selectedId = selected == null ? "" : selected.id();
        SearchService.SearchScope requestedScope = scope;
        // The snapshot and diagnostics store are read once per search and handed to the worker,
        // instead of being looked up inside it.
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        DiagnosticStore diagnostics = MelvaVoRuntime.core().latestDiagnostics();
        searchRunning = true;
        searchError = "";

        ClientCoreTaskRunner.submit(field_22787,
                () -> searchService.search(snapshot, diagnostics, rawQuery, requestedScope, SEARCH_RESULT_LIMIT),
                found -> {
                    // A keystroke or a newer search has bumped the generation since this search
                    // was submitted. This result is stale and must not overwrite the newer state.
                    if (generation != searchGeneration) {
                        return;
                    }
                    searchRunning = false;
                    results = found == null ? List.of() : found;
                    // Keeps the current page while it is still valid; a shorter result list pulls
                    // the offset back.
                    offset = clampOffset(offset, results.size(), pageSize);
                    // Keeps the same result selected across searches while its id is still
                    // present; otherwise the first result becomes the selection.
                    selected = !selectedId.isBlank()
                            ? results.stream().filter(result -> result.id().equals(selectedId)).findFirst().orElse(null)
                            : null;
                    if (selected == null && !results.isEmpty()) {
                        selected = results.getFirst();
                    }
                    // Rebuilds the detail text for a possibly changed selection. Its scroll
                    // position is kept and then clamped to the new length.
                    rebuildDetailLines();
                    refreshRows();
                },
                throwable -> {
                    if (generation != searchGeneration) {
                        return;
                    }
                    searchRunning = false;
                    // Falls back to the exception's class name when it has no message, so the
                    // detail panel never shows a blank error line.
                    searchError = throwable.getMessage() == null || throwable.getMessage().isBlank()
                            ? throwable.getClass().getSimpleName()
                            : throwable.getMessage();
                    results = List.of();
                    selected = null;
                    offset = 0;
                    rebuildDetailLines();
                    refreshRows();
                });
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Counts down only while a search is pending. With a debounce of 3, the search fires on
        // the third tick after the last keystroke (3 → 2 → 1 → 0).
        if (searchPending && --searchDelayTicks <= 0) {
            updateResults();
        }
    }

    /**
     * Trims and lower-cases before matching, so " MOD:foo" infers MODS. Returns null when no
     * prefix matches, and the caller then leaves the scope unchanged.
     */
    private SearchService.SearchScope inferScope(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        String value = rawQuery.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("#") || value.startsWith("tag:")) {
            return SearchService.SearchScope.TAGS;
        }
        if (value.startsWith("mod:")) {
            return SearchService.SearchScope.MODS;
        }
        if (value.startsWith("item:")) {
            return SearchService.SearchScope.ITEMS;
        }
        if (value.startsWith("block:")) {
            return SearchService.SearchScope.BLOCKS;
        }
        if (value.startsWith("recipe:")) {
            return SearchService.SearchScope.RECIPES;
        }
        if (value.startsWith("resource:")) {
            return SearchService.SearchScope.RESOURCES;
        }
        if (value.startsWith("loot:")) {
            return SearchService.SearchScope.LOOT;
        }
        if (value.startsWith("worldgen:")) {
            return SearchService.SearchScope.WORLDGEN;
        }
        if (value.startsWith("registry:")) {
            return SearchService.SearchScope.REGISTRY;
        }
        // Both the short and the long diagnostic prefix are accepted.
        if (value.startsWith("diag:") || value.startsWith("diagnostic:")) {
            return SearchService.SearchScope.DIAGNOSTICS;
        }
        return null;
    }

    /**
     * Ignores out-of-range indices, which covers clicks on rows whose result has gone. A new
     * selection starts its detail text from the top.
     */
    private void selectAt(int index) {
        if (index < 0 || index >= results.size()) {
            return;
        }
        selected = results.get(index);
        detailOffset = 0;
        rebuildDetailLines();
        refreshRows();
    }

    /**
     * Rows past the end of the results get field_22764 and field_22763 cleared. Rows with a result
     * show a type tag, title and provider, with "> " marking the selected one. The paging and
     * action buttons then have field_22763 set from the offset, the selection and its related mod.
     */
    private void refreshRows() {
        for (int i = 0; i < resultButtons.size(); i++) {
            class_4185 row = resultButtons.get(i);
            int index = offset + i;
            if (index < results.size()) {
                SearchResult result = results.get(index);
                // For example: "[ITEM]  Stone  ·  minecraft".
                String text = typeLabel(result.type()) + "  " + result.title();
                if (result.sourceModId() != null && !result.sourceModId().isBlank()) {
                    text += "  ·  " + result.sourceModId();
                }
                boolean current = selected != null && selected.id().equals(result.id());
                row.method_25355(MelvaVoTranslations.component((current ? "> " : "")
                        + fit(text, Math.max(40, rowWidth - 18))));
                setSelected(row, current);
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
            // True only while a further page exists. With 25 results and 10 rows, offsets 0 and 10
            // allow it and offset 20 does not.
            nextButton.field_22763 = offset + pageSize < results.size();
        }
        boolean hasSelection = selected != null;
        if (openButton != null) openButton.field_22763 = hasSelection;
        if (copyButton != null) copyButton.field_22763 = hasSelection;
        if (whyButton != null) whyButton.field_22763 = hasSelection;
        // Findings and Fixes need either a diagnostic hit or a resolvable mod. Graph and Simulate
        // need a mod id, which relatedModId returns only when something is selected.
        String relatedMod = relatedModId();
        if (findingsButton != null) findingsButton.field_22763 = hasSelection && (selected.type() == SearchResult.Type.DIAGNOSTIC || relatedMod != null);
        if (fixesButton != null) fixesButton.field_22763 = hasSelection && (selected.type() == SearchResult.Type.DIAGNOSTIC || relatedMod != null);
        if (graphButton != null) graphButton.field_22763 = relatedMod != null;
        if (simulationButton != null) simulationButton.field_22763 = relatedMod != null;
    }

    /**
     * Builds the detail text for the current selection: common fields, a count of related
     * diagnostics, a summary specific to the result type taken from the latest snapshot, and a
     * fixed action legend. The whole text is then wrapped to the panel width.
     */
    private void rebuildDetailLines() {
        if (selected == null) {
            // With no selection, a failed search shows its error in place of the usual hint.
            List<String> empty = searchError.isBlank()
                    ? List.of("No result selected.", "Choose a category or type a query, then select a result.")
                    : List.of("Search failed.", searchError);
            detailLines = wrapLines(empty, Math.max(60, detailRight - detailLeft - 20));
            detailOffset = 0;
            return;
        }

        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        ArrayList<String> lines = new ArrayList<>();
        lines.add(selected.title());
        lines.add("Type: " + selected.type());
        lines.add("ID: " + selected.targetId());
        // The result key is shown only when it differs from the target id.
        if (!selected.id().equals(selected.targetId())) {
            lines.add("Result key: " + selected.id());
        }
        if (selected.sourceModId() != null && !selected.sourceModId().isBlank()) {
            lines.add("Provider: " + selected.sourceModId());
        }
        if (selected.detail() != null && !selected.detail().isBlank()) {
            lines.add("Detail: " + selected.detail());
        }

        int relatedDiagnostics = relatedDiagnosticCount(selected);
        lines.add("Related diagnostics: " + relatedDiagnostics);

        // Type summaries need scan data. Without a snapshot, only the common fields and the legend
        // appear.
        if (snapshot != null) {
            switch (selected.type()) {
                // MOD summaries look the mod up by the result id; every other type uses targetId.
                case MOD -> addModSummary(lines, snapshot, selected.id());
                case TAG -> addTagSummary(lines, snapshot, selected.targetId());
                case RECIPE -> addRecipeSummary(lines, snapshot, selected.targetId());
                case RESOURCE -> addResourceSummary(lines, snapshot, selected);
                case ITEM, BLOCK, REGISTRY_OBJECT -> addObjectSummary(lines, snapshot, selected.targetId(), selected.type());
                case LOOT -> addLootSummary(lines, snapshot, selected.targetId(), selected.sourceModId());
                case WORLDGEN -> addWorldgenSummary(lines, snapshot, selected.targetId(), selected.sourceModId());
                case DIAGNOSTIC -> addDiagnosticSummary(lines, selected.id());
            }
        }
        lines.add("");
        lines.add("Actions");
        lines.add("Open: inspector or WHY view");
        lines.add("Findings / Fixes / Graph: open related analysis when available");
        lines.add("Simulate: preview removing the related provider mod");
        lines.add("Copy: copies the selected ID");
        if (selected.type() != SearchResult.Type.DIAGNOSTIC) {
            lines.add("Tip: use mod:, recipe:, resource:, diag: or #tag prefixes");
        }
        detailLines = wrapLines(lines, Math.max(60, detailRight - detailLeft - 20));
        // A rebuild for the same selection keeps the scroll position, clamped to the new number of
        // lines.
        detailOffset = clampOffset(detailOffset, detailLines.size(), Math.max(1, detailPageSize));
    }

    /**
     * Counts the diagnostics in the latest store that DiagnosticRelations ties to the result's
     * target id or provider mod. It walks every diagnostic on each rebuild.
     */
    private int relatedDiagnosticCount(SearchResult result) {
        int count = 0;
        for (Diagnostic diagnostic : MelvaVoRuntime.core().latestDiagnostics().all()) {
            if (DiagnosticRelations.relatedToTarget(diagnostic, result.targetId(), result.sourceModId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the mod by exact id and adds its version, its dependency count, and counts of the
     * recipes, tag ids, resources, loot tables and worldgen entries that name it. Tags are counted
     * by namespace rather than provider, which is why their label differs. An unknown mod adds
     * nothing.
     */
    private void addModSummary(List<String> lines, ModpackSnapshot snapshot, String modId) {
        ModInfo mod = snapshot.mods().stream()
                .filter(value -> value.modId().equals(modId))
                .findFirst()
                .orElse(null);
        if (mod == null) return;
        lines.add("Version: " + mod.version());
        lines.add("Dependencies: " + mod.dependencies().size());
        long recipes = snapshot.recipes().stream().filter(value -> modId.equals(value.sourceModId())).count();
        long tagNamespaceIds = snapshot.tags().stream().filter(value -> modId.equals(value.namespace())).count();
        long resources = snapshot.resources().stream().filter(value -> modId.equals(value.providerModId())).count();
        long loot = snapshot.loot().stream().filter(value -> modId.equals(value.providerModId())).count();
        long worldgen = snapshot.worldgen().stream().filter(value -> modId.equals(value.providerModId())).count();
        lines.add("Recipes: " + recipes + "  Tag IDs in namespace: " + tagNamespaceIds);
        lines.add("Resources: " + resources + "  Loot: " + loot + "  Worldgen: " + worldgen);
    }

    private void addTagSummary(List<String> lines, ModpackSnapshot snapshot, String tagGraphId) {
        // GraphIds splits the tag graph id into a registry id and a tag id. An id that fails to
        // parse, or that matches no tag, adds nothing.
        GraphIds.CompositeId parsed = GraphIds.parseTag(tagGraphId).orElse(null);
        if (parsed == null) return;
        String registryId = parsed.typeId();
        String tagId = parsed.objectId();
        TagInfo tag = snapshot.tags().stream()
                .filter(value -> value.registryId().equals(registryId) && value.tagId().equals(tagId))
                .findFirst()
                .orElse(null);
        if (tag == null) return;
        lines.add("Registry: " + tag.registryId());
        lines.add("Members: " + tag.members().size());
        // Lists at most four members. For example, 10 members print four lines and then "...6
        // more".
        int maxMembers = Math.min(4, tag.members().size());
        for (int i = 0; i < maxMembers; i++) {
            lines.add("  - " + tag.members().get(i));
        }
        if (tag.members().size() > maxMembers) {
            lines.add("  ..." + (tag.members().size() - maxMembers) + " more");
        }
    }

    private void addRecipeSummary(List<String> lines, ModpackSnapshot snapshot, String recipeGraphId) {
        // Accepts ids with or without the "recipe:" prefix, so "recipe:a:b" and "a:b" both look up
        // "a:b".
        String recipeId = recipeGraphId.startsWith("recipe:") ? recipeGraphId.substring("recipe:".length()) : recipeGraphId;
        RecipeInfo recipe = snapshot.recipes().stream()
                .filter(value -> value.recipeId().equals(recipeId))
                .findFirst()
                .orElse(null);
        if (recipe == null) return;
        lines.add("Output: " + recipe.outputItemId());
        lines.add("Recipe type: " + recipe.recipeTypeId());
        lines.add("Provider: " + recipe.sourceModId());
        lines.add("Ingredients: " + recipe.inputs().size());
    }

    private void addResourceSummary(List<String> lines, ModpackSnapshot snapshot, SearchResult result) {
        // Matches on the contribution id that GraphIds builds for each resource against the
        // result's target id.
        ResourceInfo resource = snapshot.resources().stream()
                .filter(value -> GraphIds.resourceContribution(value).equals(result.targetId()))
                .findFirst()
                .orElse(null);
        if (resource == null) return;
        lines.add("Namespace: " + resource.namespace());
        lines.add("Pack type: " + resource.packType());
        lines.add("Provider: " + resource.providerModId());
        lines.add("Path: " + resource.path());
        // A null effective value prints "unknown".
        lines.add("Effective: " + (resource.effective() == null ? "unknown" : resource.effective()));
    }

    /**
     * For items, blocks and registry objects, counts the tags whose members contain the logical id
     * and the recipes whose output is that id.
     */
    private void addObjectSummary(List<String> lines, ModpackSnapshot snapshot, String objectId, SearchResult.Type type) {
        String lookup = GraphIds.logicalObjectId(objectId);
        long tags = snapshot.tags().stream().filter(tag -> tag.members().contains(lookup)).count();
        long recipes = snapshot.recipes().stream().filter(recipe -> lookup.equals(recipe.outputItemId())).count();
        lines.add("Used in tags: " + tags);
        lines.add("Produced by recipes: " + recipes);
    }

    private void addLootSummary(List<String> lines, ModpackSnapshot snapshot, String lootGraphId, String providerModId) {
        // Strips an optional "loot:" prefix. When the result names a provider, only that
        // provider's entry among those sharing the table id matches.
        String lootId = lootGraphId.startsWith("loot:") ? lootGraphId.substring("loot:".length()) : lootGraphId;
        LootInfo loot = snapshot.loot().stream()
                .filter(value -> value.lootTableId().equals(lootId) && (providerModId == null || providerModId.isBlank() || providerModId.equals(value.providerModId())))
                .findFirst()
                .orElse(null);
        if (loot == null) return;
        lines.add("Category: " + loot.category());
        lines.add("Provider: " + loot.providerModId());
        lines.add("Pools: " + loot.pools());
    }

    private void addWorldgenSummary(List<String> lines, ModpackSnapshot snapshot, String worldgenGraphId, String providerModId) {
        // Works like the loot lookup, but the id is first parsed into a registry type and an
        // object id. An id that fails to parse adds nothing.
        GraphIds.CompositeId parsed = GraphIds.parseWorldgen(worldgenGraphId).orElse(null);
        if (parsed == null) return;
        String registryType = parsed.typeId();
        String objectId = parsed.objectId();
        WorldgenInfo worldgen = snapshot.worldgen().stream()
                .filter(value -> value.registryType().equals(registryType)
                        && value.objectId().equals(objectId)
                        && (providerModId == null || providerModId.isBlank() || providerModId.equals(value.providerModId())))
                .findFirst()
                .orElse(null);
        if (worldgen == null) return;
        lines.add("Registry: " + worldgen.registryType());
        lines.add("Provider: " + worldgen.providerModId());
        lines.add("Biome tags: " + worldgen.references().size());
    }

    /**
     * Looks the diagnostic up by id in the latest store and adds its severity and priority, then
     * its outcome, scope, subject and actors only when present.
     */
    private void addDiagnosticSummary(List<String> lines, String diagnosticId) {
        Diagnostic diagnostic = MelvaVoRuntime.core().latestDiagnostics().all().stream()
                .filter(value -> value.id().equals(diagnosticId))
                .findFirst()
                .orElse(null);
        if (diagnostic == null) return;
        lines.add("Severity: " + diagnostic.severity());
        lines.add("Priority: " + diagnostic.priority());
        if (diagnostic.outcome() != null) {
            lines.add("Outcome: " + diagnostic.outcome());
        }
        if (diagnostic.impactScope() != null) {
            lines.add("Scope: " + diagnostic.impactScope());
        }
        if (diagnostic.subject() != null) {
            lines.add("Subject: " + diagnostic.subject().type() + ":" + diagnostic.subject().id());
        }
        if (DiagnosticAttribution.hasRoles(diagnostic)) {
            lines.add("Actors: " + DiagnosticAttribution.summary(diagnostic));
        }
    }

    /**
     * Passes targetId, not the result key, so the copied text matches the "ID:" line.
     */
    private void copySelection() {
        if (selected != null && field_22787 != null) {
            field_22787.field_1774.method_1455(selected.targetId());
        }
    }

    private void openWhyForSelection() {
        if (selected == null) return;
        field_22787.method_1507(new WhyScreen(this, selected.targetId()));
    }

    /**
     * Without a related mod, opens the unfiltered diagnostics screen.
     */
    private void openFindingsForSelection() {
        if (selected == null) return;
        String modId = relatedModId();
        if (modId != null) {
            field_22787.method_1507(new DiagnosticsScreen(this, modId));
        } else {
            field_22787.method_1507(new DiagnosticsScreen(this));
        }
    }

    private void openFixesForSelection() {
        if (selected == null) return;
        if (selected.type() == SearchResult.Type.DIAGNOSTIC) {
            // A diagnostic hit goes straight to its own fix preview.
            field_22787.method_1507(new FixPreviewScreen(this, selected.id()));
            return;
        }
        // Passes null when no mod id resolves.
        field_22787.method_1507(new FixesScreen(this, relatedModId()));
    }

    /**
     * Does nothing without a related mod, matching the field_22763 value refreshRows gives this
     * button.
     */
    private void openGraphForSelection() {
        String modId = relatedModId();
        if (modId != null) {
            field_22787.method_1507(new DependencyGraphScreen(this, modId));
        }
    }

    private void openSimulationForSelection() {
        String modId = relatedModId();
        if (modId != null) {
            field_22787.method_1507(new SimulationScreen(this, modId));
        }
    }

    /**
     * Resolution order: a mod hit's own id, then the provider mod unless it is a framework id,
     * then, for a diagnostic, its first non-framework actor. Returns null when none of these
     * applies.
     */
    private String relatedModId() {
        if (selected == null) return null;
        // Resolves a mod id for the mod-scoped actions; framework mod ids are skipped.
        if (selected.type() == SearchResult.Type.MOD) {
            return selected.id();
        }
        if (selected.sourceModId() != null && !selected.sourceModId().isBlank()
                && !PlatformFrameworks.isFrameworkModId(selected.sourceModId())) {
            return selected.sourceModId();
        }
        if (selected.type() == SearchResult.Type.DIAGNOSTIC) {
            // Use the first non-framework actor of the diagnostic, never its subject.
            for (Diagnostic diagnostic : MelvaVoRuntime.core().latestDiagnostics().all()) {
                if (diagnostic.id().equals(selected.id())) {
                    for (String actorId : DiagnosticAttribution.actorIds(diagnostic)) {
                        if (actorId != null && !actorId.isBlank()
                                && !PlatformFrameworks.isFrameworkModId(actorId)) {
                            return actorId;
                        }
                    }
                    // Diagnostic ids are matched once, so the loop stops at the matching
                    // diagnostic even when it has no usable actor.
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Mods open the mod inspector, diagnostics open the WHY view, and every other type opens the
     * object inspector keyed by target id.
     */
    private void openSelection() {
        if (selected == null) return;
        switch (selected.type()) {
            case MOD -> field_22787.method_1507(new ModInspectorScreen(this, selected.id()));
            case DIAGNOSTIC -> field_22787.method_1507(new WhyScreen(this, selected.targetId()));
            default -> field_22787.method_1507(new ObjectInspectorScreen(this, selected.targetId()));
        }
    }

    @Override
    protected boolean focusPrimarySearch() {
        // Returns false only before the layout has created the query box.
        if (searchBox == null) {
            return false;
        }
        method_25395(searchBox);
        searchBox.method_25365(true);
        return true;
    }

    @Override
    protected boolean activatePrimarySelection() {
        // A key press during the debounce runs the search at once instead of opening the old
        // selection.
        if (searchPending) {
            updateResults();
            return true;
        }
        // While a background search is in flight, `results`/`selected` still hold
        // the previous query, so the keypress is consumed without acting.
        if (searchRunning) {
            return true;
        }
        // Returning false with nothing selected lets the key press go to other handlers.
        if (selected == null) {
            return false;
        }
        openSelection();
        return true;
    }

    /** Steps the selection through the result rows, scrolling the page to keep it
     *  visible. It does not open the selected result. */
    @Override
    protected boolean movePrimarySelection(int delta) {
        if (results.isEmpty()) {
            return false;
        }
        // A selection not found in the list is treated as just before the start when moving down,
        // and as the first row when moving up.
        int current = selected == null ? -1 : results.indexOf(selected);
        if (current < 0) {
            current = delta > 0 ? -1 : 0;
        }
        // For example, with 5 results and index 2 selected, a delta of +4 clamps to index 4. At
        // index 4, a delta of +1 stays at 4 and returns without changing anything.
        int next = Math.max(0, Math.min(results.size() - 1, current + delta));
        if (next == current && selected != null) {
            return true;
        }
        selected = results.get(next);
        // Scrolls only as far as needed: up so the selected row is at the top, or down so it
        // becomes the bottom row.
        if (next < offset) {
            offset = next;
        } else if (next >= offset + pageSize) {
            offset = clampOffset(next - pageSize + 1, results.size(), pageSize);
        }
        detailOffset = 0;
        rebuildDetailLines();
        refreshRows();
        return true;
    }

    /**
     * Bracketed tag placed before each result row's title.
     */
    private static String typeLabel(SearchResult.Type type) {
        return switch (type) {
            case MOD -> "[MOD]";
            case TAG -> "[TAG]";
            case RECIPE -> "[RECIPE]";
            case RESOURCE -> "[RES]";
            case ITEM -> "[ITEM]";
            case BLOCK -> "[BLOCK]";
            case REGISTRY_OBJECT -> "[REG]";
            case LOOT -> "[LOOT]";
            case WORLDGEN -> "[WORLD]";
            case DIAGNOSTIC -> "[DIAG]";
        };
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);

        drawCard(graphics, resultLeft, resultTop, resultRight, resultBottom, PANEL);
        drawCard(graphics, detailLeft, detailTop, detailRight, detailBottom, PANEL_ALT);

        // One line beside the title: scope, search state, result count, page and index size.
        drawSectionTitle(graphics, "Results", resultLeft + 10, resultTop + 8);
        // The indexed count is asked of the service on every frame.
        int indexed = searchService.indexedCount(MelvaVoRuntime.core().latestSnapshot(), MelvaVoRuntime.core().latestDiagnostics());
        // For example: "All · 500+ matches · ..." when the search hit the result limit.
        String resultMeta = tr(scope.label()) + " · "
                + (searchRunning ? "searching… · " : "")
                + results.size() + (results.size() >= SEARCH_RESULT_LIMIT ? "+" : "") + " matches"
                + " · " + pageLabel(offset, results.size(), pageSize)
                + " · " + indexed + " indexed";
        graphics.method_51433(field_22793, fit(resultMeta, resultRight - resultLeft - 22), resultLeft + 72, resultTop + 9, MUTED, false);
        drawSectionTitle(graphics, "Selected", detailLeft + 10, detailTop + 8);

        // Empty states guide the next action: no data -> point to a scan,
        // no matches -> how to refine.
        if (MelvaVoRuntime.core().latestSnapshot() == null) {
            graphics.method_51433(field_22793, fit("No scan data. Return to Overview and run Scan.", workspaceWidth()), workspaceLeft(), contentTop() + 58, WARNING, false);
        } else if (results.isEmpty()) {
            boolean hasQuery = searchBox != null && !searchBox.method_1882().isBlank();
            String empty = hasQuery
                    ? "No matches. Try a shorter query or choose another category."
                    : scope == SearchService.SearchScope.ALL
                    ? "Choose a category to browse it, or type a query to search across all types."
                    : "Nothing in this category. Choose another category or type a query.";
            graphics.method_51433(field_22793, fit(empty, Math.max(40, resultRight - resultLeft - 20)), resultLeft + 10, resultTop + 34, MUTED, false);
        }

        int y = detailTop + 28;
        // With a page size of 0, start equals end and no detail lines are drawn.
        int start = detailPageSize <= 0 ? 0 : Math.min(detailOffset, detailLines.size());
        int end = detailPageSize <= 0 ? start : Math.min(detailLines.size(), start + detailPageSize);
        for (int i = start; i < end; i++) {
            String line = detailLines.get(i);
            // The title line is drawn in the accent color with a shadow, the legend heading in the
            // info color, and lines starting with "Type:", "ID:" or "Provider:" in the muted
            // color, all judged on the wrapped text.
            int color = i == 0 ? ACCENT
                    : line.startsWith("Actions") ? INFO
                    : line.startsWith("Type:") || line.startsWith("ID:") || line.startsWith("Provider:") ? MUTED
                    : TEXT;
            boolean shadow = i == 0;
            graphics.method_51433(field_22793, tr(line), detailLeft + 10, y, color, shadow);
            y += 12;
        }
        // The page label appears only when the detail text overflows one page.
        if (detailLines.size() > detailPageSize && detailPageSize > 0) {
            String detailPage = pageLabel(detailOffset, detailLines.size(), detailPageSize);
            graphics.method_51433(field_22793, tr(detailPage), detailRight - 10 - field_22793.method_1727(detailPage), detailTop + 9, MUTED, false);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
