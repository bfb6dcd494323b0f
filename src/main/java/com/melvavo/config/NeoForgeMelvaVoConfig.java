/*
 * Declares the mod's configuration schema with NeoForge's ModConfigSpec. A static initializer
 * walks one Builder through nested sections (scan, index, graph, analyzers,
 * evidence.duplicateMaterials, cache, runtime, integrations, versionTracking, customRules,
 * developer, fixes, report, network). It defines each key with a default, a comment and, for
 * numbers, an allowed range. Each define returns a typed value handle, stored in a public static
 * final field, so other code reads settings through these fields rather than through the spec. The
 * spec is built only after every key is defined. Three keys are defined without keeping their
 * handles, so nothing here can read them.
 */
package com.melvavo.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration for MelvaVo's scan, analysis, report, fix and network policy.
 *
 * <p>The legacy keys {@code scan.autoScanOnServerStart}, {@code runtime.autoRefreshOnServerStart}
 * and {@code report.autoReportOnServerStart} are still defined but ignored; scans and report
 * exports run only when explicitly requested.</p>
 */
public final class NeoForgeMelvaVoConfig {

    /**
     * Assigned last in the static initializer, after every define call, so it contains every key
     * declared below; a define placed after build() would not be part of it.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Per-source scan toggles; each one is a key under the scan section, such as scan.recipes.
     */
    public static final ModConfigSpec.BooleanValue SCAN_REGISTRIES;
    public static final ModConfigSpec.BooleanValue SCAN_RECIPES;
    public static final ModConfigSpec.BooleanValue SCAN_TAGS;
    public static final ModConfigSpec.BooleanValue SCAN_RESOURCES;
    public static final ModConfigSpec.BooleanValue SCAN_LOOT;
    public static final ModConfigSpec.BooleanValue SCAN_WORLDGEN;
    /**
     * Scan budgets. Each IntValue comes from defineInRange, so the spec does not accept a stored
     * value outside its minimum and maximum as it is. The MiB limits count 1,048,576-byte units,
     * so the default 1024 equals 1,073,741,824 bytes.
     */
    public static final ModConfigSpec.IntValue RESOURCE_SCAN_MAX_FILES;
    public static final ModConfigSpec.IntValue RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES;
    public static final ModConfigSpec.IntValue RESOURCE_SCAN_MAX_TOTAL_MIB;
    public static final ModConfigSpec.IntValue RESOURCE_SCAN_MAX_SECONDS;
    public static final ModConfigSpec.IntValue LIVE_RESOURCE_SCAN_MAX_RESOURCES;
    public static final ModConfigSpec.IntValue LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB;

    /**
     * Stored under index.enabled and graph.enabled; because the key name is just enabled, the
     * section name is what tells these apart from the other enabled keys.
     */
    public static final ModConfigSpec.BooleanValue BUILD_INDEX;
    public static final ModConfigSpec.BooleanValue BUILD_GRAPH;
    /**
     * Graph capacity limits, keyed under graph; maxAliasTargets has a much narrower range (2 to
     * 64) than the other three.
     */
    public static final ModConfigSpec.IntValue GRAPH_MAX_NODES;
    public static final ModConfigSpec.IntValue GRAPH_MAX_EDGES;
    public static final ModConfigSpec.IntValue GRAPH_MAX_REFERENCE_ALIASES;
    public static final ModConfigSpec.IntValue GRAPH_MAX_ALIAS_TARGETS;

