/*
 * Shows an in-game help browser. It holds a fixed list of topics, each a set of colored text
 * entries, and draws one page of wrapped lines at a time. Building the widgets picks either a grid
 * with one button per topic or a compact pair of previous/next topic buttons, then measures the
 * body height to set how many lines fit on a page. Each topic switch or widget rebuild re-wraps
 * the current topic's entries into colored lines. Each paging or scroll step passes the shared
 * offset back through clamping and refreshes which buttons are enabled and highlighted, and
 * rendering draws the title, summary and visible slice.
 */
package com.melvavo.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Opened over a parent screen. The topic index and scroll offset live in fields that method_25426
 * never resets, so rebuilding the widgets keeps what the reader was looking at.
 */
public final class HelpScreen extends MelvaVoScreen {
    /**
     * Immutable, ordered help content. A topic's position here is its index for selectTopic and
     * changeTopic, its place in the button grid (left to right, then top to bottom) and the first
     * number in the footer, so the 15 topics read 1/15 to 15/15. Grid rows, wrap-around and the
     * footer count all derive from TOPICS.size(), so adding or removing a topic needs no other
     * change here.
     */
    private static final List<Topic> TOPICS = List.of(
            new Topic("Start", "Start here", "A short workflow for the first scan and every pack change.", List.of(
                    heading("FIRST USE"),
                    text("1. Click Scan. MelvaVo builds the current snapshot and refreshes both static and runtime/crash diagnostics."),
                    safe("Scan is read-only: it does not edit mod JARs, configs, datapacks, resource packs or the world."),
                    text("2. Open Diagnostics. Start with HIGH / MEDIUM findings; INFO is hidden by default so the list stays useful."),
                    text("3. Open a finding to read WHY. Check the evidence, affected object/mod and attribution before deciding what to do."),
                    text("4. Use Search when you know a mod, item, recipe, tag, resource or ID and want to inspect it directly."),
                    text("5. Open Fixes only when a finding has a useful fix plan. Preview and Validate before Stage or Apply SAFE."),
                    text("6. Use Report when you want an HTML/JSON copy for offline review or sharing."),
                    heading("AFTER YOU CHANGE THE PACK"),
                    text("Run Scan again. Old findings describe the previous scanned state and should not be used to judge the new state."),
                    accent("Normal workflow: Scan -> Diagnostics -> WHY -> Fixes (if useful) -> Scan again -> Report."),
                    warn("On a dedicated server, local client data is not always the server's authoritative state. Use Server API for server-side information."))),

            new Topic("Controls", "Controls and shortcuts", "The same keyboard behavior is used across the main list and search screens.", List.of(
                    heading("KEYBOARD"),
                    text("Ctrl+F - focus the primary search/filter field on Search, Diagnostics, Dependency Graph, Changes and Runtime."),
                    text("Up / Down - move the highlighted row in the main list, including directly after typing in the search field."),
                    text("Enter - open/inspect the highlighted result where the screen has a primary open action."),
                    text("Esc - return to the previous MelvaVo screen."),
                    text("Mouse wheel - scroll paginated MelvaVo lists/text one row or line at a time. Prev/Next still jumps by a full page."),
                    heading("SELECTION"),
                    text("The current category, graph mode, fix filter and highlighted list row use a persistent blue selected state."),
                    text("Returning with Back keeps the existing screen object, so search text, filters, page and selection are preserved where supported."),
                    muted("Click/tap remains fully supported. Keyboard shortcuts are optional and never required to use MelvaVo."),
                    heading("QUICK TIP"),
                    accent("Use Ctrl+F -> type -> Down -> Enter for fast Search/Diagnostics navigation without reaching for the mouse."))),

            new Topic("Search", "Search Center", "Find a mod or object first, then jump directly to its diagnostics, fixes or graph.", List.of(
                    heading("HOW TO SEARCH"),
                    text("Choose a category: All, Mods, Items, Blocks, Recipes, Tags, Resources, Diagnostics, Loot or Worldgen."),
                    text("Leave the search field empty to browse the selected category. Type text to filter by ID, name, provider or other indexed fields."),
                    text("Useful prefixes: mod:, item:, block:, recipe:, tag:, resource:, loot:, worldgen:, diag:. A leading # searches tags."),
                    text("Examples: mod:create, #c:ingots/copper, recipe:railways:, resource:data/railways, diag:missing."),
                    heading("SELECTED PANEL"),
                    text("Click a result. The right panel shows its ID, type, provider and a short summary from the current snapshot."),
                    text("Open - opens the detailed inspector (or WHY for a diagnostic)."),
                    text("WHY - explains the selected diagnostic/mod/object using available evidence and graph context."),
                    text("Findings - opens Diagnostics already filtered to the related mod when possible."),
                    text("Fixes - opens related fix entries; for a diagnostic it can jump directly to Fix Preview."),
                    text("Graph - opens the dependency graph for the related mod. Copy copies the selected ID."),
                    safe("Overview counters such as Mods, Recipes, Tags, Resources, Registry, Loot and Worldgen are shortcuts into Search."),
                    muted("Search uses the latest local scan. It is not an Internet search and it cannot show content that was not indexed in that snapshot."),
                    muted("On very large packs, typing is briefly debounced so MelvaVo does not rescan tens of thousands of objects for every single keystroke. Results are capped to the most relevant window; narrow the scope/query for faster inspection."))),

            new Topic("Diagnostics", "Diagnostics", "Filter findings, understand their priority, then open WHY for evidence.", List.of(
                    heading("WHAT THE LIST MEANS"),
                    text("Each row has two different signals: MelvaVo Priority and source Signal severity."),
                    text("Priority answers: 'What should I investigate first?' HIGH is usually more actionable than MEDIUM/LOW/INFO."),
                    text("Signal answers: 'How severe was the original event?' Typical values are ERROR, WARNING and INFO."),
                    warn("Priority and Signal are intentionally different. A loud log ERROR can be low-priority noise, while a quieter repeated issue can deserve more attention."),
                    heading("FILTERING"),
                    text("Use the text box to filter by title, ID, related mod, category, operation or subject."),
                    text("Priority filters the triage level. Signal filters the original severity. INFO findings are hidden by default and can be shown with the INFO toggle."),
                    text("Opening Diagnostics from Search may add a related-mod filter. Clear that filter when you want to return to the full list."),
                    safe("The CRITICAL / ERROR / WARNING / INFO rows on Overview are shortcuts into Diagnostics with that Signal filter already selected."),
                    heading("BEFORE ACTING"),
                    text("Open the finding. WHY shows the available evidence, related actors/objects and explanation."),
                    warn("A diagnostic is evidence for investigation, not automatic proof that one mod is 'at fault'. Attribution can be partial or uncertain."),
                    text("After any pack/config/datapack change, Scan again before checking whether the finding is resolved."))),

            new Topic("WHY", "WHY and inspectors", "Understand a finding or object before changing anything.", List.of(
                    heading("WHY"),
                    text("WHY explains why MelvaVo surfaced the selected diagnostic, mod or object."),
                    text("Look for: the affected subject, evidence, related actors/providers, occurrences, graph context and the suggested next step."),
                    text("If attribution is uncertain, treat the listed mod/provider as context rather than a confirmed cause."),
                    heading("MOD INSPECTOR"),
                    text("Use Overview for identity/version and pack counts, Dependencies for required/optional links and dependents, Content for owned/indexed objects, Findings for related diagnostics, and Runtime for associated log events."),
                    text("Search, Graph, Simulate, Findings and WHY are available directly from the top action row so you do not need to return to Overview between investigation steps."),
                    heading("OBJECT INSPECTOR"),
                    text("Overview shows type/provider and relation counts. Relations lists incoming/outgoing graph edges. Source reads type-specific snapshot data for registry objects, recipes, tags, resources, loot and worldgen when available."),
                    text("Findings lists diagnostics matched to the object/provider. Provider opens the supplying mod's inspector when MelvaVo knows it."),
                    muted("Not every runtime-only relationship can be known from static data. Scripts, reflection, quests and custom code can create links that are not represented in the graph."),
                    safe("Inspectors and WHY are read-only."))),

            new Topic("Fixes", "Fixes and safety", "Separate generated-layer fixes from manual guidance before changing anything.", List.of(
                    heading("FIX LIST"),
                    text("Actionable shows SAFE/CONDITIONAL plans that MelvaVo can validate or stage in its generated compatibility layer."),
                    text("Conditional shows plans that still need a provider/canonical choice or another condition."),
                    text("Manual shows guidance-only findings where you must change mods, config or content yourself."),
                    warn("A diagnostic appearing in Fixes does not mean MelvaVo can repair it automatically."),
                    heading("SAFETY LEVELS"),
                    text("SAFE - a concrete narrow fix path passed the supported generated-layer requirements."),
                    text("CONDITIONAL - the idea is supported, but a required choice/condition is not resolved yet."),
                    text("MANUAL - MelvaVo can explain the next step but will not perform the external change."),
                    heading("FIX PREVIEW"),
                    safe("Validate - read-only checks of the current plan, storage paths and the selected provider/canonical recipe."),
                    safe("Repeated Stage/Apply SAFE clicks are idempotent: if the exact staged/applied state already exists, MelvaVo reuses it and does not create another history entry or reload."),
                    safe("Alternative choices for the same diagnostic are mutually exclusive. Selecting another canonical/provider choice replaces the previous staged/applied alternative; Fix History marks the older choice SUPERSEDED instead of showing two active fixes."),
                    safe("Stage - appears as an available action only for stageable SAFE/CONDITIONAL plans. It writes inactive generated data for review."),
                    text("Manual only - the plan is guidance; no Stage operation exists."),
                    heading("RECIPE DUPLICATES"),
                    text("For Equivalent duplicate recipes, use the arrows in Fix Preview to choose the recipe ID that should be treated as canonical for reviewed staging."),
                    text("MelvaVo re-checks recipe type, serializer, inputs, output and load conditions. Every candidate source JSON must also be re-readable and SHA-256 verified before the duplicate-disable patch can be staged for review."),
                    warn("Equivalent content does not make different recipe IDs identity-equivalent. Advancements, quests, scripts or integrations may reference those IDs, so this path remains CONDITIONAL and staging-only even after source verification."),
                    heading("AFTER APPLY SAFE: RELOAD -> RESCAN -> CHANGES"),
                    text("Reload means Minecraft reloads server datapacks so an applied SAFE generated datapack override becomes live. It is not another MelvaVo Scan."),
                    text("Wait until the Reloading status clears before checking the result. Scanning too early can still see the pre-reload RecipeManager."),
                    safe("MelvaVo allows only one datapack reload at a time. If another SAFE fix is applied while reload is still running, it queues one follow-up reload that includes all fixes written during the first reload."),
                    text("After a SAFE resource override is applied and the reload finishes, use Rescan so Diagnostics and Changes reflect the new live state."),
                    text("Changes compares the latest completed Scan with a persistent saved baseline. After Verify succeeds, open Overview > Changes to see all current Added/Removed/Changed differences that still exist relative to that baseline."),
                    warn("Recipe conflicts and equivalent duplicate recipes do not get Active SAFE Apply automatically. Recipe IDs are public identities and may be referenced outside the recipe contents themselves."),
                    text("For input conflicts with different outputs, Fix Preview shows the real recipe candidates. You may choose a reviewed canonical preference and Stage it as inactive metadata; MelvaVo does not disable any recipe from this signal alone."),
                    heading("RESOURCE OVERRIDES"),
                    text("For resolvable resource overrides, Fix Preview lists the actual provider candidates instead of asking you to type an arbitrary mod ID."),
                    text("When MelvaVo has a strong enough signal, it preselects a suggested provider. For SERVER_DATA it prefers the uniquely effective live provider when known. The suggestion is never applied automatically; external datapacks, vanilla/built-in data and mod providers may become eligible for SAFE Apply only after their exact source bytes match the Scan."),
                    warn("When several providers compete and no reliable winner can be inferred, MelvaVo leaves the provider unselected instead of guessing. Client assets remain staging-only because automatic client resource-pack distribution/reload is not supported."),
                    heading("DUPLICATE MATERIALS"),
                    text("Potential duplicate material findings can now expose their item candidates in Fix Preview so you can record which item should be treated as canonical for the modpack."),
                    text("Stage stores that reviewed canonical-material preference in inactive fix history. It does not rewrite recipes, machine rules, item IDs or original mod JARs."),
                    warn("No SAFE Apply is intentional for generic material-duplicate findings: choosing one provider's item as canonical is a gameplay/modpack policy decision and cannot be proven behavior-preserving from the duplicate-material signal alone."),
                    warn("Apply SAFE is shown as an active action only after a provider/canonical choice resolves to a validated SAFE path and fixes.applyEnabled=true."),
                    text("If the choice is not SAFE, the button says No SAFE Apply / Apply blocked instead of pretending the fix is applicable."),
                    text("MelvaVo never edits original mod JAR files. Supported active fixes use generated compatibility data."),
                    heading("AFTER APPLY / ROLLBACK"),
                    text("History records staged/applied operations and offers rollback when safety checks allow it."),
                    safe("Rollback verifies that the current generated state still matches the selected history entry, verifies the stored backup hash before restore, restores it, then verifies the restored hash again. If newer generated changes are active, History shows Blocked instead of letting an older rollback overwrite them."),
                    text("After an APPLIED rollback, wait for the Minecraft datapack reload to finish. History keeps Rescan disabled while reload is active; the verification rescan then reports Static and Runtime/live separately."),
                    text("Static findings are the important count when checking a fix or rollback. Runtime/live uses a rolling recent-log/crash/performance window, so its count can legitimately differ from what you saw before the fix."),
                    safe("After Apply or Rollback, wait for any scheduled Minecraft data reload to finish, then use Rescan so diagnostics are rebuilt from the effective live state."),
                    warn("If a finding requires installing/removing/updating a mod or changing its own config, that remains a manual user action."))),

            new Topic("Graph/Sim", "Graph and Simulation", "Explore mod relationships and preview removal impact without changing the pack.", List.of(
                    heading("DEPENDENCY GRAPH"),
                    text("Use the search box to find a loaded mod by ID or display name. The left panel keeps the mod list; the right panel shows relationships for the selected mod."),
                    text("Dependencies shows required dependencies. Dependents shows mods that depend on the selected mod. Optional shows optional links in either direction. All combines all dependency links."),
                    text("A ! marker means the related mod currently has one or more diagnostics. Click a relationship to make that mod the new selection."),
                    text("Inspect opens mod details, Findings opens Diagnostics filtered to the selected mod, and Simulate opens the read-only removal-impact simulator."),
                    text("Use Graph from Search when you already have a related mod selected."),
                    muted("The graph is based on data MelvaVo can observe/index. It is not a guarantee that every runtime-only relationship is known."),
                    heading("SIMULATION - WHAT IT DOES"),
                    text("Simulation currently models one scenario: removing a loaded mod from the pack."),
                    text("Choose a mod ID directly or use Browse/Search. Search results and Mod Inspector can also open Simulation with the related mod already selected."),
                    text("Click the Mod ID field to open a compact list of loaded mods. Typing filters that list; scroll the dropdown with the mouse wheel, click a row or use Up/Down + Tab/Enter to choose a real loaded mod ID."),
                    text("Run Simulate Remove. The left panel gives the estimated impact level and headline counts; the right panel lets you inspect the details by category."),
                    heading("SIMULATION TABS"),
                    text("Overview - impact level, affected mods, required/optional dependents, external references, related diagnostics and graph impact."),
                    text("Dependents - required/optional dependent mods plus other affected providers."),
                    text("Owned - content supplied by the selected mod that would disappear from the model: registry entries, recipes, tags, resources, loot and worldgen."),
                    text("External - recipes, loot and worldgen from other mods that reference content owned by the selected mod."),
                    text("Findings - diagnostics currently associated with the selected mod/content. Notes - important limitations of the estimate."),
                    heading("IMPACT LEVEL"),
                    text("BLOCKING - at least one required dependent mod would lose a declared dependency."),
                    text("HIGH - known external content references or a broad set of affected provider mods require review."),
                    text("MODERATE - optional dependencies, related diagnostics or provider relationships need review."),
                    text("LOW - no required dependents or known external content references were found in the current snapshot."),
                    warn("LOW does not mean 'guaranteed safe to remove'. Scripts, reflection, quests and custom runtime integrations may not be represented in the snapshot."),
                    heading("QUICK ACTIONS"),
                    text("Inspect Mod opens the selected mod details. Graph opens its dependency graph. Findings opens Diagnostics filtered to that mod."),
                    safe("Simulation is read-only. It does not unload/delete a mod, edit JARs/configs/datapacks, reload the game or change world data."))),

            new Topic("Runtime", "Runtime and Changes", "Use grouped runtime evidence for live problems, and a filtered diff browser for pack changes.", List.of(
                    heading("RUNTIME"),
                    text("Refresh reads recent local log/crash evidence and updates runtime/performance summaries."),
                    text("Equivalent runtime messages are grouped. Occurrences shows how many matching events were seen; First seen / Last seen show the observed time range when timestamps are available."),
                    text("Signal filters ERROR / WARNING / INFO groups. The search field filters category, source, message and likely related mods."),
                    text("Select a runtime group to see details. The right detail panel wraps long messages and scrolls independently with the mouse wheel. Search opens the likely mod in Search; Findings opens Diagnostics filtered to that mod when attribution is available."),
                    warn("A likely mod is context from the runtime evidence, not automatic proof of root cause."),
                    warn("On a dedicated server, the local Runtime screen is not the authoritative server runtime state. Use Server API / Runtime."),
                    heading("CHANGES"),
                    text("Changes compares BASELINE = the persistent saved reference snapshot with CURRENT = the latest completed Scan. A later change no longer replaces an earlier difference that is still active."),
                    text("Reload and Scan are different steps: Minecraft reload changes live datapacks/recipes; Scan records that live state. Changes can only show the effect after the post-reload Scan or Verify finishes."),
                    text("Use Type and Category filters plus search to narrow the diff. Select a row to see the full key, meaning and related mod; the right detail panel scrolls independently for long values."),
                    text("Inspect/Search jumps to the selected mod/object. Findings opens diagnostics for the related mod when that relationship is available."),
                    text("MelvaVo-generated datapack/resource-pack files are treated as internal implementation detail and are not shown as ordinary resource changes. Their real gameplay effects, such as recipes becoming disabled by a SAFE fix, can still appear as effective recipe/tag/content changes."),
                    muted("If no comparison baseline exists yet, run Scan once, then run Scan again after a modpack change, datapack reload or applied generated fix. Repeated identical scans keep the last meaningful baseline instead of erasing it."),
                    heading("INTEGRATIONS"),
                    text("Shows optional MelvaVo integrations that were detected. This is mainly useful for pack authors and troubleshooting integrations."))),

            new Topic("Reports", "Reports", "Generate an offline copy and know exactly where MelvaVo saved it.", List.of(
                    heading("WHAT REPORT CREATES"),
                    text("The Report button on Overview exports both HTML and JSON from the current completed Scan. Report does not run a hidden extra scan."),
                    text("HTML is the human-readable report. JSON is the structured form for tools, debugging and deeper inspection."),
                    heading("WHERE IT IS SAVED"),
                    text("Default folder: <Minecraft game folder>/melvavo/reports."),
                    text("If you launch Minecraft through a modpack launcher, 'Minecraft game folder' means that specific instance folder, not necessarily your global .minecraft folder."),
                    safe("After generating a report, MelvaVo opens a Report screen with the exact absolute folder, file names, file sizes and report/snapshot summary."),
                    text("Open Folder opens the report directory. Open HTML launches the human-readable report. Copy Folder / Copy HTML / Copy JSON copy exact paths, and Findings jumps back into the same Diagnostics data."),
                    text("HTML uses the same Priority, Signal, Current/Historical, Affected targets and Fix availability concepts as the in-game GUI."),
                    text("The chat commands /melvavo report html and /melvavo report json also print the exact folder and full file path."),
                    heading("CUSTOM LOCATION"),
                    text("The relative report folder is configured by report.directory in MelvaVo settings."),
                    text("Default report.directory value: melvavo/reports."),
                    warn("Changing report.directory affects future reports. Existing report files are not moved automatically."))),

            new Topic("Settings", "Settings", "Change common MelvaVo options without manually editing the loader-specific config for everyday use.", List.of(
                    heading("WHERE SETTINGS LIVE"),
                    text("MelvaVo settings are stored under config/melvavo in the current Minecraft instance: Fabric uses common.json; NeoForge uses common.toml."),
                    text("The Settings screen edits the active loader-specific MelvaVo config and saves it through the installed config backend."),
                    heading("CATEGORIES"),
                    text("General - cache, version tracking and optional integrations. Scans are manual and run only when you press Scan or use the scan command. In-world/server scans bypass the snapshot cache so live recipes/resources are read after reloads."),
                    text("Scan - registries, recipes, tags, resources, loot, worldgen and source file names. Overview reports static and runtime/live finding counts separately; runtime/live uses a rolling recent-log window and can change between scans even when static content is unchanged."),
                    text("Reports - report directory, history and HTML/JSON detail limits. Report export is explicit/manual."),
                    text("Fixes - fix engine, staging, SAFE Apply opt-in and generated compatibility-layer paths."),
                    text("Runtime - runtime/crash/performance analysis and event grouping."),
                    text("Advanced - Server API permissions, custom rules and Developer mode."),
                    heading("SAVE / DEFAULTS"),
                    text("Changes stay pending until Save is pressed. Defaults resets only the current category, then Save writes it."),
                    text("Config Folder opens the current instance's config/melvavo folder. Developer opens the advanced developer screen."),
                    safe("Most options do not require a game restart; the row tells you whether the change applies immediately or on the next scan/report/refresh."),
                    warn("SAFE Apply remains disabled by default. Enabling it exposes MelvaVo's narrow active write path for fully validated SAFE generated datapack plans."),
                    warn("When connected to a dedicated server, this screen edits the local instance config. Server behavior must be changed on the server's own MelvaVo config."))),

            new Topic("Errors", "Troubleshooting", "What common failure messages mean and what MelvaVo does safely afterward.", List.of(
                    heading("SCAN / CACHE"),
                    text("If the snapshot cache is unreadable, MelvaVo quarantines or removes that cache file and performs a fresh scan instead of repeatedly failing on it."),
                    text("A failed fresh scan keeps the previous in-memory snapshot available until a later scan succeeds; do not treat it as the new pack state."),
                    heading("REPORTS"),
                    text("Reports are written through temporary files first. A failed export does not intentionally publish a half-written .html/.json file under the final report name."),
                    text("If report retention cannot delete an old file, the newly generated report still succeeds; cleanup can be retried later."),
                    heading("SETTINGS"),
                    text("Save validates all pending values and checks that the local config folder is writable before committing them."),
                    text("If saving fails, MelvaVo restores the previous runtime config values and leaves an error message instead of pretending the change was saved."),
                    heading("SERVER API"),
                    text("A Server API request times out after 10 seconds when no MelvaVo response arrives."),
                    warn("Timeout can mean the server mod is missing, networking is disabled, the connection failed, or the client/server MelvaVo network protocol is incompatible."),
                    text("permission_denied means the server received the request but your current server access level does not allow that request type."),
                    safe("Timeout/error handling is read-only. It does not modify the local snapshot or server state."))),

            new Topic("Server", "Server API", "Request the server's MelvaVo data when local client data is not enough.", List.of(
                    heading("WHEN TO USE IT"),
                    text("Use Server API on a dedicated server when you need the server's snapshot, diagnostics, graph or runtime state rather than only the local client view."),
                    heading("HOW IT WORKS"),
                    text("Choose the request type. Depending on the request, the text field is a search query, object ID or graph node ID."),
                    text("Server result pages are paginated. < Srv / Srv > changes the server page; < Line / Line > scrolls through lines already received for the current page."),
                    text("Overview is lightweight. Search, Diagnostics, Object, Graph and Runtime can return more detailed server data."),
                    text("After Overview responds, the screen reads the server access level and allowed request types. Disallowed request buttons are disabled instead of repeatedly sending requests that will be denied."),
                    text("The Overview response also reports the server MelvaVo version and network protocol so mismatched installations are easier to diagnose."),
                    safe("In a local singleplayer world, the world owner automatically has full MelvaVo access even when cheats are disabled."),
                    warn("If that world is opened to LAN, only the owner receives the automatic access. Joined players still use normal server permissions."),
                    warn("On a dedicated server, detailed requests require operator permission unless the server explicitly allows that request type. Normal-player Search never includes diagnostic results."),
                    muted("Diagnostics use smaller transport pages because evidence-rich results can be much larger than overview/search data. Request metadata and payload strings are bounded before processing."))),

            new Topic("Terms", "Terms and labels", "A quick glossary for the words used throughout MelvaVo.", List.of(
                    heading("COMMON TERMS"),
                    text("Snapshot - the scanned picture of the currently loaded pack: mods, registries, recipes, tags, resources, loot, worldgen and related metadata."),
                    text("Diagnostic - a finding produced from scan/runtime evidence that may deserve investigation."),
                    text("Priority - MelvaVo's triage order: what to investigate first."),
                    text("Signal / Severity - severity of the original source event, such as ERROR, WARNING or INFO."),
                    text("Provider - the mod/source that supplies the selected object/resource when MelvaVo can determine it."),
                    text("Actor - a mod/object participating in a diagnostic. Actor does not automatically mean root cause."),
                    text("Attribution - how confidently MelvaVo can associate the finding with specific actors/providers."),
                    text("Affected target - an object/resource/runtime target observed as impacted by repeated occurrences."),
                    text("WHY - the explanation view for evidence and context."),
                    text("SAFE - a narrow fix path MelvaVo knows how to validate/apply through generated compatibility data."),
                    text("Stage - prepare generated fix data without activating it."),
                    text("Report - an offline HTML/JSON representation of the analysis; it does not modify the pack."))),

            new Topic("Commands", "Chat commands", "Use commands when chat is faster than navigating the GUI.", List.of(
                    heading("COMMON"),
                    text("/melvavo or /melvavo help - command overview."),
                    text("/melvavo scan - scan the pack and refresh diagnostics."),
                    text("/melvavo status - latest snapshot/status summary."),
                    text("/melvavo report html|json - write a report and print its exact save path."),
                    text("/melvavo why <target> - explain a diagnostic, mod or object."),
                    heading("ANALYSIS"),
                    text("/melvavo runtime status|refresh - inspect or refresh runtime evidence."),
                    text("/melvavo diff - current cumulative changes since the saved baseline."),
                    text("/melvavo version-impact - changed mods and diagnostic impact between snapshots."),
                    safe("/melvavo simulate remove <mod> - read-only removal impact simulation."),
                    heading("FIXES"),
                    text("/melvavo fix list|preview|history - inspect the fix workflow."),
                    text("/melvavo fix validate <id> [choice] - validate the base plan, or validate a concrete provider/recipe/material choice."),
                    text("/melvavo fix stage <id> [choice] - stage the resolved choice when the plan requires one."),
                    text("/melvavo fix resolve <id> <choice> - preview and validate a concrete choice without staging it."),
                    warn("/melvavo fix apply <id> <choice> - active SAFE apply path; config/validation requirements still apply."),
                    safe("Singleplayer world owner: full MelvaVo command access automatically; cheats/OP are not required."),
                    muted("Dedicated server and LAN guests: server commands remain permission-aware and some actions require operator rights."))),

            new Topic("Advanced", "Advanced / files", "Details mainly useful for pack authors and troubleshooting MelvaVo itself.", List.of(
                    heading("DEVELOPER MODE"),
                    text("Developer tools are disabled by default and are intended for pack authors/testing, not normal diagnosis."),
                    text("Developer mode can be enabled in Settings > Advanced or by setting developer.enabled=true in the MelvaVo config."),
                    heading("CUSTOM RULES"),
                    text("Custom rules live in config/melvavo/custom-rules and can change preferences, ignores and selected diagnostic behavior."),
                    heading("FILES"),
                    text("Reports: <Minecraft game folder>/melvavo/reports by default; report.directory can change this."),
                    text("Generated compatibility data/staging: melvavo/generated"),
                    text("Fix history: melvavo/history"),
                    text("Fix backups: melvavo/backups"),
                    safe("Normal release defaults keep developer.enabled=false and fixes.applyEnabled=false.")))
    );
    /**
     * Holds only the grid buttons, in TOPICS order, so list position i matches topic index i in
     * updateButtons. It stays empty in the compact layout, where the < Topic / Topic > buttons are
     * not tracked.
     */
    private final List<class_4185> topicButtons = new ArrayList<>();
    /**
     * Wrapped lines of the current topic, replaced as a whole by rebuildLines. Before the first
     * build it is empty, so size() is 0 and both paging checks in updateButtons come out false.
     */
    private List<RenderedLine> lines = List.of();
    /**
     * Index into TOPICS of the topic on screen. It starts at 0, the Start topic, and changes only
     * through selectTopic and changeTopic.
     */
    private int topicIndex;
    /**
     * Index in lines of the first visible line. Paging moves it by pageSize and the mouse wheel
     * moves it through scrollOffset. updateButtons passes every new value through clampOffset with
     * the current line count and page size.
     */
    private int offset;
    /**
     * Lines per page. It starts at 1 so paging has a non-zero step before method_25426 measures
     * the body, and the measurement in method_25426 never sets it below 1.
     */
    private int pageSize = 1;
    /**
     * Y coordinate where the body card starts, just below the topic controls. The value 96 only
     * applies until method_25426 derives it from the chosen layout.
     */
    private int bodyTop = 96;
    /**
     * Footer paging buttons. They are null until method_25426 creates them, which is why
     * updateButtons checks them before use.
     */
    private class_4185 prevButton;
    private class_4185 nextButton;

