/*
 * Exposes typed handles to configuration keys and routes every read and write through one Backend
 * held in a volatile static field. Each handle keeps only its key and expected class. get checks
 * the backend's value against that class, and set casts the value to it before storing. save and
 * updateAtomically both run validateRelationships, which reads two pairs of values and rejects a
 * minimum sample count above its window or a severe tick threshold below the slow one.
 * installBackend must run before any handle is used, or requireBackend throws
 * IllegalStateException.
 */
package com.melvavo.config;

import java.util.Objects;

/**
 * Configuration facade whose values are read and persisted through an installed {@link Backend}.
 */
public final class MelvaVoConfig {
    /**
     * Volatile so a backend installed on one thread is seen by reads on any other thread without
     * further locking.
     */
    private static volatile Backend backend;

    private MelvaVoConfig() {
    }

    /** Storage adapter supplied by the loader. */
    public interface Backend {
        Object get(String key);

        void set(String key, Object value);

        void save();

        /**
         * Applies several related mutations, validates their relationships, and persists them. On
         * failure the rollback is run and the failure is rethrown. The default synchronizes on this
         * backend.
         */
        default void updateAtomically(Runnable mutation, Runnable rollback) {
            // Locks on the backend instance, so concurrent calls to this method on the same
            // backend run one at a time; get, set and save called outside it take no lock here.
            synchronized (this) {
                try {
                    mutation.run();
                    // Calls the enclosing class's static check, so a mutation that breaks a
                    // relationship throws before save. For example, setting
                    // PERFORMANCE_MIN_SAMPLES to 50 with a window of 40 throws here, the rollback
                    // runs and nothing is saved by this call.
                    validateRelationships();
                    save();
                } catch (RuntimeException failure) {
                    try {
                        rollback.run();
                    } catch (RuntimeException rollbackFailure) {
                        // A failing rollback is attached as suppressed so the original failure is
                        // still the one rethrown.
                        failure.addSuppressed(rollbackFailure);
                    }
                    throw failure;
                }
            }
        }
    }

    /** A backend must be installed before any value is read. */
    public static void installBackend(Backend nextBackend) {
        // Null is refused; a later call replaces the installed backend, and the last one installed
        // wins.
        backend = Objects.requireNonNull(nextBackend, "nextBackend");
    }

    public static boolean isBackendInstalled() {
        return backend != null;
    }

    public static void save() {
        // Checking before saving keeps an invalid pair from being persisted through this method.
        // Without a backend the check's own reads throw IllegalStateException first.
        validateRelationships();
        requireBackend().save();
    }

    /** Mutates, validates relationships, and saves config values, rolling back on failure. */
    public static void updateAtomically(Runnable mutation, Runnable rollback) {
        Objects.requireNonNull(mutation, "mutation");
        Objects.requireNonNull(rollback, "rollback");
        // Both runnables are null-checked here, so a backend overriding updateAtomically always
        // receives non-null arguments.
        requireBackend().updateAtomically(mutation, rollback);
    }

    /**
     * Validates relationships between independently persisted values.
     */
    public static void validateRelationships() {
        // Reads go through Value.get, so a missing or wrongly typed value throws
        // IllegalStateException before any comparison.
        int performanceWindow = PERFORMANCE_SAMPLE_WINDOW.get();
        int performanceMinimum = PERFORMANCE_MIN_SAMPLES.get();
        // Equal values pass: a minimum of 20 with a window of 20 is accepted, while 21 is
        // rejected.
        if (performanceMinimum > performanceWindow) {
            throw new IllegalArgumentException("PERFORMANCE_MIN_SAMPLES (" + performanceMinimum
                    + ") cannot exceed PERFORMANCE_SAMPLE_WINDOW (" + performanceWindow + ")");
        }
        double slowTickMs = RUNTIME_PROFILER_SLOW_TICK_MS.get();
        double severeTickMs = RUNTIME_PROFILER_SEVERE_TICK_MS.get();
        // Equal thresholds pass and only a strictly lower severe value throws; if either value is
        // NaN the comparison is false and no exception is raised.
        if (severeTickMs < slowTickMs) {
            throw new IllegalArgumentException("RUNTIME_PROFILER_SEVERE_TICK_MS (" + severeTickMs
                    + ") cannot be lower than RUNTIME_PROFILER_SLOW_TICK_MS (" + slowTickMs + ")");
        }
    }

