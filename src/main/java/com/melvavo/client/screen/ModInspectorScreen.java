/*
 * Shows one mod from the latest scan in a tabbed, paged text panel, with a row of action buttons
 * that open related screens for the same mod id. Each tab choice reloads the mod from the current
 * snapshot and builds plain text lines from the snapshot, index, diagnostics, runtime state or
 * graph. The lines are then wrapped to the panel width. The render pass draws only the slice from
 * offset to offset + pageSize. Paging, scrolling and tab changes all move offset, and
 * updateButtons clamps it to the current line count.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphRelation;
import com.melvavo.model.dependency.DependencyInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.mod.ModOrigin;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.search.SearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Keeps no copy of the pack data beyond the matched ModInfo and the wrapped lines, so each rebuild
 * reflects whatever the runtime core holds at that moment.
 */
public final class ModInspectorScreen extends MelvaVoScreen {
    /**
     * The declaration order sets each tab's button position. updateTabs maps button index i back
     * to Tab.values()[i], so reordering constants moves both together.
     */
    private enum Tab {
        OVERVIEW("Overview"),
        DEPENDENCIES("Dependencies"),
        CONTENT("Content"),
        FINDINGS("Findings"),
        RUNTIME("Runtime");

        private final String label;

        Tab(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /**
     * The mod id stays fixed for the screen's life; mod is looked up again on every rebuild and
     * becomes null if the id is no longer in the latest snapshot.
     */
    private final String modId;
    private ModInfo mod;

    /**
     * Lines are already wrapped, so one element is one drawn row and offset counts rows, not
     * source entries.
     */
    private List<String> lines = List.of();

    private final List<class_4185> tabButtons = new ArrayList<>();
    private class_4185 prevButton;
    private class_4185 nextButton;

    /**
     * offset is the index of the first visible row; pageSize is how many 13-pixel rows fit in the
     * panel, at least 1.
     */
    private int offset;
    private int pageSize;

    private Tab selectedTab = Tab.OVERVIEW;

    public ModInspectorScreen(class_437 parent, String modId) {
        super(MelvaVoTranslations.component("MelvaVo / Mod Inspector"), parent);
        this.modId = modId;
    }

    /**
     * Lays out the five action buttons, the tab row and the paging buttons, then builds the text
     * for the selected tab.
     */
    @Override
    protected void method_25426() {
        loadMod();

        int left = workspaceLeft();
        int top = contentTop();

        int actionGap = 6;
        // Five buttons share the width with four 6-pixel gaps; for a 400-pixel workspace (400 -
        // 24) / 5 = 75, and never less than 52.
        int actionWidth = Math.max(52, (workspaceWidth() - actionGap * 4) / 5);

        addButton(
                left,
                top,
                actionWidth,
                "Search",
                "Search content provided by this mod.",
                () -> field_22787.method_1507(new GlobalSearchScreen(
                        this,
                        SearchService.SearchScope.ALL,
                        modId
                ))
        );

        addButton(
                left + (actionWidth + actionGap),
                top,
                actionWidth,
                "Graph",
                "Open dependency relationships for this mod.",
                () -> field_22787.method_1507(new DependencyGraphScreen(this, modId))
        );

        addButton(
                left + (actionWidth + actionGap) * 2,
                top,
                actionWidth,
                "Simulate",
                "Estimate the impact of removing this mod without changing the pack.",
                () -> field_22787.method_1507(new SimulationScreen(this, modId))
        );

        addButton(
                left + (actionWidth + actionGap) * 3,
                top,
                actionWidth,
                "Findings",
                "Open Diagnostics filtered to this mod.",
                () -> field_22787.method_1507(new DiagnosticsScreen(this, modId))
        );

        addButton(
                left + (actionWidth + actionGap) * 4,
                top,
                actionWidth,
                "WHY",
                "Explain why MelvaVo connects this mod to current findings and relations.",
                () -> field_22787.method_1507(new WhyScreen(this, modId))
        );

        int tabsTop = top + 28;
        // Same split for the tabs: with five tabs and a width of 400, (400 - 24) / 5 = 75 pixels
        // each, floored at 44.
        int tabWidth = Math.max(
                44,
                (workspaceWidth() - 6 * (Tab.values().length - 1)) / Tab.values().length
        );

        // Clearing keeps list index i equal to Tab.values()[i] if this layout runs again, instead
        // of appending a second set of buttons after stale ones.
        tabButtons.clear();

        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            class_4185 button = addButton(
                    left + i * (tabWidth + 6),
                    tabsTop,
                    tabWidth,
                    tab.label(),
                    tabTooltip(tab),
                    () -> selectTab(tab)
            );
            tabButtons.add(button);
        }

        // The text origin must match the render pass, which starts rows at contentTop() + 56 + 38.
        int textTop = top + 56 + 38;
        // Rows are 13 pixels apart with 6 pixels of slack; a 200-pixel tall text area gives (200 -
        // 6) / 13 = 14 rows per page.
        pageSize = Math.max(1, (contentBottom() - textTop - 6) / 13);

        prevButton = addButton(
                workspaceLeft(),
                footerButtonY(),
                62,
                "< Prev",
                this::previousPage
        );

        nextButton = addButton(
                workspaceLeft() + 68,
                footerButtonY(),
                62,
                "Next >",
                this::nextPage
        );

        addBackButton();

        // Lines are built before updateButtons because the clamp and the Next button's state
        // depend on lines.size().
        rebuildLines();
        updateButtons();
        updateTabs();
    }