    /**
     * Passes a translated title and the screen to return to. All layout is deferred to
     * method_25426, which runs once the screen size is known.
     */
    public HelpScreen(class_437 parent) {
        super(MelvaVoTranslations.component("MelvaVo / Help"), parent);
    }

    /**
     * Rebuilds every widget for the current size and derives bodyTop and pageSize from the layout,
     * then re-wraps the current topic and refreshes button states. Because topicIndex and offset
     * are kept across calls, a resize leaves the same topic open. The old offset is then clamped
     * into the new line count, which changes whenever the wrap width changes.
     */
    @Override
    protected void method_25426() {
        // Cleared first because method_25426 can run again. Stale buttons would otherwise stay in
        // the highlight loop of updateButtons beside the new ones.
        this.topicButtons.clear();
        // Horizontal spacing between adjacent buttons. It is used both for the compact half-width
        // split and for the grid cells.
        int gap = 4;
        int left = this.workspaceLeft();
        int top = this.contentTop();
        // Chooses the compact layout when the height is compact or the workspace is under 300
        // pixels wide. A full-height workspace exactly 300 wide still gets the grid.
        boolean compactTopics = this.compactHeight() || this.workspaceWidth() < 300;
        if (compactTopics) {
            // Each nav button takes half the width left after the gap, held between 62 and 82.
            // Width 250 gives (250-4)/2 = 123, capped to 82, and width 100 gives 48, raised to 62.
            int navWidth = Math.min(82, Math.max(62, (this.workspaceWidth() - gap) / 2));
            // Steps backward. From Start (index 0) it wraps to the last topic through
            // changeTopic's floorMod.
            this.addButton(left, top, navWidth, "< Topic", () -> this.changeTopic(-1));
            // Placed flush with the right edge so that its right side lines up with the workspace.
            this.addButton(this.workspaceRight() - navWidth, top, navWidth, "Topic >", () -> this.changeTopic(1));
            // Body starts 27 pixels below the content top, leaving room for the single row of nav
            // buttons.
            bodyTop = top + 27;
        } else {
            // At most 5 columns, each aimed at 78 pixels with 4-pixel gaps. responsiveColumns
            // picks the count for the available width.
            int columns = this.responsiveColumns(5, 78, gap);
            // Ceiling division. Fifteen topics in 5 columns give (15+4)/5 = 3 full rows, while 4
            // columns give 18/4 = 4 rows, with 3 buttons in the last one.
            int rows = (TOPICS.size() + columns - 1) / columns;
            int gridWidth = this.workspaceWidth();
            // Splits the width left after the gaps evenly, with a floor of 42. Width 400 with 5
            // columns gives (400-16)/5 = 76, and integer division leaves the remaining pixels
            // unused at the right.
            int cell = Math.max(42, (gridWidth - gap * (columns - 1)) / columns);
            for (int i = 0; i < TOPICS.size(); i++) {
                // Copy of the loop counter for the lambda, which can capture only an effectively
                // final local.
                int index = i;
                int col = i % columns;
                int row = i / columns;
                // Row-major placement with a 22-pixel row pitch. With 5 columns, index 6
                // (Graph/Sim) lands at column 1, row 1, that is at left + 80 and top + 22.
                class_4185 button = this.addButton(left + col * (cell + gap), top + row * 22, cell, TOPICS.get(i).label(), () -> this.selectTopic(index));
                this.topicButtons.add(button);
            }
            // Body starts 7 pixels below the last grid row, so 3 rows put it at top + 73.
            bodyTop = top + rows * 22 + 7;
        }
        // Guarantees at least 13 pixels of body even when contentBottom lies above bodyTop, so the
        // page-size formula never works from a negative height.
        int bodyBottom = Math.max(bodyTop + 13, this.contentBottom());
        pageSize = Math.max(1, (bodyBottom - bodyTop - 48) / 12);
        // Prev and Next sit side by side on the footer row, each 62 wide, the second starting 68
        // in for a 6-pixel gap.
        prevButton = this.addButton(this.workspaceLeft(), this.footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = this.addButton(this.workspaceLeft() + 68, this.footerButtonY(), 62, "Next >", this::nextPage);
        this.addBackButton();
        // Must run after pageSize is set, since rebuildLines clamps the kept offset with it.
        // updateButtons then needs the Prev and Next buttons created just above.
        rebuildLines();
        // Applies the selected state to the freshly created grid buttons. Without this call no
        // grid button would show which topic is open after a rebuild.
        updateButtons();
    }

    /**
     * Target of the grid buttons. It clamps rather than wraps, so an out-of-range index opens the
     * first or last topic.
     */
    private void selectTopic(int index) {
        this.topicIndex = Math.max(0, Math.min(index, TOPICS.size() - 1));
        // Reset before rebuilding so the new topic opens at its first line instead of at the
        // previous topic's scroll position.
        this.offset = 0;
        rebuildLines();
        updateButtons();
    }

    /**
     * Target of the compact < Topic / Topic > buttons. It moves by delta and wraps at both ends,
     * so the reader can cycle through all topics with one button.
     */
    private void changeTopic(int delta) {
        // floorMod keeps the index non-negative. Index 0 with delta -1 gives floorMod(-1, 15) =
        // 14, and index 14 with delta 1 gives 0.
        this.topicIndex = Math.floorMod(this.topicIndex + delta, TOPICS.size());
        this.offset = 0;
        rebuildLines();
        updateButtons();
    }

    /**
     * Re-wraps every entry of the current topic to the body width and flattens the pieces into one
     * list. Each piece keeps its entry's color, so a wrapped warning stays in the warning color on
     * every continuation line. The result depends on workspaceWidth, so it must run again after a
     * resize as well as after a topic change.
     */
    private void rebuildLines() {
        // Reads topicIndex directly. Every caller sets or keeps it inside the list bounds through
        // clamping or floorMod.
        Topic topic = TOPICS.get(topicIndex);
        ArrayList<RenderedLine> out = new ArrayList<>();
        // Text starts 14 pixels inside the card's left edge, so subtracting 28 leaves the same
        // margin on the right: width 400 gives 372. The floor of 40 keeps a very narrow workspace
        // wrapping into short but non-empty pieces.
        int maxWidth = Math.max(40, this.workspaceWidth() - 28);
        for (Entry entry : topic.entries()) {
            // Each entry passes through MelvaVoTranslations.component before method_1728 splits it
            // for maxWidth, so the wrapped width is measured on the translated text. One long
            // entry can become several lines.
            List<class_5481> wrapped = this.field_22793.method_1728(MelvaVoTranslations.component(entry.text()), maxWidth);
            // The entry's color is copied onto each piece, because after flattening a line no
            // longer knows which entry it came from.
            for (class_5481 part : wrapped) out.add(new RenderedLine(part, entry.color()));
        }
        // Stored as an unmodifiable copy, so later reads in render and the paging methods all see
        // one fixed line list until the next rebuild.
        this.lines = List.copyOf(out);
        // A new topic or a narrower width can yield fewer lines than before, so the kept offset is
        // clamped against the new size before anything reads it.
        this.offset = clampOffset(this.offset, lines.size(), pageSize);
    }

    /**
     * Steps one page back and stops at 0: offset 10 with pageSize 16 becomes 0 rather than -6.
     */
    private void previousPage() {
        this.offset = Math.max(0, this.offset - this.pageSize);
        updateButtons();
    }

    /**
     * Steps one page forward. With offset 16 and pageSize 16 it asks for 32, which clampOffset
     * then bounds by the line count and page size, so repeated clicks cannot run past the end.
     */
    private void nextPage() {
        this.offset = clampOffset(this.offset + this.pageSize, lines.size(), pageSize);
        updateButtons();
    }

    /**
     * Mouse-wheel hook. It moves the offset as scrollOffset decides for the direction, line count
     * and page size. It returns true only when the offset actually changed, so a wheel turn that
     * scrollOffset leaves unchanged reports false.
     */
    @Override
    protected boolean scrollContent(int direction) {
        // Saved before the move so the return value can tell whether the scroll had any effect.
        int previous = offset;
        offset = scrollOffset(offset, lines.size(), pageSize, direction);
        // Called even when nothing moved. It re-clamps the offset and refreshes the Prev/Next
        // flags, which is harmless when they are unchanged.
        updateButtons();
        return previous != offset;
    }

    /**
     * Shared state refresh that runs after every change of topic, page, scroll or layout. It
     * re-clamps the offset, sets the Prev/Next flags from the current position and marks which
     * grid button is selected.
     */
    private void updateButtons() {
        // Clamped here as well because previousPage and scrollContent set the offset without
        // calling clampOffset themselves.
        this.offset = clampOffset(this.offset, lines.size(), pageSize);
        // field_22763 on Prev is true only when earlier lines exist, that is when the offset is
        // above 0.
        if (prevButton != null) prevButton.field_22763 = offset > 0;
        // True only while some line lies beyond the current page. With offset 32, pageSize 16 and
        // 40 lines, 48 < 40 is false, so Next turns off on the last page.
        if (nextButton != null) nextButton.field_22763 = offset + pageSize < lines.size();
        // Index-based loop so each button's position can be compared with topicIndex. In the
        // compact layout the list is empty and the loop does nothing.
        for (int i = 0; i < topicButtons.size(); i++) {
            class_4185 button = topicButtons.get(i);
            // Each grid button is set true on every pass. Only the one at topicIndex then gets the
            // selected state, and any previously selected button is switched off by the same loop.
            button.field_22763 = true;
            this.setSelected(button, i == this.topicIndex);
        }
    }

    /**
     * Draws back to front: background and footer, the body card, the topic title and summary, the
     * visible slice of wrapped lines, the footer counter, and last the base-class pass.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.drawBackground(graphics);
        this.drawFooter(graphics);
        int left = this.workspaceLeft();
        int right = this.workspaceRight();
        // Keeps the card at least 24 pixels tall even when contentBottom is above bodyTop. The
        // line loop below also stops at this bottom, which is computed independently of the
        // bodyBottom used for pageSize.
        int bottom = Math.max(bodyTop + 24, this.contentBottom());
        this.drawCard(graphics, left, bodyTop, right, bottom, PANEL);
        // Uses the same topicIndex as rebuildLines, so the title and summary match the lines
        // currently in the list.
        Topic topic = TOPICS.get(topicIndex);
        this.drawSectionTitle(graphics, topic.title(), left + 12, bodyTop + 10);
        // The summary is cut to a single line by fit at the card width minus 24 and drawn 23
        // pixels below bodyTop, under the title at +10. Unlike entries, it is never wrapped.
        graphics.method_51433(this.field_22793, this.fit(topic.summary(), Math.max(40, this.workspaceWidth() - 24)), left + 12, bodyTop + 23, MUTED, false);
        // The first body line sits 42 pixels below bodyTop, which is the top part of the 48-pixel
        // reserve used to compute pageSize.
        int y = bodyTop + 42;
        // Capped by the list length, so a last page shorter than pageSize draws only the lines
        // that remain.
        int end = Math.min(this.lines.size(), this.offset + this.pageSize);
        // Two limits apply: the page end and the card bottom. Lines step 12 pixels and a line is
        // drawn only while y + 9 stays above the bottom. With bodyTop 100 and bottom 340 the last
        // drawn y is 322 (331 < 340), the 16th line, which matches a pageSize of 16.
        for (int i = this.offset; i < end && y + 9 < bottom; i++, y += 12) {
            RenderedLine line = this.lines.get(i);
            // Drawn at left + 14, the indent that the 28-pixel margin in rebuildLines allows for,
            // in the color stored with the piece.
            graphics.method_51430(this.field_22793, line.text(), left + 14, y, line.color(), false);
        }
        // Footer shows the 1-based topic number over the topic count, then pageLabel's text for
        // the current offset. The third topic starts with 3/15.
        this.drawFooterInfo(graphics, (topicIndex + 1) + "/" + TOPICS.size() + " · " + pageLabel(this.offset, this.lines.size(), this.pageSize));
        // The base-class render runs last, so whatever it draws, such as the widgets added in
        // method_25426, appears on top of the card.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Section headings use ACCENT, the same color accent gives, so a heading and an accent line
     * look alike. Headings are not drawn in a larger font or with extra spacing.
     */
    private static Entry heading(String text) {
        return new Entry(text, ACCENT);
    }

    /**
     * Ordinary body text in TEXT, the entry kind most of the content uses.
     */
    private static Entry text(String text) {
        return new Entry(text, TEXT);
    }

    /**
     * Caveats and limits in MUTED, the same color as the summary line under each title.
     */
    private static Entry muted(String text) {
        return new Entry(text, MUTED);
    }

    /**
     * SUCCESS color. The content uses it for read-only statements and guarantees.
     */
    private static Entry safe(String text) {
        return new Entry(text, SUCCESS);
    }

    /**
     * WARNING color. The content uses it for cautions the reader should not miss.
     */
    private static Entry warn(String text) {
        return new Entry(text, WARNING);
    }

    /**
     * Also ACCENT. In the content it marks workflow summaries and quick tips.
     */
    private static Entry accent(String text) {
        return new Entry(text, ACCENT);
    }

    /**
     * label names the grid button, title heads the card, summary is the muted line under it, and
     * entries become the wrapped body lines.
     */
    private record Topic(String label, String title, String summary, List<Entry> entries) {}
    /**
     * One paragraph of help text, plus the color every wrapped piece of it is drawn in.
     */
    private record Entry(String text, int color) {}
    /**
     * One already-wrapped screen line. Keeping these in lines means render does no text wrapping
     * on each frame.
     */
    private record RenderedLine(class_5481 text, int color) {}
}