    private static Backend requireBackend() {
        // The volatile field is read once, so the null check and the return use the same backend
        // even if another thread installs a new one meanwhile.
        Backend current = backend;
        if (current == null) {
            throw new IllegalStateException("MelvaVo configuration backend has not been installed");
        }
        return current;
    }

    /** Typed handle for a backend key such as {@code SCAN_RECIPES}. */
    public abstract static class Value<T> {
        private final String key;
        private final Class<T> type;

        /**
         * The private constructor means only the nested subclasses declared here can extend Value,
         * so every handle is created in this class.
         */
        private Value(String key, Class<T> type) {
            this.key = key;
            this.type = type;
        }

        public T get() {
            Object value = requireBackend().get(key);
            // A null value fails isInstance, so a key the backend lacks is reported as "null"
            // instead of being returned as null.
            if (!type.isInstance(value)) {
                throw new IllegalStateException(
                        "Config value " + key + " has unexpected type: "
                                + (value == null ? "null" : value.getClass().getName())
                );
            }
            return type.cast(value);
        }

        public void set(T value) {
            // type.cast lets null through to the backend, but a value of the wrong runtime class
            // passed through unchecked generics throws ClassCastException before the backend sees
            // it.
            requireBackend().set(key, type.cast(value));
        }
    }

    public static final class BooleanValue extends Value<Boolean> {
        private BooleanValue(String key) {
            super(key, Boolean.class);
        }
    }

    public static final class IntValue extends Value<Integer> {
        private IntValue(String key) {
            super(key, Integer.class);
        }
    }

    /**
     * The match is by exact boxed class: a backend returning an Integer for one of these keys
     * fails get even if the number is whole.
     */
    public static final class DoubleValue extends Value<Double> {
        private DoubleValue(String key) {
            super(key, Double.class);
        }
    }

    public static final class StringValue extends Value<String> {
        private StringValue(String key) {
            super(key, String.class);
        }
    }

    // SCAN
    public static final BooleanValue SCAN_REGISTRIES = new BooleanValue("SCAN_REGISTRIES");
    /**
     * Each constant holds only its key, which is the same as the field name; the value is fetched
     * from the backend on every get, so changes made through set or another backend show up on the
     * next read.
     */
    public static final BooleanValue SCAN_RECIPES = new BooleanValue("SCAN_RECIPES");
    public static final BooleanValue SCAN_TAGS = new BooleanValue("SCAN_TAGS");
    public static final BooleanValue SCAN_RESOURCES = new BooleanValue("SCAN_RESOURCES");
    public static final BooleanValue SCAN_LOOT = new BooleanValue("SCAN_LOOT");
    public static final BooleanValue SCAN_WORLDGEN = new BooleanValue("SCAN_WORLDGEN");
    /** Maximum files read by a resource scan. */
    public static final IntValue RESOURCE_SCAN_MAX_FILES = new IntValue("RESOURCE_SCAN_MAX_FILES");

    /** Maximum entries traversed by a resource scan. */
    public static final IntValue RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES =
            new IntValue("RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES");

    /** Maximum total size, in MiB, considered by one resource scan. */
    public static final IntValue RESOURCE_SCAN_MAX_TOTAL_MIB = new IntValue("RESOURCE_SCAN_MAX_TOTAL_MIB");

    /** Maximum duration, in seconds, of a resource scan. */
    public static final IntValue RESOURCE_SCAN_MAX_SECONDS = new IntValue("RESOURCE_SCAN_MAX_SECONDS");

    /** Maximum resources retained by a live resource scan. */
    public static final IntValue LIVE_RESOURCE_SCAN_MAX_RESOURCES =
            new IntValue("LIVE_RESOURCE_SCAN_MAX_RESOURCES");

