/*
 * Shows the entries of a modpack diff as a filterable, paged list beside a scrollable detail panel
 * for the selected entry. The diff is either the saved-baseline diff (latestDiff) or the
 * previous-completed-Scan diff carried by latestVersionImpact, switched by compareLastScan.
 * method_25426 computes the layout and builds a fixed pool of row buttons; every filter, search or
 * mode change goes through applyFilters, which rebuilds `filtered`, keeps or replaces `selected`,
 * and calls refreshRows to relabel the rows and set button states. Rendering rebuilds the detail
 * lines each frame with buildDetailLines and pages them with detailOffset. Fix-history entries
 * read at init are linked to a diff entry by matching their changed files against the entry's
 * normalized key.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.diff.ChangeType;
import com.melvavo.diff.ChangesCoverageReview;
import com.melvavo.diff.DiagnosticDelta;
import com.melvavo.diff.DiffEntry;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.diff.PerformanceTransition;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.diff.VersionTrackingState;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.runtime.RuntimeWindow;
import com.melvavo.search.SearchService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PackDiffScreen extends MelvaVoScreen {
    /**
     * Day.month.year with 24-hour time, applied in the system default zone by friendlyTimestamp
     * and formatDisplayTime.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Index 0 ("All") turns the category filter off; every other value is compared with equals
     * against entry.category(), so it must match the category strings diff entries carry exactly.
     * cycleCategory walks this array in order and wraps.
     */
    private static final String[] CATEGORIES = {"All", "mods", "registry", "recipes", "tags", "resources", "loot", "worldgen"};

    /**
     * Fixed pool of pageSize row buttons created in method_25426; refreshRows relabels them in
     * place, so row i always shows filtered[offset + i] and rows past the end of the list are
     * switched off.
     */
    private final List<class_4185> rows = new ArrayList<>();
    /**
     * Result of the last applyFilters run; offset, pageSize, row clicks and keyboard moves all
     * index into this list, never into the raw diff.
     */
    private List<DiffEntry> filtered = List.of();
    /**
     * Read once per method_25426 call; history entries added while the screen stays open are not
     * linked until the screen is initialized again.
     */
    private List<FixHistoryEntry> fixHistory = List.of();
    /**
     * May be an object from an earlier filtered list; applyFilters rebinds it by sameEntry (type,
     * category and key) rather than by identity.
     */
    private DiffEntry selected;
    private class_342 searchBox;
    private class_4185 typeButton;
    private class_4185 categoryButton;
    private class_4185 comparisonButton;
    /**
     * false compares against the saved baseline, true against the previous completed Scan; in true
     * mode every fix-history link is suppressed.
     */
    private boolean compareLastScan;
    /**
     * Starts as an empty review so buildDetailLines can read reviewCount before the first
     * applyFilters; each applyFilters replaces it with ChangesCoverageReview.analyze of the
     * displayed diff.
     */
    private ChangesCoverageReview coverageReview = new ChangesCoverageReview(0, 0, 0);
    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 inspectButton;
    private class_4185 searchButton;
    private class_4185 findingsButton;
    private class_4185 historyButton;
    private class_4185 technicalButton;
    /**
     * null means all change types are shown.
     */
    private ChangeType typeFilter;
    private int categoryIndex;
    /**
     * Index in filtered of the entry shown on the first row.
     */
    private int offset;
    private int pageSize;
    /**
     * Scroll position of the detail panel, counted in lines; reset whenever the selection or the
     * technical toggle changes because the line list changes.
     */
    private int detailOffset;
    /**
     * Starts at 1 and is recomputed on every render from the panel height, so a wheel scroll
     * before the first frame moves by one line.
     */
    private int detailPageSize = 1;
    /**
     * Panel bounds computed in method_25426 and shared by rendering, row placement and the wheel
     * hit test in method_25401.
     */
    private int listLeft;
    private int listRight;
    private int detailLeft;
    private int detailRight;
    private int panelTop;
    private int panelBottom;
    /**
     * Kept outside the search box so the query survives a re-run of method_25426, which creates a
     * new search box and restores this text into it.
     */
    private String queryValue = "";
    private boolean technicalDetailsVisible;

    public PackDiffScreen(class_437 parent) {
        // Passes the translated title and the parent screen to the shared base screen.
        super(MelvaVoTranslations.component("MelvaVo / Changes"), parent);
    }

    @Override
    protected void method_25426() {
        // History is loaded before any widget is built because refreshRows, called through
        // applyFilters at the end, already needs it to decide the History button state.
        this.fixHistory = MelvaVoRuntime.core().fixHistory();
        int left = workspaceLeft();
        int top = contentTop();
        int gap = 6;
        // Narrow workspaces (under 430) get smaller filter and comparison buttons so the search
        // box keeps usable room.
        int filterW = workspaceWidth() < 430 ? 78 : 104;
        int compareW = workspaceWidth() < 430 ? 72 : 110;
        // The search box takes what remains after two filter buttons, the comparison button and
        // three gaps; for example width 600 gives 600 - 208 - 110 - 18 = 264, and it never drops
        // below 80.
        int searchW = Math.max(80, workspaceWidth() - filterW * 2 - compareW - gap * 3);
        searchBox = new class_342(field_22793, left, top, searchW, 20, MelvaVoTranslations.component("Filter changes"));
        searchBox.method_47404(MelvaVoTranslations.component("Search category, mod, object or ID..."));
        searchBox.method_1880(160);
        // The saved query is restored before the change listener is attached on the next
        // statement.
        searchBox.method_1852(queryValue);
        // Each edit stores the text, returns to the first page and refilters, because the old
        // offset may lie past the end of the shorter list.
        searchBox.method_1863(value -> {
            queryValue = value;
            offset = 0;
            applyFilters();
        });
        method_37063(searchBox);
        // Buttons are laid out left to right after the search box, each x advanced by the previous
        // width plus the gap.
        int x = left + searchW + gap;
        typeButton = addButton(x, top, filterW, typeLabel(),
                "Filter by Added / Removed / Changed.", this::cycleType);
        x += filterW + gap;
        categoryButton = addButton(x, top, filterW, categoryLabel(),
                "Filter the diff by content category.", this::cycleCategory);
        x += filterW + gap;
        comparisonButton = addButton(x, top, compareW, comparisonLabel(),
                "Switch between saved baseline and immediately previous Scan. This never resets history.",
                this::toggleComparison);

        panelTop = top + 30;
        panelBottom = contentBottom();
        // The list gets three fifths of the width and the detail panel the rest, with the gap
        // split between them; for example left 20 and width 600 give split 380, list right edge
        // 377 and detail left edge 383.
        int split = left + workspaceWidth() * 3 / 5;
        listLeft = left;
        listRight = split - gap / 2;
        detailLeft = split + gap / 2;
        detailRight = workspaceRight();
        // 34 pixels are reserved for the list header and padding; the rest is divided by
        // ROW_HEIGHT with at least one row, so a 300-pixel panel yields 266 / ROW_HEIGHT rows.
        pageSize = Math.max(1, (panelBottom - panelTop - 34) / ROW_HEIGHT);
        rows.clear();
        // Rows start 26 pixels below the panel top, under the "Changes" title and summary line
        // drawn in method_25394.
        int rowY = panelTop + 26;
        int rowW = Math.max(40, listRight - listLeft - 16);
        for (int i = 0; i < pageSize; i++) {
            // Each button keeps its fixed row position; the click adds the offset current at click
            // time, so the same button selects different entries as the page changes, and selectAt
            // rejects positions past the list end.
            int rowIndex = i;
            class_4185 row = new CompatButton(listLeft + 8, rowY + i * ROW_HEIGHT, rowW, 20,
                    class_2561.method_43473(), button -> selectAt(offset + rowIndex));
            // Rows start hidden and only appear once refreshRows gives them an entry.
            row.field_22764 = false;
            rows.add(method_37063(row));
        }

        prevButton = addButton(left, footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(left + 68, footerButtonY(), 62, "Next >", this::nextPage);
        int actionGap = 4;
        int actionX = detailLeft + 10;
        int availableActionWidth = Math.max(80, detailRight - detailLeft - 20);
        // The detail actions sit in two rows above the panel bottom, below the detail text area
        // that method_25394 ends 58 pixels above the bottom.
        int topActionY = panelBottom - 50;
        // Three equal buttons share the width minus two gaps; for example 200 available gives (200
        // - 8) / 3 = 64, never under 44.
        int topActionW = Math.max(44, (availableActionWidth - actionGap * 2) / 3);
        inspectButton = addButton(actionX, topActionY, topActionW, "Inspect",
                "Open the selected mod/object inspector when available.", this::inspectSelected);
        searchButton = addButton(actionX + topActionW + actionGap, topActionY, topActionW, "Search",
                "Open Search focused on the selected change.", this::searchSelected);
        findingsButton = addButton(actionX + (topActionW + actionGap) * 2, topActionY,
                topActionW, "Findings", "Open Diagnostics related to the selected mod when one can be identified.",
                this::findingsForSelected);
        int bottomActionY = panelBottom - 26;
        // Two equal buttons share the width minus one gap; 200 available gives (200 - 4) / 2 = 98,
        // never under 60.
        int bottomActionW = Math.max(60, (availableActionWidth - actionGap) / 2);
        historyButton = addButton(actionX, bottomActionY, bottomActionW,
                "History", "Open the Fix History entry related to the selected change when MelvaVo can link it.",
                this::openRelatedHistory);
        technicalButton = addButton(actionX + bottomActionW + actionGap, bottomActionY,
                bottomActionW, "Show technical",
                "Show raw change keys and the latest diagnostic delta for troubleshooting.",
                this::toggleTechnicalDetails);
        addBackButton();
        // Runs last so that every button exists when refreshRows sets labels and field_22763
        // states.
        applyFilters();
    }

    /**
     * Cycles null (all) -> ADDED -> REMOVED -> CHANGED -> null.
     */
    private void cycleType() {
        if (typeFilter == null) {
            typeFilter = ChangeType.ADDED;
        } else if (typeFilter == ChangeType.ADDED) {
            typeFilter = ChangeType.REMOVED;
        } else if (typeFilter == ChangeType.REMOVED) {
            typeFilter = ChangeType.CHANGED;
        } else {
            typeFilter = null;
        }
        // Back to the first page, since the previous offset may not exist in the new result.
        offset = 0;
        typeButton.method_25355(MelvaVoTranslations.component(typeLabel()));
        applyFilters();
    }

    private void cycleCategory() {
        // Wraps from "worldgen" back to "All".
        categoryIndex = (categoryIndex + 1) % CATEGORIES.length;
        offset = 0;
        categoryButton.method_25355(MelvaVoTranslations.component(categoryLabel()));
        applyFilters();
    }

    private String typeLabel() {
        return typeFilter == null ? "Type: All" : "Type: " + typeFilter.name();
    }

    private String categoryLabel() {
        // Clamps the index into the array bounds before reading it; applyFilters uses the same
        // clamp.
        String value = CATEGORIES[Math.max(0, Math.min(categoryIndex, CATEGORIES.length - 1))];
        return "Cat: " + value;
    }

    private String comparisonLabel() {
        return compareLastScan ? "Last Scan" : "Since baseline";
    }

    /**
     * Chooses among three cases: Last Scan mode with an available impact report shows that
     * report's diff, Last Scan mode without one shows an empty diff, and baseline mode shows
     * latestDiff. Core state is re-read on every call.
     */
    private ModpackDiff displayedDiff() {
        VersionImpactReport impact = MelvaVoRuntime.core().latestVersionImpact();
        return compareLastScan && impact.available() ? impact.diff()
                : compareLastScan ? ModpackDiff.empty()
                : MelvaVoRuntime.core().latestDiff();
    }

    private void toggleComparison() {
        // Entering Last Scan mode needs an available impact report; leaving it is always allowed.
        if (!compareLastScan && !MelvaVoRuntime.core().latestVersionImpact().available()) {
            return;
        }
        compareLastScan = !compareLastScan;
        comparisonButton.method_25355(MelvaVoTranslations.component(comparisonLabel()));
        offset = 0;
        // Entries differ between the two comparisons, so the selection and detail scroll are
        // dropped and applyFilters picks the first entry.
        selected = null;
        detailOffset = 0;
        applyFilters();
    }

    private void applyFilters() {
        // Recomputes filtered from the displayed diff and the three filters, refreshes
        // coverageReview, then keeps the selection when an equal entry survives or falls back to
        // the first entry.
        VersionImpactReport impact = MelvaVoRuntime.core().latestVersionImpact();
        ModpackDiff diff = displayedDiff();
        coverageReview = ChangesCoverageReview.analyze(diff);
        // With no impact report and a blank before-fingerprint there is nothing to compare; the
        // list is emptied, and method_25394 checks the same condition to show the "No comparison
        // yet" card.
        if (!impact.available() && diff.beforeFingerprint().isBlank()) {
            filtered = List.of();
            selected = null;
            refreshRows();
            return;
        }
        // The query is taken from the search box text, trimmed and lowercased with Locale.ROOT so
        // matching does not depend on the user's locale; before the box exists it counts as empty.
        String query = searchBox == null
                ? "" : searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        String category = CATEGORIES[Math.max(0, Math.min(categoryIndex, CATEGORIES.length - 1))];
        // All three filters must pass. The search text is matched against "category key TYPE"
        // lowercased, so an ADDED recipes entry with key minecraft:stick is searched in "recipes
        // minecraft:stick added" and matches "stick", "recipes mine" or "added".
        filtered = diff.entries().stream()
                .filter(entry -> typeFilter == null || entry.changeType() == typeFilter)
                .filter(entry -> "All".equals(category) || entry.category().equals(category))
                .filter(entry -> query.isEmpty()
                        || (entry.category() + " " + entry.key() + " " + entry.changeType())
                        .toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // The offset is passed through clampOffset with the new list size so it stays valid when
        // the list shrinks.
        offset = clampOffset(offset, filtered.size(), pageSize);
        // When the old selection no longer passes the filters, the first entry is selected and the
        // detail scroll restarts; otherwise selected is rebound to the equal object from the new
        // list.
        if (selected == null || filtered.stream().noneMatch(entry -> sameEntry(entry, selected))) {
            selected = filtered.isEmpty() ? null : filtered.getFirst();
            detailOffset = 0;
        } else {
            selected = filtered.stream().filter(entry -> sameEntry(entry, selected)).findFirst().orElse(selected);
        }
        refreshRows();
    }

    /**
     * Two entries are the same change when type, category and key all match; before and after
     * values are ignored, and null on either side gives false.
     */
    private static boolean sameEntry(DiffEntry a, DiffEntry b) {
        return a != null && b != null && a.changeType() == b.changeType()
                && a.category().equals(b.category()) && a.key().equals(b.key());
    }

    /**
     * Row clicks pass offset + row; positions past the list end (empty rows) are ignored.
     */
    private void selectAt(int index) {
        if (index < 0 || index >= filtered.size()){
            return;
        }
        selected = filtered.get(index);
        detailOffset = 0;
        // A new selection always starts with technical details hidden and the detail panel
        // scrolled to the top.
        technicalDetailsVisible = false;
        refreshRows();
    }

    private void previousPage() {
        // Steps back one page, never below zero.
        offset = Math.max(0, offset - pageSize);
        refreshRows();
    }

    private void nextPage() {
        // Steps forward one page, then clampOffset bounds it by the list size.
        offset = clampOffset(offset + pageSize, filtered.size(), pageSize);
        refreshRows();
    }

    @Override
    protected boolean scrollContent(int direction) {
        // Reports true only when the offset actually moved.
        int previous = offset;
        offset = scrollOffset(offset, filtered.size(), pageSize, direction);
        refreshRows();
        return previous != offset;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A vertical wheel over the detail panel scrolls detail lines instead of the list and
        // always consumes the event; wheel up (positive scrollY) maps to direction -1. The lines
        // are rebuilt here only to learn their count.
        if (scrollY != 0 && mouseX >= detailLeft && mouseX < detailRight && mouseY >= panelTop && mouseY < panelBottom) {
            VersionImpactReport impact = MelvaVoRuntime.core().latestVersionImpact();
            List<DetailLine> lines = buildDetailLines(impact);
            int direction = scrollY > 0 ? -1 : 1;
            detailOffset = scrollOffset(detailOffset, lines.size(), detailPageSize, direction);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private void refreshRows() {
        for (int i = 0; i < rows.size(); i++) {
            class_4185 row = rows.get(i);
            int index = offset + i;
            if (index < filtered.size()) {
                DiffEntry entry = filtered.get(index);
                // The selected entry gets a "> " prefix in addition to the selected state set
                // below.
                String marker = selected != null && sameEntry(entry, selected) ? "> " : "";
                String symbol = switch (entry.changeType()) {
                    case ADDED -> "+";
                    case REMOVED -> "-";
                    case CHANGED -> "~";
                };
                // For example an ADDED recipes entry with key minecraft:stick reads "+ [recipes]
                // minecraft:stick"; the label is fitted to the row width minus 12 (at least 40)
                // while the tooltip carries the full text.
                String text = marker + symbol + " [" + entry.category() + "] "
                        + friendlyKey(entry);
                row.method_25355(MelvaVoTranslations.component(fit(text, Math.max(40, row.method_25368() - 12))));
                setTooltip(row, text);
                setSelected(row, selected != null && sameEntry(entry, selected));
                row.field_22764 = true;
                row.field_22763 = true;
            } else {
                row.field_22764 = false;
                row.field_22763 = false;
            }
        }
        if (prevButton != null) {
            // Prev is available only when not on the first page.
            prevButton.field_22763 = offset > 0;
        }
        if (nextButton != null) {
            // Next is available only when entries remain past this page; offset 0, pageSize 10 and
            // 10 entries leave it off.
            nextButton.field_22763 = offset + pageSize < filtered.size();
        }
        boolean hasSelection = selected != null;
        if (inspectButton != null) {
            inspectButton.field_22763 = hasSelection;
        }
        if (searchButton != null) {
            searchButton.field_22763 = hasSelection;
        }
        if (findingsButton != null) {
            // Findings additionally needs a mod id that relatedModId can resolve for the
            // selection.
            findingsButton.field_22763 = hasSelection && relatedModId(selected) != null;
        }
        // No history in Last Scan mode. Otherwise, with a selection or a non-empty diff, the
        // selection's related entry is used (null when nothing is selected); only an empty diff
        // with no selection falls back to the latest history entry. openRelatedHistory repeats
        // this expression so the button state matches what it opens.
        FixHistoryEntry relatedHistory = compareLastScan ? null
                : selected != null || !displayedDiff().entries().isEmpty()
                ? relatedHistoryEntry(selected) : latestCompatibilityHistory();
        if (historyButton != null) {
            historyButton.field_22763 = relatedHistory != null;
            historyButton.field_22764 = true;
        }
        if (technicalButton != null) {
            // Show technical stays available whenever there is a selection, a linked history entry
            // or any diff entry to describe.
            technicalButton.field_22763 = hasSelection
                    || relatedHistory != null
                    || !displayedDiff().entries().isEmpty();
            technicalButton.method_25355(MelvaVoTranslations.component(
                    technicalDetailsVisible ? "Hide technical" : "Show technical"));
        }
    }

    /**
     * Turns raw keys into display identifiers by category: resources and loot drop the text after
     * the last '|', so "minecraft:textures/a.png|examplemod" becomes "minecraft:textures/a.png";
     * worldgen takes the second '|' part, so "biome|minecraft:plains|examplemod" becomes
     * "minecraft:plains"; registry and tags drop everything up to the first '|'. Any other key is
     * returned unchanged.
     */
    private static String friendlyKey(DiffEntry entry) {
        if (entry == null) {
            return "";
        }
        String key = entry.key();
        if ("resources".equals(entry.category()) || "loot".equals(entry.category())) {
            int split = key.lastIndexOf('|');
            // split > 0 keeps a key that starts with '|' whole instead of returning an empty
            // string.
            if (split > 0) {
                return key.substring(0, split);
            }
        }
        if ("worldgen".equals(entry.category())) {
            String[] parts = key.split("\\|", 3);
            if (parts.length >= 2) {
                return parts[1];
            }
        }
        if ("registry".equals(entry.category()) || "tags".equals(entry.category())) {
            int split = key.indexOf('|');
            // Only cuts when text remains after the '|'; a key ending in '|' is returned raw.
            if (split >= 0 && split + 1 < key.length()) return key.substring(split + 1);
        }
        return key;
    }

    /**
     * Resolves the owning mod id: mods use the key itself, resources and loot the text after the
     * last '|', worldgen the third '|' part, and recipes and registry look the id up in the latest
     * snapshot. Tags and unknown categories give null.
     */
    private String relatedModId(DiffEntry entry) {
        if (entry == null) return null;
        if ("mods".equals(entry.category())) return entry.key();
        if ("resources".equals(entry.category()) || "loot".equals(entry.category())) {
            int split = entry.key().lastIndexOf('|');
            // null when the key has no '|' or nothing follows it.
            String provider = split >= 0 && split + 1 < entry.key().length()
                    ? entry.key().substring(split + 1) : null;
            // For resources supplied by the "melvavo" layer, the provider named in the related
            // fix's plan id is preferred; without one the result stays "melvavo".
            if ("resources".equals(entry.category()) && "melvavo".equals(provider)) {
                FixHistoryEntry history = relatedHistoryEntry(entry);
                String selectedProvider = history == null ? "" : providerFromPlanId(history.fixPlanId());
                if (!selectedProvider.isBlank()) return selectedProvider;
            }
            return provider;
        }
        if ("worldgen".equals(entry.category())) {
            String[] parts = entry.key().split("\\|", 3);
            // Needs exactly three parts; a two-part worldgen key has no provider.
            return parts.length == 3 ? parts[2] : null;
        }
        // Recipes and registry need a snapshot; without one the signature fallback below is not
        // tried either.
        if (MelvaVoRuntime.core().latestSnapshot() == null) return null;
        String key = friendlyKey(entry);
        return switch (entry.category()) {
            // The first snapshot recipe with the same id supplies the mod; when none matches, for
            // example because the recipe is gone from live content, field 2 of the entry's
            // signature is used instead.
            case "recipes" -> MelvaVoRuntime.core().latestSnapshot().recipes().stream()
                    .filter(value -> value.recipeId().equals(key))
                    .map(value -> value.sourceModId()).findFirst()
                    .orElseGet(() -> sourceModFromSignature(entry, 2));
            case "registry" -> MelvaVoRuntime.core().latestSnapshot().registryEntries().stream()
                    .filter(value -> value.objectId().equals(key))
                    .map(value -> value.sourceModId()).findFirst()
                    .orElseGet(() -> sourceModFromSignature(entry, 2));
            // Tags carry no owner here, so Findings stays unavailable for them.
            case "tags" -> null;
            default -> null;
        };
    }

    /**
     * Extracts a canonical field from DiffEntry's length-prefixed signature
     * representation when the current snapshot can no longer be correlated
     * (for example, after the entry was removed from the live content).
     */
    private static String sourceModFromSignature(DiffEntry entry, int fieldIndex) {
        if (entry == null) return null;
        // A removed entry only has its before value, while added and changed entries are read from
        // the after value.
        String signature = entry.changeType() == ChangeType.REMOVED
                ? entry.beforeValue() : entry.afterValue();
        String value = signatureField(signature, fieldIndex);
        // An empty field counts as not found.
        return value == null || value.isBlank() ? null : value;
    }

    private static String signatureField(String signature, int fieldIndex) {
        // Reads the field at fieldIndex from a signature of length-prefixed fields "len:value"
        // joined by optional '|'. For "5:apple|3:abc|4:mod1" and index 2: field 0 spans 2..7
        // ("apple"), the '|' at 7 is skipped; field 1 has its colon at 9 and spans 10..13; field 2
        // has its colon at 15 and spans 16..20, giving "mod1". Length prefixes let values contain
        // ':' or '|'.
        if (signature == null || signature.isBlank() || fieldIndex < 0) return null;
        int cursor = 0;
        for (int field = 0; field <= fieldIndex; field++) {
            int colon = signature.indexOf(':', cursor);
            // A field without a colon ends the parse with null.
            if (colon < 0) return null;
            int length;
            try {
                // A non-numeric or empty length prefix also yields null.
                length = Integer.parseInt(signature.substring(cursor, colon));
            } catch (NumberFormatException exception) {
                return null;
            }
            int start = colon + 1;
            int end = start + length;
            // Negative lengths and lengths that run past the end of the string are rejected.
            if (length < 0 || end > signature.length()) return null;
            if (field == fieldIndex) return signature.substring(start, end);
            cursor = end;
            // The separator is optional: the cursor skips one '|' only if one is there.
            if (cursor < signature.length() && signature.charAt(cursor) == '|') {
                cursor++;
            }
        }
        return null;
    }

    private SearchService.SearchScope scopeFor(DiffEntry entry) {
        // Maps the entry category to the matching search scope; null entries and unknown
        // categories search everything.
        if (entry == null) return SearchService.SearchScope.ALL;
        return switch (entry.category()) {
            case "mods" -> SearchService.SearchScope.MODS;
            case "registry" -> SearchService.SearchScope.REGISTRY;
            case "recipes" -> SearchService.SearchScope.RECIPES;
            case "tags" -> SearchService.SearchScope.TAGS;
            case "resources" -> SearchService.SearchScope.RESOURCES;
            case "loot" -> SearchService.SearchScope.LOOT;
            case "worldgen" -> SearchService.SearchScope.WORLDGEN;
            default -> SearchService.SearchScope.ALL;
        };
    }

    private void openRelatedHistory() {
        // Same target selection as refreshRows, so this opens exactly the entry the History button
        // state was computed for; with no target the click does nothing.
        FixHistoryEntry entry = compareLastScan ? null
                : selected != null || !displayedDiff().entries().isEmpty()
                ? relatedHistoryEntry(selected) : latestCompatibilityHistory();
        if (entry == null) {
            return;
        }
        field_22787.method_1507(new FixHistoryScreen(this, entry.historyId()));
    }

    private void toggleTechnicalDetails() {
        technicalDetailsVisible = !technicalDetailsVisible;
        // The number of detail lines changes with this toggle, so the detail scroll restarts at
        // the top.
        detailOffset = 0;
        if (technicalButton != null) {
            technicalButton.method_25355(MelvaVoTranslations.component(
                    technicalDetailsVisible ? "Hide technical" : "Show technical"));
        }
    }

    private void inspectSelected() {
        if (selected == null) return;
        // Mod entries open the inspector with the raw key as mod id; every other category opens
        // search in the category's scope with the friendly key as query.
        if ("mods".equals(selected.category())) {
            field_22787.method_1507(new ModInspectorScreen(this, selected.key()));
        } else {
            String query = friendlyKey(selected);
            field_22787.method_1507(new GlobalSearchScreen(this, scopeFor(selected), query));
        }
    }

    private void searchSelected() {
        if (selected == null) return;
        // Always opens search, for mods too, unlike inspectSelected.
        field_22787.method_1507(new GlobalSearchScreen(this, scopeFor(selected), friendlyKey(selected)));
    }

    private void findingsForSelected() {
        // Does nothing when no mod id can be resolved, which matches the disabled Findings button.
        String modId = relatedModId(selected);
        if (modId == null || modId.isBlank()) return;
        field_22787.method_1507(new DiagnosticsScreen(this, modId));
    }

    @Override
    protected boolean focusPrimarySearch() {
        if (searchBox == null){
            return false;
        }
        // Moves focus to the search box; returns false only before method_25426 has built it.
        method_25395(searchBox);
        searchBox.method_25365(true);
        return true;
    }

    @Override
    protected boolean activatePrimarySelection() {
        // Activating the selection behaves like pressing Inspect.
        if (selected == null) {
            return false;
        }
        inspectSelected();
        return true;
    }

    @Override
    protected boolean movePrimarySelection(int delta) {
        // Moves the selection by delta within filtered and scrolls the list so the new entry is
        // visible; returns false only for an empty list.
        if (filtered.isEmpty()){
            return false;
        }
        // indexOf relies on equals; when the selection is not in the list, a forward move starts
        // before the first entry (delta 1 lands on index 0) and a backward move starts at 0.
        int current = selected == null ? -1 : filtered.indexOf(selected);
        if (current < 0) {
            current = delta > 0 ? -1 : 0;
        }
        // Clamped to the list, so moving past either end stays on the first or last entry; size 5,
        // current 4, delta 1 stays at 4.
        int next = Math.max(0, Math.min(filtered.size() - 1, current + delta));
        selected = filtered.get(next);
        detailOffset = 0;
        technicalDetailsVisible = false;
        // Above the page the entry becomes the top row; below it becomes the bottom row, so
        // pageSize 10, offset 0 and next 12 give offset 3.
        if (next < offset) {
            offset = next;
        } else if (next >= offset + pageSize) {
            offset = clampOffset(next - pageSize + 1, filtered.size(), pageSize);
        }
        refreshRows();
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the shared background and footer, then either the no-comparison card or the two
        // panels, then the widgets through super.
        drawBackground(graphics);
        drawFooter(graphics);

        VersionImpactReport impact = MelvaVoRuntime.core().latestVersionImpact();
        ModpackDiff currentDiff = displayedDiff();
        if (comparisonButton != null) {
            // The comparison button state is re-evaluated every frame from current core state,
            // since availability of the impact report is read here and not cached.
            comparisonButton.field_22763 = compareLastScan || impact.available();
        }
        // Same no-comparison condition as applyFilters, so the list is empty whenever this card is
        // shown.
        if (!impact.available() && currentDiff.beforeFingerprint().isBlank()) {
            int left = workspaceLeft();
            int top = contentTop() + 30;
            drawCard(graphics, left, top, workspaceRight(), contentBottom(), PANEL);
            drawSectionTitle(graphics, "No comparison yet", left + 12, top + 12);
            int infoY = drawWrappedText(graphics, "Changes compares the current completed Scan with a saved baseline. It is not a log of button clicks.",
                    left + 12, top + 34, workspaceWidth() - 24, TEXT, false, 13);
            // The second paragraph depends on the version-tracking state: an IO_FAILURE shows its
            // own message, any other state shows the Scan instructions.
            VersionTrackingState trackingState = MelvaVoRuntime.core().latestVersionTrackingState();
            if (trackingState.status() == VersionTrackingState.Status.IO_FAILURE) {
                // I/O failures are shown in the warning color.
                infoY = drawWrappedText(graphics, trackingState.message(),
                        left + 12, infoY + 3, workspaceWidth() - 24, ERROR, false, 13);
            } else {
                infoY = drawWrappedText(graphics,
                        "Run Scan once to create the baseline. After a modpack change or SAFE Apply, wait for Minecraft's datapack reload to finish, then Scan/Verify again.",
                        left + 12, infoY + 3, workspaceWidth() - 24, MUTED, false, 13);
            }
            drawWrappedText(graphics,
                    "Later Scans do not replace older still-active differences: Removed/Added/Changed stay visible for as long as CURRENT still differs from the saved baseline.",
                    left + 12, infoY + 3, workspaceWidth() - 24, INFO, false, 13);
            // super still runs before returning so the widgets are drawn over the card.
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            return;
        }

        drawCard(graphics, listLeft, panelTop, listRight, panelBottom, PANEL);
        drawCard(graphics, detailLeft, panelTop, detailRight, panelBottom, PANEL_ALT);
        drawSectionTitle(graphics, "Changes", listLeft + 10, panelTop + 8);
        // Counts come from the whole displayed diff, not the filtered list; " · restored" is added
        // only in baseline mode when the latest diff was restored from disk.
        String summary = "Added " + currentDiff.added() + " · Removed " + currentDiff.removed()
                + " · Changed " + currentDiff.changed()
                + (!compareLastScan && MelvaVoRuntime.core().latestDiffRestoredFromDisk()
                ? " · restored" : "");
        graphics.method_51433(field_22793, fit(summary, Math.max(60, listRight - listLeft - 92)),
                listLeft + 72, panelTop + 9, MUTED, false);
        // The heading shows a selection, an empty diff ("Current state"), or filters that hide
        // every entry.
        String detailHeading = selected != null ? "Selected change"
                : currentDiff.entries().isEmpty() ? "Current state" : "No matching change";
        drawSectionTitle(graphics, detailHeading, detailLeft + 10, panelTop + 8);

        List<DetailLine> detailLines = buildDetailLines(impact);
        // The detail text lives between 30 pixels below the panel top and 58 above the bottom,
        // leaving the action button rows free.
        int contentTop = panelTop + 30;
        int contentBottom = panelBottom - 58;
        // Lines are 12 pixels tall; a 300-pixel panel gives (300 - 88) / 12 = 17 lines per page.
        detailPageSize = Math.max(1, (contentBottom - contentTop) / 12);
        // The line count can shrink between frames (a new selection, technical details hidden), so
        // the scroll position is clamped again each frame.
        detailOffset = clampOffset(detailOffset, detailLines.size(), detailPageSize);

        int end = Math.min(detailLines.size(), detailOffset + detailPageSize);
        // The loop also stops when a line would cross contentBottom, even inside the page.
        for (int i = detailOffset, y = contentTop; i < end && y + 9 < contentBottom; i++, y += 12) {
            DetailLine line = detailLines.get(i);
            // Blank lines act as spacers: they draw nothing but still take 12 pixels.
            if (!line.text().isBlank()) {
                graphics.method_51433(field_22793, tr(line.text()), detailLeft + 10, y,
                        line.color(), line.shadow());
            }
        }
        // The page label appears only when the lines overflow one page, right-aligned just above
        // the buttons.
        if (detailLines.size() > detailPageSize) {
            String page = pageLabel(detailOffset, detailLines.size(), detailPageSize);
            graphics.method_51433(field_22793, tr(page), detailRight - 10 - field_22793.method_1727(page),
                    panelBottom - 66, MUTED, false);
        }
        // The footer shows paging for the list, only when it has entries.
        if (!filtered.isEmpty()) drawFooterInfo(graphics, "Changes " + pageLabel(offset, filtered.size(), pageSize));
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private List<DetailLine> buildDetailLines(VersionImpactReport impact) {
        // Builds every detail line for the current state: comparison header, then either the
        // no-selection block or the selected entry's source, meaning, warnings, related fix and
        // optional technical block. Text wraps to the panel width minus 20, at least 60, and the
        // result is an unmodifiable copy.
        int max = Math.max(60, detailRight - detailLeft - 20);
        ArrayList<DetailLine> out = new ArrayList<>();
        // The baseline date is read as an ISO-8601 instant; blank or unparsable values both show
        // "Unknown".
        String baselineDate = MelvaVoRuntime.core().changesBaselineCreatedAt();
        String readableBaselineDate = baselineDate.isBlank() ? MelvaVoTranslations.text("Unknown")
                : friendlyTimestamp(baselineDate);
        if (compareLastScan) {
            addDetailWrapped(out, "Comparison: previous completed Scan", max, ACCENT, false);
            addDetailWrapped(out, "Previous Scan ID: "
                    + abbreviatedFingerprint(displayedDiff().beforeFingerprint()), max, MUTED, false);
        } else {
            addDetailWrapped(out, "Comparison: saved baseline", max, ACCENT, false);
            addDetailWrapped(out, "Baseline date: " + readableBaselineDate, max, MUTED, false);
            addDetailWrapped(out, "Baseline ID: "
                    + abbreviatedFingerprint(displayedDiff().beforeFingerprint()), max, MUTED, false);
            // The coverage review count is shown only in baseline mode and only when non-zero.
            if (coverageReview.reviewCount() > 0) {
                addDetailWrapped(out, "Coverage review: " + coverageReview.reviewCount(),
                        max, WARNING, false);
            }
        }
        // Empty lines throughout serve as spacers between sections.
        out.add(new DetailLine("", MUTED, false));
        if (selected == null) {
            // The latest fix is only used for the empty-diff explanation, and never in Last Scan
            // mode.
            FixHistoryEntry latestAction = compareLastScan
                    ? null : latestCompatibilityHistory();
            // An empty diff means nothing differs at all; a non-empty diff without selection means
            // the filters hid every entry.
            if (displayedDiff().entries().isEmpty()) {
                out.add(new DetailLine("No current differences", INFO, true));
                addDetailWrapped(out, compareLastScan
                                ? "No tracked changes since the previous completed Scan."
                                : "Current scanned content matches the saved Changes baseline.",
                        max, TEXT, false);
                if (latestAction != null) {
                    out.add(new DetailLine("", MUTED, false));
                    appendCompatibilityAction(out, latestAction, max, "Last MelvaVo action");
                    addDetailWrapped(out, "The saved Changes baseline already includes this action, so it is not listed as a current baseline difference.",
                            max, MUTED, false);
                }
                addDetailWrapped(out,
                        "Apply or change content, wait for any data reload to finish, then Scan/Verify again.",
                        max, INFO, false);
            } else {
                addDetailWrapped(out, "No changes match the current filters.", max, MUTED, false);
                addDetailWrapped(out, "Try Type: All, Cat: All or clear the search.", max, INFO, false);
            }
            if (technicalDetailsVisible) {
                out.add(new DetailLine("", MUTED, false));
                appendDiagnosticDeltaSummary(out, impact, max);
            }
            return List.copyOf(out);
        }

        // Added shows in INFO, Removed in ERROR and Changed in WARNING.
        int changeColor = selected.changeType() == ChangeType.ADDED ? INFO
                : selected.changeType() == ChangeType.REMOVED ? ERROR
                : WARNING;
        out.add(new DetailLine(changeTypeDisplay(selected.changeType()), changeColor, true));
        addDetailWrapped(out, friendlyKey(selected), max, TEXT, true);
        addDetailWrapped(out, "Category: " + categoryDisplay(selected.category()), max, MUTED, false);

        out.add(new DetailLine("", MUTED, false));
        out.add(new DetailLine("Where / source", INFO, true));
        appendSourceContext(out, selected, max);

        out.add(new DetailLine("", MUTED, false));
        out.add(new DetailLine("What changed", INFO, true));
        // In Last Scan mode the baseline-oriented wording of changeMeaning does not apply, so a
        // fixed sentence is used.
        if (compareLastScan) {
            addDetailWrapped(out, "This entry differs from the immediately previous completed Scan.",
                    max, TEXT, false);
        } else {
            addDetailWrapped(out, changeMeaning(selected), max,
                    TEXT, false);
        }
        // The runtime-generated note applies only to Last Scan mode, where such resources can
        // differ between consecutive scans.
        if (compareLastScan && isRuntimeGeneratedResource(selected)) {
            out.add(new DetailLine("", MUTED, false));
            out.add(new DetailLine("Runtime-generated data (informational)",
                    INFO, true));
            addDetailWrapped(out,
                    "This resource is supplied by a runtime-generated pack. Its tracked bytes changed between scans; this does not by itself prove that an installed mod file changed or that a gameplay failure occurred.",
                    max, MUTED, false);
        }
        // Coverage review is computed from the baseline diff, so it is only consulted in baseline
        // mode.
        if (!compareLastScan && coverageReview.needsCoverageReview(selected)) {
            out.add(new DetailLine("", MUTED, false));
            out.add(new DetailLine("Possible scan coverage change",
                    WARNING, true));
            addDetailWrapped(out,
                    "This vanilla entry may reflect improved capture or a changed signature format. It is not proof that a Minecraft file was added or modified.",
                    max, WARNING, false);
        }
        if (!compareLastScan
                && MelvaVoRuntime.core().latestDiffRestoredFromDisk()) {
            addDetailWrapped(out,
                    "This change was restored from the last completed Scan saved on disk. Run Scan again to refresh the live comparison.",
                    max, MUTED, false);
        }

        // Related fixes are matched only in baseline mode, consistent with the History button.
        FixHistoryEntry relatedHistory = compareLastScan ? null
                : relatedHistoryEntry(selected);
        if (relatedHistory != null) {
            out.add(new DetailLine("", MUTED, false));
            appendCompatibilityAction(out, relatedHistory, max, "Related fix");
        }

        if (technicalDetailsVisible) {
            out.add(new DetailLine("", MUTED, false));
            out.add(new DetailLine("Technical details", INFO, true));
            // Raw values are shown here, unlike the friendly key and category names above.
            addDetailWrapped(out, "Change type: " + selected.changeType(), max, MUTED, false);
            addDetailWrapped(out, "Category: " + selected.category(), max, MUTED, false);
            addDetailWrapped(out, "Raw key: " + selected.key(), max, MUTED, false);
            if (relatedHistory != null) {
                addDetailWrapped(out, "History ID: " + relatedHistory.historyId(), max, MUTED, false);
                addDetailWrapped(out, "Diagnostic ID: " + relatedHistory.diagnosticId(), max, MUTED, false);
            }
            out.add(new DetailLine("", MUTED, false));
            appendDiagnosticDeltaSummary(out, impact, max);
        }
        return List.copyOf(out);
    }

    private static boolean isRuntimeGeneratedResource(DiffEntry entry) {
        // True for resources whose key, lowercased, contains either runtime-generated marker;
        // other categories never qualify.
        if (entry == null || !"resources".equals(entry.category())) {
            return false;
        }
        String key = entry.key().toLowerCase(Locale.ROOT);
        return key.contains("|pack:create:dynamic_data")
                || key.contains("/runtime_generated/");
    }

    private static String abbreviatedFingerprint(String value) {
        // Shows the first 16 characters, or the whole value when shorter; blank or null shows
        // "Unknown".
        if (value == null || value.isBlank()) {
            return MelvaVoTranslations.text("Unknown");
        }
        return value.substring(0, Math.min(value.length(), 16));
    }

    private static String friendlyTimestamp(String value) {
        // Unlike formatDisplayTime, an unparsable value becomes "Unknown" rather than being shown
        // raw.
        try {
            return DISPLAY_TIME.format(Instant.parse(value).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException invalid) {
            return MelvaVoTranslations.text("Unknown");
        }
    }

    private static String changeTypeDisplay(ChangeType type) {
        // This switch has no default, so it must list every ChangeType constant; a new constant
        // also needs cases in refreshRows and changeMeaning.
        return switch (type) {
            case ADDED -> "Added";
            case REMOVED -> "Removed";
            case CHANGED -> "Changed";
        };
    }

    private static String changeMeaning(DiffEntry entry) {
        // Picks the sentence by change type and then category, with a generic sentence for unknown
        // categories; null yields an empty string.
        if (entry == null) {
            return "";
        }
        return switch (entry.changeType()) {
            case ADDED -> switch (entry.category()) {
                case "mods" -> "The mod was not present in the saved baseline and is loaded in the current Scan.";
                case "registry" -> "The registry entry appeared after the saved baseline and is present in the current Scan.";
                case "recipes" -> "The recipe appeared after the saved baseline and is present in the current Scan.";
                case "tags" -> "The tag appeared after the saved baseline and is present in the current Scan.";
                case "resources" -> "The resource appeared after the saved baseline and is present in the current Scan.";
                case "loot" -> "The loot table appeared after the saved baseline and is present in the current Scan.";
                case "worldgen" -> "The worldgen object appeared after the saved baseline and is present in the current Scan.";
                default -> "This object appeared after the saved baseline and is present in the current Scan.";
            };
            case REMOVED -> switch (entry.category()) {
                case "mods" -> "The mod was present in the saved baseline but is not loaded in the current Scan.";
                case "registry" -> "The registry entry was present in the saved baseline but is absent from the current Scan.";
                case "recipes" -> "The recipe was present in the saved baseline but is absent from the current Scan.";
                case "tags" -> "The tag was present in the saved baseline but is absent from the current Scan.";
                case "resources" -> "The resource was present in the saved baseline but is absent from the current Scan.";
                case "loot" -> "The loot table was present in the saved baseline but is absent from the current Scan.";
                case "worldgen" -> "The worldgen object was present in the saved baseline but is absent from the current Scan.";
                default -> "This object was present in the saved baseline but is absent from the current Scan.";
            };
            case CHANGED -> switch (entry.category()) {
                case "mods" -> "The mod exists in both states, but its tracked metadata changed after the baseline.";
                case "registry" -> "The registry entry exists in both states, but its tracked source or metadata changed after the baseline.";
                case "recipes" -> "The recipe exists in both states, but its tracked definition changed after the baseline.";
                case "tags" -> "The tag exists in both states, but its tracked members changed after the baseline.";
                case "resources" -> "The resource exists in both states, but its tracked content or metadata changed after the baseline.";
                case "loot" -> "The loot table exists in both states, but its tracked definition changed after the baseline.";
                case "worldgen" -> "The worldgen object exists in both states, but its tracked definition changed after the baseline.";
                default -> "This object exists in both states, but its tracked content or metadata changed after the baseline.";
            };
        };
    }

    private static String categoryDisplay(String category) {
        // Known categories get singular display names; any other category is shown as is, and null
        // becomes empty.
        return switch (category) {
            case "mods" -> "Mod";
            case "registry" -> "Registry entry";
            case "recipes" -> "Recipe";
            case "tags" -> "Tag";
            case "resources" -> "Resource";
            case "loot" -> "Loot table";
            case "worldgen" -> "Worldgen object";
            default -> category == null ? "" : category;
        };
    }

    private void appendSourceContext(List<DetailLine> out, DiffEntry entry, int maxWidth) {
        // Adds source lines by category: mods show the mod id, recipes and registry the resolved
        // source mod, tags only their namespace, resources the provider and current source file,
        // loot and worldgen the provider from the key.
        if (entry == null) {
            return;
        }
        String key = friendlyKey(entry);
        switch (entry.category()) {
            case "mods" -> addDetailWrapped(out, "Mod: " + key, maxWidth, ACCENT, false);
            case "recipes", "registry" -> {
                String modId = relatedModId(entry);
                if (modId == null || modId.isBlank()) {
                    addDetailWrapped(out, "Source: not determined from this diff entry.",
                            maxWidth, MUTED, false);
                } else {
                    addDetailWrapped(out, "Source mod: " + modId, maxWidth, ACCENT, false);
                }
            }
            case "tags" -> {
                // The namespace is the text before the first ':' of the friendly key, so
                // "c:ingots" gives "c"; a key without ':' shows no namespace line.
                String namespace = key.contains(":") ? key.substring(0, key.indexOf(':')) : "";
                if (!namespace.isBlank()) {
                    addDetailWrapped(out, "Namespace: " + namespace, maxWidth, ACCENT, false);
                }
                addDetailWrapped(out,
                        "Exact provider is not stored for tag diffs; the namespace alone is not treated as ownership proof.",
                        maxWidth, MUTED, false);
            }
            case "resources" -> {
                String provider = providerFromDiffKey(entry);
                // Resources from the "melvavo" layer show the provider chosen by the related fix
                // and the generated pack file; the break leaves the switch before the generic
                // provider lines below.
                if ("melvavo".equals(provider)) {
                    addDetailWrapped(out, "Source: MelvaVo generated layer",
                            maxWidth, ACCENT, false);
                    FixHistoryEntry history = relatedHistoryEntry(entry);
                    String selectedProvider = history == null
                            ? "" : providerFromPlanId(history.fixPlanId());
                    if (!selectedProvider.isBlank()) {
                        addDetailWrapped(out, "Selected provider: " + selectedProvider,
                                maxWidth, ACCENT, false);
                    }
                    String sourceFile = currentResourceSourceFile(entry, provider);
                    if (!sourceFile.isBlank()) {
                        addDetailWrapped(out, "Generated pack: " + sourceFile,
                                maxWidth, MUTED, false);
                    }
                    break;
                }
                if (!provider.isBlank()) {
                    addDetailWrapped(out, "Provider: " + provider, maxWidth, ACCENT, false);
                }
                String sourceFile = currentResourceSourceFile(entry, provider);
                if (!sourceFile.isBlank()) {
                    addDetailWrapped(out, "Source file: " + sourceFile, maxWidth, MUTED, false);
                }
            }
            case "loot", "worldgen" -> {
                String provider = providerFromDiffKey(entry);
                if (!provider.isBlank()) {
                    addDetailWrapped(out, "Provider: " + provider, maxWidth, ACCENT, false);
                } else {
                    addDetailWrapped(out, "Source: not determined from this diff entry.",
                            maxWidth, MUTED, false);
                }
            }
            default -> addDetailWrapped(out, "Source: not determined from this diff entry.",
                    maxWidth, MUTED, false);
        }
    }

    private static String providerFromDiffKey(DiffEntry entry) {
        // Same key parsing as relatedModId but returns "" instead of null and never consults fix
        // history.
        if (entry == null || entry.key() == null) return "";
        if ("resources".equals(entry.category()) || "loot".equals(entry.category())) {
            int split = entry.key().lastIndexOf('|');
            return split >= 0 && split + 1 < entry.key().length() ? entry.key().substring(split + 1) : "";
        }
        if ("worldgen".equals(entry.category())) {
            String[] parts = entry.key().split("\\|", 3);
            return parts.length == 3 ? parts[2] : "";
        }
        return "";
    }

    private String currentResourceSourceFile(DiffEntry entry, String provider) {
        // A source file is only looked up for resources that are not removed, since a removed
        // resource has no entry in the current snapshot; it needs a provider and a snapshot.
        if (entry == null || provider == null || provider.isBlank() || MelvaVoRuntime.core().latestSnapshot() == null)
            return "";
        if (!"resources".equals(entry.category()) || entry.changeType() == ChangeType.REMOVED) {
            return "";
        }
        String logicalKey = friendlyKey(entry);
        // Matches both the friendly logical key and the provider, and takes the first non-blank
        // file name; no match gives "".
        return MelvaVoRuntime.core().latestSnapshot().resources().stream()
                .filter(resource -> resource.logicalKey().equals(logicalKey)
                        && resource.providerModId().equals(provider))
                .map(resource -> resource.sourceFileName())
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse("");
    }

    private void appendCompatibilityAction(List<DetailLine> out,
                                           FixHistoryEntry entry,
                                           int maxWidth,
                                           String heading) {
        // Adds a heading, a status line coloured by status, the title, the provider parsed from
        // the plan id, the time and a status explanation; null adds nothing.
        if (entry == null) return;
        out.add(new DetailLine(heading, ACCENT, true));
        // The status label is translated and then joined with the safety level.
        addDetailWrapped(out, tr(historyStatusDisplay(entry.status()))
                + " · " + entry.safetyLevel(), maxWidth,
                historyStatusColor(entry.status()), true);
        addDetailWrapped(out, tr(entry.title()), maxWidth, TEXT, false);
        String provider = providerFromPlanId(entry.fixPlanId());
        if (!provider.isBlank()) {
            addDetailWrapped(out, "Provider: " + provider, maxWidth, ACCENT, false);
        }
        // Uses the rollback time when set, else the staging time; unparsable times are shown raw.
        String time = formatDisplayTime(historyEntryTime(entry));
        if (!time.isBlank()) {
            addDetailWrapped(out, "When: " + time, maxWidth, MUTED, false);
        }
        addDetailWrapped(out, historyActionDescription(entry.status()),
                maxWidth, TEXT, false);
    }

    private FixHistoryEntry relatedHistoryEntry(DiffEntry diffEntry) {
        // Finds the newest fix whose changed files include the selected object. Both sides go
        // through normalizeResourceId, so a file "data/examplemod/loot_tables/a.json" compares as
        // "examplemod:loot_tables/a.json"; bookkeeping files become "" and cannot match a
        // non-blank object.
        if (diffEntry == null) return null;
        String selectedObject = normalizeResourceId(friendlyKey(diffEntry));
        if (selectedObject.isBlank()) return null;
        FixHistoryEntry best = null;
        Instant bestTime = Instant.EPOCH;
        for (FixHistoryEntry entry : fixHistory) {
            if (entry == null) continue;
            boolean matches = entry.filesChanged().stream()
                    .map(PackDiffScreen::friendlyGeneratedFile)
                    .map(PackDiffScreen::normalizeResourceId)
                    .anyMatch(selectedObject::equals);
            if (!matches) continue;
            // Unparsable or blank times count as EPOCH; isAfter is strict, so on equal times the
            // earlier entry in fixHistory is kept.
            Instant time = parseInstant(historyEntryTime(entry));
            if (best == null || time.isAfter(bestTime)) {
                best = entry;
                bestTime = time;
            }
        }
        return best;
    }

    private FixHistoryEntry latestCompatibilityHistory() {
        // Newest history entry regardless of which files it touched; null when the history is
        // empty, and the first entry is accepted even if its time is EPOCH.
        FixHistoryEntry best = null;
        Instant bestTime = Instant.EPOCH;
        for (FixHistoryEntry entry : fixHistory) {
            if (entry == null) continue;
            Instant time = parseInstant(historyEntryTime(entry));
            if (best == null || time.isAfter(bestTime)) {
                best = entry;
                bestTime = time;
            }
        }
        return best;
    }

    private static String normalizeResourceId(String value) {
        // Converts backslashes to slashes, trims, strips a "data:" or "assets:" prefix, then
        // rewrites "data/ns/rest" or "assets/ns/rest" to "ns:rest";
        // "assets/examplemod/lang/en.json" becomes "examplemod:lang/en.json". A path with an empty
        // namespace or nothing after it stays unchanged.
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.replace('\\', '/').trim();
        if (normalized.startsWith("data:")) {
            normalized = normalized.substring("data:".length());
        } else if (normalized.startsWith("assets:")) {
            normalized = normalized.substring("assets:".length());
        }
        if (normalized.startsWith("data/")) {
            String rest = normalized.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash > 0 && slash + 1 < rest.length()) {
                normalized = rest.substring(0, slash) + ":" + rest.substring(slash + 1);
            }
        } else if (normalized.startsWith("assets/")) {
            String rest = normalized.substring("assets/".length());
            int slash = rest.indexOf('/');
            if (slash > 0 && slash + 1 < rest.length()) {
                normalized = rest.substring(0, slash) + ":" + rest.substring(slash + 1);
            }
        }
        return normalized;
    }

    private static String friendlyGeneratedFile(String file) {
        // Bookkeeping files of the generated pack map to "" so they never link a fix to a diff
        // entry; other paths are normalized like resource ids.
        if (file == null || file.isBlank()) return "";
        String normalized = file.replace('\\', '/');
        if (normalized.equals("manifest.json") || normalized.equals("README.txt")
                || normalized.endsWith("melvavo-last-apply.json")
                || normalized.endsWith("pack.mcmeta")
                || normalized.contains(".melvavo-apply-transaction")
                || normalized.contains(".melvavo-rollback-transaction")) {
            return "";
        }
        return normalizeResourceId(normalized);
    }

    private static String providerFromPlanId(String planId) {
        // The provider is the trimmed text after the last ":resolved:" marker, so
        // "plan:resolved:examplemod" gives "examplemod"; no marker gives "".
        if (planId == null || planId.isBlank()) return "";
        int marker = planId.lastIndexOf(":resolved:");
        if (marker < 0) return "";
        return planId.substring(marker + ":resolved:".length()).trim();
    }

    private static String historyEntryTime(FixHistoryEntry entry) {
        if (entry == null) return "";
        // A rollback time, when present, takes precedence over the staging time for both display
        // and newest-entry ordering.
        return !entry.rolledBackAt().isBlank() ? entry.rolledBackAt() : entry.stagedAt();
    }

    private static String formatDisplayTime(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            return DISPLAY_TIME.format(Instant.parse(value).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException exception) {
            return value;
        }
    }

    private static String historyStatusDisplay(FixHistoryStatus status) {
        // Exhaustive over FixHistoryStatus with no default, like the colour and description
        // switches below; a new status needs a case in all three.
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

    private static int historyStatusColor(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> WARNING;
            case PENDING_APPLY_RELOAD, PENDING_ROLLBACK_RELOAD -> INFO;
            case APPLIED -> ACCENT;
            case SUPERSEDED -> MUTED;
            case ROLLED_BACK -> SUCCESS;
            case FAILED -> ERROR;
        };
    }

    private static String historyActionDescription(FixHistoryStatus status) {
        return switch (status) {
            case STAGED -> "The generated fix is prepared only and is not active in the live game data.";
            case PENDING_APPLY_RELOAD -> "The SAFE generated data was written; Minecraft reload confirmation is still pending.";
            case APPLIED -> "The SAFE generated data was applied and the active reload completed.";
            case PENDING_ROLLBACK_RELOAD -> "The saved pre-fix data was restored; reload confirmation is still pending.";
            case SUPERSEDED -> "This fix was replaced by a newer generated fix for the same diagnostic and target.";
            case ROLLED_BACK -> "MelvaVo restored the generated-data state that existed before this fix.";
            case FAILED -> "This fix transaction failed or could not be finalized safely.";
        };
    }

    private void appendDiagnosticDeltaSummary(List<DetailLine> out, VersionImpactReport impact, int max) {
        // With diagnostic history available, shows counts of new and resolved diagnostics, the
        // static/runtime/performance breakdown and each performance transition; otherwise explains
        // why no comparison exists and describes the current runtime window.
        if (impact != null && impact.diagnosticHistoryAvailable()) {
            DiagnosticDelta delta = impact.diagnosticDelta();
            addDetailWrapped(out, "Latest Scan standalone diagnostics: +"
                    + impact.newDiagnosticIds().size() + " new · "
                    + impact.resolvedDiagnosticIds().size() + " resolved",
                    max, MUTED, false);
            addDetailWrapped(out, "Static +" + delta.newStaticDiagnosticIds().size()
                            + "/-" + delta.resolvedStaticDiagnosticIds().size()
                            + " · Runtime newly observed "
                            + delta.newRuntimeDiagnosticIds().size()
                            + ", no longer observed "
                            + delta.resolvedRuntimeDiagnosticIds().size()
                            + ", aged out "
                            + delta.agedOutRuntimeDiagnosticIds().size()
                            + ", window unknown "
                            + delta.unverifiedMissingRuntimeDiagnosticIds().size()
                            + " · Performance standalone +"
                            + delta.newPerformanceDiagnosticIds().size()
                            + "/-" + delta.resolvedPerformanceDiagnosticIds().size()
                            + " · state transitions "
                            + delta.performanceTransitions().size(),
                    max, MUTED, false);
            // A truncated window gets a warning so AGED OUT counts are not read as resolutions.
            if (impact.currentRuntimeWindow().truncated()) {
                addDetailWrapped(out, "Runtime window is truncated; AGED OUT findings are not treated as removed or resolved.",
                        max, WARNING, false);
            }
            for (PerformanceTransition transition : delta.performanceTransitions()) {
                addDetailWrapped(out, "Performance transition: "
                        + transition.fromDiagnosticId() + " -> " + transition.toDiagnosticId(),
                        max, INFO, false);
            }
        } else {
            // A diff restored from disk has no live diagnostic delta yet, which the first message
            // explains.
            if (MelvaVoRuntime.core().latestDiffRestoredFromDisk()) {
                addDetailWrapped(out,
                        "Changes was restored from the last completed Scan on disk. Run Scan again to refresh the live state and diagnostic delta.",
                        max, INFO, false);
            } else {
                addDetailWrapped(out, "Diagnostic comparison is not available yet; the current Scan has been saved as the baseline.",
                        max, MUTED, false);
            }
            // Window details are shown only when a window is available, with start and end added
            // only when non-blank.
            if (impact != null && impact.currentRuntimeWindow().available()) {
                RuntimeWindow window = impact.currentRuntimeWindow();
                addDetailWrapped(out, "Current runtime window: "
                                + window.retainedEventCount() + "/"
                                + window.observedEventCount() + " events · "
                                + (window.truncated() ? "truncated" : "complete")
                                + (window.startTime().isBlank() ? "" : " · " + window.startTime())
                                + (window.endTime().isBlank() ? "" : " -> " + window.endTime()),
                        max, window.truncated() ? WARNING : MUTED, false);
                if (window.truncated()) {
                    addDetailWrapped(out,
                            "Older runtime observations outside this retained window will not be treated as resolved.",
                            max, WARNING, false);
                }
            }
        }
    }

    private static Instant parseInstant(String value) {
        // Blank or unparsable timestamps become EPOCH, so such entries lose to any dated entry in
        // the newest-entry searches.
        if (value == null || value.isBlank()) return Instant.EPOCH;
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return Instant.EPOCH;
        }
    }

    private void addDetailWrapped(List<DetailLine> out, String value, int maxWidth, int color, boolean shadow) {
        // Translates first and wraps afterwards, so line widths are measured on the displayed
        // text; each wrapped piece becomes its own line with the same colour and shadow.
        for (String line : wrapText(tr(value), maxWidth)) {
            out.add(new DetailLine(line, color, shadow));
        }
    }

    /**
     * One rendered detail line; blank text marks a spacer that method_25394 skips while still
     * advancing the y position.
     */
    private record DetailLine(String text, int color, boolean shadow) {
    }
}
