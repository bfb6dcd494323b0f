/*
 * Previews the effect of removing one mod without changing anything. The user types or picks a mod
 * from the latest snapshot through a filtered dropdown of suggestions. The screen then runs the
 * simulation in the background through the core and shows the resulting ImpactReport in two
 * places: a summary card and a paged detail card with tabs. Init computes the layout fields and
 * builds the widgets before anything else runs, because rendering and the mouse hit tests read
 * those fields. runSimulation sets the report and status, rebuildDetails turns them into wrapped
 * lines, and updateButtons clamps the paging. The keyboard, mouse and drawing handlers all share
 * the suggestion state: the filtered list, the visible window, the offset, the highlight and the
 * open flag.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.search.SearchService;
import com.melvavo.simulation.ImpactReport;
import com.melvavo.simulation.SimulationImpactLevel;
import com.melvavo.simulation.SimulationModSearch;
import com.melvavo.simulation.SimulationRelatedFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class SimulationScreen extends MelvaVoScreen {
    private final String initialModId;
    /**
     * Upper bound on dropdown rows shown at once; suggestionCapacity can lower it further when
     * there is less vertical space.
     */
    private static final int MAX_MOD_SUGGESTIONS = 10;
    private class_342 modIdBox;
    /**
     * Holds the typed text across rebuilds, because init creates a new modIdBox each time it runs.
     */
    private String modInputValue;
    /**
     * Constant order sets both the cycle order used by cycleTab and the grid position in the wide
     * layout (three per row, so two rows); the label doubles as the detail card title and the
     * footer page prefix.
     */
    private enum DetailTab {
        OVERVIEW("Overview"), DEPENDENTS("Dependents"), OWNED("Owned"), EXTERNAL("External"), DIAGNOSTICS("Findings"), NOTES("Notes");
        private final String label;
        DetailTab(String label) { this.label = label; }
    }

    private List<String> modCandidates = List.of();
    /**
     * Mods of the latest snapshot; filtering, exact resolution, dropdown labels and the Fabric API
     * grouping in the dependents tab all read this list.
     */
    private List<ModInfo> pickerMods = List.of();
    /**
     * Every match for the current text; visibleModSuggestions is the window of it starting at
     * suggestionOffset that fits on screen.
     */
    private List<String> filteredModSuggestions = List.of();
    private List<String> visibleModSuggestions = List.of();
    private boolean modListOpen;
    private int suggestionOffset;
    /**
     * Index into visibleModSuggestions, not into the filtered list; -1 means no row is
     * highlighted.
     */
    private int highlightedSuggestion = -1;
    /**
     * Dropdown geometry captured during init, shared by the click, wheel and drawing code so all
     * three agree on where the rows are.
     */
    private int modFieldLeft;
    private int modFieldTop;
    private int modFieldWidth;
    private int modSuggestionTop;

    /**
     * Null until a report is loaded or a run finishes; the summary and detail text each branch on
     * null, target absent, and target present.
     */
    private ImpactReport report;
    /**
     * Render picks the status colour from the message's leading words, so new messages should
     * start with one of the prefixes checked there.
     */
    private String status = "";
    private DetailTab tab = DetailTab.OVERVIEW;
    private final List<class_4185> tabButtons = new ArrayList<>();
    private class_4185 previousTabButton;
    private class_4185 currentTabButton;
    private class_4185 nextTabButton;
    private List<String> detailLines = List.of();
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 inspectButton;
    private class_4185 graphButton;
    private class_4185 findingsButton;
    private class_4185 simulateButton;
    /**
     * offset is the first detail line shown, and pageSize is how many 12-pixel lines fit; pageSize
     * 0 disables all paging.
     */
    private int offset;
    private int pageSize;
    private int bodyTop;
    private int bodyBottom;
    private int summaryLeft;
    private int summaryRight;
    private int detailLeft;
    private int detailRight;
    private int detailTextTop;
    private int summaryContentBottom;
    /**
     * True when the body is under 116 pixels tall; tabs collapse to a prev/current/next row and
     * the quick action buttons are dropped.
     */
    private boolean compactSimulationLayout;
    /**
     * These two guards keep a rebuild from reloading the core's report over the current one and
     * from re-running the initial simulation.
     */
    private boolean initialStateLoaded;
    private boolean initialSimulationTriggered;
    /**
     * simulationBusy blocks a second run while one is pending; simulationRequestId lets callbacks
     * detect that a newer request replaced theirs.
     */
    private boolean simulationBusy;
    private long simulationRequestId;

    public SimulationScreen(class_437 parent) { this(parent, ""); }

    /**
     * A null initial id becomes empty and surrounding spaces are trimmed, so the isBlank checks
     * later never meet null.
     */
    public SimulationScreen(class_437 parent, String initialModId) {
        super(MelvaVoTranslations.component("MelvaVo / Simulation"), parent);
        this.initialModId = initialModId == null ? "" : initialModId.trim();
        this.modInputValue = this.initialModId;
    }

    /**
     * Runs on first open and again on each rebuild. It lays out the input row, then the two body
     * cards, then the tabs, quick actions and paging buttons. The report and initial text are
     * restored only the first time. The initial simulation is fired once, at the very end, after
     * all widgets exist.
     */
    @Override
    protected void method_25426() {
        // Saves the old box's text before it is replaced below, so a rebuild keeps what the user
        // typed.
        if (this.modIdBox != null) this.modInputValue = this.modIdBox.method_1882();
        int left = workspaceLeft();
        int width = workspaceWidth();
        int top = contentTop();
        // Workspaces narrower than 420 get smaller buttons. The field takes the rest minus two
        // 6-pixel gaps, with at least 90. For example, width 500 gives 500-112-72-12 = 304, and
        // width 400 gives 400-92-58-12 = 238.
        int simulateWidth = workspaceWidth() < 420 ? 92 : 112;
        int browseWidth = workspaceWidth() < 420 ? 58 : 72;
        int fieldWidth = Math.max(90, width - simulateWidth - browseWidth - 12);
        this.modFieldLeft = left;
        this.modFieldTop = top;
        this.modFieldWidth = fieldWidth;
        // The dropdown starts 2 pixels below the 20-pixel field.
        this.modSuggestionTop = top + 22;
        this.modIdBox = new class_342(this.field_22793, left, top, fieldWidth, 20, MelvaVoTranslations.component("Mod ID"));
        this.modIdBox.method_1880(128);
        this.modIdBox.method_47404(MelvaVoTranslations.component("Mod ID/name (try Sinytra Connector)"));
        this.modCandidates = loadModCandidates();
        // Any edit opens the list and refilters, so the suggestions always follow the current
        // text.
        this.modIdBox.method_1863(value -> {
            this.modInputValue = value;
            this.modListOpen = true;
            updateModSuggestions(value);
        });
        method_37063(this.modIdBox);
        addButton(left + fieldWidth + 6, top, browseWidth, "Browse", this::browseMods);
        this.simulateButton = addButton(left + fieldWidth + 6 + browseWidth + 6, top, simulateWidth, "Simulate", "Simulate Remove", this::runSimulation);
        // This runs again when the screen is rebuilt; keep the typed text and the loaded report.
        if (!this.initialStateLoaded) {
            // Takes the core's latest report once; with no text given, the box is prefilled with
            // that report's target so the two stay consistent.
            this.report = MelvaVoRuntime.core().latestImpactReport();
            if (this.modInputValue.isBlank() && report != null && report.simulation() != null && report.simulation().target() != null) {
                this.modInputValue = report.simulation().target();
            }
            this.initialStateLoaded = true;
        }
        // The restored text is put into the new box and the list is refiltered, then closed
        // regardless of what those calls set, so the dropdown does not pop open on a rebuild.
        this.modIdBox.method_1852(this.modInputValue);
        updateModSuggestions(this.modIdBox.method_1882());
        this.modListOpen = false;
        refreshModSuggestionButtons();
        // The body starts 30 below the input row. The split sits at two fifths of the width with a
        // 6-pixel gutter. For example, left 20 and width 500 put the split at 220, the summary at
        // 20..217 and the detail card at 223 onward.
        this.bodyTop = top + 30;
        this.bodyBottom = contentBottom();
        int split = left + width * 2 / 5;
        this.summaryLeft = left;
        this.summaryRight = split - 3;
        this.detailLeft = split + 3;
        this.detailRight = workspaceRight();
        this.compactSimulationLayout = this.bodyBottom - this.bodyTop < 116;
        // buildTabs must run first because it sets detailTextTop, which the page size depends on.
        // For example, bodyTop 60, bodyBottom 300 and the wide layout give detailTextTop 132, a
        // height of 300-132-8 = 160 and a pageSize of 13.
        buildTabs();
        buildQuickActions();
        int detailHeight = Math.max(0, bodyBottom - detailTextTop - 8);
        pageSize = detailHeight < 12 ? 0 : detailHeight / 12;
        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        rebuildDetails();
        updateButtons();
        method_48265(modIdBox);
        // Only a screen opened with an initial mod id simulates on open, and only on the first
        // init, so rebuilds do not repeat the run.
        if (!this.initialModId.isBlank() && !this.initialSimulationTriggered) {
            this.initialSimulationTriggered = true;
            runSimulation();
        }
    }

    /**
     * Rebuilds the tab controls and sets detailTextTop below them. The old references are cleared
     * first because each rebuild creates new buttons, and compact mode leaves tabButtons empty. In
     * the wide layout, tabButtons index i is the tab with ordinal i, which updateButtons relies
     * on. For example, a 300-pixel detail card gives available 284 and cells of (284-8)/3 = 92.
     */
    private void buildTabs() {
        tabButtons.clear();
        previousTabButton = null;
        currentTabButton = null;
        nextTabButton = null;
        int inner = 8;
        int gap = 4;
        if (compactSimulationLayout) {
            int available = Math.max(72, detailRight - detailLeft - inner * 2);
            // The arrows take a quarter of the width, clamped to 24..32, and the centre button
            // gets the rest minus two gaps. The centre button also cycles forward when clicked.
            int arrow = Math.max(24, Math.min(32, available / 4));
            int center = Math.max(24, available - arrow * 2 - gap * 2);
            int y = this.bodyTop + 24;
            previousTabButton = addButton(detailLeft + inner, y, arrow, "<", "Previous Simulation detail tab.", () -> cycleTab(-1));
            currentTabButton = addButton(detailLeft + inner + arrow + gap, y, center, tabLabel(tab), "Cycle Simulation detail tabs.", () -> cycleTab(1));
            nextTabButton = addButton(detailLeft + inner + arrow + gap + center + gap, y, arrow, ">", "Next Simulation detail tab.", () -> cycleTab(1));
            this.detailTextTop = this.bodyTop + 48;
            return;
        }
        int columns = 3;
        int available = Math.max(108, detailRight - detailLeft - inner * 2);
        int cell = Math.max(36, (available - gap * (columns - 1)) / columns);
        for (int i = 0; i < DetailTab.values().length; i++) {
            DetailTab value = DetailTab.values()[i];
            int col = i % columns;
            int row = i / columns;
            class_4185 button = addButton(detailLeft + inner + col * (cell + gap), bodyTop + 24 + row * 22, cell, tabLabel(value), () -> selectTab(value));
            tabButtons.add(button);
        }
        this.detailTextTop = this.bodyTop + 72;
    }

    /**
     * Below 430 pixels of width, only the dependents tab gets a shorter label; every other case
     * returns the same text as its label.
     */
    private String tabLabel(DetailTab value) {
        if (workspaceWidth() >= 430) return value.label;
        return switch (value) {
            case OVERVIEW -> "Overview";
            case DEPENDENTS -> "Deps";
            case OWNED -> "Owned";
            case EXTERNAL -> "External";
            case DIAGNOSTICS -> "Findings";
            case NOTES -> "Notes";
        };
    }

    /**
     * In compact mode there are no quick actions, and the summary text may run down to 6 above the
     * card bottom. Otherwise three equal buttons sit 24 above the bottom, and summary text stops 4
     * above them. For example, a 197-wide summary gives available 181 and cells of (181-8)/3 = 57.
     */
    private void buildQuickActions() {
        if (compactSimulationLayout) {
            this.inspectButton = null;
            this.graphButton = null;
            this.findingsButton = null;
            this.summaryContentBottom = this.bodyBottom - 6;
            return;
        }
        int inner = 8;
        int gap = 4;
        int available = Math.max(90, summaryRight - summaryLeft - inner * 2);
        int cell = Math.max(28, (available - gap * 2) / 3);
        int y = bodyBottom - 24;
        inspectButton = addButton(summaryLeft + inner, y, cell,
                workspaceWidth() < 430 ? "Inspect" : "Inspect Mod",
                this::inspectTarget);
        graphButton = addButton(summaryLeft + inner + cell + gap, y, cell, "Graph", this::openGraph);
        findingsButton = addButton(summaryLeft + inner + (cell + gap) * 2, y, cell,
                workspaceWidth() < 430 ? "Find" : "Findings",
                this::openFindings);
        summaryContentBottom = y - 4;
    }

    /**
     * floorMod wraps both ways, so going back from OVERVIEW (ordinal 0) with -1 gives ordinal 5,
     * NOTES. The page offset resets because each tab has its own lines.
     */
    private void cycleTab(int delta) {
        DetailTab[] values = DetailTab.values();
        tab = values[Math.floorMod(tab.ordinal() + delta, values.length)];
        offset = 0;
        rebuildDetails();
        updateButtons();
    }

    /**
     * Sets pickerMods as a side effect. Without a snapshot it returns an empty list and leaves
     * pickerMods as it was.
     */
    private List<String> loadModCandidates() {
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        if (snapshot == null) return List.of();
        this.pickerMods = snapshot.mods();
        return SimulationModSearch.orderedModIds(this.pickerMods);
    }

    private void updateModSuggestions(String value) {
        if (modIdBox != null) modIdBox.method_1887(null);
        // The query is lowercased with Locale.ROOT, so matching does not depend on the player's
        // locale. Each new query scrolls back to the top and highlights the first match, or none
        // if nothing matches.
        String typed = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        filteredModSuggestions = SimulationModSearch.filter(pickerMods, typed);
        suggestionOffset = 0;
        highlightedSuggestion = filteredModSuggestions.isEmpty() ? -1 : 0;
        refreshVisibleModSuggestions();
    }

    /**
     * Counts how many 20-pixel rows fit between the dropdown top and the footer, limited to 1..10.
     * For example, footer at 300 and top at 52 give 244/20 = 12, capped to 10. The floor of 20
     * pixels keeps at least one row.
     */
    private int suggestionCapacity() {
        int available = Math.max(20, footerButtonY() - modSuggestionTop - 4);
        return Math.max(1, Math.min(MAX_MOD_SUGGESTIONS, available / 20));
    }

    /**
     * Clamps the offset to 0..size-capacity and takes that slice as a subList view. For example,
     * 25 matches and capacity 10 give maxOffset 15 and a window of 15..25. The highlight is then
     * pulled back inside the window so it never points past the last visible row.
     */
    private void refreshVisibleModSuggestions() {
        int capacity = suggestionCapacity();
        int maxOffset = Math.max(0, filteredModSuggestions.size() - capacity);
        suggestionOffset = Math.max(0, Math.min(suggestionOffset, maxOffset));
        int end = Math.min(filteredModSuggestions.size(), suggestionOffset + capacity);
        visibleModSuggestions = suggestionOffset >= end ? List.of() : filteredModSuggestions.subList(suggestionOffset, end);
        if (visibleModSuggestions.isEmpty()) {
            highlightedSuggestion = -1;
        } else {
            highlightedSuggestion = Math.max(0, Math.min(highlightedSuggestion, visibleModSuggestions.size() - 1));
        }
        refreshModSuggestionButtons();
    }

    /**
     * Moves the window by one step and reports whether it actually moved; the arrow-key handler
     * uses a false result to wrap the highlight instead.
     */
    private boolean scrollModSuggestions(int direction) {
        int capacity = suggestionCapacity();
        int maxOffset = Math.max(0, filteredModSuggestions.size() - capacity);
        int previous = suggestionOffset;
        suggestionOffset = Math.max(0, Math.min(maxOffset, suggestionOffset + direction));
        if (previous == suggestionOffset) return false;
        refreshVisibleModSuggestions();
        return true;
    }

    private void refreshModSuggestionButtons() {
    }

    /**
     * Rows outside the visible window are ignored. A valid pick replaces the text and closes the
     * list without running the simulation.
     */
    private void selectModSuggestion(int row) {
        if (row < 0 || row >= visibleModSuggestions.size() || modIdBox == null) return;
        String value = visibleModSuggestions.get(row);
        modIdBox.method_1852(value);
        modListOpen = false;
        highlightedSuggestion = -1;
        refreshModSuggestionButtons();
    }

    /**
     * Returns the id to simulate, or empty when the text is blank, matches nothing, or is
     * ambiguous. An exact match wins. Otherwise, a window holding exactly one suggestion counts as
     * the user's choice and is written back into the box.
     */
    private String resolvedModInput() {
        String typed = modIdBox == null ? "" : modIdBox.method_1882().trim();
        if (typed.isBlank()) return "";
        String exact = SimulationModSearch.resolveExact(pickerMods, typed);
        if (!exact.isBlank()) return exact;
        if (visibleModSuggestions.size() == 1) {
            String only = visibleModSuggestions.getFirst();
            modIdBox.method_1852(only);
            modListOpen = false;
            refreshModSuggestionButtons();
            return only;
        }
        return "";
    }

    /**
     * Hands the current text to the global search, limited to mods, with this screen as its
     * parent.
     */
    private void browseMods() {
        String query = modIdBox == null ? "" : modIdBox.method_1882().trim();
        field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.MODS, query));
    }

    /**
     * Checks run in order: ignore while busy, require a snapshot, then require a resolvable mod.
     * Each failure clears the report and sets a status. When the input is not resolved, the list
     * is opened so the user can pick.
     */
    private void runSimulation() {
        if (simulationBusy) return;
        if (MelvaVoRuntime.core().latestSnapshot() == null) {
            status = "No scan data. Run Scan first.";
            report = null;
            rebuildDetails();
            updateButtons();
            return;
        }
        String rawInput = modIdBox == null ? "" : modIdBox.method_1882().trim();
        String modId = resolvedModInput();
        if (modId.isBlank()) {
            // Blank input asks for a choice. Text with no visible matches is reported as not
            // found. Several matches ask the user to pick one.
            status = rawInput.isBlank()
                    ? "Choose a loaded mod from the list."
                    : visibleModSuggestions.isEmpty()
                    ? "Mod not found in the current snapshot."
                    : "Choose one of the matching mods from the list.";
            report = null;
            modListOpen = true;
            refreshModSuggestionButtons();
            rebuildDetails();
            updateButtons();
            return;
        }
        modListOpen = false;
        highlightedSuggestion = -1;
        refreshModSuggestionButtons();
        simulationBusy = true;
        // The captured id identifies this request; a later run raises the counter, so callbacks
        // from this one see a mismatch and do nothing.
        long requestId = ++simulationRequestId;
        status = "Simulation running...";
        rebuildDetails();
        updateButtons();
        // The simulation runs through ClientCoreTaskRunner with separate success and failure
        // callbacks. Each callback first drops stale results, then clears the busy flag and
        // refreshes the detail lines and buttons.
        ClientCoreTaskRunner.submit(field_22787,
                () -> MelvaVoRuntime.core().simulateRemoveMod(modId),
                result -> {
                    if (requestId != simulationRequestId) return;
                    simulationBusy = false;
                    this.report = result;
                    // A null result or one whose target is absent is reported as not found. Only a
                    // present target gets the completion message.
                    this.status = result != null && result.targetPresent()
                            ? "Simulation complete - read-only; no files or runtime state were changed."
                            : "Mod not found in the current snapshot.";
                    this.offset = 0;
                    // A new report always opens on the overview tab from its first line.
                    this.tab = DetailTab.OVERVIEW;
                    rebuildDetails();
                    updateButtons();
                },
                failure -> {
                    if (requestId != simulationRequestId) return;
                    simulationBusy = false;
                    // Falls back to a fixed text when the failure or its message is null, so the
                    // status never reads "null".
                    String message = failure != null && failure.getMessage() != null ? failure.getMessage() : "Unknown error";
                    this.status = "Simulation failed: " + tr(message);
                    MelvaVoLog.LOGGER.error("Client remove-mod simulation failed", failure);
                    rebuildDetails();
                    updateButtons();
                });
    }

    private void selectTab(DetailTab value) {
        tab = value;
        offset = 0;
        rebuildDetails();
        updateButtons();
    }



    /**
     * Fills detailLines for the current state. With no report it shows an intro, and with an
     * absent target it shows a short notice; the tab only matters when the target is present. The
     * result is wrapped to the detail width, so paging counts wrapped lines.
     */
    private void rebuildDetails() {
        if (report == null) {
            detailLines = wrapLines(List.of(
                    "Choose a loaded mod and run Simulate Remove.",
                    "MelvaVo will estimate dependency/content impact only.",
                    "Nothing is unloaded, deleted or written."
            ), detailTextWidth());
            return;
        }
        if (!report.targetPresent()) {
            detailLines = wrapLines(List.of(
                    "Target mod is not present: " + report.simulation().target(),
                    "Use Browse to select a mod from the current snapshot."
            ), detailTextWidth());
            return;
        }
        ArrayList<String> out = new ArrayList<>();
        switch (tab) {
            case OVERVIEW -> {
                out.add("Estimated impact: " + report.impactLevel());
                out.add(tr(report.impactReason()));
                out.add("Affected mods: " + report.affectedMods());
                out.add("Required dependents: " + report.requiredDependents().size());
                out.add(tr("Verified Fabric via Connector: ") + report.connectorDependents().size());
                out.add("Optional dependents: " + report.optionalDependents().size());
                out.add("External references: " + report.externalImpactCount());
                out.add(tr("Current findings: ") + report.currentFindings().size());
                out.add(tr("Observations: ") + report.observations().size());
                out.add(tr("Historical crash context: ") + report.historicalFindings().size());
                out.add(tr("Graph-only context: ") + report.graphContextProviders().size());
                out.add("Owned content removed from model: " + report.removedObjects());
                out.add("Graph removed: " + report.removedGraphNodes() + " nodes / " + report.removedGraphEdges() + " edges");
            }
            case DEPENDENTS -> {
                addGroup(out, "Fabric via Connector (runtime translation, NOT an FML dependency)", report.connectorDependents());
                addDependencyGroup(out, "Declared REQUIRED dependents", report.requiredDependents());
                addDependencyGroup(out, "Declared OPTIONAL dependents", report.optionalDependents());
                // Any provider already listed in the connector, required or optional groups is
                // removed from a copy of the affected list. This keeps each id out of "Other
                // affected providers" when it already appears above.
                List<String> otherProviders = new ArrayList<>(report.affectedNonPlatformProviders());
                otherProviders.removeAll(report.connectorDependents());
                otherProviders.removeAll(report.requiredDependents());
                otherProviders.removeAll(report.optionalDependents());
                addDependencyGroup(out, "Other affected providers", otherProviders);
                if (!report.platformGraphContext().isEmpty()) {
                    addGroup(out, "Framework graph context (not dependents)", report.platformGraphContext());
                }
                if (!report.otherGraphContextProviders().isEmpty()) {
                    addGroup(out, "Other graph neighbors (not proven dependents)", report.otherGraphContextProviders());
                }
            }
            case OWNED -> {
                out.add("Content owned by " + report.simulation().target());
                out.add("Registry entries: " + report.removedRegistryEntries());
                out.add("Recipes: " + report.removedRecipes());
                out.add("Tags: " + report.removedTags());
                out.add("Resources: " + report.removedResources());
                out.add("Loot tables: " + report.removedLootTables());
                out.add("Worldgen objects: " + report.removedWorldgenObjects());
                out.add("Graph nodes: " + report.removedGraphNodes());
                out.add("Graph edges: " + report.removedGraphEdges());
            }
            case EXTERNAL -> {
                addGroup(out, "External recipes", report.impactedExternalRecipes());
                addGroup(out, "External loot", report.impactedExternalLoot());
                addGroup(out, "External worldgen", report.impactedExternalWorldgen());
                // Without this line, a report with no external references would show only three
                // headers with count 0.
                if (report.externalImpactCount() == 0) out.add("No known external content references were found in the current snapshot.");
            }
            case DIAGNOSTICS -> {
                out.add(tr("Existing diagnostics are not predicted fixes or future failures."));
                addFindingGroup(out, "Current findings (not predicted effects)", report.currentFindings());
                addFindingGroup(out, "Current observations (not confirmed failures)", report.observations());
                addFindingGroup(out, "Historical crash reports (context only)", report.historicalFindings());
                // The no-association notice depends on relatedFindings, not on the three groups
                // listed above.
                if (report.relatedFindings().isEmpty()) {
                    out.add(tr("No existing diagnostic associations were found for this target."));
                }
            }
            case NOTES -> {
                // A report with no notes leaves detailLines empty, so render draws no lines and no
                // page footer for this tab.
                for (String note : report.notes()) out.add("Note: " + tr(note));
            }
        }
        detailLines = wrapLines(out, detailTextWidth());
    }

    /**
     * The card width less 20 pixels of padding, with at least 50 so very narrow cards still wrap.
     */
    private int detailTextWidth() {
        return Math.max(50, detailRight - detailLeft - 20);
    }

    /**
     * The header takes the form "title (n)". Its closing parenthesis is what detailLineColor uses
     * to give group headers the accent colour.
     */
    private static void addGroup(List<String> out, String title, List<String> values) {
        out.add(tr(title) + " (" + values.size() + ")");
        for (String value : values) out.add("  - " + value);
    }

    /**
     * Each finding takes three lines: priority and title, then the indented relation and id.
     */
    private static void addFindingGroup(List<String> out, String title, List<SimulationRelatedFinding> values) {
        out.add(tr(title) + " (" + values.size() + ")");
        for (SimulationRelatedFinding finding : values) {
            out.add("  - [" + finding.priority() + "] " + finding.title());
            out.add("    " + tr(finding.relation()));
            out.add("    ID: " + finding.id());
        }
    }

    /**
     * Ids that SimulationModSearch classes as Fabric API modules go into a nested subgroup after
     * the ordinary ones. The header count still includes both. For example, 5 values with 2
     * modules give a header of (5), three plain rows, and a subheader of (2).
     */
    private void addDependencyGroup(List<String> out, String title, List<String> values) {
        List<String> ordinary = new ArrayList<>();
        List<String> fabricApiModules = new ArrayList<>();
        for (String value : values) {
            ModInfo mod = SimulationModSearch.find(pickerMods, value);
            if (SimulationModSearch.isFabricApiModule(mod, pickerMods)) {
                fabricApiModules.add(value);
            } else {
                ordinary.add(value);
            }
        }
        out.add(tr(title) + " (" + values.size() + ")");
        for (String value : ordinary) out.add("  - " + value);
        if (!fabricApiModules.isEmpty()) {
            out.add("  " + tr("Forgified Fabric API modules") + " (" + fabricApiModules.size() + "): "
                    + tr("Nested library components, not confirmed Fabric mods via Connector."));
            for (String value : fabricApiModules) out.add("    - " + value);
        }
    }

    /**
     * These three navigation actions do nothing unless the report names a present, non-blank
     * target. They pass that target to the opened screen, with this screen as its parent.
     */
    private void inspectTarget() {
        if (!hasValidTarget()) return;
        field_22787.method_1507(new ModInspectorScreen(this, report.simulation().target()));
    }

    private void openGraph() {
        if (!hasValidTarget()) return;
        field_22787.method_1507(new DependencyGraphScreen(this, report.simulation().target()));
    }

    private void openFindings() {
        if (!hasValidTarget()) return;
        field_22787.method_1507(new DiagnosticsScreen(this, report.simulation().target()));
    }

    private boolean hasValidTarget() {
        return report != null && report.targetPresent() && report.simulation() != null
                && report.simulation().target() != null && !report.simulation().target().isBlank();
    }

    /**
     * Both page moves do nothing when no line fits. nextPage relies on the shared clampOffset
     * helper to keep the last page in range.
     */
    private void previousPage() { if (pageSize <= 0) return; offset = Math.max(0, offset - pageSize); updateButtons(); }
    private void nextPage() { if (pageSize <= 0) return; offset = clampOffset(offset + pageSize, detailLines.size(), pageSize); updateButtons(); }
    /**
     * Returns true only when the offset moved, so the caller can tell whether the scroll was used.
     */
    @Override
    protected boolean scrollContent(int direction) {
        if (pageSize <= 0) return false;
        int previous = offset;
        offset = scrollOffset(offset, detailLines.size(), pageSize, direction);
        updateButtons();
        return previous != offset;
    }
    /**
     * The offset is clamped first because detailLines may have shrunk since the last page move.
     * The buttons' field_22763 flags then follow paging, busy state, target validity and whether a
     * present target exists. Tab button i is matched to the tab with ordinal i.
     */
    private void updateButtons() {
        offset = clampOffset(offset, detailLines.size(), pageSize);
        if (prevButton != null) prevButton.field_22763 = pageSize > 0 && offset > 0;
        if (nextButton != null) nextButton.field_22763 = pageSize > 0 && offset + pageSize < detailLines.size();
        if (simulateButton != null) simulateButton.field_22763 = !simulationBusy;
        boolean target = hasValidTarget() && !simulationBusy;
        if (inspectButton != null) inspectButton.field_22763 = target;
        if (graphButton != null) graphButton.field_22763 = target;
        if (findingsButton != null) findingsButton.field_22763 = target;
        boolean tabsAvailable = report != null && report.targetPresent();
        for (int i = 0; i < tabButtons.size(); i++) {
            class_4185 button = tabButtons.get(i);
            button.field_22763 = tabsAvailable;
            setSelected(button, tabsAvailable && DetailTab.values()[i] == tab);
        }
        if (previousTabButton != null) previousTabButton.field_22763 = tabsAvailable;
        if (nextTabButton != null) nextTabButton.field_22763 = tabsAvailable;
        if (currentTabButton != null) {
            currentTabButton.field_22763 = tabsAvailable;
            // The compact centre button's text is refreshed here because cycleTab changes the tab
            // without rebuilding the buttons.
            currentTabButton.method_25355(MelvaVoTranslations.component(tabLabel(tab)));
            setSelected(currentTabButton, tabsAvailable);
        }
    }

    /**
     * Moves to the mod box, opens the dropdown and refilters for the current text.
     */
    @Override
    protected boolean focusPrimarySearch() {
        if (modIdBox == null) return false;
        method_25395(modIdBox);
        modIdBox.method_25365(true);
        modListOpen = true;
        updateModSuggestions(modIdBox.method_1882());
        return true;
    }

    /**
     * Blank text is left to other handlers; any other text starts a simulation, which resolves or
     * rejects it.
     */
    @Override
    protected boolean activatePrimarySelection() {
        if (modIdBox == null || modIdBox.method_1882().trim().isBlank()) return false;
        runSimulation();
        return true;
    }

    /**
     * Keys are taken only while modIdBox reports method_25370 and the list is open with rows,
     * except that Escape needs only the open list. Escape closes the list without passing the key
     * on. Arrows move the highlight, scrolling at the edges and wrapping when no more scrolling is
     * possible. Tab and Enter pick the highlighted row, or the first one.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (modIdBox != null && modIdBox.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE && modListOpen) {
                modListOpen = false;
                refreshModSuggestionButtons();
                return true;
            }
            if ((keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) && modListOpen && !visibleModSuggestions.isEmpty()) {
                int delta = keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                if (highlightedSuggestion < 0) {
                    highlightedSuggestion = delta > 0 ? 0 : visibleModSuggestions.size() - 1;
                } else if (delta > 0 && highlightedSuggestion >= visibleModSuggestions.size() - 1) {
                    if (!scrollModSuggestions(1)) highlightedSuggestion = 0;
                } else if (delta < 0 && highlightedSuggestion <= 0) {
                    if (!scrollModSuggestions(-1)) highlightedSuggestion = visibleModSuggestions.size() - 1;
                } else {
                    highlightedSuggestion += delta;
                }
                refreshModSuggestionButtons();
                return true;
            }
            if ((keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && modListOpen && !visibleModSuggestions.isEmpty()) {
                selectModSuggestion(highlightedSuggestion >= 0 ? highlightedSuggestion : 0);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel area is capacity rows tall, not just the filled rows. A positive scrollY moves
        // the window up, toward earlier matches.
        if (modListOpen && scrollY != 0D
                && mouseX >= modFieldLeft && mouseX < modFieldLeft + modFieldWidth
                && mouseY >= modSuggestionTop && mouseY < modSuggestionTop + suggestionCapacity() * 20) {
            int direction = scrollY > 0D ? -1 : 1;
            scrollModSuggestions(direction);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Clicks on a row pick it: the row is (mouseY - top) / 20, so 45 pixels below the top is row
     * 2. Clicks on the 1-pixel frame are swallowed so they do not reach widgets underneath. A
     * click in the field reopens the list after the normal handling. Any other click closes it.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean inField = mouseX >= modFieldLeft && mouseX < modFieldLeft + modFieldWidth
                && mouseY >= modFieldTop && mouseY < modFieldTop + 20;
        boolean inDropdown = modListOpen && mouseX >= modFieldLeft && mouseX < modFieldLeft + modFieldWidth
                && mouseY >= modSuggestionTop - 1 && mouseY < modSuggestionTop + visibleModSuggestions.size() * 20 + 1;
        boolean inList = modListOpen && mouseX >= modFieldLeft && mouseX < modFieldLeft + modFieldWidth
                && mouseY >= modSuggestionTop && mouseY < modSuggestionTop + visibleModSuggestions.size() * 20;
        if (inList) {
            int row = (int) ((mouseY - modSuggestionTop) / 20.0D);
            selectModSuggestion(row);
            return true;
        }
        if (inDropdown) {
            return true;
        }
        boolean handled = super.method_25402(mouseX, mouseY, button);
        if (inField) {
            modListOpen = true;
            updateModSuggestions(modIdBox == null ? "" : modIdBox.method_1882());
            return true;
        }
        modListOpen = false;
        refreshModSuggestionButtons();
        return handled;
    }

    /**
     * Cards, status, summary and detail text are drawn first, then the widgets through super. The
     * dropdown is drawn last, raised by 1000 on the third axis between method_22903 and
     * method_22909, so it covers the buttons below it.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        drawCard(graphics, summaryLeft, bodyTop, summaryRight, bodyBottom, PANEL);
        drawCard(graphics, detailLeft, bodyTop, detailRight, bodyBottom, PANEL_ALT);
        drawSectionTitle(graphics, "Impact summary", summaryLeft + 10, bodyTop + 9);
        drawSectionTitle(graphics, tab.label, detailLeft + 10, bodyTop + 9);

        int summaryY = bodyTop + 28;
        int summaryWidth = Math.max(50, summaryRight - summaryLeft - 20);
        if (!status.isBlank()) {
            // The colour comes from the status prefix: failures and missing scans use ERROR, a
            // running job uses INFO, not-found and choose prompts use WARNING, and anything else
            // uses SUCCESS.
            int statusColor = status.startsWith("Simulation failed") || status.startsWith("No scan") ? ERROR : status.startsWith("Simulation running") ? INFO : status.startsWith("Mod not found") || status.startsWith("Enter") || status.startsWith("Choose") ? WARNING : SUCCESS;
            summaryY = drawWrappedSummary(graphics, status, summaryLeft + 10, summaryY, summaryWidth, statusColor, false, summaryContentBottom);
        }
        if (report == null) {
            // Each summary line is drawn only if its 9-pixel height ends above
            // summaryContentBottom, so text never overlaps the quick action buttons.
            if (summaryY + 9 < summaryContentBottom) {
                graphics.method_51433(field_22793, fit("Read-only removal impact preview", summaryWidth), summaryLeft + 10, summaryY, MUTED, false);
                summaryY += 14;
            }
            if (summaryY + 9 < summaryContentBottom) {
                graphics.method_51433(field_22793, fit("Select a loaded mod above.", summaryWidth), summaryLeft + 10, summaryY, TEXT, false);
            }
        } else if (!report.targetPresent()) {
            summaryY = drawWrappedSummary(graphics, "Target: " + report.simulation().target(), summaryLeft + 10, summaryY, summaryWidth, WARNING, false, summaryContentBottom);
            if (summaryY + 9 < summaryContentBottom) {
                graphics.method_51433(field_22793, fit("Not present in snapshot", summaryWidth), summaryLeft + 10, summaryY, MUTED, false);
            }
        } else {
            summaryY = drawWrappedSummary(graphics, "Target: " + report.simulation().target(), summaryLeft + 10, summaryY, summaryWidth, ACCENT, true, summaryContentBottom);
            summaryY += 2;
            int impactColor = impactColor(report.impactLevel());
            // The badge needs 13 pixels to fit and advances the cursor by 18.
            if (summaryY + 13 < summaryContentBottom) {
                drawBadge(graphics, report.impactLevel().name(), summaryLeft + 10, summaryY, impactColor);
                summaryY += 18;
            }
            summaryY = drawSummaryMetric(graphics, "Affected mods", report.affectedMods(), summaryY, summaryWidth, summaryContentBottom);
            summaryY = drawSummaryMetric(graphics, "Required deps", report.requiredDependents().size(), summaryY, summaryWidth, summaryContentBottom);
            // The connector row appears only when there is at least one connector dependent,
            // unlike the other metrics.
            if (!report.connectorDependents().isEmpty()) {
                summaryY = drawSummaryMetric(graphics, "Connector bridge", report.connectorDependents().size(), summaryY, summaryWidth, summaryContentBottom);
            }
            summaryY = drawSummaryMetric(graphics, "External refs", report.externalImpactCount(), summaryY, summaryWidth, summaryContentBottom);
            summaryY = drawSummaryMetric(graphics, "Current findings", report.currentFindings().size(), summaryY, summaryWidth, summaryContentBottom);
            summaryY = drawSummaryMetric(graphics, "Historical crashes", report.historicalFindings().size(), summaryY, summaryWidth, summaryContentBottom);
            summaryY = drawSummaryMetric(graphics, "Owned content", report.removedObjects(), summaryY, summaryWidth, summaryContentBottom);
            if (summaryY + 12 < summaryContentBottom) {
                graphics.method_51433(field_22793, fit("Preview only; no changes.", summaryWidth), summaryLeft + 10, summaryY + 2, MUTED, false);
            }
        }
        int y = detailTextTop;
        int width = Math.max(50, detailRight - detailLeft - 20);
        int end = Math.min(detailLines.size(), offset + pageSize);
        // Stops at the end of the page or when the next line would cross 6 pixels above the card
        // bottom, whichever comes first.
        for (int i = offset; i < end && y + 9 < bodyBottom - 6; i++, y += 12) {
            String line = detailLines.get(i);
            int color = detailLineColor(line);
            graphics.method_51433(field_22793, line, detailLeft + 10, y, color, false);
        }
        if (!detailLines.isEmpty() && pageSize > 0) drawFooterInfo(graphics, tr(tab.label) + " " + pageLabel(offset, detailLines.size(), pageSize));

        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 1000.0F);
        drawModDropdown(graphics, mouseX, mouseY);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws a dark box with a 1-pixel frame around the visible rows, 20 pixels per row. A hovered
     * row takes precedence over the highlighted one for fill and border. Either one gets a 2-pixel
     * bar on the left.
     */
    private void drawModDropdown(class_332 graphics, int mouseX, int mouseY) {
        if (!modListOpen || visibleModSuggestions.isEmpty()) return;
        int rowHeight = 20;
        int top = modSuggestionTop - 1;
        int bottom = modSuggestionTop + visibleModSuggestions.size() * rowHeight + 1;
        int right = modFieldLeft + modFieldWidth;
        graphics.method_25294(modFieldLeft, top, right, bottom, 0xFF111820);
        graphics.method_25294(modFieldLeft, top, right, top + 1, 0xFF4A6072);
        graphics.method_25294(modFieldLeft, bottom - 1, right, bottom, 0xFF344758);
        graphics.method_25294(modFieldLeft, top, modFieldLeft + 1, bottom, 0xFF344758);
        graphics.method_25294(right - 1, top, right, bottom, 0xFF344758);
        for (int i = 0; i < visibleModSuggestions.size(); i++) {
            int rowTop = modSuggestionTop + i * rowHeight;
            int rowBottom = rowTop + rowHeight;
            boolean hovered = mouseX >= modFieldLeft && mouseX < right && mouseY >= rowTop && mouseY < rowBottom;
            boolean selected = i == highlightedSuggestion;
            int fill = hovered ? 0xFF284156 : selected ? 0xFF21384A : 0xFF18212A;
            int border = hovered ? 0xFF86D5FF : selected ? 0xFF72C7FF : 0xFF344758;
            graphics.method_25294(modFieldLeft + 1, rowTop, right - 1, rowBottom, fill);
            graphics.method_25294(modFieldLeft + 1, rowTop, right - 1, rowTop + 1, border);
            if (hovered || selected) {
                graphics.method_25294(modFieldLeft + 1, rowTop + 1, modFieldLeft + 3, rowBottom - 1, 0xFF72C7FF);
            }
            String value = visibleModSuggestions.get(i);
            ModInfo mod = SimulationModSearch.find(pickerMods, value);
            String label = value;
            // The connector prefix is added only when the id is found in pickerMods; Fabric API
            // modules get a tag instead.
            if (mod != null && SimulationModSearch.isConnector(value)) {
                label = "Sinytra Connector · " + value;
            } else if (SimulationModSearch.isFabricApiModule(mod, pickerMods)) {
                label = "[Fabric API] " + value;
            }
            // The label fits within 18 pixels less than the field width and is centred, with at
            // least 7 pixels from the left edge.
            String shown = fit(label, Math.max(20, modFieldWidth - 18));
            int textX = modFieldLeft + Math.max(7, (modFieldWidth - field_22793.method_1727(shown)) / 2);
            // 9 is the font line height
            int textY = rowTop + Math.max(5, (rowHeight - 9) / 2);
            graphics.method_51433(field_22793, shown, textX, textY, 0xFFE7F0F7, false);
        }
        // The scrollbar is drawn only when matches exceed the window. For example, 25 matches, 10
        // visible and a 196-pixel track give a thumb of 196*10/25 = 78 pixels. Travel is 118, so
        // offset 15 of 15 places the thumb at the bottom.
        if (filteredModSuggestions.size() > visibleModSuggestions.size()) {
            int trackTop = top + 3;
            int trackBottom = bottom - 3;
            int trackHeight = Math.max(8, trackBottom - trackTop);
            int total = Math.max(1, filteredModSuggestions.size());
            int visible = Math.max(1, visibleModSuggestions.size());
            int thumbHeight = Math.max(8, trackHeight * visible / total);
            int maxOffset = Math.max(1, total - visible);
            int thumbTravel = Math.max(0, trackHeight - thumbHeight);
            int thumbTop = trackTop + thumbTravel * suggestionOffset / maxOffset;
            graphics.method_25294(right - 4, trackTop, right - 2, trackBottom, 0xFF26313B);
            graphics.method_25294(right - 4, thumbTop, right - 2, thumbTop + thumbHeight, 0xFF72C7FF);
        }
    }

    /**
     * Stops before any line whose 9-pixel height would reach bottom and returns the y reached.
     * After a complete draw it adds a 2-pixel gap.
     */
    private int drawWrappedSummary(class_332 graphics, String text, int x, int y, int maxWidth, int color, boolean shadow, int bottom) {
        for (String line : wrapText(text, maxWidth)) {
            if (y + 9 >= bottom) return y;
            graphics.method_51433(field_22793, line, x, y, color, shadow);
            y += 12;
        }
        return y + 2;
    }

    /**
     * The value is right-aligned 10 pixels from the card edge, and the label is fitted into the
     * space left of it minus a 6-pixel gap. Each row takes 13 pixels; nothing is drawn if it would
     * reach bottom.
     */
    private int drawSummaryMetric(class_332 graphics, String label, int value, int y, int maxWidth, int bottom) {
        if (y + 9 >= bottom) return y;
        String shown = Integer.toString(value);
        int valueX = summaryRight - 10 - field_22793.method_1727(shown);
        int labelWidth = Math.max(20, valueX - (summaryLeft + 10) - 6);
        graphics.method_51433(field_22793, fit(label, Math.min(maxWidth, labelWidth)), summaryLeft + 10, y, MUTED, false);
        graphics.method_51433(field_22793, shown, valueX, y, TEXT, false);
        return y + 13;
    }
    /**
     * The first matching rule wins and the prefixes go through tr as the built lines do. So
     * "Declared REQUIRED dependents (3)" is ERROR, or ACCENT when there are none. "Other affected
     * providers (2)" reaches ACCENT only through its closing parenthesis.
     */
    private int detailLineColor(String line) {
        if (line == null) return TEXT;
        if (line.startsWith(tr("Estimated impact: "))) return report == null ? TEXT : impactColor(report.impactLevel());
        if (line.startsWith(tr("Declared REQUIRED dependents"))) return report != null && report.requiredDependents().isEmpty() ? ACCENT : ERROR;
        if (line.startsWith(tr("External recipes")) || line.startsWith(tr("External loot")) || line.startsWith(tr("External worldgen"))) return WARNING;
        if (line.startsWith(tr("Current findings")) || line.startsWith(tr("Current observations")) || line.startsWith(tr("Historical crash reports"))) return INFO;
        if (line.startsWith(tr("Content owned by ")) || line.endsWith(")")) return ACCENT;
        if (line.startsWith(tr("Note: "))) return MUTED;
        return TEXT;
    }
    /**
     * Each of the four impact levels maps to one status colour, from ERROR for blocking down to
     * SUCCESS for low.
     */
    private int impactColor(SimulationImpactLevel level) {
        return switch (level) {
            case BLOCKING -> ERROR;
            case HIGH -> WARNING;
            case MODERATE -> INFO;
            case LOW -> SUCCESS;
        };
    }
}