    /** Maximum total size, in MiB, retained by a live resource scan. */
    public static final IntValue LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB =
            new IntValue("LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB");
    /**
     * Boolean handles like this one need the backend to return a Boolean; a string such as "true"
     * fails get.
     */
    public static final BooleanValue BUILD_INDEX = new BooleanValue("BUILD_INDEX");
    public static final BooleanValue BUILD_GRAPH = new BooleanValue("BUILD_GRAPH");
    public static final IntValue GRAPH_MAX_NODES = new IntValue("GRAPH_MAX_NODES");
    public static final IntValue GRAPH_MAX_EDGES = new IntValue("GRAPH_MAX_EDGES");
    public static final IntValue GRAPH_MAX_REFERENCE_ALIASES =
            new IntValue("GRAPH_MAX_REFERENCE_ALIASES");
    public static final IntValue GRAPH_MAX_ALIAS_TARGETS =
            new IntValue("GRAPH_MAX_ALIAS_TARGETS");

    // ANALYZE
    public static final BooleanValue ANALYZE_DEPENDENCIES = new BooleanValue("ANALYZE_DEPENDENCIES");
    public static final BooleanValue ANALYZE_RECIPES = new BooleanValue("ANALYZE_RECIPES");
    public static final BooleanValue ANALYZE_MATERIALS = new BooleanValue("ANALYZE_MATERIALS");
    public static final BooleanValue ANALYZE_TAGS = new BooleanValue("ANALYZE_TAGS");
    public static final BooleanValue TAG_REPORT_EMPTY = new BooleanValue("TAG_REPORT_EMPTY");
    public static final BooleanValue TAG_REPORT_EQUIVALENT_ALIASES =
            new BooleanValue("TAG_REPORT_EQUIVALENT_ALIASES");
    public static final BooleanValue ANALYZE_RESOURCES = new BooleanValue("ANALYZE_RESOURCES");
    public static final BooleanValue RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES = new BooleanValue(
            "RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES");
    public static final BooleanValue RESOURCE_REPORT_EQUIVALENT_CONTENT =
            new BooleanValue("RESOURCE_REPORT_EQUIVALENT_CONTENT");
    public static final BooleanValue ANALYZE_LOOT = new BooleanValue("ANALYZE_LOOT");
    public static final BooleanValue LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES =
            new BooleanValue("LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES");
    /** Reports structurally empty loot tables. */
    public static final BooleanValue LOOT_REPORT_EMPTY_TABLES =
            new BooleanValue("LOOT_REPORT_EMPTY_TABLES");
    public static final BooleanValue ANALYZE_WORLDGEN = new BooleanValue("ANALYZE_WORLDGEN");
    public static final BooleanValue ANALYZE_ORPHANS = new BooleanValue("ANALYZE_ORPHANS");
    /**
     * Stored and checked as a Double; no range is enforced by this class.
     */
    public static final DoubleValue MIN_DIAGNOSTIC_CONFIDENCE = new DoubleValue("MIN_DIAGNOSTIC_CONFIDENCE");

    // MATERIAL RESOLUTION
    public static final DoubleValue MATERIAL_MIN_CONFIDENCE = new DoubleValue("MATERIAL_MIN_CONFIDENCE");
    public static final DoubleValue MATERIAL_TAG_WEIGHT = new DoubleValue("MATERIAL_TAG_WEIGHT");
    public static final DoubleValue MATERIAL_PROVIDER_WEIGHT = new DoubleValue("MATERIAL_PROVIDER_WEIGHT");
    public static final DoubleValue MATERIAL_OUTPUT_ROLE_WEIGHT = new DoubleValue("MATERIAL_OUTPUT_ROLE_WEIGHT");
    public static final DoubleValue MATERIAL_USAGE_WEIGHT = new DoubleValue("MATERIAL_USAGE_WEIGHT");
    public static final DoubleValue MATERIAL_ID_WEIGHT = new DoubleValue("MATERIAL_ID_WEIGHT");