    /**
     * Analyzer switches and reporting options, all keyed under analyzers; every report* flag
     * defaults to false while most analyzer switches default to true.
     */
    public static final ModConfigSpec.BooleanValue ANALYZE_DEPENDENCIES;
    public static final ModConfigSpec.BooleanValue ANALYZE_RECIPES;
    public static final ModConfigSpec.BooleanValue ANALYZE_MATERIALS;
    public static final ModConfigSpec.BooleanValue ANALYZE_TAGS;
    public static final ModConfigSpec.BooleanValue TAG_REPORT_EMPTY;
    public static final ModConfigSpec.BooleanValue TAG_REPORT_EQUIVALENT_ALIASES;
    public static final ModConfigSpec.BooleanValue ANALYZE_RESOURCES;
    public static final ModConfigSpec.BooleanValue RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES;
    public static final ModConfigSpec.BooleanValue RESOURCE_REPORT_EQUIVALENT_CONTENT;
    public static final ModConfigSpec.BooleanValue ANALYZE_LOOT;
    public static final ModConfigSpec.BooleanValue LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES;
    public static final ModConfigSpec.BooleanValue LOOT_REPORT_EMPTY_TABLES;
    public static final ModConfigSpec.BooleanValue ANALYZE_WORLDGEN;
    public static final ModConfigSpec.BooleanValue ANALYZE_ORPHANS;
    /**
     * Key analyzers.minimumConfidence; a separate key of the same name exists under
     * evidence.duplicateMaterials and is read through MATERIAL_MIN_CONFIDENCE.
     */
    public static final ModConfigSpec.DoubleValue MIN_DIAGNOSTIC_CONFIDENCE;

    /**
     * Evidence settings keyed under evidence.duplicateMaterials. The five weight defaults add up
     * to exactly 1.00 (0.50 + 0.10 + 0.15 + 0.15 + 0.10), and the default threshold of 0.55 is
     * above the 0.50 tag weight on its own.
     */
    public static final ModConfigSpec.DoubleValue MATERIAL_MIN_CONFIDENCE;
    public static final ModConfigSpec.DoubleValue MATERIAL_TAG_WEIGHT;
    public static final ModConfigSpec.DoubleValue MATERIAL_PROVIDER_WEIGHT;
    public static final ModConfigSpec.DoubleValue MATERIAL_OUTPUT_ROLE_WEIGHT;
    public static final ModConfigSpec.DoubleValue MATERIAL_USAGE_WEIGHT;
    public static final ModConfigSpec.DoubleValue MATERIAL_ID_WEIGHT;

    /**
     * Report output settings under the report section, except INCLUDE_SOURCE_FILE_NAMES, which is
     * defined while the scan section is open and so is keyed scan.includeSourceFileNames.
     */
    public static final ModConfigSpec.ConfigValue<String> REPORT_DIRECTORY;
    public static final ModConfigSpec.BooleanValue PRETTY_JSON;
    public static final ModConfigSpec.BooleanValue INCLUDE_SOURCE_FILE_NAMES;
    public static final ModConfigSpec.IntValue MAX_REPORT_HISTORY;
    /**
     * Detail caps with different bounds: HTML accepts 25 to 10,000 rows, JSON 100 to 250,000
     * entries.
     */
    public static final ModConfigSpec.IntValue HTML_DETAIL_LIMIT;
    public static final ModConfigSpec.IntValue JSON_DETAIL_LIMIT;

    /**
     * Network limits under the network section; maxResponseBytes accepts 16,384 to 900,000 and
     * defaults to 262,144, which is 256 KiB.
     */
    public static final ModConfigSpec.BooleanValue NETWORK_ENABLED;
    public static final ModConfigSpec.IntValue NETWORK_MAX_PAGE_SIZE;
    public static final ModConfigSpec.IntValue NETWORK_MAX_RESPONSE_BYTES;
    public static final ModConfigSpec.BooleanValue NETWORK_PLAYER_OVERVIEW;
    public static final ModConfigSpec.BooleanValue NETWORK_PLAYER_SEARCH;
    public static final ModConfigSpec.IntValue NETWORK_MAX_REQUESTS_PER_SECOND;

