/*
 * Shows one object from the latest graph as paged text under four tabs: a summary, its incoming
 * and outgoing edges, matching records from the latest snapshot, and related diagnostics.
 * method_25426 resolves the node, lays out the action, tab and paging buttons, then builds the
 * line list. Selecting a tab re-resolves the node, rebuilds and wraps `lines` and resets `offset`.
 * The paging methods and updateButtons keep `offset` within `lines`, and method_25394 draws only
 * the slice from `offset` up to `offset + pageSize`.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphIds;
import com.melvavo.graph.GraphNode;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import com.melvavo.search.SearchService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ObjectInspectorScreen extends MelvaVoScreen {
    private enum Tab {
        OVERVIEW("Overview"), RELATIONS("Relations"), SOURCE("Source"), FINDINGS("Findings");
        private final String label;
        Tab(String label) { this.label = label; }
        String label() { return label; }
    }

    /**
     * The id the screen was opened with, either a full graph id or a shorter suffix; it also
     * serves as the fallback label and lookup key whenever `node` is null.
     */
    private final String objectId;
    /**
     * Null when neither lookup in resolveNode matched; every tab builder, button action and the
     * draw code check for that.
     */
    private GraphNode node;
    /**
     * Wrapped text of the selected tab, replaced as a whole by rebuildLines; it starts empty, so
     * paging before setup sees zero lines.
     */
    private List<String> lines = List.of();
    /**
     * Button i belongs to Tab.values()[i], and updateTabs relies on that order when marking the
     * selected one.
     */
    private final List<class_4185> tabButtons = new ArrayList<>();
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 providerButton;
    /**
     * Index into `lines` of the first visible line.
     */
    private int offset;
    /**
     * Lines per page, set in method_25426 and never below 1, so paging always moves.
     */
    private int pageSize;
    private Tab selectedTab = Tab.OVERVIEW;

    public ObjectInspectorScreen(class_437 parent, String objectId) {
        super(MelvaVoTranslations.component("MelvaVo / Object Inspector"), parent);
        this.objectId = objectId;
    }

    @Override
    protected void method_25426() {
        resolveNode();
        int left = workspaceLeft();
        int top = contentTop();
        int gap = 6;
        // Four buttons share the width with three 6-pixel gaps, for example a width of 400 gives
        // (400 - 18) / 4 = 95, while narrow layouts stop at 58.
        int actionWidth = Math.max(58, (workspaceWidth() - gap * 3) / 4);
        addButton(left, top, actionWidth, "Search", "Search for this object and related content.", () -> field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.ALL, searchQuery())));
        addButton(left + (actionWidth + gap), top, actionWidth, "WHY", "Explain current relationships and findings for this object.", () -> field_22787.method_1507(new WhyScreen(this, objectId)));
        providerButton = addButton(left + (actionWidth + gap) * 2, top, actionWidth, "Provider", "Open the provider mod inspector when a provider is known.", this::openProvider);
        addButton(left + (actionWidth + gap) * 3, top, actionWidth, "Findings", "Open Diagnostics filtered to the provider mod when available.", this::openFindings);
        // The Provider button is enabled only for a node with a non-blank provider id, the same
        // test openProvider uses before it returns early.
        if (providerButton != null) providerButton.field_22763 = node != null && node.sourceModId() != null && !node.sourceModId().isBlank();

        int tabsTop = top + 28;
        // Same split for the four tabs, with a floor of 50, so 400 pixels again gives 95 per tab.
        int tabWidth = Math.max(50, (workspaceWidth() - 6 * (Tab.values().length - 1)) / Tab.values().length);
        tabButtons.clear();
        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            class_4185 button = addButton(left + i * (tabWidth + 6), tabsTop, tabWidth, tab.label(), tabTooltip(tab), () -> selectTab(tab));
            tabButtons.add(button);
        }

        // The 56 matches the card top used in method_25394, and the extra 38 leaves room for the
        // heading and meta line above the text.
        int textTop = top + 56 + 38;
        // Lines are drawn 13 pixels apart, so 280 pixels of height gives (280 - 6) / 13 = 21 lines
        // per page.
        pageSize = Math.max(1, (contentBottom() - textTop - 6) / 13);
        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();

        // Lines must exist before updateButtons, because it clamps `offset` against their count.
        rebuildLines();
        updateButtons();
        updateTabs();
    }

    /**
     * Tries the exact index lookup first, then scans all nodes for a case-insensitive full match
     * or an id ending in ":" plus objectId. The first match in stream order wins when a short id
     * fits several nodes. The method runs again on every rebuild, so the screen follows the newest
     * graph.
     */
    private void resolveNode() {
        node = MelvaVoRuntime.core().latestGraph().nodeIndex().find(objectId).orElse(null);
        if (node == null) {
            node = MelvaVoRuntime.core().latestGraph().nodes().stream()
                    .filter(candidate -> candidate.id().equalsIgnoreCase(objectId) || candidate.id().endsWith(":" + objectId))
                    .findFirst()
                    .orElse(null);
        }
    }

    private void selectTab(Tab tab) {
        this.selectedTab = tab;
        // A new tab always starts on its first page.
        this.offset = 0;
        rebuildLines();
        updateButtons();
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabButtons.size(); i++) setSelected(tabButtons.get(i), Tab.values()[i] == selectedTab);
    }

    private String tabTooltip(Tab tab) {
        return switch (tab) {
            case OVERVIEW -> "Object type, provider and relation counts.";
            case RELATIONS -> "Objects that reference this object or are referenced by it.";
            case SOURCE -> "Content-specific details from the current snapshot when available.";
            case FINDINGS -> "Diagnostics related to this object or its provider.";
        };
    }

    /**
     * Wraps to workspaceWidth() - 20, the same width the draw loop passes to fit.
     */
    private void rebuildLines() {
        resolveNode();
        List<String> raw = switch (selectedTab) {
            case OVERVIEW -> overviewLines();
            case RELATIONS -> relationLines();
            case SOURCE -> sourceLines();
            case FINDINGS -> findingLines();
        };
        lines = wrapLines(raw, workspaceWidth() - 20);
    }

    /**
     * The first line is the raw objectId, which method_25394 draws in ACCENT on this tab.
     */
    private List<String> overviewLines() {
        ArrayList<String> out = new ArrayList<>();
        out.add(objectId);
        if (node == null) {
            out.add("Object is not present in the current graph.");
            out.add("It may have changed since the last scan, or it may be a snapshot object that is not represented as a graph node.");
            return List.copyOf(out);
        }
        List<GraphEdge> outgoing = MelvaVoRuntime.core().latestGraph().relationIndex().outgoing(node.id());
        List<GraphEdge> incoming = MelvaVoRuntime.core().latestGraph().relationIndex().incoming(node.id());
        out.add("Graph ID: " + node.id());
        out.add("Type: " + node.type());
        out.add("Provider: " + (node.sourceModId() == null || node.sourceModId().isBlank() ? "unknown" : node.sourceModId()));
        out.add("Incoming relations: " + incoming.size());
        out.add("Outgoing relations: " + outgoing.size());
        // Uses the same filter as the Findings tab, so the count matches that tab's list.
        out.add("Related findings: " + relatedDiagnostics().size());
        // A blank line and then a "Graph attributes" heading, which the draw code colours as INFO.
        if (!node.attributes().isEmpty()) {
            out.add("");
            out.add("Graph attributes");
            node.attributes().forEach((key, value) -> out.add("  " + key + ": " + value));
        }
        return List.copyOf(out);
    }

    private List<String> relationLines() {
        ArrayList<String> out = new ArrayList<>();
        if (node == null) {
            out.add("No graph node is available, so relationships cannot be resolved.");
            return List.copyOf(out);
        }
        List<GraphEdge> outgoing = MelvaVoRuntime.core().latestGraph().relationIndex().outgoing(node.id());
        List<GraphEdge> incoming = MelvaVoRuntime.core().latestGraph().relationIndex().incoming(node.id());
        out.add("Outgoing relations (" + outgoing.size() + ")");
        if (outgoing.isEmpty()) out.add("  None");
        for (GraphEdge edge : outgoing) out.add("  " + edge.relation() + " -> " + edge.to());
        out.add("");
        out.add("Incoming relations (" + incoming.size() + ")");
        if (incoming.isEmpty()) out.add("  None");
        for (GraphEdge edge : incoming) out.add("  " + edge.relation() + " <- " + edge.from());
        return List.copyOf(out);
    }

    /**
     * Checks six snapshot collections in turn and adds a block for the first match in each one, so
     * a single id can show several blocks. Each check accepts either the prefixed graph id rebuilt
     * from the record or the raw objectId.
     */
    private List<String> sourceLines() {
        ArrayList<String> out = new ArrayList<>();
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        if (snapshot == null) {
            out.add("No scan snapshot is available. Run Scan first.");
            return List.copyOf(out);
        }
        // Without a node the raw objectId stands in, so the prefixed comparisons match only if
        // objectId already is a full graph id.
        String graphId = node == null ? objectId : node.id();
        out.add("Snapshot details");
        boolean found = false;

        // The second condition matches by bare object id, but only for a node whose type name is
        // REGISTRY_OBJECT.
        RegistryEntry registry = snapshot.registryEntries().stream()
                .filter(value -> ("registry:" + value.registryId() + ":" + value.objectId()).equals(graphId)
                        || (node != null && node.type().name().equals("REGISTRY_OBJECT") && value.objectId().equals(objectId)))
                .findFirst()
                .orElse(null);
        if (registry != null) {
            found = true;
            out.add("Registry: " + registry.registryId());
            out.add("Object ID: " + registry.objectId());
            out.add("Provider: " + registry.sourceModId());
        }

        RecipeInfo recipe = snapshot.recipes().stream()
                .filter(value -> ("recipe:" + value.recipeId()).equals(graphId) || value.recipeId().equals(objectId))
                .findFirst()
                .orElse(null);
        if (recipe != null) {
            found = true;
            out.add("Recipe type: " + recipe.recipeTypeId());
            out.add("Serializer: " + recipe.serializerId());
            out.add("Output: " + recipe.outputItemId() + " x" + recipe.outputCount());
            out.add("Inputs: " + recipe.inputs().size());
            out.add("Provider: " + recipe.sourceModId());
        }

        // The tag id also matches with a leading "#", the same form this block prints.
        TagInfo tag = snapshot.tags().stream()
                .filter(value -> ("tag:" + value.registryId() + ":" + value.tagId()).equals(graphId)
                        || value.tagId().equals(objectId)
                        || ("#" + value.tagId()).equals(objectId))
                .findFirst()
                .orElse(null);
        if (tag != null) {
            found = true;
            out.add("Tag registry: " + tag.registryId());
            out.add("Tag: #" + tag.tagId());
            out.add("Namespace: " + tag.namespace());
            out.add("Members: " + tag.members().size());
            // Lists at most 12 members, so a tag with 20 members shows 12 lines and then "... 8
            // more".
            int max = Math.min(12, tag.members().size());
            for (int i = 0; i < max; i++) out.add("  " + tag.members().get(i));
            if (tag.members().size() > max) out.add("  ... " + (tag.members().size() - max) + " more");
        }

        // A resource matches by contribution id, by logical resource id, by logical key or by
        // path.
        ResourceInfo resource = snapshot.resources().stream()
                .filter(value -> GraphIds.resourceContribution(value).equals(graphId)
                        || GraphIds.resource(value.logicalKey()).equals(graphId)
                        || value.logicalKey().equals(objectId)
                        || value.path().equals(objectId))
                .findFirst()
                .orElse(null);
        if (resource != null) {
            found = true;
            out.add("Resource: " + resource.logicalKey());
            out.add("Provider: " + resource.providerModId());
            out.add("Source: " + resource.sourceFileName());
            out.add("Size: " + resource.sizeBytes() + " bytes");
            // The validity flag is appended only when the resource is JSON.
            out.add("JSON: " + resource.json() + (resource.json() ? " · valid=" + resource.validJson() : ""));
        }

        LootInfo loot = snapshot.loot().stream()
                .filter(value -> ("loot:" + value.lootTableId()).equals(graphId) || value.lootTableId().equals(objectId))
                .findFirst()
                .orElse(null);
        if (loot != null) {
            found = true;
            out.add("Loot table: " + loot.lootTableId());
            out.add("Category: " + loot.category());
            out.add("Provider: " + loot.providerModId());
            out.add("Pools: " + loot.pools());
            out.add("References: " + loot.references().size());
        }

        WorldgenInfo worldgen = snapshot.worldgen().stream()
                .filter(value -> ("worldgen:" + value.registryType() + ":" + value.objectId()).equals(graphId)
                        || value.objectId().equals(objectId))
                .findFirst()
                .orElse(null);
        if (worldgen != null) {
            found = true;
            out.add("Worldgen registry: " + worldgen.registryType());
            out.add("Object ID: " + worldgen.objectId());
            out.add("Provider: " + worldgen.providerModId());
            out.add("References: " + worldgen.references().size());
        }

        // Shown only when none of the six collections matched.
        if (!found) {
            out.add("No type-specific snapshot record matched this graph ID.");
            out.add("Use Relations and Search to inspect graph connections and related content.");
        }
        return List.copyOf(out);
    }

    private List<String> findingLines() {
        List<Diagnostic> diagnostics = relatedDiagnostics();
        ArrayList<String> out = new ArrayList<>();
        out.add("Related findings (" + diagnostics.size() + ")");
        if (diagnostics.isEmpty()) out.add("  No current diagnostics matched this object or its provider.");
        else for (Diagnostic diagnostic : diagnostics) out.add("  [" + diagnostic.priority() + "/" + diagnostic.severity() + "] " + diagnostic.title());
        return List.copyOf(out);
    }

    /**
     * Without a node, the raw objectId and an empty provider go to
     * DiagnosticRelations.relatedToTarget, which decides what counts as related.
     */
    private List<Diagnostic> relatedDiagnostics() {
        String graphId = node == null ? objectId : node.id();
        String provider = node == null ? "" : node.sourceModId();
        return MelvaVoRuntime.core().latestDiagnostics().all().stream()
                .filter(diagnostic -> DiagnosticRelations.relatedToTarget(diagnostic, graphId, provider))
                .toList();
    }

    private void openProvider() {
        // Same guard as the enabled state set in method_25426, so a click with no provider does
        // nothing.
        if (node == null || node.sourceModId() == null || node.sourceModId().isBlank()) return;
        field_22787.method_1507(new ModInspectorScreen(this, node.sourceModId()));
    }

    /**
     * With no provider, it falls back to a diagnostics-scoped global search for the normalized id;
     * otherwise it opens the diagnostics screen for the provider.
     */
    private void openFindings() {
        if (node == null || node.sourceModId() == null || node.sourceModId().isBlank()) {
            field_22787.method_1507(new GlobalSearchScreen(this, SearchService.SearchScope.DIAGNOSTICS, normalizedObjectId()));
            return;
        }
        field_22787.method_1507(new DiagnosticsScreen(this, node.sourceModId()));
    }

    /**
     * Falls back to the raw objectId when normalization yields a blank string.
     */
    private String searchQuery() {
        String id = normalizedObjectId();
        return id.isBlank() ? objectId : id;
    }

    /**
     * For a resource-contribution node it builds "namespace:path" from the node attributes when
     * both are non-blank. Every other id, or a contribution missing either attribute, goes to
     * GraphIds.logicalObjectId.
     */
    private String normalizedObjectId() {
        String id = node == null ? objectId : node.id();
        if (id.startsWith("resource-contribution:") && node != null) {
            String path = node.attributes().getOrDefault("path", "");
            String namespace = node.attributes().getOrDefault("namespace", "");
            if (!namespace.isBlank() && !path.isBlank()) return namespace + ":" + path;
        }
        return GraphIds.logicalObjectId(id);
    }

    private void previousPage() {
        // Floors at zero, so an offset of 5 with a page size of 21 goes back to 0 and not to -16.
        offset = Math.max(0, offset - pageSize);
        updateButtons();
    }

    private void nextPage() {
        offset = clampOffset(offset + pageSize, lines.size(), pageSize);
        updateButtons();
    }

    @Override
    protected boolean scrollContent(int direction) {
        int previous = offset;
        offset = scrollOffset(offset, lines.size(), pageSize, direction);
        updateButtons();
        return previous != offset;
    }

    private void updateButtons() {
        // The offset is clamped first, so a shorter list after a rebuild cannot leave it past the
        // end. With 50 lines and a page size of 21, offset 21 keeps Next enabled (42 < 50) and
        // offset 42 disables it (63 ≥ 50).
        offset = clampOffset(offset, lines.size(), pageSize);
        if (prevButton != null) prevButton.field_22763 = offset > 0;
        if (nextButton != null) nextButton.field_22763 = offset + pageSize < lines.size();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        int left = workspaceLeft();
        // Same 56-pixel offset below the buttons that method_25426 used to size the page.
        int top = contentTop() + 56;
        int right = workspaceRight();
        int bottom = contentBottom();
        drawCard(graphics, left, top, right, bottom, PANEL);
        String heading = (node == null ? objectId : node.id()) + " · " + selectedTab.label();
        drawSectionTitle(graphics, fit(heading, workspaceWidth() - 20), left + 10, top + 8);
        if (node != null) {
            String meta = node.type() + " · provider " + (node.sourceModId() == null || node.sourceModId().isBlank() ? "unknown" : node.sourceModId());
            graphics.method_51433(field_22793, fit(meta, workspaceWidth() - 20), left + 10, top + 21, MUTED, false);
        }
        int y = top + 38;
        // The last page can hold fewer than pageSize lines.
        int end = Math.min(lines.size(), offset + pageSize);
        for (int i = offset; i < end; i++) {
            String line = lines.get(i);
            // Colour is picked by text prefix: the two no-node messages are WARNING and section
            // headings are INFO, including the overview's "Incoming relations:", "Outgoing
            // relations:" and "Related findings:" lines. The object id on the overview's first
            // line is ACCENT, and everything else is TEXT.
            int color = line.startsWith("Object is not") || line.startsWith("No graph node") ? WARNING
                    : line.startsWith("Outgoing relations") || line.startsWith("Incoming relations") || line.startsWith("Snapshot details") || line.startsWith("Related findings") || line.startsWith("Graph attributes") ? INFO
                    : i == 0 && selectedTab == Tab.OVERVIEW ? ACCENT : TEXT;
            graphics.method_51433(field_22793, fit(line, workspaceWidth() - 20), left + 10, y, color, false);
            y += 13;
            // Stops once the next line would fall within 11 pixels of the card bottom, which can
            // show fewer lines than pageSize.
            if (y > bottom - 11) break;
        }
        // The page label is drawn only when there is at least one line.
        if (!lines.isEmpty()) drawFooterInfo(graphics, selectedTab.label() + " · " + pageLabel(offset, lines.size(), pageSize));
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
