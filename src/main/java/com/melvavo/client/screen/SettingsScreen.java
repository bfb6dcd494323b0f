/*
 * Provides an in-game editor for MelvaVo config values, grouped into six categories and shown one
 * page of rows at a time. Edits are held in a pending map until Save. The constructor registers
 * every entry and then fills pending from each entry's getter. The layout method works out how
 * many rows fit and creates a toggle button and a text editor for each row slot; refreshWidgets
 * then maps the current category and page onto those slots. Toggles, typing, paging, category
 * switches and Defaults all write into pending. saveSettings parses every entry, applies the
 * values through MelvaVoConfig.updateAtomically with a restore snapshot, and reloads pending from
 * config.
 */
package com.melvavo.client.screen;

import com.melvavo.config.MelvaVoConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class SettingsScreen extends MelvaVoScreen {
    /**
     * Three columns by two rows holds the six categories. CATEGORY_ROWS is also used to reserve
     * vertical space for bodyTop, so it must be at least the number of categories divided by
     * CATEGORY_COLUMNS, rounded up.
     */
    private static final int CATEGORY_COLUMNS = 3;
    private static final int CATEGORY_ROWS = 2;
    /**
     * Each row is 38 px tall: the label is drawn at y+4, the detail at y+17, and the 20 px value
     * widget at y+5.
     */
    private static final int SETTING_ROW_HEIGHT = 38;

    /**
     * EnumMap iterates in Category declaration order, so saving and loading walk categories in the
     * same order as the buttons. It is filled once, in the constructor.
     */
    private final Map<Category, List<SettingEntry>> settingsByCategory = new EnumMap<>(Category.class);
    /**
     * One map is shared by all categories and keyed by SettingEntry.key, so keys must be unique
     * across categories. Values are Booleans for boolean rows. For other rows they are either the
     * config value as read or the raw editor String; parse accepts both.
     */
    private final Map<String, Object> pending = new HashMap<>();
    /**
     * Button positions match Category.values() indices, and refreshWidgets relies on that to mark
     * the selected category.
     */
    private final List<class_4185> categoryButtons = new ArrayList<>();
    /**
     * Slot i shows the entry at page * pageSize + i of the current category. The same widgets are
     * reused across pages and categories.
     */
    private final List<RowWidgets> rowWidgets = new ArrayList<>();

    private Category category = Category.GENERAL;
    private int page;
    /**
     * Starts at 1 until layout computes the real value. A value of 0 means the window is too short
     * and no rows are created.
     */
    private int pageSize = 1;
    /**
     * These stay null until the layout method runs, which is why refreshWidgets checks them for
     * null.
     */
    private class_4185 prevButton;
    private class_4185 nextButton;
    /**
     * An empty status makes render fall back to the remote-server notice or the default hint line.
     */
    private String status = "";
    private int statusColor = MUTED;
    /**
     * bodyTop, bodyBottom and actionY are computed during layout and reused by render, so the two
     * stay aligned.
     */
    private int bodyTop;
    private int bodyBottom;
    private int actionY;

    /**
     * buildSettings must run before loadPendingFromConfig, because loading iterates the registered
     * entries. In the reverse order, pending would start empty.
     */
    public SettingsScreen(class_437 parent) {
        super(MelvaVoTranslations.component("MelvaVo / Settings"), parent);
        buildSettings();
        loadPendingFromConfig();
    }

    @Override
    protected void method_25426() {
        // Rebuilds every widget from the current workspace size. The category and row lists are
        // cleared first, so they only ever hold the widgets added in the current pass.
        int left = workspaceLeft();
        int gap = 6;
        int categoryTop = contentTop();
        // Three columns share the width minus two gaps. For example, a 400 px workspace gives (400
        // - 12) / 3 = 129 px per button.
        int categoryWidth = (workspaceWidth() - gap * 2) / CATEGORY_COLUMNS;
        categoryButtons.clear();
        Category[] categories = Category.values();
        for (int index = 0; index < categories.length; index++) {
            Category current = categories[index];
            // Fills the grid row by row. Index 4 (RUNTIME), for example, lands in column 1 of row
            // 1.
            int column = index % CATEGORY_COLUMNS;
            int row = index / CATEGORY_COLUMNS;
            class_4185 button = addButton(
                    left + column * (categoryWidth + gap),
                    categoryTop + row * 24,
                    categoryWidth,
                    current.label,
                    current.tooltip,
                    () -> switchCategory(current));
            categoryButtons.add(button);
        }

        actionY = contentBottom() - 22;
        // The body starts below two 24 px category rows plus a 4 px margin. bodyBottom sits 6 px
        // above the action buttons.
        bodyTop = categoryTop + CATEGORY_ROWS * 24 + 4;
        bodyBottom = actionY - 6;
        // The 32 px offset leaves room for the header title at bodyTop+8 and the context line at
        // bodyTop+21.
        int listTop = bodyTop + 32;
        int available = Math.max(0, bodyBottom - listTop);
        // Whole rows only. For example, 200 px of space gives 200 / 38 = 5 rows, while 30 px gives
        // 0 rows, and render then shows the too-short warning.
        pageSize = available < SETTING_ROW_HEIGHT ? 0 : available / SETTING_ROW_HEIGHT;
        rowWidgets.clear();

        // The value column is a third of the workspace, clamped to 86..190 px. For example, 600 px
        // gives 190, 300 px gives 100 and 210 px gives 86. render recomputes this with the same
        // formula, so the two must change together.
        int valueWidth = Math.min(190, Math.max(86, workspaceWidth() / 3));
        int valueX = workspaceRight() - valueWidth - 8;
        for (int row = 0; row < pageSize; row++) {
            // The slot is captured per iteration for the lambdas. A slot is resolved to an entry
            // only when its callback fires, so after a page change the same widget edits a
            // different entry.
            int slot = row;
            int y = listTop + row * SETTING_ROW_HEIGHT;
            // The toggle and the editor occupy the same rectangle. refreshWidgets turns on only
            // the one that matches the entry kind.
            class_4185 toggle = new CompatButton(
                    valueX,
                    y + 5,
                    valueWidth,
                    20,
                    class_2561.method_43473(),
                    button -> toggleRow(slot));
            class_342 editor = new class_342(field_22793, valueX, y + 5, valueWidth, 20, MelvaVoTranslations.component("Setting value"));
            editor.method_1880(240);
            // Each text change is routed into pending through the slot's current entry. No
            // validation happens until Save.
            editor.method_1863(value -> updatePendingFromEditor(slot, value));
            // Both widgets start with field_22764 false; refreshWidgets sets the right flags for
            // each slot.
            toggle.field_22764 = false;
            editor.field_22764 = false;
            rowWidgets.add(new RowWidgets(method_37063(toggle), method_37063(editor)));
        }

        int actionGap = 6;
        // Four action buttons share the width minus three gaps. For example, 400 px gives (400 -
        // 18) / 4 = 95 px each.
        int actionWidth = (workspaceWidth() - actionGap * 3) / 4;
        addButton(left, actionY, actionWidth, "Save",
                "Validate pending values and save them to the active MelvaVo config.", this::saveSettings);
        addButton(left + actionWidth + actionGap, actionY, actionWidth, "Defaults",
                "Reset the current category to defaults. Press Save to write them.", this::resetCurrentCategory);
        addButton(left + (actionWidth + actionGap) * 2, actionY, actionWidth, "Config Folder",
                "Open the current instance's config/melvavo folder.", this::openConfigFolder);
        addButton(left + (actionWidth + actionGap) * 3, actionY, actionWidth, "Developer",
                "Open advanced developer inspection tools.", () -> field_22787.method_1507(new DeveloperScreen(this)));

        // The Prev and Next buttons are 62 px wide; Next starts 6 px after Prev ends.
        prevButton = addButton(left, footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(left + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        // Runs last, so the new widgets immediately reflect the current category, page and pending
        // values.
        refreshWidgets();
    }

    /**
     * Clicking the current category does nothing, so the page is kept. Editors are captured before
     * the category changes, because visibleEntry resolves slots through the category. Capturing
     * afterwards would store the old text under the new category's keys.
     */
    private void switchCategory(Category next) {
        if (next == category) {
            return;
        }
        captureVisibleEditors();
        category = next;
        page = 0;
        // Clearing status lets the header show its default context line for the new category.
        status = "";
        refreshWidgets();
    }

    private void previousPage() {
        // Capture happens before the page moves so each editor's text is stored under the entry it
        // was showing.
        captureVisibleEditors();
        page = Math.max(0, page - 1);
        refreshWidgets();
    }

    private void nextPage() {
        // With no visible rows there is nothing to page through.
        if (pageSize <= 0) {
            return;
        }
        captureVisibleEditors();
        int totalPages = totalPages();
        // Clamped to the last page. With 12 entries and pageSize 5, totalPages is 3, so page never
        // exceeds 2.
        page = Math.min(Math.max(0, totalPages - 1), page + 1);
        refreshWidgets();
    }

    @Override
    protected boolean scrollContent(int direction) {
        // Returns true only when the page actually changed. For example, scrolling up on page 0
        // returns false.
        int previous = page;
        if (direction < 0) {
            previousPage();
        } else {
            nextPage();
        }
        return previous != page;
    }

    private void toggleRow(int slot) {
        SettingEntry entry = visibleEntry(slot);
        // Ignores non-boolean rows and slots beyond the end of the category's entries.
        if (entry == null || entry.kind != Kind.BOOLEAN) {
            return;
        }
        // A missing or non-Boolean pending value counts as off, so the first click stores true.
        boolean current = Boolean.TRUE.equals(pending.get(entry.key));
        pending.put(entry.key, !current);
        status = "Unsaved changes";
        statusColor = WARNING;
        // A full refresh is needed so the button label, its selection and its tooltip follow the
        // new value.
        refreshWidgets();
    }

    /**
     * Stores the raw text without parsing; parse validates it only at Save. It does not call
     * refreshWidgets, so the editor text is not rewritten while the user types.
     */
    private void updatePendingFromEditor(int slot, String value) {
        SettingEntry entry = visibleEntry(slot);
        if (entry == null || entry.kind == Kind.BOOLEAN) {
            return;
        }
        pending.put(entry.key, value);
        status = "Unsaved changes";
        statusColor = WARNING;
    }

    /**
     * Copies the text of every visible non-boolean editor into pending. Callers run it before
     * page, category or pending changes, so the values stay tied to the entries the editors were
     * showing.
     */
    private void captureVisibleEditors() {
        for (int slot = 0; slot < rowWidgets.size(); slot++) {
            SettingEntry entry = visibleEntry(slot);
            if (entry == null || entry.kind == Kind.BOOLEAN) {
                continue;
            }
            pending.put(entry.key, rowWidgets.get(slot).editor.method_1882());
        }
    }

    private void refreshWidgets() {
        List<SettingEntry> entries = settingsByCategory.getOrDefault(category, List.of());
        int totalPages = totalPages();
        // Keeps page inside 0..totalPages-1 even after pageSize shrinks. For example, page 4 with
        // only 3 pages becomes 2.
        page = Math.max(0, Math.min(page, Math.max(0, totalPages - 1)));
        for (int index = 0; index < categoryButtons.size(); index++) {
            // Marks the selected category by position, which relies on categoryButtons being built
            // in Category.values() order.
            setSelected(categoryButtons.get(index), Category.values()[index] == category);
        }

        for (int row = 0; row < rowWidgets.size(); row++) {
            RowWidgets widgets = rowWidgets.get(row);
            SettingEntry entry = visibleEntry(row);
            // Slots past the last entry get field_22764 and field_22763 cleared on both widgets.
            if (entry == null) {
                widgets.toggle.field_22764 = false;
                widgets.editor.field_22764 = false;
                widgets.editor.field_22763 = false;
                continue;
            }

            Object value = pending.get(entry.key);
            if (entry.kind == Kind.BOOLEAN) {
                widgets.toggle.field_22764 = true;
                widgets.toggle.field_22763 = true;
                widgets.editor.field_22764 = false;
                widgets.editor.field_22763 = false;
                // A null or missing value shows as OFF.
                boolean enabled = Boolean.TRUE.equals(value);
                widgets.toggle.method_25355(MelvaVoTranslations.component(enabled ? "ON" : "OFF"));
                setSelected(widgets.toggle, enabled);
                setTooltip(widgets.toggle, enabled
                        ? "Enabled. Click to turn this setting off."
                        : "Disabled. Click to turn this setting on.");
            } else {
                widgets.toggle.field_22764 = false;
                widgets.editor.field_22764 = true;
                widgets.editor.field_22763 = true;
                // Integer values from config are shown with String.valueOf; a null value gives an
                // empty editor.
                String text = value == null ? "" : String.valueOf(value);
                // Setting the text only when it differs avoids rewriting an editor that already
                // shows the pending value.
                if (!widgets.editor.method_1882().equals(text)) {
                    widgets.editor.method_1852(text);
                }
                widgets.editor.method_47404(MelvaVoTranslations.component(entry.kind == Kind.INTEGER ? "number" : "value"));
            }
        }

        if (prevButton != null) {
            // Prev is usable only after the first page and Next only before the last. For example,
            // on page index 2 of 3 pages, Next is disabled.
            prevButton.field_22763 = pageSize > 0 && page > 0;
        }
        if (nextButton != null) {
            nextButton.field_22763 = pageSize > 0 && page + 1 < totalPages;
        }
    }

    private SettingEntry visibleEntry(int slot) {
        List<SettingEntry> entries = settingsByCategory.getOrDefault(category, List.of());
        // For example, page 1 with pageSize 5 and slot 2 gives index 7. Any index outside the
        // category's list returns null.
        int index = page * pageSize + slot;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    private int totalPages() {
        int total = settingsByCategory.getOrDefault(category, List.of()).size();
        // Ceiling division with a minimum of one page. The page size is clamped to 1 to avoid
        // dividing by zero. For example, 14 entries with pageSize 5 give (14 + 4) / 5 = 3 pages,
        // and 0 entries give 1 page.
        int effectivePageSize = Math.max(1, pageSize);
        return Math.max(1, (total + effectivePageSize - 1) / effectivePageSize);
    }

    private void saveSettings() {
        // Editors are captured first, so text still on screen is included in the save.
        captureVisibleEditors();
        Map<SettingEntry, Object> parsed = new HashMap<>();
        try {
            // Every category is parsed, not just the visible one, so an invalid value on a hidden
            // page also blocks the save. The first IllegalArgumentException stops the save before
            // anything is written, and pending keeps the user's edits.
            for (List<SettingEntry> entries : settingsByCategory.values()) {
                for (SettingEntry entry : entries) {
                    parsed.put(entry, entry.parse(pending.get(entry.key)));
                }
            }
        } catch (IllegalArgumentException exception) {
            status = "Invalid value: " + exception.getMessage();
            statusColor = ERROR;
            return;
        }

        // Current config values are snapshotted through the getters before any write and handed to
        // updateAtomically as the second runnable, which writes them back through the same
        // setters.
        Map<SettingEntry, Object> previous = new HashMap<>();
        for (List<SettingEntry> entries : settingsByCategory.values()) {
            for (SettingEntry entry : entries) {
                previous.put(entry, entry.getter.get());
            }
        }
        try {
            // Runs before any setter, so an unwritable config folder aborts the save with config
            // values untouched.
            preflightConfigWrite();
            com.melvavo.config.MelvaVoConfig.updateAtomically(() -> parsed.forEach((entry, value) -> entry.setter.accept(value)), () -> previous.forEach((entry, value) -> entry.setter.accept(value)));
            // Reloading shows the stored, normalized values. For example, an editor holding " 42 "
            // becomes 42.
            loadPendingFromConfig();
            refreshWidgets();
            // Reads the reloaded value of the SAFE Apply key, so the warning reflects what was
            // actually saved.
            status = Boolean.TRUE.equals(pending.get("fixes.applyEnabled")) ? "Saved · SAFE Apply is enabled" : "Saved";
            statusColor = Boolean.TRUE.equals(pending.get("fixes.applyEnabled")) ? WARNING : SUCCESS;
        } catch (IOException | RuntimeException exception) {
            // On failure, pending is reloaded from the getters, which discards the unsaved edits
            // shown before the save. A blank exception message falls back to the exception's
            // simple class name.
            loadPendingFromConfig();
            refreshWidgets();
            String message = exception.getMessage();
            if (message == null || message.isBlank()) {
                message = exception.getClass().getSimpleName();
            }
            status = "Save failed · runtime values restored: " + message;
            statusColor = ERROR;
        }
    }

    // Fails early if the config folder cannot be created or written to.
    private void preflightConfigWrite() throws IOException {
        // Without field_22787 the check is skipped and the save goes ahead.
        if (field_22787 == null) {
            return;
        }
        Path directory = field_22787.field_1697.toPath().resolve("config/melvavo").toAbsolutePath().normalize();
        Files.createDirectories(directory);
        // Creating and deleting a temporary file proves the folder is writable. Any IOException
        // propagates to the catch in saveSettings.
        Path probe = Files.createTempFile(directory, ".melvavo-write-test-", ".tmp");
        Files.deleteIfExists(probe);
    }

    private void resetCurrentCategory() {
        // Capturing first keeps text typed into editors for the current page. Only the current
        // category's keys are then overwritten with defaults, and nothing reaches config until
        // Save.
        captureVisibleEditors();
        for (SettingEntry entry : settingsByCategory.getOrDefault(category, List.of())) {
            pending.put(entry.key, entry.defaultValue);
        }
        status = category.label + " defaults loaded · press Save";
        statusColor = WARNING;
        refreshWidgets();
    }

    private void openConfigFolder() {
        if (field_22787 == null) {
            return;
        }
        // Uses the same path expression as preflightConfigWrite. This method only opens the folder
        // and does not create it.
        Path directory = field_22787.field_1697.toPath().resolve("config/melvavo").toAbsolutePath().normalize();
        try {
            class_156.method_668().method_60932(directory);
            status = "Opened: " + directory;
            statusColor = SUCCESS;
        } catch (RuntimeException exception) {
            // If opening fails, the path string is passed to method_1455, matching the "path
            // copied" status.
            field_22787.field_1774.method_1455(directory.toString());
            status = "Could not open folder · path copied";
            statusColor = WARNING;
        }
    }

    /**
     * Replaces every pending value with the current config value, so any unsaved edits in all
     * categories are lost.
     */
    private void loadPendingFromConfig() {
        pending.clear();
        for (List<SettingEntry> entries : settingsByCategory.values()) {
            for (SettingEntry entry : entries) {
                pending.put(entry.key, entry.getter.get());
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawBackground(graphics);
        drawFooter(graphics);
        drawCard(graphics, workspaceLeft(), bodyTop, workspaceRight(), bodyBottom, PANEL);

        int headerY = bodyTop + 8;
        drawSectionTitle(graphics, category.label, workspaceLeft() + 10, headerY);
        // Shown as one-based. For example, page index 0 of 3 pages reads "Page 1/3".
        String pageText = "Page " + (page + 1) + "/" + totalPages();
        graphics.method_51433(field_22793, tr(pageText), workspaceRight() - 10 - field_22793.method_1727(pageText), headerY + 1, MUTED, false);
        boolean remoteServer = field_22787 != null
                && field_22787.method_1562() != null
                && field_22787.method_1576() == null;
        String contextLine;
        int contextColor;
        // A status message takes priority, then the remote-server notice, then the default hint.
        if (!status.isBlank()) {
            contextLine = status;
            contextColor = statusColor;
        } else if (remoteServer) {
            contextLine = "Local config · dedicated-server behavior must be changed on the server";
            contextColor = WARNING;
        } else {
            contextLine = "config/melvavo · changes are pending until Save";
            contextColor = MUTED;
        }
        graphics.method_51433(field_22793, fit(contextLine, workspaceWidth() - 20), workspaceLeft() + 10, headerY + 13, contextColor, false);

        int listTop = bodyTop + 32;
        // Must match the value width computed in the layout method. Labels stop 18 px left of the
        // value column so they never run under the widgets.
        int valueWidth = Math.min(190, Math.max(86, workspaceWidth() / 3));
        int labelRight = workspaceRight() - valueWidth - 18;
        if (pageSize <= 0) {
            // The warning's y is clamped so it stays inside the body card when the body is very
            // short.
            graphics.method_51433(field_22793, fit("Window is too short to edit settings safely. Increase the window height or lower GUI Scale.",
                            workspaceWidth() - 20),
                    workspaceLeft() + 10,
                    Math.min(bodyBottom - 12, listTop),
                    WARNING,
                    false);
        }
        for (int row = 0; row < pageSize; row++) {
            SettingEntry entry = visibleEntry(row);
            if (entry == null) {
                continue;
            }
            int y = listTop + row * SETTING_ROW_HEIGHT;
            // The separator line is drawn between rows only, never above the first row.
            if (row > 0) {
                graphics.method_25294(workspaceLeft() + 8, y - 2, workspaceRight() - 8, y - 1, BORDER_SOFT);
            }
            int labelX = workspaceLeft() + 10;
            // Labels keep at least 40 px of width even when the value column crowds them.
            graphics.method_51433(field_22793, fit(entry.label, Math.max(40, labelRight - labelX)), labelX, y + 4, TEXT, false);
            // The description and the apply hint are each passed through tr before they are
            // joined.
            String detail = tr(entry.description) + " · " + tr(entry.applyHint);
            graphics.method_51433(field_22793, fit(detail, Math.max(40, labelRight - labelX)), labelX, y + 17, MUTED, false);
        }

        drawFooterInfo(graphics, tr(category.label) + " " + (page + 1) + "/" + totalPages());
        // The check reads pending, so the warning also appears for an unsaved SAFE Apply toggle.
        // It is drawn only when the workspace has more than 300 px to spare beyond the text.
        if (Boolean.TRUE.equals(pending.get("fixes.applyEnabled"))) {
            String warning = tr("SAFE Apply enabled");
            int width = field_22793.method_1727(warning);
            if (workspaceWidth() > width + 300) {
                graphics.method_51433(field_22793, warning, workspaceRight() - 140 - width, actionY - 11, WARNING, false);
            }
        }
        // The super call comes after the custom drawing, so anything it draws appears on top.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Registration order is display order within each category. Every key must be unique because
     * pending is a single shared map. The "fixes.applyEnabled" key is also read by saveSettings
     * and render for the SAFE Apply warning.
     */
    private void buildSettings() {
        add(Category.GENERAL,
                bool("cache.enabled", "Snapshot cache",
                        "Reuse a stored snapshot only when no live server data source is active. In-world/server Scan always reads live recipes/resources after reloads.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.CACHE_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.CACHE_ENABLED.set(value), true),
                string("cache.directory", "Cache directory",
                        "Directory relative to the Minecraft instance folder.", "future cache files",
                        () -> com.melvavo.config.MelvaVoConfig.CACHE_DIRECTORY.get(), value -> com.melvavo.config.MelvaVoConfig.CACHE_DIRECTORY.set(value), "melvavo/cache"),
                bool("versionTracking.enabled", "Version tracking",
                        "Keep a persistent Changes baseline plus recent snapshot history for version impact.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.VERSION_TRACKING_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.VERSION_TRACKING_ENABLED.set(value), true),
                bool("integrations.enabled", "Optional integrations",
                        "Enable presence-based integration metadata without adding hard dependencies.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.INTEGRATIONS_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.INTEGRATIONS_ENABLED.set(value), true));
        // Integer entries carry a default and an inclusive range. For example,
        // scan.resourceMaxFiles defaults to 250000 and accepts 1000 through 1000000.
        add(Category.SCAN,
                bool("scan.registries", "Registries", "Include loaded registry entries in the snapshot.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_REGISTRIES.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_REGISTRIES.set(value), true),
                bool("scan.recipes", "Recipes", "Include recipes from the server RecipeManager.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_RECIPES.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_RECIPES.set(value), true),
                bool("scan.tags", "Tags", "Include resolved registry tags and members.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_TAGS.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_TAGS.set(value), true),
                bool("scan.resources", "Resources", "Scan assets/data files from loaded mod containers.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_RESOURCES.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_RESOURCES.set(value), true),
                bool("scan.loot", "Loot", "Extract loot-table metadata from scanned data resources.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_LOOT.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_LOOT.set(value), true),
                bool("scan.worldgen", "Worldgen", "Extract worldgen/dimension metadata from scanned data resources.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.SCAN_WORLDGEN.get(), value -> com.melvavo.config.MelvaVoConfig.SCAN_WORLDGEN.set(value), true),
                integer("scan.resourceMaxFiles", "Static resource files", "Aggregate static resource file budget. Reaching it marks the Scan PARTIAL instead of pretending it was complete.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.RESOURCE_SCAN_MAX_FILES.get(), value -> com.melvavo.config.MelvaVoConfig.RESOURCE_SCAN_MAX_FILES.set(value), 250_000, 1_000, 1_000_000),
                integer("scan.resourceMaxMiB", "Static resource MiB", "Aggregate static resource byte budget in MiB.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.RESOURCE_SCAN_MAX_TOTAL_MIB.get(), value -> com.melvavo.config.MelvaVoConfig.RESOURCE_SCAN_MAX_TOTAL_MIB.set(value), 1_024, 64, 4_096),
                integer("scan.liveResourceMaxResources", "Live resources", "Maximum live ResourceManager contributions retained by one Scan.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_RESOURCES.get(), value -> com.melvavo.config.MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_RESOURCES.set(value), 100_000, 1_000, 500_000),
                integer("scan.liveResourceMaxMiB", "Live resource MiB", "Aggregate live ResourceManager byte budget in MiB.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB.get(), value -> com.melvavo.config.MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB.set(value), 256, 64, 2_048),
                integer("graph.maxNodes", "Graph nodes", "Maximum retained knowledge-graph nodes. Reaching it marks the Scan PARTIAL with an explicit reason.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_NODES.get(), value -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_NODES.set(value), 500_000, 10_000, 2_000_000),
                integer("graph.maxEdges", "Graph edges", "Maximum retained knowledge-graph edges.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_EDGES.get(), value -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_EDGES.set(value), 1_000_000, 10_000, 4_000_000),
                integer("graph.maxAliases", "Graph aliases", "Maximum distinct semantic reference aliases indexed by the knowledge graph.", "next scan",
                        () -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_REFERENCE_ALIASES.get(), value -> com.melvavo.config.MelvaVoConfig.GRAPH_MAX_REFERENCE_ALIASES.set(value), 500_000, 10_000, 2_000_000),
                bool("scan.includeSourceFileNames", "Source file names", "Include mod JAR file names in generated reports; absolute paths stay private.", "next report",
                        () -> com.melvavo.config.MelvaVoConfig.INCLUDE_SOURCE_FILE_NAMES.get(), value -> com.melvavo.config.MelvaVoConfig.INCLUDE_SOURCE_FILE_NAMES.set(value), true));
        add(Category.REPORTS,
                string("report.directory", "Report directory",
                        "Folder relative to the Minecraft instance. Default: melvavo/reports.", "future reports",
                        () -> com.melvavo.config.MelvaVoConfig.REPORT_DIRECTORY.get(), value -> com.melvavo.config.MelvaVoConfig.REPORT_DIRECTORY.set(value), "melvavo/reports"),
                bool("report.prettyJson", "Pretty JSON",
                        "Indent JSON reports for easier manual reading.", "next report",
                        () -> com.melvavo.config.MelvaVoConfig.PRETTY_JSON.get(), value -> com.melvavo.config.MelvaVoConfig.PRETTY_JSON.set(value), true),
                integer("report.maxHistory", "Report history",
                        "Maximum report generations retained.", "future cleanup",
                        () -> com.melvavo.config.MelvaVoConfig.MAX_REPORT_HISTORY.get(), value -> com.melvavo.config.MelvaVoConfig.MAX_REPORT_HISTORY.set(value), 20, 1, 500),
                integer("report.htmlDetailLimit", "HTML detail limit",
                        "Maximum detail rows per large HTML section.", "next report",
                        () -> com.melvavo.config.MelvaVoConfig.HTML_DETAIL_LIMIT.get(), value -> com.melvavo.config.MelvaVoConfig.HTML_DETAIL_LIMIT.set(value), 500, 25, 10_000),
                integer("report.jsonDetailLimit", "JSON detail limit",
                        "Maximum exported entries per large snapshot section.", "next report",
                        () -> com.melvavo.config.MelvaVoConfig.JSON_DETAIL_LIMIT.get(), value -> com.melvavo.config.MelvaVoConfig.JSON_DETAIL_LIMIT.set(value), 2_500, 100, 250_000));
        add(Category.FIXES,
                bool("fixes.enabled", "Fix engine",
                        "Enable fix planning, validation and generated compatibility-layer staging.", "next fix action",
                        () -> com.melvavo.config.MelvaVoConfig.FIX_ENGINE_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.FIX_ENGINE_ENABLED.set(value), true),
                bool("fixes.stagingEnabled", "Staging",
                        "Allow validated SAFE/CONDITIONAL plans to be staged without activation.", "immediate",
                        () -> com.melvavo.config.MelvaVoConfig.FIX_STAGING_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.FIX_STAGING_ENABLED.set(value), true),
                bool("fixes.applyEnabled", "SAFE Apply",
                        "Allow active apply only for fully resolved SAFE generated datapack plans.", "immediate · active write path",
                        () -> com.melvavo.config.MelvaVoConfig.FIX_APPLY_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.FIX_APPLY_ENABLED.set(value), false),
                integer("fixes.maxPlansPerDiagnostic", "Plans per finding",
                        "Maximum preview plans returned for one diagnostic.", "next preview",
                        () -> com.melvavo.config.MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get(), value -> com.melvavo.config.MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.set(value), 3, 1, 20),
                string("fixes.generatedDirectory", "Generated directory",
                        "Root used for staged/active generated compatibility data.", "future generated data",
                        () -> com.melvavo.config.MelvaVoConfig.GENERATED_FIX_DIRECTORY.get(), value -> com.melvavo.config.MelvaVoConfig.GENERATED_FIX_DIRECTORY.set(value), "melvavo/generated"),
                integer("fixes.maxHistory", "Fix history",
                        "Maximum fix history entries retained.", "future cleanup",
                        () -> com.melvavo.config.MelvaVoConfig.MAX_FIX_HISTORY.get(), value -> com.melvavo.config.MelvaVoConfig.MAX_FIX_HISTORY.set(value), 100, 1, 2_000));
        add(Category.RUNTIME,
                bool("runtime.enabled", "Runtime analyzer", "Analyze relevant WARN/ERROR lines and runtime evidence.", "next refresh",
                        () -> com.melvavo.config.MelvaVoConfig.RUNTIME_ANALYZER_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.RUNTIME_ANALYZER_ENABLED.set(value), true),
                bool("runtime.filterKnownBenignWarnings", "Filter benign warnings", "Suppress known vanilla/loader warnings that create noise.", "next refresh",
                        () -> com.melvavo.config.MelvaVoConfig.RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS.get(), value -> com.melvavo.config.MelvaVoConfig.RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS.set(value), true),
                bool("runtime.aggregateSimilarEvents", "Group repeated events", "Aggregate repeated runtime messages by normalized root-cause signature.", "next refresh",
                        () -> com.melvavo.config.MelvaVoConfig.RUNTIME_AGGREGATE_SIMILAR_EVENTS.get(), value -> com.melvavo.config.MelvaVoConfig.RUNTIME_AGGREGATE_SIMILAR_EVENTS.set(value), true),
                integer("runtime.maxLogEvents", "Raw event window", "Maximum deduplicated runtime log events kept after refresh.", "next refresh",
                        () -> com.melvavo.config.MelvaVoConfig.RUNTIME_LOG_MAX_EVENTS.get(), value -> com.melvavo.config.MelvaVoConfig.RUNTIME_LOG_MAX_EVENTS.set(value), 500, 10, 5_000),
                bool("runtime.crashAnalyzer", "Crash analyzer", "Analyze recent crash reports without assuming mentioned mods are the root cause.", "next refresh",
                        () -> com.melvavo.config.MelvaVoConfig.CRASH_ANALYZER_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.CRASH_ANALYZER_ENABLED.set(value), true),
                bool("runtime.performanceAnalyzer", "Performance analyzer", "Sample tick duration and JVM heap without assigning blame to a mod.", "immediate/new samples",
                        () -> com.melvavo.config.MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.set(value), true),
                bool("runtime.profilerEnabled", "Runtime profiler", "Keep the deeper rolling profile of slow ticks/workload counters.", "immediate/new samples",
                        () -> com.melvavo.config.MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.RUNTIME_PROFILER_ENABLED.set(value), true));
        add(Category.ADVANCED,
                bool("network.enabled", "Server API network", "Enable paginated MelvaVo client/server requests.", "new requests",
                        () -> com.melvavo.config.MelvaVoConfig.NETWORK_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.NETWORK_ENABLED.set(value), true),
                bool("network.allowPlayerOverview", "Player overview", "Allow normal players to request sanitized server overview data.", "new requests",
                        () -> com.melvavo.config.MelvaVoConfig.NETWORK_PLAYER_OVERVIEW.get(), value -> com.melvavo.config.MelvaVoConfig.NETWORK_PLAYER_OVERVIEW.set(value), true),
                bool("network.allowPlayerSearch", "Player search", "Allow normal players to use sanitized global search.", "new requests",
                        () -> com.melvavo.config.MelvaVoConfig.NETWORK_PLAYER_SEARCH.get(), value -> com.melvavo.config.MelvaVoConfig.NETWORK_PLAYER_SEARCH.set(value), true),
                integer("network.maxPageSize", "Network page size", "Maximum items returned by one network request page.", "new requests",
                        () -> com.melvavo.config.MelvaVoConfig.NETWORK_MAX_PAGE_SIZE.get(), value -> com.melvavo.config.MelvaVoConfig.NETWORK_MAX_PAGE_SIZE.set(value), 50, 5, 200),
                integer("network.maxRequestsPerSecond", "Request rate limit", "Per-player MelvaVo network requests allowed each second.", "new requests",
                        () -> com.melvavo.config.MelvaVoConfig.NETWORK_MAX_REQUESTS_PER_SECOND.get(), value -> com.melvavo.config.MelvaVoConfig.NETWORK_MAX_REQUESTS_PER_SECOND.set(value), 8, 1, 100),
                bool("customRules.enabled", "Custom rules", "Load operator-controlled custom diagnostic rules.", "next rule reload/scan",
                        () -> com.melvavo.config.MelvaVoConfig.CUSTOM_RULES_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.CUSTOM_RULES_ENABLED.set(value), true),
                bool("developer.enabled", "Developer mode", "Enable developer inspection and synthetic regression self-test.", "next developer action",
                        () -> com.melvavo.config.MelvaVoConfig.DEVELOPER_MODE_ENABLED.get(), value -> com.melvavo.config.MelvaVoConfig.DEVELOPER_MODE_ENABLED.set(value), false));
    }

    private void add(Category category, SettingEntry... entries) {
        // computeIfAbsent plus addAll means repeated calls for the same category append to its
        // list rather than replace it.
        settingsByCategory.computeIfAbsent(category, ignored -> new ArrayList<>()).addAll(List.of(entries));
    }

    /**
     * Wraps the typed accessors into the Object form used by SettingEntry. The setter casts to
     * Boolean, which holds because parse yields a Boolean for this kind. min and max are 0 because
     * only INTEGER uses them.
     */
    private static SettingEntry bool(
            String key,
            String label,
            String description,
            String applyHint,
            Supplier<Boolean> getter,
            Consumer<Boolean> setter,
            boolean defaultValue) {
        return new SettingEntry(key, label, description, applyHint, Kind.BOOLEAN,
                () -> getter.get(),
                value -> setter.accept((Boolean) value),
                defaultValue,
                0,
                0);
    }

    /**
     * The setter casts to Integer, and parse always yields an Integer for this kind, already
     * checked against min and max.
     */
    private static SettingEntry integer(
            String key,
            String label,
            String description,
            String applyHint,
            Supplier<Integer> getter,
            Consumer<Integer> setter,
            int defaultValue,
            int min,
            int max) {
        return new SettingEntry(key, label, description, applyHint, Kind.INTEGER,
                () -> getter.get(),
                value -> setter.accept((Integer) value),
                defaultValue,
                min,
                max);
    }

    /**
     * The setter casts to String; parse yields a trimmed, non-empty String for this kind.
     */
    private static SettingEntry string(
            String key,
            String label,
            String description,
            String applyHint,
            Supplier<String> getter,
            Consumer<String> setter,
            String defaultValue) {
        return new SettingEntry(key, label, description, applyHint, Kind.STRING,
                () -> getter.get(),
                value -> setter.accept((String) value),
                defaultValue,
                0,
                0);
    }

    /**
     * Declaration order sets each category's grid position and the EnumMap iteration order.
     */
    private enum Category {
        GENERAL("General", "Cache, version tracking and integrations."),
        SCAN("Scan", "Choose what data is included in future snapshots."),
        REPORTS("Reports", "Report location, history and export detail limits."),
        FIXES("Fixes", "Fix planning/staging and the opt-in active SAFE Apply path."),
        RUNTIME("Runtime", "Runtime, crash and performance analysis behavior."),
        ADVANCED("Advanced", "Network permissions, custom rules and developer mode.");

        private final String label;
        private final String tooltip;

        Category(String label, String tooltip) {
            this.label = label;
            this.tooltip = tooltip;
        }
    }

    /**
     * The kind chooses the widget shown for a row (toggle or editor) and the rule parse applies.
     */
    private enum Kind { BOOLEAN, INTEGER, STRING }

    /**
     * The pair of widgets for one row slot.
     */
    private record RowWidgets(class_4185 toggle, class_342 editor) {
    }

    /**
     * Used as a HashMap key in saveSettings. Record equality compares every component, including
     * the lambdas.
     */
    private record SettingEntry(
            String key,
            String label,
            String description,
            String applyHint,
            Kind kind,
            Supplier<Object> getter,
            Consumer<Object> setter,
            Object defaultValue,
            int min,
            int max) {

        /**
         * Turns a pending value into the typed value passed to the setter. It throws
         * IllegalArgumentException with the label in the message, which saveSettings shows as the
         * status.
         */
        Object parse(Object raw) {
            return switch (kind) {
                // Only an actual Boolean TRUE counts as on. Anything else, including null, is
                // false.
                case BOOLEAN -> Boolean.TRUE.equals(raw);
                case INTEGER -> {
                    // Both Integer values from config and editor Strings go through String.valueOf
                    // and trim. For example, " 42 " parses to 42.
                    String text = raw == null ? "" : String.valueOf(raw).trim();
                    int value;
                    try {
                        value = Integer.parseInt(text);
                    } catch (NumberFormatException exception) {
                        // Text like "4.5", an empty string, or a number beyond int range all fail
                        // here.
                        throw new IllegalArgumentException(label + " must be a whole number");
                    }
                    // Bounds are inclusive. For example, 0 for report.maxHistory (range 1..500)
                    // fails with "must be between 1 and 500".
                    if (value < min || value > max) {
                        throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
                    }
                    yield value;
                }
                case STRING -> {
                    // Surrounding whitespace is trimmed, and a blank result is rejected.
                    String text = raw == null ? "" : String.valueOf(raw).trim();
                    if (text.isEmpty()) {
                        throw new IllegalArgumentException(label + " cannot be empty");
                    }
                    yield text;
                }
            };
        }
    }
}