    /**
     * Directory values are plain string ConfigValues with no validator, so any text is accepted;
     * every default given below is a relative path.
     */
    public static final ModConfigSpec.BooleanValue CACHE_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> CACHE_DIRECTORY;
    /**
     * Fix-engine settings under the fixes section; applyEnabled defaults to false while enabled
     * and stagingEnabled default to true.
     */
    public static final ModConfigSpec.BooleanValue FIX_ENGINE_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> GENERATED_FIX_DIRECTORY;
    public static final ModConfigSpec.IntValue MAX_FIX_PLANS_PER_DIAGNOSTIC;
    public static final ModConfigSpec.BooleanValue FIX_STAGING_ENABLED;
    public static final ModConfigSpec.BooleanValue FIX_APPLY_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> FIX_HISTORY_DIRECTORY;
    public static final ModConfigSpec.ConfigValue<String> FIX_BACKUP_DIRECTORY;
    public static final ModConfigSpec.IntValue MAX_FIX_HISTORY;

    /**
     * Runtime log and crash analysis settings, all under the runtime section together with the
     * performance and profiler keys below.
     */
    public static final ModConfigSpec.BooleanValue RUNTIME_ANALYZER_ENABLED;
    public static final ModConfigSpec.BooleanValue RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS;
    public static final ModConfigSpec.BooleanValue RUNTIME_AGGREGATE_SIMILAR_EVENTS;
    public static final ModConfigSpec.IntValue RUNTIME_LOG_MAX_EVENTS;
    public static final ModConfigSpec.BooleanValue CRASH_ANALYZER_ENABLED;
    public static final ModConfigSpec.IntValue CRASH_LOOKBACK_HOURS;
    public static final ModConfigSpec.IntValue CRASH_MAX_REPORTS;

    /**
     * Tick and heap thresholds. At Minecraft's 20 ticks per second a tick has a 50 ms budget,
     * which matches the default average, p95 and profiler slow-tick thresholds; the 1,200-tick
     * default window covers 60 seconds.
     */
    public static final ModConfigSpec.BooleanValue PERFORMANCE_ANALYZER_ENABLED;
    public static final ModConfigSpec.IntValue PERFORMANCE_SAMPLE_WINDOW;
    public static final ModConfigSpec.IntValue PERFORMANCE_MIN_SAMPLES;
    public static final ModConfigSpec.DoubleValue PERFORMANCE_WARN_AVG_MS;
    public static final ModConfigSpec.DoubleValue PERFORMANCE_WARN_P95_MS;
    public static final ModConfigSpec.DoubleValue PERFORMANCE_SPIKE_MS;
    public static final ModConfigSpec.DoubleValue PERFORMANCE_MEMORY_WARN_RATIO;
    /**
     * Profiler keys share the runtime section and carry a profiler prefix; the 2,400-sample
     * default window covers 120 seconds at 20 ticks per second.
     */
    public static final ModConfigSpec.BooleanValue RUNTIME_PROFILER_ENABLED;
    public static final ModConfigSpec.IntValue RUNTIME_PROFILER_SAMPLE_WINDOW;
    public static final ModConfigSpec.DoubleValue RUNTIME_PROFILER_SLOW_TICK_MS;
    public static final ModConfigSpec.DoubleValue RUNTIME_PROFILER_SEVERE_TICK_MS;