    /**
     * Returns the first mod whose id matches exactly, or null when there is no snapshot or no
     * match.
     */
    private void loadMod() {
        mod = MelvaVoRuntime.core().latestSnapshot() == null
                ? null
                : MelvaVoRuntime.core()
                .latestSnapshot()
                .mods()
                .stream()
                .filter(value -> value.modId().equals(modId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Switching tabs goes back to the first row, since the old offset belongs to a different set
     * of lines.
     */
    private void selectTab(Tab tab) {
        selectedTab = tab;
        offset = 0;
        rebuildLines();
        updateButtons();
        updateTabs();
    }

    /**
     * Marks only the button whose index matches the selected tab's ordinal.
     */
    private void updateTabs() {
        for (int i = 0; i < tabButtons.size(); i++) {
            setSelected(tabButtons.get(i), Tab.values()[i] == selectedTab);
        }
    }

    private String tabTooltip(Tab tab) {
        return switch (tab) {
            case OVERVIEW -> "Identity, version, source file and high-level counts.";
            case DEPENDENCIES -> "Required/optional dependencies and mods that depend on this mod.";
            case CONTENT -> "Content owned or indexed under this mod.";
            case FINDINGS -> "Current diagnostics associated with this mod.";
            case RUNTIME -> "Runtime log events currently associated with this mod.";
        };
    }

    /**
     * When the mod is missing, only the not-found message is shown and no tab builder runs. The
     * builders rely on mod being non-null.
     */
    private void rebuildLines() {
        loadMod();

        if (mod == null) {
            lines = wrapLines(
                    List.of(
                            "Mod not found: " + modId,
                            "Run Scan again if the modpack changed since this screen was opened."
                    ),
                    workspaceWidth() - 20
            );
            return;
        }

        List<String> raw = switch (selectedTab) {
            case OVERVIEW -> overviewLines();
            case DEPENDENCIES -> dependencyLines();
            case CONTENT -> contentLines();
            case FINDINGS -> findingLines();
            case RUNTIME -> runtimeLines();
        };

        // The wrap width subtracts 20 to match the 10-pixel inset used when the rows are drawn.
        lines = wrapLines(raw, workspaceWidth() - 20);
    }

    /**
     * A non-null mod means loadMod just found a snapshot, so snapshot is non-null here as long as
     * the core still returns one.
     */
    private List<String> overviewLines() {
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        List<String> out = new ArrayList<>();

        out.add(mod.displayName() + "  (" + mod.modId() + ")");
        out.add("Version: " + mod.version());
        out.add(
                "Authors: " + (
                        mod.authors() == null || mod.authors().isBlank()
                                ? "unknown"
                                : mod.authors()
                )
        );
        out.add("Source JAR: " + mod.sourceFileName());
        out.add("Loader origin: " + ModOrigin.displayName(
                mod.modOrigin(),
                snapshot.loader()
        ));
        out.add("");

        // Mods with no entry in the index map count as 0 rather than failing.
        int indexed = MelvaVoRuntime.core()
                .latestIndex()
                .modToObjects()
                .getOrDefault(modId, List.of())
                .size();

        long registry = snapshot.registryEntries()
                .stream()
                .filter(value -> modId.equals(value.sourceModId()))
                .count();

        long recipes = snapshot.recipes()
                .stream()
                .filter(value -> modId.equals(value.sourceModId()))
                .count();

        // Tags are matched on namespace, while registry entries and recipes use the source mod id
        // and the remaining lists use the provider id.
        long tags = snapshot.tags()
                .stream()
                .filter(value -> modId.equals(value.namespace()))
                .count();

        long resources = snapshot.resources()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        long loot = snapshot.loot()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        long worldgen = snapshot.worldgen()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        out.add("Indexed objects: " + indexed + "   Registry: " + registry);
        out.add("Recipes: " + recipes + "   Tags: " + tags);
        out.add("Resources: " + resources + "   Loot: " + loot + "   Worldgen: " + worldgen);
        out.add("");
        // These totals come from the same helpers that feed the Findings, Runtime and Dependencies
        // tabs, so the numbers agree with those tabs.
        out.add("Current findings: " + relatedDiagnostics().size());
        out.add("Runtime events: " + relatedRuntimeEvents().size());
        out.add("Declared dependencies: " + mod.dependencies().size());
        out.add("Dependent mods: " + dependentEdges().size());

        if (mod.description() != null && !mod.description().isBlank()) {
            out.add("");
            out.add("Description: " + mod.description());
        }

        // Returns an unmodifiable copy so the wrapped result cannot be changed through the builder
        // list.
        return List.copyOf(out);
    }

    private List<String> dependencyLines() {
        List<String> out = new ArrayList<>();

        out.add("Declared dependencies (" + mod.dependencies().size() + ")");

        if (mod.dependencies().isEmpty()) {
            out.add("  No dependencies declared in the current mod metadata.");
        } else {
            for (DependencyInfo dependency : mod.dependencies()) {
                // The range is prefixed with a space only when present, so no double space appears
                // after the mod id.
                String version = dependency.versionRange() == null
                        || dependency.versionRange().isBlank()
                        ? ""
                        : " " + dependency.versionRange();

                // For type "depends", id "lib", range ">=2", and null side and ordering, this
                // produces "  [DEPENDS] lib >=2 · unspecified · unspecified".
                out.add(
                        "  ["
                                + safe(dependency.type()).toUpperCase(Locale.ROOT)
                                + "] "
                                + dependency.modId()
                                + version
                                + " · "
                                + safe(dependency.side())
                                + " · "
                                + safe(dependency.ordering())
                );
            }
        }

        List<GraphEdge> dependents = dependentEdges();

        out.add("");
        out.add("Mods depending on this mod (" + dependents.size() + ")");

        if (dependents.isEmpty()) {
            out.add("  No dependency edges point to this mod in the current graph.");
        } else {
            for (GraphEdge edge : dependents) {
                // Graph node ids carry a "mod:" prefix; removing its four characters shows the
                // bare mod id, and other ids are shown as they are.
                String from = edge.from().startsWith("mod:")
                        ? edge.from().substring(4)
                        : edge.from();

                out.add("  [" + relationLabel(edge.relation()) + "] " + from);
            }
        }

        return List.copyOf(out);
    }

    private List<String> contentLines() {
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        List<String> out = new ArrayList<>();

        List<String> objects = MelvaVoRuntime.core()
                .latestIndex()
                .modToObjects()
                .getOrDefault(modId, List.of());

        // These filters repeat the ones in overviewLines. Both must change together, or the two
        // tabs will show different counts.
        long registry = snapshot.registryEntries()
                .stream()
                .filter(value -> modId.equals(value.sourceModId()))
                .count();

        long recipes = snapshot.recipes()
                .stream()
                .filter(value -> modId.equals(value.sourceModId()))
                .count();

        long tags = snapshot.tags()
                .stream()
                .filter(value -> modId.equals(value.namespace()))
                .count();

        long resources = snapshot.resources()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        long loot = snapshot.loot()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        long worldgen = snapshot.worldgen()
                .stream()
                .filter(value -> modId.equals(value.providerModId()))
                .count();

        out.add("Owned / indexed content");
        out.add("Registry entries: " + registry);
        out.add("Recipes: " + recipes);
        out.add("Tags: " + tags);
        out.add("Resources: " + resources);
        out.add("Loot tables: " + loot);
        out.add("Worldgen: " + worldgen);
        out.add("Indexed graph objects: " + objects.size());

        if (!objects.isEmpty()) {
            out.add("");
            out.add("Sample indexed objects");

            // At most 40 ids are listed. With 55 objects, rows 0 to 39 are shown and then "... 15
            // more".
            int max = Math.min(40, objects.size());

            for (int i = 0; i < max; i++) {
                out.add("  " + objects.get(i));
            }

            if (objects.size() > max) {
                out.add(
                        "  ... "
                                + (objects.size() - max)
                                + " more; use Search for the full list."
                );
            }
        }

        return List.copyOf(out);
    }

    private List<String> findingLines() {
        List<Diagnostic> diagnostics = relatedDiagnostics();
        List<String> out = new ArrayList<>();

        out.add("Current findings (" + diagnostics.size() + ")");

        if (diagnostics.isEmpty()) {
            out.add("  No current diagnostics are associated with this mod.");
            out.add("  This does not guarantee that the mod has no compatibility issues.");
        } else {
            // Diagnostics are listed in the order the helper returns them, each as
            // [priority/severity] and then its title.
            for (Diagnostic diagnostic : diagnostics) {
                out.add(
                        "  ["
                                + diagnostic.priority()
                                + "/"
                                + diagnostic.severity()
                                + "] "
                                + diagnostic.title()
                );
            }
        }

        return List.copyOf(out);
    }

    private List<String> runtimeLines() {
        List<RuntimeEvent> events = relatedRuntimeEvents();
        List<String> out = new ArrayList<>();

        out.add("Runtime events (" + events.size() + ")");

        if (events.isEmpty()) {
            out.add("  No current runtime events are associated with this mod.");
            out.add("  Runtime attribution is contextual and may be incomplete.");
        } else {
            // The list stops at 60 events and sums up the rest in a trailing count line, as the
            // content tab does.
            int max = Math.min(60, events.size());

            for (int i = 0; i < max; i++) {
                RuntimeEvent event = events.get(i);
                // A missing or blank timestamp is left out, together with its separator.
                String when = event.timestamp() == null || event.timestamp().isBlank()
                        ? ""
                        : event.timestamp() + " · ";

                out.add(
                        "  ["
                                + event.severity()
                                + "] "
                                + when
                                + event.category()
                                + " · "
                                + event.message()
                );
            }

            if (events.size() > max) {
                out.add(
                        "  ... "
                                + (events.size() - max)
                                + " more; open Runtime for grouped events."
                );
            }
        }

        return List.copyOf(out);
    }

    /**
     * Whether a diagnostic belongs to this mod is decided entirely by
     * DiagnosticRelations.relatedToMod.
     */
    private List<Diagnostic> relatedDiagnostics() {
        return MelvaVoRuntime.core()
                .latestDiagnostics()
                .all()
                .stream()
                .filter(diagnostic -> DiagnosticRelations.relatedToMod(diagnostic, modId))
                .toList();
    }

    /**
     * An event matches if any of its likely mods equals the id ignoring case. Diagnostics and the
     * index, by contrast, use exact matches.
     */
    private List<RuntimeEvent> relatedRuntimeEvents() {
        return MelvaVoRuntime.core()
                .latestRuntimeState()
                .events()
                .stream()
                .filter(
                        event -> event.likelyMods()
                                .stream()
                                .anyMatch(value -> value.equalsIgnoreCase(modId))
                )
                .toList();
    }

    /**
     * Dependents are the edges coming into this mod's node whose relation is a required or
     * optional dependency. Every other incoming relation is dropped.
     */
    private List<GraphEdge> dependentEdges() {
        return MelvaVoRuntime.core()
                .latestGraph()
                .relationIndex()
                .incoming("mod:" + modId)
                .stream()
                .filter(
                        edge -> edge.relation() == GraphRelation.DEPENDS_ON
                                || edge.relation() == GraphRelation.OPTIONAL_DEPENDS_ON
                )
                .toList();
    }

    /**
     * Falls back to the enum name for any other relation. dependentEdges only ever passes the two
     * dependency kinds.
     */
    private static String relationLabel(GraphRelation relation) {
        return relation == GraphRelation.DEPENDS_ON
                ? "REQUIRED"
                : relation == GraphRelation.OPTIONAL_DEPENDS_ON
                ? "OPTIONAL"
                : relation.name();
    }

    /**
     * Treats null and blank alike, so metadata fields never print as "null" or as an empty
     * bracket.
     */
    private static String safe(String value) {
        return value == null || value.isBlank()
                ? "unspecified"
                : value;
    }

    /**
     * Stops at 0 rather than going negative.
     */
    private void previousPage() {
        offset = Math.max(0, offset - pageSize);
        updateButtons();
    }

    /**
     * The target offset is passed through clampOffset with the current line count and page size.
     */
    private void nextPage() {
        offset = clampOffset(offset + pageSize, lines.size(), pageSize);
        updateButtons();
    }

    /**
     * Returns true only when the offset actually moved, for example not when already at the first
     * row and scrolling up.
     */
    @Override
    protected boolean scrollContent(int direction) {
        int previous = offset;
        offset = scrollOffset(offset, lines.size(), pageSize, direction);
        updateButtons();
        return previous != offset;
    }

    /**
     * Clamping runs first so the buttons reflect the final offset. The null checks cover calls
     * made before both paging buttons exist.
     */
    private void updateButtons() {
        offset = clampOffset(offset, lines.size(), pageSize);
        if (prevButton != null) prevButton.field_22763 = offset > 0;
        if (nextButton != null) nextButton.field_22763 = offset + pageSize < lines.size();
    }

    /**
     * Draws the background, footer and panel card, then the heading, then the visible slice of
     * rows.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);

        int left = workspaceLeft();
        // The 56-pixel drop leaves room for the action row at contentTop() and the tab row 28
        // pixels below it.
        int top = contentTop() + 56;
        int right = workspaceRight();
        int bottom = contentBottom();

        drawCard(graphics, left, top, right, bottom, PANEL);

        String heading = mod == null
                ? "Mod unavailable"
                : mod.displayName() + " · " + selectedTab.label();

        drawSectionTitle(
                graphics,
                fit(heading, workspaceWidth() - 20),
                left + 10,
                top + 8
        );

        if (mod != null) {
            String meta = mod.modId() + " · " + mod.version();

            graphics.method_51433(
                    field_22793,
                    fit(meta, workspaceWidth() - 20),
                    left + 10,
                    top + 21,
                    MUTED,
                    false
            );
        }

        int y = top + 38;
        // With 30 lines, offset 28 and pageSize 14, end is min(30, 42) = 30, so only two rows are
        // drawn.
        int end = Math.min(lines.size(), offset + pageSize);

        for (int i = offset; i < end; i++) {
            String line = lines.get(i);
            // Colour is chosen by prefix: "Current findings: 3" in the overview matches the
            // findings heading and is drawn as INFO. Row 0 of the overview, the name line, gets
            // ACCENT.
            int color = line.isBlank()
                    ? MUTED
                    : line.startsWith("Current findings") || line.startsWith("Runtime events")
                    || line.startsWith("Declared dependencies")
                    || line.startsWith("Mods depending")
                    || line.startsWith("Owned / indexed") || line.startsWith("Sample indexed")
                    ? INFO
                    : line.startsWith("Mod not found")
                    ? WARNING
                    : i == 0 && selectedTab == Tab.OVERVIEW
                    ? ACCENT
                    : TEXT;

            graphics.method_51433(
                    field_22793,
                    fit(line, workspaceWidth() - 20),
                    left + 10,
                    y,
                    color,
                    false
            );

            y += 13;

            // Rows stop once the next baseline would pass bottom - 11, even if the page still has
            // rows left.
            if (y > bottom - 11) {
                break;
            }
        }

        // The footer shows the tab label plus the page text computed from offset, line count and
        // page size.
        if (!lines.isEmpty()) {
            drawFooterInfo(
                    graphics,
                    selectedTab.label()
                            + " · "
                            + pageLabel(offset, lines.size(), pageSize)
            );
        }

        // The parent render is called after the panel and text, so whatever it draws ends up on
        // top of them.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