    // REPORT
    public static final StringValue REPORT_DIRECTORY = new StringValue("REPORT_DIRECTORY");
    /**
     * No relationship checks cover the report settings; validateRelationships reads only the
     * performance and profiler pairs.
     */
    public static final BooleanValue PRETTY_JSON = new BooleanValue("PRETTY_JSON");
    public static final BooleanValue INCLUDE_SOURCE_FILE_NAMES =
            new BooleanValue("INCLUDE_SOURCE_FILE_NAMES");
    /** Maximum retained report history. */
    public static final IntValue MAX_REPORT_HISTORY =
            new IntValue("MAX_REPORT_HISTORY");
    public static final IntValue HTML_DETAIL_LIMIT = new IntValue("HTML_DETAIL_LIMIT");
    public static final IntValue JSON_DETAIL_LIMIT = new IntValue("JSON_DETAIL_LIMIT");

    // NETWORK
    public static final BooleanValue NETWORK_ENABLED = new BooleanValue("NETWORK_ENABLED");
    public static final IntValue NETWORK_MAX_PAGE_SIZE = new IntValue("NETWORK_MAX_PAGE_SIZE");
    public static final IntValue NETWORK_MAX_RESPONSE_BYTES = new IntValue("NETWORK_MAX_RESPONSE_BYTES");
    public static final BooleanValue NETWORK_PLAYER_OVERVIEW = new BooleanValue("NETWORK_PLAYER_OVERVIEW");
    public static final BooleanValue NETWORK_PLAYER_SEARCH = new BooleanValue("NETWORK_PLAYER_SEARCH");
    /** Maximum network requests per second. */
    public static final IntValue NETWORK_MAX_REQUESTS_PER_SECOND =
            new IntValue("NETWORK_MAX_REQUESTS_PER_SECOND");

    // CACHE
    public static final BooleanValue CACHE_ENABLED = new BooleanValue("CACHE_ENABLED");
    /**
     * Directory settings are plain Strings; nothing in this class resolves or checks them as
     * paths.
     */
    public static final StringValue CACHE_DIRECTORY = new StringValue("CACHE_DIRECTORY");

    // FIX
    public static final BooleanValue FIX_ENGINE_ENABLED = new BooleanValue("FIX_ENGINE_ENABLED");
    /**
     * Read like every StringValue: a null or non-String value makes get throw
     * IllegalStateException.
     */
    public static final StringValue GENERATED_FIX_DIRECTORY = new StringValue("GENERATED_FIX_DIRECTORY");
    public static final IntValue MAX_FIX_PLANS_PER_DIAGNOSTIC =
            new IntValue("MAX_FIX_PLANS_PER_DIAGNOSTIC");

    /** Enables staging of fixes. */
    public static final BooleanValue FIX_STAGING_ENABLED = new BooleanValue("FIX_STAGING_ENABLED");

    /** Enables applying staged fixes. */
    public static final BooleanValue FIX_APPLY_ENABLED = new BooleanValue("FIX_APPLY_ENABLED");
    /**
     * Like every directory value here, this is read as an unchecked String.
     */
    public static final StringValue FIX_HISTORY_DIRECTORY = new StringValue("FIX_HISTORY_DIRECTORY");
    public static final StringValue FIX_BACKUP_DIRECTORY = new StringValue("FIX_BACKUP_DIRECTORY");
    public static final IntValue MAX_FIX_HISTORY = new IntValue("MAX_FIX_HISTORY");