    /**
     * Each of these sits in its own section, giving integrations.enabled, versionTracking.enabled
     * and directory, customRules.enabled and directory, and developer.enabled.
     */
    public static final ModConfigSpec.BooleanValue INTEGRATIONS_ENABLED;
    public static final ModConfigSpec.BooleanValue VERSION_TRACKING_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> VERSION_HISTORY_DIRECTORY;
    public static final ModConfigSpec.BooleanValue CUSTOM_RULES_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> CUSTOM_RULES_DIRECTORY;
    public static final ModConfigSpec.BooleanValue DEVELOPER_MODE_ENABLED;
    static {
        // One builder is used for every key; push opens a nested section and pop closes the
        // innermost one, so pushes and pops must stay balanced or later keys land in the wrong
        // section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("scan");
        // The returned handle is discarded, so this key still appears in the config file but no
        // field exposes it.
        b.comment("Legacy ignored compatibility key. Automatic startup scans are disabled; scans run only when explicitly requested.")
                .define("autoScanOnServerStart", false);
        SCAN_REGISTRIES = b.comment("Scan built-in Minecraft/NeoForge registries into the modpack snapshot.").define("registries", true);
        SCAN_RECIPES = b.comment("Scan all recipes currently loaded by the server RecipeManager.").define("recipes", true);
        SCAN_TAGS = b.comment("Scan loaded registry tags and their resolved members.").define("tags", true);
        SCAN_RESOURCES = b.comment("Scan assets/ and data/ files from loaded mod containers. This is also the source for static loot/worldgen discovery.")
                .define("resources", true);
        SCAN_LOOT = b.comment("Extract loot-table metadata from scanned data resources.").define("loot", true);
        SCAN_WORLDGEN = b.comment("Extract worldgen/dimension metadata from scanned data resources.").define("worldgen", true);
        RESOURCE_SCAN_MAX_FILES = b.comment("Maximum static resource files accepted by one Scan generation before it is reported PARTIAL.")
                .defineInRange("resourceMaxFiles", 250_000, 1_000, 1_000_000);
        // The traversal default of 500,000 entries is twice the 250,000 file default.
        RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES = b.comment("Maximum filesystem/JAR entries traversed while scanning static resources.")
                .defineInRange("resourceMaxTraversalEntries", 500_000, 10_000, 2_000_000);
        RESOURCE_SCAN_MAX_TOTAL_MIB = b.comment("Maximum aggregate static resource bytes read per Scan, in MiB.")
                .defineInRange("resourceMaxTotalMiB", 1024, 64, 4096);
        RESOURCE_SCAN_MAX_SECONDS = b.comment("Maximum static resource scan time budget, in seconds.")
                .defineInRange("resourceMaxSeconds", 60, 5, 300);
        // Live limits are separate from the static ones above: 100,000 contributions and 256 MiB
        // (268,435,456 bytes) by default, against 250,000 files and 1024 MiB for the static scan.
        LIVE_RESOURCE_SCAN_MAX_RESOURCES = b.comment("Maximum live ResourceManager contributions retained by one Scan.")
                .defineInRange("liveResourceMaxResources", 100_000, 1_000, 500_000);
        LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB = b.comment("Maximum aggregate live ResourceManager bytes retained by one Scan, in MiB.")
                .defineInRange("liveResourceMaxTotalMiB", 256, 64, 2048);
        // Moving this line below the pop would rename the key, and a value already stored under
        // scan.includeSourceFileNames would no longer be read.
        INCLUDE_SOURCE_FILE_NAMES = b.comment("Include mod JAR file names in generated reports. Absolute paths are never exported.").define("includeSourceFileNames", true);
        b.pop();

        b.push("index");
        BUILD_INDEX = b.comment("Build in-memory reverse indexes after every scan. Required by later graph/analyzer stages.").define("enabled", true);
        b.pop();

        b.push("graph");
        BUILD_GRAPH = b.comment("Build the in-memory knowledge graph after every scan.").define("enabled", true);
        // The defaults pair 500,000 nodes with 1,000,000 edges, two edges per node, and the edge
        // range reaches 4,000,000.
        GRAPH_MAX_NODES = b.comment("Maximum retained knowledge-graph nodes. Reaching this limit marks the Scan PARTIAL and reports exact coverage loss.")
                .defineInRange("maxNodes", 500_000, 10_000, 2_000_000);
        GRAPH_MAX_EDGES = b.comment("Maximum retained knowledge-graph edges. Reaching this limit marks the Scan PARTIAL and reports exact coverage loss.")
                .defineInRange("maxEdges", 1_000_000, 10_000, 4_000_000);
        GRAPH_MAX_REFERENCE_ALIASES = b.comment("Maximum distinct reference aliases indexed for conservative semantic graph links.")
                .defineInRange("maxReferenceAliases", 500_000, 10_000, 2_000_000);
        // Eight targets per alias by default; multiplied by the 500,000-alias default that is
        // 4,000,000 alias-target pairs.
        GRAPH_MAX_ALIAS_TARGETS = b.comment("Maximum retained targets per alias. Suppression after an alias is already ambiguous is informational and does not make the Scan PARTIAL.")
                .defineInRange("maxAliasTargets", 8, 2, 64);
        b.pop();

        b.push("analyzers");
        ANALYZE_DEPENDENCIES = b.comment("Convert dependency scan findings into structured diagnostics.").define("dependencies", true);
        ANALYZE_RECIPES = b.comment("Run recipe diagnostics for incomplete inputs, duplicate signatures and potential conflicts.").define("recipes", true);
        ANALYZE_MATERIALS = b.comment("Detect potential cross-mod duplicate materials using tags, recipe roles and provider evidence.").define("duplicateMaterials", true);
        ANALYZE_TAGS = b.comment("Analyze loaded tags for registry mismatches and optional compatibility-noise diagnostics.").define("tags", true);
        TAG_REPORT_EMPTY = b.comment("Emit INFO diagnostics for loaded tags with zero members. Disabled by default because compatibility tags are often intentionally empty.")
                .define("reportEmptyTags", false);
        TAG_REPORT_EQUIVALENT_ALIASES = b.comment("Emit INFO diagnostics when different tag IDs resolve to identical members. Disabled by default because aliases are common and usually intentional.")
                .define("reportEquivalentAliases", false);
        ANALYZE_RESOURCES = b.comment("Analyze resource overrides, invalid JSON and equivalent resource content.").define("resources", true);
        RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES = b.comment("Report Minecraft <-> NeoForge baseline resource overrides/duplicate content. Disabled by default because the loader intentionally replaces a number of vanilla data resources.")
                .define("reportPlatformBaselineResourceOverrides", false);
        RESOURCE_REPORT_EQUIVALENT_CONTENT = b.comment("Emit INFO diagnostics for identical content stored at different logical resource paths. Disabled by default because this is very common compatibility/data-generation noise in large modpacks.")
                .define("reportEquivalentResourceContent", false);
        ANALYZE_LOOT = b.comment("Analyze static loot-table metadata and provider overrides.").define("loot", true);
        LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES = b.comment("Report Minecraft <-> NeoForge baseline loot-table overrides. Disabled by default because these loader-level replacements are expected in a normal NeoForge installation.")
                .define("reportPlatformBaselineLootOverrides", false);
        LOOT_REPORT_EMPTY_TABLES = b.comment("Emit INFO diagnostics for loot tables with zero static pools. Disabled by default because many vanilla tables intentionally drop nothing or use non-static behavior.")
                .define("reportEmptyLootTables", false);
        ANALYZE_WORLDGEN = b.comment("Analyze static worldgen definitions and conservative possible-overlap signals.").define("worldgen", true);
        // The only analyzer switch in this section that defaults to false.
        ANALYZE_ORPHANS = b.comment("Find objects with no references in currently scanned data. Disabled by default until trades/advancements/scripts/quests coverage is broader.").define("orphans", false);
        // The D suffix on all three literals selects the double overload of defineInRange, which
        // returns the DoubleValue this field needs; int literals would select the int overload and
        // not compile here.
        MIN_DIAGNOSTIC_CONFIDENCE = b.comment("Minimum issue-confidence score (0.0-1.0) required for a diagnostic to be kept. Attribution confidence is reported separately.")
                .defineInRange("minimumConfidence", 0.50D, 0.0D, 1.0D);
        b.pop();

        b.push("evidence");
        // Nested push inside evidence; both pops below are needed before cache, or the cache keys
        // would end up under evidence.duplicateMaterials.
        b.push("duplicateMaterials");
        MATERIAL_MIN_CONFIDENCE = b.comment("Minimum confidence required before the Duplicate Material Analyzer emits a finding.")
                .defineInRange("minimumConfidence", 0.55D, 0.0D, 1.0D);
        MATERIAL_TAG_WEIGHT = b.comment("Evidence contribution for a shared conventional material tag.")
                .defineInRange("sharedMaterialTagWeight", 0.50D, 0.0D, 1.0D);
        MATERIAL_PROVIDER_WEIGHT = b.comment("Evidence contribution when candidate materials come from different providers.")
                .defineInRange("differentProviderWeight", 0.10D, 0.0D, 1.0D);
        MATERIAL_OUTPUT_ROLE_WEIGHT = b.comment("Maximum evidence contribution for overlapping recipe output roles.")
                .defineInRange("outputRoleWeight", 0.15D, 0.0D, 1.0D);
        MATERIAL_USAGE_WEIGHT = b.comment("Maximum evidence contribution for overlapping recipe usage roles.")
                .defineInRange("usageRoleWeight", 0.15D, 0.0D, 1.0D);
        MATERIAL_ID_WEIGHT = b.comment("Maximum weak evidence contribution from similar resource-ID material naming.")
                .defineInRange("resourceIdWeight", 0.10D, 0.0D, 1.0D);
        b.pop();
        b.pop();

        b.push("cache");
        // Keys become cache.enabled and cache.directory.
        CACHE_ENABLED = b.comment("Reuse a stored snapshot only when no live server data source is active. In-world/dedicated scans always read current live data.").define("enabled", true);
        CACHE_DIRECTORY = b.comment("Cache directory relative to the Minecraft working directory.").define("directory", "melvavo/cache");
        b.pop();

        b.push("runtime");
        RUNTIME_ANALYZER_ENABLED = b.comment("Analyze relevant WARN/ERROR lines from recent runtime logs and link explicit mod mentions conservatively.").define("enabled", true);
        // Same pattern as scan.autoScanOnServerStart: no handle is kept, so its default of true is
        // never read through this class.
        b.comment("Legacy ignored compatibility key. Runtime/crash analysis is refreshed as part of each explicit Scan.")
                .define("autoRefreshOnServerStart", true);
        RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS = b.comment("Filter known benign vanilla/NeoForge warnings that otherwise create noisy runtime diagnostics.")
                .define("filterKnownBenignWarnings", true);
        RUNTIME_AGGREGATE_SIMILAR_EVENTS = b.comment("Group repeated runtime log lines with the same normalized root-cause signature into one diagnostic while preserving raw runtime events in reports.")
                .define("aggregateSimilarEvents", true);
        RUNTIME_LOG_MAX_EVENTS = b.comment("Maximum deduplicated raw runtime log events kept after one refresh. Aggregated diagnostics make a larger raw-event window practical for large modpacks.")
                .defineInRange("maxLogEvents", 500, 10, 5_000);
        CRASH_ANALYZER_ENABLED = b.comment("Analyze recent crash-reports/*.txt files without claiming that mentioned mods are automatically the root cause.").define("crashAnalyzer", true);
        // The default of 168 hours is seven days; the maximum of 8,760 is 365 days of 24 hours.
        CRASH_LOOKBACK_HOURS = b.comment("Only crash reports modified within this lookback window are analyzed.").defineInRange("crashLookbackHours", 168, 1, 8_760);
        CRASH_MAX_REPORTS = b.comment("Maximum recent crash reports analyzed per refresh.").defineInRange("maxCrashReports", 5, 1, 100);
        PERFORMANCE_ANALYZER_ENABLED = b.comment("Sample server tick duration and JVM heap usage. These measurements never assign blame to a mod by themselves.").define("performanceAnalyzer", true);
        // Default minimum of 100 samples against a 1,200-tick window; both accept up to 12,000.
        PERFORMANCE_SAMPLE_WINDOW = b.comment("Maximum number of recent server ticks retained for performance statistics.").defineInRange("performanceSampleWindow", 1_200, 20, 12_000);
        PERFORMANCE_MIN_SAMPLES = b.comment("Minimum tick samples required before sustained tick-time diagnostics are emitted.").defineInRange("performanceMinSamples", 100, 20, 12_000);
        // The p95 maximum (2,000 ms) is twice the average maximum (1,000 ms); the spike threshold
        // accepts up to 10,000 ms.
        PERFORMANCE_WARN_AVG_MS = b.comment("Average server tick duration threshold for a warning.").defineInRange("warnAverageTickMs", 50D, 1D, 1_000D);
        PERFORMANCE_WARN_P95_MS = b.comment("95th-percentile server tick duration threshold for a warning.").defineInRange("warnP95TickMs", 50D, 1D, 2_000D);
        PERFORMANCE_SPIKE_MS = b.comment("Single sampled tick duration that can produce an informational spike diagnostic when the average is healthy.").defineInRange("tickSpikeMs", 100D, 1D, 10_000D);
        // The range stops at 0.99, so a ratio of 1.0 cannot be configured.
        PERFORMANCE_MEMORY_WARN_RATIO = b.comment("JVM heap usage ratio that produces a warning (0.50-0.99).").defineInRange("memoryWarnRatio", 0.90D, 0.50D, 0.99D);
        RUNTIME_PROFILER_ENABLED = b.comment("Keep a deeper rolling runtime profile of slow ticks and workload counters without attributing cost to a specific mod.")
                .define("profilerEnabled", true);
        // The profiler window defaults to twice the performance window and allows up to 24,000
        // samples.
        RUNTIME_PROFILER_SAMPLE_WINDOW = b.comment("Maximum recent tick samples retained by the deeper runtime profiler.").defineInRange("profilerSampleWindow", 2_400, 20, 24_000);
        RUNTIME_PROFILER_SLOW_TICK_MS = b.comment("Tick duration counted as slow by the profiler.").defineInRange("profilerSlowTickMs", 50D, 1D, 10_000D);
        // Severe defaults to 100 ms, twice the 50 ms slow threshold, and equals the tickSpikeMs
        // default.
        RUNTIME_PROFILER_SEVERE_TICK_MS = b.comment("Tick duration counted as severe by the profiler.").defineInRange("profilerSevereTickMs", 100D, 1D, 20_000D);
        b.pop();

        b.push("integrations");
        INTEGRATIONS_ENABLED = b.comment("Enable optional presence-based integration metadata. External mods remain optional and are never hard dependencies.")
                .define("enabled", true);
        b.pop();

        b.push("versionTracking");
        VERSION_TRACKING_ENABLED = b.comment("Persist the previous static snapshot and compute Modpack Diff / Version Impact after modpack changes.").define("enabled", true);
        // Version history and fix history both default under melvavo/history: snapshots in
        // melvavo/history/snapshots, fix history in melvavo/history itself.
        VERSION_HISTORY_DIRECTORY = b.comment("Version-history directory relative to the Minecraft working directory.").define("directory", "melvavo/history/snapshots");
        b.pop();

        b.push("customRules");
        CUSTOM_RULES_ENABLED = b.comment("Load operator-controlled custom diagnostic rules from *.rules files.").define("enabled", true);
        // Unlike the other directory defaults, this one sits under config/ rather than melvavo/.
        CUSTOM_RULES_DIRECTORY = b.comment("Custom-rules directory relative to the Minecraft working directory.").define("directory", "config/melvavo/custom-rules");
        b.pop();

        b.push("developer");
        // The only key named enabled in this class whose default is false.
        DEVELOPER_MODE_ENABLED = b.comment("Enable operator-only developer inspection and the synthetic regression self-test. Disabled by default in release builds.").define("enabled", false);
        b.pop();

        b.push("fixes");
        // Because fixes is its own section, its maxHistory key (fixes.maxHistory, default 100,
        // range 1 to 2,000) is distinct from report.maxHistory.
        FIX_ENGINE_ENABLED = b.comment("Enable fix planning, validation and inert safe staging. Original mod JARs are never edited.")
                .define("enabled", true);
        GENERATED_FIX_DIRECTORY = b.comment("Generated compatibility-layer root relative to the Minecraft working directory. Contains inactive staging plus active generated data/resource packs.")
                .define("generatedDirectory", "melvavo/generated");
        MAX_FIX_PLANS_PER_DIAGNOSTIC = b.comment("Maximum preview plans returned for one diagnostic.")
                .defineInRange("maxPlansPerDiagnostic", 3, 1, 20);
        FIX_STAGING_ENABLED = b.comment("Allow validated SAFE/CONDITIONAL plans to be staged as inactive manifests. Staging does not activate a datapack/resource pack.")
                .define("stagingEnabled", true);
        // Off by default while staging is on, so with default values staging is allowed and Apply
        // is not.
        FIX_APPLY_ENABLED = b.comment("Allow active Apply only for fully resolved SAFE generated datapack plans. Disabled by default; original mod JARs are never edited.")
                .define("applyEnabled", false);
        FIX_HISTORY_DIRECTORY = b.comment("Fix-history directory relative to the Minecraft working directory.")
                .define("historyDirectory", "melvavo/history");
        FIX_BACKUP_DIRECTORY = b.comment("Backup directory used before replacing staged generated data.")
                .define("backupDirectory", "melvavo/backups");
        // Counts history entries, not bytes.
        MAX_FIX_HISTORY = b.comment("Maximum number of fix history entries retained.")
                .defineInRange("maxHistory", 100, 1, 2_000);
        b.pop();

        b.push("report");
        REPORT_DIRECTORY = b.comment("Report directory relative to the Minecraft working directory.").define("directory", "melvavo/reports");
        // A third discarded key: the spec still checks it as a boolean, but no field in this class
        // can read it.
        b.comment("Legacy ignored compatibility key. Reports are exported only by explicit Report actions/commands.")
                .define("autoReportOnServerStart", false);
        PRETTY_JSON = b.comment("Pretty-print JSON reports.").define("prettyJson", true);
        // Twenty generations by default; since each generation can hold JSON and HTML, that is up
        // to 40 report outputs.
        MAX_REPORT_HISTORY = b.comment("Maximum number of report generations to keep. Each generation can contain JSON and HTML.")
                .defineInRange("maxHistory", 20, 1, 500);
        HTML_DETAIL_LIMIT = b.comment("Maximum number of detail rows per large section in generated HTML reports.")
                .defineInRange("htmlDetailLimit", 500, 25, 10_000);
        // The JSON default of 2,500 is five times the HTML default of 500.
        JSON_DETAIL_LIMIT = b.comment("Maximum exported entries per large snapshot section in JSON reports. Totals and all diagnostics remain complete; increase this for a full offline snapshot export.")
                .defineInRange("jsonDetailLimit", 2_500, 100, 250_000);
        b.pop();

        b.push("network");
        NETWORK_ENABLED = b.comment("Enable paginated MelvaVo client/server requests.")
                .define("enabled", true);
        // At most 200 items per page; at the default of 50, 1,000 results take 20 requests.
        NETWORK_MAX_PAGE_SIZE = b.comment("Maximum items returned by one network request page.")
                .defineInRange("maxPageSize", 50, 5, 200);
        // The upper bound equals the 900,000 ceiling named in the comment, so no accepted setting
        // goes past it; the lower bound of 16,384 is 16 KiB.
        NETWORK_MAX_RESPONSE_BYTES = b.comment("Maximum UTF-8 JSON response size sent to one client request. Responses beyond this limit are rejected instead of sending an oversized payload. The MelvaVo payload codec has a hard 900000-character ceiling below Minecraft's clientbound custom-payload limit.")
                .defineInRange("maxResponseBytes", 262_144, 16_384, 900_000);
        NETWORK_PLAYER_OVERVIEW = b.comment("Allow normal players to request the sanitized server overview.")
                .define("allowPlayerOverview", true);
        NETWORK_PLAYER_SEARCH = b.comment("Allow normal players to use sanitized global search. Diagnostic results and object relations remain operator-only.")
                .define("allowPlayerSearch", true);
        // With the default of 8 per second, 20 page requests take at least 2.5 seconds.
        NETWORK_MAX_REQUESTS_PER_SECOND = b.comment("Per-player MelvaVo network request limit.")
                .defineInRange("maxRequestsPerSecond", 8, 1, 100);
        b.pop();

        // SPEC is final, so this single assignment after the last pop is the only place it can be
        // set.
        SPEC = b.build();
    }

    /**
     * Private and empty: the class only holds static state, and nothing here creates an instance.
     */
    private NeoForgeMelvaVoConfig() {
    }
}
