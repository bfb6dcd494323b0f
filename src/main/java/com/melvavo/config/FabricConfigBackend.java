/*
 * Keeps the mod's settings as a fixed set of typed keys, backed by a pretty-printed JSON file
 * under the Fabric config directory; each key's default value decides the type it accepts.
 * Construction reads that file once. Every known key is parsed strictly, range-checked and kept,
 * while bad entries fall back to their defaults, and a file that is not a readable JSON object is
 * renamed aside and replaced with defaults. get and set work only on the in-memory map, so changes
 * reach disk only when save is called. The public methods and load all lock on the instance.
 */
package com.melvavo.config;

import com.melvavo.core.MelvaVoLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricConfigBackend implements MelvaVoConfig.Backend {
    /**
     * Used only by save to pretty-print the written JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Acts as the schema: a key is known only if present here, and its default's class is the only
     * class set and load accept. Map.copyOf makes it unmodifiable and leaves its iteration order
     * unspecified.
     */
    private static final Map<String, Object> DEFAULTS = defaults();
    /**
     * Keys absent here accept any value of the right type.
     */
    private static final Map<String, NumericRange> NUMERIC_RANGES = numericRanges();

    private final Path file;
    /**
     * Filled with every default before the constructor body runs, so load only overwrites keys it
     * parses successfully and every known key always has a value. Its iteration order is the key
     * order save writes.
     */
    private final Map<String, Object> values = new LinkedHashMap<>(DEFAULTS);

    /**
     * Resolves the file to common.json inside a melvavo folder in the Fabric config directory,
     * then loads it. When the file is missing, load writes defaults, so a failed write surfaces
     * here as IllegalStateException.
     */
    public FabricConfigBackend() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("melvavo");
        this.file = configDir.resolve("common.json");
        load();
    }

    @Override
    public synchronized Object get(String key) {
        // Unknown keys fail loudly instead of returning null.
        if (!DEFAULTS.containsKey(key)) throw new IllegalArgumentException("Unknown MelvaVo config key: " + key);
        return values.getOrDefault(key, DEFAULTS.get(key));
    }

    @Override
    public synchronized void set(String key, Object value) {
        Object defaultValue = DEFAULTS.get(key);
        if (defaultValue == null) throw new IllegalArgumentException("Unknown MelvaVo config key: " + key);
        // The check uses the default's exact class, so a Double key given Integer 1 is rejected,
        // as is null.
        if (value == null || !defaultValue.getClass().isInstance(value)) throw new IllegalArgumentException("Invalid value type for MelvaVo config key " + key);
        // Validation runs before the put, so a rejected value leaves the stored one unchanged.
        validateValue(key, value);
        // Memory only; the value is persisted on the next save call.
        values.put(key, value);
    }

    @Override
    public synchronized void save() {
        try {
            // Created on every save so the first write also works when the melvavo folder does not
            // exist yet.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                // Every stored value has its default's class, and every default is one of these
                // four types.
                if (value instanceof Boolean booleanValue) root.addProperty(entry.getKey(), booleanValue);
                else if (value instanceof Integer integerValue) root.addProperty(entry.getKey(), integerValue);
                else if (value instanceof Double doubleValue) root.addProperty(entry.getKey(), doubleValue);
                else if (value instanceof String stringValue) root.addProperty(entry.getKey(), stringValue);
            }
            // Write to a sibling temp file first, then replace the config (atomically when supported).
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            // Writing to common.json.tmp first means an interrupted write leaves the previous
            // config file intact.
            Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                // On a file system without atomic moves this throws
                // AtomicMoveNotSupportedException, an IOException, and the plain replace below is
                // tried; if that also fails, the outer catch handles it.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            MelvaVoLog.LOGGER.error("Failed to save Fabric MelvaVo config {}", file, exception);
            // Rethrown unchecked so callers of save see the failure rather than only a log line.
            throw new IllegalStateException("Failed to save MelvaVo config: " + file, exception);
        }
    }

    /**
     * Called only from the constructor; it replaces defaults in values key by key and never adds
     * keys.
     */
    private synchronized void load() {
        // On first run there is nothing to parse, so the defaults are written out as the initial
        // file.
        if (!Files.isRegularFile(file)) {
            save();
            return;
        }
        try {
            var parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // For example a file holding [] or a bare string lands here and is quarantined.
            if (!parsed.isJsonObject()) {
                quarantineMalformedConfig("root value is not a JSON object", null);
                return;
            }
            JsonObject root = parsed.getAsJsonObject();
            // Read from the raw JSON before any values load; it marks files written before
            // GRAPH_MAX_NODES existed.
            boolean legacyPreGraphBudgetConfig = !root.has("GRAPH_MAX_NODES");
            // Loops over known keys, not the file's keys, so unknown keys in the file are ignored
            // and disappear on the next save.
            for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
                JsonElement element = root.get(entry.getKey());
                // Absent or null entries, arrays and objects silently keep the default, with no
                // warning.
                if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) continue;
                try {
                    Object loaded = strictPrimitive(entry.getKey(), element, entry.getValue());
                    validateValue(entry.getKey(), loaded);
                    values.put(entry.getKey(), loaded);
                } catch (RuntimeException malformedValue) {
                    MelvaVoLog.LOGGER.warn("Ignoring malformed Fabric MelvaVo config value {} in {}: {}", entry.getKey(), file, malformedValue.getMessage());
                }
            }
            // Configs written before the graph budget keys existed still carry the old 512 MiB default.
            if (legacyPreGraphBudgetConfig && Integer.valueOf(512).equals(values.get("RESOURCE_SCAN_MAX_TOTAL_MIB"))) {
                // Trace: an old file without GRAPH_MAX_NODES holding 512 becomes 1024 and is
                // rewritten; 768, or any file that has GRAPH_MAX_NODES, is left alone. Since save
                // always writes GRAPH_MAX_NODES, this runs at most once per file.
                values.put("RESOURCE_SCAN_MAX_TOTAL_MIB", 1024);
                MelvaVoLog.LOGGER.info("Migrated Fabric MelvaVo static resource budget default from 512 MiB to 1024 MiB for Part 17 coverage defaults");
                save();
            }
        } catch (IOException | RuntimeException exception) {
            // Covers read failures, Gson parse exceptions (which are RuntimeExceptions) and an
            // IllegalStateException from the migration save.
            quarantineMalformedConfig("JSON could not be read or parsed", exception);
        }
    }

    /**
     * Chooses the parse by the default's runtime type and never coerces across types: the string
     * "true" is not a boolean, and the number 5 is not a string.
     */
    private static Object strictPrimitive(String key, JsonElement element, Object defaultValue) {
        var primitive = element.getAsJsonPrimitive();
        if (defaultValue instanceof Boolean) {
            if (!primitive.isBoolean()) throw new IllegalArgumentException("expected boolean");
            return primitive.getAsBoolean();
        }
        if (defaultValue instanceof Integer) {
            if (!primitive.isNumber()) throw new IllegalArgumentException("expected integer number");
            String raw = primitive.getAsString();
            // Accepts 42, -7 and 0 but rejects 1.0, 1e3, +5 and 007, so decimals are never
            // truncated into integer keys.
            if (!raw.matches("-?(?:0|[1-9][0-9]*)")) throw new IllegalArgumentException("expected integer without coercion");
            try {
                // Digits that pass the pattern can still exceed int, e.g. 3000000000; the
                // NumberFormatException is rewrapped so the load loop logs it like any other bad
                // value.
                return Integer.valueOf(raw);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("integer is out of range", exception);
            }
        }
        if (defaultValue instanceof Double) {
            if (!primitive.isNumber()) throw new IllegalArgumentException("expected numeric value");
            // Double keys accept integer literals, so 1 loads as 1.0. A literal such as 1e400
            // parses to Infinity and is rejected on the next line.
            double value = primitive.getAsDouble();
            if (!Double.isFinite(value)) throw new IllegalArgumentException("number must be finite");
            return value;
        }
        if (defaultValue instanceof String) {
            if (!primitive.isString()) throw new IllegalArgumentException("expected string");
            return primitive.getAsString();
        }
        // Reached only if a default of some other type were added, since every current default is
        // Boolean, Integer, Double or String.
        throw new IllegalArgumentException("unsupported config value type for " + key);
    }

    /**
     * Not synchronized itself; it runs under the lock already held by load.
     */
    private void quarantineMalformedConfig(String reason, Throwable cause) {
        // Reset first, so values loaded before the failure are discarded even if the rename below
        // fails.
        values.clear();
        values.putAll(DEFAULTS);
        // The millisecond suffix keeps earlier quarantined copies from being overwritten, so each
        // bad file stays available for inspection.
        Path quarantine = file.resolveSibling(file.getFileName() + ".invalid-" + System.currentTimeMillis());
        try {
            Files.move(file, quarantine, StandardCopyOption.REPLACE_EXISTING);
            if (cause == null) MelvaVoLog.LOGGER.warn("Malformed Fabric MelvaVo config {} ({}); moved to {} and rewrote defaults", file, reason, quarantine);
            else MelvaVoLog.LOGGER.warn("Malformed Fabric MelvaVo config {} ({}); moved to {} and rewrote defaults", file, reason, quarantine, cause);
            // Writes the defaults just restored; a failure here throws IllegalStateException,
            // which the catch below absorbs.
            save();
        } catch (IOException | RuntimeException quarantineFailure) {
            // Attaches the original parse failure so the single log entry shows both problems.
            if (cause != null) quarantineFailure.addSuppressed(cause);
            MelvaVoLog.LOGGER.warn("Could not quarantine malformed Fabric MelvaVo config {}; using in-memory defaults", file, quarantineFailure);
        }
    }

    /**
     * Applies only to Number values of ranged keys; booleans, strings and unranged numbers pass
     * unchecked.
     */
    private static void validateValue(String key, Object value) {
        NumericRange range = NUMERIC_RANGES.get(key);
        // Integers are compared as doubles: CRASH_MAX_REPORTS 100 passes, 101 fails.
        if (range != null && value instanceof Number number && !range.contains(number)) {
            throw new IllegalArgumentException("Config value " + key + " must be between " + range.min + " and " + range.max);
        }
    }

    /**
     * Bounds for integer keys are whole numbers, and every default in defaults() lies inside its
     * key's range, so the initial map always passes validation.
     */
    private static Map<String, NumericRange> numericRanges() {
        Map<String, NumericRange> map = new LinkedHashMap<>();
        map.put("MIN_DIAGNOSTIC_CONFIDENCE", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_MIN_CONFIDENCE", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_TAG_WEIGHT", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_PROVIDER_WEIGHT", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_OUTPUT_ROLE_WEIGHT", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_USAGE_WEIGHT", new NumericRange(0.0, 1.0));
        map.put("MATERIAL_ID_WEIGHT", new NumericRange(0.0, 1.0));
        map.put("RUNTIME_LOG_MAX_EVENTS", new NumericRange(10.0, 5_000.0));
        map.put("CRASH_LOOKBACK_HOURS", new NumericRange(1.0, 8_760.0));
        map.put("CRASH_MAX_REPORTS", new NumericRange(1.0, 100.0));
        map.put("PERFORMANCE_SAMPLE_WINDOW", new NumericRange(20.0, 12_000.0));
        map.put("PERFORMANCE_MIN_SAMPLES", new NumericRange(20.0, 12_000.0));
        map.put("PERFORMANCE_WARN_AVG_MS", new NumericRange(1.0, 1_000.0));
        map.put("PERFORMANCE_WARN_P95_MS", new NumericRange(1.0, 2_000.0));
        map.put("PERFORMANCE_SPIKE_MS", new NumericRange(1.0, 10_000.0));
        map.put("PERFORMANCE_MEMORY_WARN_RATIO", new NumericRange(0.5, 0.99));
        map.put("RUNTIME_PROFILER_SAMPLE_WINDOW", new NumericRange(20.0, 24_000.0));
        map.put("RUNTIME_PROFILER_SLOW_TICK_MS", new NumericRange(1.0, 10_000.0));
        map.put("RUNTIME_PROFILER_SEVERE_TICK_MS", new NumericRange(1.0, 20_000.0));
        map.put("MAX_FIX_PLANS_PER_DIAGNOSTIC", new NumericRange(1.0, 20.0));
        map.put("MAX_FIX_HISTORY", new NumericRange(1.0, 2_000.0));
        map.put("MAX_REPORT_HISTORY", new NumericRange(1.0, 500.0));
        map.put("HTML_DETAIL_LIMIT", new NumericRange(25.0, 10_000.0));
        map.put("RESOURCE_SCAN_MAX_FILES", new NumericRange(1_000.0, 1_000_000.0));
        map.put("RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES", new NumericRange(10_000.0, 2_000_000.0));
        map.put("RESOURCE_SCAN_MAX_TOTAL_MIB", new NumericRange(64.0, 4_096.0));
        map.put("RESOURCE_SCAN_MAX_SECONDS", new NumericRange(5.0, 300.0));
        map.put("LIVE_RESOURCE_SCAN_MAX_RESOURCES", new NumericRange(1_000.0, 500_000.0));
        map.put("LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB", new NumericRange(64.0, 2_048.0));
        map.put("GRAPH_MAX_NODES", new NumericRange(10_000.0, 2_000_000.0));
        map.put("GRAPH_MAX_EDGES", new NumericRange(10_000.0, 4_000_000.0));
        map.put("GRAPH_MAX_REFERENCE_ALIASES", new NumericRange(10_000.0, 2_000_000.0));
        map.put("GRAPH_MAX_ALIAS_TARGETS", new NumericRange(2.0, 64.0));
        map.put("JSON_DETAIL_LIMIT", new NumericRange(100.0, 250_000.0));
        map.put("NETWORK_MAX_PAGE_SIZE", new NumericRange(5.0, 200.0));
        map.put("NETWORK_MAX_RESPONSE_BYTES", new NumericRange(16_384.0, 900_000.0));
        map.put("NETWORK_MAX_REQUESTS_PER_SECOND", new NumericRange(1.0, 100.0));
        return Map.copyOf(map);
    }

    /**
     * Both ends are inclusive, and non-finite numbers never fit.
     */
    private record NumericRange(double min, double max) {
        boolean contains(Number value) {
            double number = value.doubleValue();
            return Double.isFinite(number) && number >= min && number <= max;
        }
    }

    /**
     * The class of each literal fixes the key's type: 60 makes RESOURCE_SCAN_MAX_SECONDS
     * whole-number only, while 50.0 lets PERFORMANCE_WARN_AVG_MS take decimals.
     */
    private static Map<String, Object> defaults() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("SCAN_REGISTRIES", true);
        map.put("SCAN_RECIPES", true);
        map.put("SCAN_TAGS", true);
        map.put("SCAN_RESOURCES", true);
        map.put("SCAN_LOOT", true);
        map.put("SCAN_WORLDGEN", true);
        map.put("RESOURCE_SCAN_MAX_FILES", 250000);
        map.put("RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES", 500000);
        map.put("RESOURCE_SCAN_MAX_TOTAL_MIB", 1024);
        map.put("RESOURCE_SCAN_MAX_SECONDS", 60);
        map.put("LIVE_RESOURCE_SCAN_MAX_RESOURCES", 100000);
        map.put("LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB", 256);
        map.put("INCLUDE_SOURCE_FILE_NAMES", true);
        map.put("BUILD_INDEX", true);
        map.put("BUILD_GRAPH", true);
        map.put("GRAPH_MAX_NODES", 500000);
        map.put("GRAPH_MAX_EDGES", 1000000);
        map.put("GRAPH_MAX_REFERENCE_ALIASES", 500000);
        map.put("GRAPH_MAX_ALIAS_TARGETS", 8);
        map.put("ANALYZE_DEPENDENCIES", true);
        map.put("ANALYZE_RECIPES", true);
        map.put("ANALYZE_MATERIALS", true);
        map.put("ANALYZE_TAGS", true);
        map.put("TAG_REPORT_EMPTY", false);
        map.put("TAG_REPORT_EQUIVALENT_ALIASES", false);
        map.put("ANALYZE_RESOURCES", true);
        map.put("RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES", false);
        map.put("RESOURCE_REPORT_EQUIVALENT_CONTENT", false);
        map.put("ANALYZE_LOOT", true);
        map.put("LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES", false);
        map.put("LOOT_REPORT_EMPTY_TABLES", false);
        map.put("ANALYZE_WORLDGEN", true);
        map.put("ANALYZE_ORPHANS", false);
        // The confidence and weight defaults below are Doubles, each checked against a 0 to 1
        // range.
        map.put("MIN_DIAGNOSTIC_CONFIDENCE", 0.5);
        map.put("MATERIAL_MIN_CONFIDENCE", 0.55);
        map.put("MATERIAL_TAG_WEIGHT", 0.5);
        map.put("MATERIAL_PROVIDER_WEIGHT", 0.1);
        map.put("MATERIAL_OUTPUT_ROLE_WEIGHT", 0.15);
        map.put("MATERIAL_USAGE_WEIGHT", 0.15);
        map.put("MATERIAL_ID_WEIGHT", 0.1);
        map.put("CACHE_ENABLED", true);
        // Path settings are plain strings; no path check is applied here beyond the type.
        map.put("CACHE_DIRECTORY", "melvavo/cache");
        map.put("RUNTIME_ANALYZER_ENABLED", true);
        map.put("RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS", true);
        map.put("RUNTIME_AGGREGATE_SIMILAR_EVENTS", true);
        map.put("RUNTIME_LOG_MAX_EVENTS", 500);
        map.put("CRASH_ANALYZER_ENABLED", true);
        map.put("CRASH_LOOKBACK_HOURS", 168);
        map.put("CRASH_MAX_REPORTS", 5);
        map.put("PERFORMANCE_ANALYZER_ENABLED", true);
        map.put("PERFORMANCE_SAMPLE_WINDOW", 1200);
        map.put("PERFORMANCE_MIN_SAMPLES", 100);
        map.put("PERFORMANCE_WARN_AVG_MS", 50.0);
        map.put("PERFORMANCE_WARN_P95_MS", 50.0);
        map.put("PERFORMANCE_SPIKE_MS", 100.0);
        map.put("PERFORMANCE_MEMORY_WARN_RATIO", 0.9);
        map.put("RUNTIME_PROFILER_ENABLED", true);
        map.put("RUNTIME_PROFILER_SAMPLE_WINDOW", 2400);
        map.put("RUNTIME_PROFILER_SLOW_TICK_MS", 50.0);
        map.put("RUNTIME_PROFILER_SEVERE_TICK_MS", 100.0);
        map.put("INTEGRATIONS_ENABLED", true);
        map.put("VERSION_TRACKING_ENABLED", true);
        map.put("VERSION_HISTORY_DIRECTORY", "melvavo/history/snapshots");
        map.put("CUSTOM_RULES_ENABLED", true);
        map.put("CUSTOM_RULES_DIRECTORY", "config/melvavo/custom-rules");
        map.put("DEVELOPER_MODE_ENABLED", false);
        map.put("FIX_ENGINE_ENABLED", true);
        map.put("GENERATED_FIX_DIRECTORY", "melvavo/generated");
        map.put("MAX_FIX_PLANS_PER_DIAGNOSTIC", 3);
        map.put("FIX_STAGING_ENABLED", true);
        map.put("FIX_APPLY_ENABLED", false);
        map.put("FIX_HISTORY_DIRECTORY", "melvavo/history");
        map.put("FIX_BACKUP_DIRECTORY", "melvavo/backups");
        map.put("MAX_FIX_HISTORY", 100);
        map.put("REPORT_DIRECTORY", "melvavo/reports");
        map.put("PRETTY_JSON", true);
        map.put("MAX_REPORT_HISTORY", 20);
        map.put("HTML_DETAIL_LIMIT", 500);
        map.put("JSON_DETAIL_LIMIT", 2500);
        map.put("NETWORK_ENABLED", true);
        map.put("NETWORK_MAX_PAGE_SIZE", 50);
        map.put("NETWORK_MAX_RESPONSE_BYTES", 262144);
        map.put("NETWORK_PLAYER_OVERVIEW", true);
        map.put("NETWORK_PLAYER_SEARCH", true);
        map.put("NETWORK_MAX_REQUESTS_PER_SECOND", 8);
        // Map.copyOf rejects null values, so every default is non-null, which set relies on when
        // it treats a null default as an unknown key.
        return Map.copyOf(map);
    }
}