    // RUNTIME
    public static final BooleanValue RUNTIME_ANALYZER_ENABLED = new BooleanValue("RUNTIME_ANALYZER_ENABLED");
    /**
     * Runtime flags follow the same rule as all BooleanValue handles: the stored value must be a
     * Boolean.
     */
    public static final BooleanValue RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS =
            new BooleanValue("RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS");
    public static final BooleanValue RUNTIME_AGGREGATE_SIMILAR_EVENTS =
            new BooleanValue("RUNTIME_AGGREGATE_SIMILAR_EVENTS");
    /**
     * Any Integer the backend stores is accepted; no bounds are enforced here.
     */
    public static final IntValue RUNTIME_LOG_MAX_EVENTS = new IntValue("RUNTIME_LOG_MAX_EVENTS");
    public static final BooleanValue CRASH_ANALYZER_ENABLED = new BooleanValue("CRASH_ANALYZER_ENABLED");
    public static final IntValue CRASH_LOOKBACK_HOURS = new IntValue("CRASH_LOOKBACK_HOURS");
    public static final IntValue CRASH_MAX_REPORTS = new IntValue("CRASH_MAX_REPORTS");
    public static final BooleanValue PERFORMANCE_ANALYZER_ENABLED =
            new BooleanValue("PERFORMANCE_ANALYZER_ENABLED");
    /**
     * Paired with PERFORMANCE_MIN_SAMPLES in validateRelationships: the window must be at least as
     * large as the minimum.
     */
    public static final IntValue PERFORMANCE_SAMPLE_WINDOW = new IntValue("PERFORMANCE_SAMPLE_WINDOW");
    /**
     * May equal but not exceed PERFORMANCE_SAMPLE_WINDOW, or save and updateAtomically throw
     * IllegalArgumentException.
     */
    public static final IntValue PERFORMANCE_MIN_SAMPLES = new IntValue("PERFORMANCE_MIN_SAMPLES");
    /**
     * Unlike the sample counts and the profiler thresholds, this and the other performance limits
     * have no relationship check here.
     */
    public static final DoubleValue PERFORMANCE_WARN_AVG_MS = new DoubleValue("PERFORMANCE_WARN_AVG_MS");
    public static final DoubleValue PERFORMANCE_WARN_P95_MS = new DoubleValue("PERFORMANCE_WARN_P95_MS");
    public static final DoubleValue PERFORMANCE_SPIKE_MS = new DoubleValue("PERFORMANCE_SPIKE_MS");
    public static final DoubleValue PERFORMANCE_MEMORY_WARN_RATIO =
            new DoubleValue("PERFORMANCE_MEMORY_WARN_RATIO");

    /** Enables the runtime tick profiler. */
    public static final BooleanValue RUNTIME_PROFILER_ENABLED =
            new BooleanValue("RUNTIME_PROFILER_ENABLED");

    /** Sample window used by the runtime profiler. */
    public static final IntValue RUNTIME_PROFILER_SAMPLE_WINDOW =
            new IntValue("RUNTIME_PROFILER_SAMPLE_WINDOW");

    /** Tick time threshold for a slow tick; must not exceed the severe threshold. */
    public static final DoubleValue RUNTIME_PROFILER_SLOW_TICK_MS =
            new DoubleValue("RUNTIME_PROFILER_SLOW_TICK_MS");

    /** Tick time threshold for a severe tick. */
    public static final DoubleValue RUNTIME_PROFILER_SEVERE_TICK_MS =
            new DoubleValue("RUNTIME_PROFILER_SEVERE_TICK_MS");

    // INTEGRATION
    public static final BooleanValue INTEGRATIONS_ENABLED = new BooleanValue("INTEGRATIONS_ENABLED");

    // VERSION
    public static final BooleanValue VERSION_TRACKING_ENABLED = new BooleanValue("VERSION_TRACKING_ENABLED");
    /**
     * Like the other directory values, an unchecked String read from the backend on each call.
     */
    public static final StringValue VERSION_HISTORY_DIRECTORY = new StringValue("VERSION_HISTORY_DIRECTORY");

    // CUSTOM RULES
    public static final BooleanValue CUSTOM_RULES_ENABLED = new BooleanValue("CUSTOM_RULES_ENABLED");
    /**
     * Read on each get; switching the backend changes which stored value is returned.
     */
    public static final StringValue CUSTOM_RULES_DIRECTORY = new StringValue("CUSTOM_RULES_DIRECTORY");

    // DEVELOPER
    public static final BooleanValue DEVELOPER_MODE_ENABLED = new BooleanValue("DEVELOPER_MODE_ENABLED");

}
