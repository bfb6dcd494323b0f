package com.melvavo.analyzer.runtime;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import com.melvavo.runtime.RuntimeState;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/*
 * Turns runtime events into diagnostics, grouping similar events when aggregation is enabled.
 */
public final class RuntimeAnalyzer {
    private static final Pattern LOG_PREFIX = Pattern.compile(
            "^\\[[^\\]]+\\]\\s*\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*\\[[^\\]]+\\]:\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern RESOURCE_LOCATION = Pattern.compile(
            "\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("\\b\\d+(?:\\.\\d+)?\\b");
    private static final Pattern RECIPE_TARGET = Pattern.compile(
            "(?:parsing error loading recipe|error parsing recipe)\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_LOAD_SUMMARY = Pattern.compile(
            "couldn['\u2019]t load advancements:\\s*\\[([^\\]]*)\\]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern KUBEJS_RECIPE_FALLBACK = Pattern.compile(
            "Failed to parse recipe\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)(?:\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\])?['\"].*?Falling back to vanilla:", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATCHOULI_RECIPE_NOT_FOUND = Pattern.compile(
            "Recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]*)\\s+\\(of type\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\)\\s+not found",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SKIPPED_RECIPE_NOT_JSON = Pattern.compile(
            "Skipping recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]+),\\s*not a json object", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOOT_TABLE_TARGET = Pattern.compile(
            "loot_table\\]:(?:\\s*)?([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLM_TARGET = Pattern.compile(
            "json id\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ITEM_LIGHT_TARGET = Pattern.compile(
            "item light source \"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_MAP_TARGET = Pattern.compile(
            "Object with ID\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_TARGET = Pattern.compile(
            "tag list\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHADER_TARGET = Pattern.compile(
            "Shader\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOUND_EVENT_TARGET = Pattern.compile(
            "(?:Missing sound for event|Unable to play(?: empty)? soundEvent|Unable to play(?: empty)? sound event)\\s*:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_MISSING_TEXTURE_TARGET = Pattern.compile(
            "Missing textures in model\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)(?:#[^:\r\n]*)?:", Pattern.CASE_INSENSITIVE);
    private static final Pattern DUPLICATE_CONFIG_REGISTRATION = Pattern.compile(
            "Failed to register\\s+([^\\r\\n]+?)\\.\\s*Config already registered", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPRITE_FRAME_INDEX = Pattern.compile(
            "Invalid frame index on sprite\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+frame\\s+\\d+\\s*:\\s*\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLATFORM_FIX_GATE = Pattern.compile(
            "Force disabled\\s+([A-Za-z0-9_.-]+)\\s+because it only applies to OS:\\s*([A-Za-z0-9_. -]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHADER_BINDING = Pattern.compile(
            "could not find (?:sampler|uniform) named\\s+([A-Za-z0-9_.$-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_TAG_LIST = Pattern.compile(
            "present in data pack:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_DATA_PACK = Pattern.compile(
            "Missing data pack\\s+([a-z0-9_.-]+/[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGISTRY_TAG_VALIDATION_TARGET = Pattern.compile(
            "Not all defined tags for registry\\s+ResourceKey\\[[^\\]]*?/\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\]\\s+are present in data pack",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARTERING_TABLE_BUILD = Pattern.compile(
            "Unable to build(?:ing)? bartering table", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_STATIC_BINDING_RECOVERY = Pattern.compile(
            "Static binding violation:.*?in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+).*?visibility will be upgraded",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern MIXIN_REDIRECT_CONFLICT = Pattern.compile(
            "@Redirect conflict\\.\\s*Skipping\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+?)(?=->|\\s|$).*?already redirected by\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+?)(?=->|\\s|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TEXTURE_MIP_LIMIT = Pattern.compile(
            "Texture\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+with size\\s+\\d+x\\d+\\s+limits mip level from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATLAS_MIP_DROP = Pattern.compile(
            "([a-z0-9_.-]+:[a-z0-9_./-]+):\\s*dropping miplevel from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern VERTEX_OPTIMIZATION_UNAVAILABLE = Pattern.compile(
            "Class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+does not support optimized vertex writing code paths,\\s+which may cause reduced rendering performance",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_REFMAP_UNAVAILABLE = Pattern.compile(
            "Reference map\\s+['\\\"]([^'\\\"]+)['\\\"]\\s+for\\s+([a-z0-9_./-]+\\.json)\\s+could not be read",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern OPTIONAL_INTEGRATION_DISABLED = Pattern.compile(
            "Unable to find class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\.\\s*Integration with\\s+([^\\r\\n.]+?)\\s+disabled\\.",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ANIMATION_FILE_NAME_VALIDATION = Pattern.compile(
            "Found animation file with improper file name format; animation files should end in \\.animation\\.json:\\s*['\\\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\\\"]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UPDATE_INDEX_SKIPPED = Pattern.compile(
            "(?:Update Check[^:\\]]*[:\\]]\\s*)?This version doesn['\u2019]t have an update index, skipping",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_OVERWRITE_CONFLICT = Pattern.compile(
            "Method overwrite conflict for\\s+([A-Za-z0-9_$<>-]+)\\s+in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+),\\s*previously written by\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\.\\s*Skipping method",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern REMOTE_METADATA_CHECK_FAILURE = Pattern.compile(
            "io exception while checking\\s+([a-z0-9_. -]+):\\s*(?:Online mod data expired|Remote .*? data expired|Failed to fetch|Failed to retrieve)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CONFIG_AUTO_CORRECTION = Pattern.compile(
            "Configuration file\\s+(.+?)\\s+is not correct\\.\\s*Correcting",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_EXTRA_RECIPE_MAPPING = Pattern.compile(
            "Invalid extra recipe mapping:\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+to page\\s+(\\d+)\\s+in entry\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_MOD_JSON_ENTRIES = Pattern.compile(
            "The mod\\s+[\"']([a-z0-9_.-]+)[\"']\\s+contains invalid entries in its mod json",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DEPRECATED_PLUGIN_ANNOTATION = Pattern.compile(
            "The mod\\s+([a-z0-9_.-]+)\\s+for plugin\\s+([a-zA-Z0-9_.$]+)\\s+is using a deprecated annotation",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GAME_STARTUP_DURATION = Pattern.compile(
            "(?:Game took|Total time to load game and open world was)\\s+([0-9.]+)\\s+seconds",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MENU_TO_GAME_DURATION = Pattern.compile(
            "Time from main menu to in-game was\\s+([0-9.]+)\\s+seconds",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFERRED_TASK_DURATION = Pattern.compile(
            "Mod\\s+[\"']([a-z0-9_.-]+)[\"']\\s+took\\s+([0-9.]+)\\s+s\\s+to run a deferred task",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGRATION_REGISTRATION_DURATION = Pattern.compile(
            "Registering Runtime:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+is running and has taken\\s+([0-9.]+)\\s+seconds so far",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CLASS_LOAD_PROBE = Pattern.compile(
            "Error loading class:\\s+([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\s+\\(java\\.lang\\.ClassNotFoundException:\\s*([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAYER_SLOT_BINDING_INIT_NOTICE = Pattern.compile(
            "It seems the given player has no slots bound to it within a(?:n)? init call, is that desired\\?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGRATION_WORKER_TAINT_NOTICE = Pattern.compile(
            "\\[EMI\\]\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+is tainted by\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_TARGET_UNAVAILABLE = Pattern.compile(
            "@Mixin target\\s+([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\s+was not found\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_RULE_DISABLED = Pattern.compile(
            "Force-disabling mixin\\s+['\\\"]([^'\\\"]+)['\\\"]\\s+as rule\\s+['\\\"]([^'\\\"]+)['\\\"].*?added by mods\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_CANCELLED = Pattern.compile(
            "Cancelled mixin\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LANGUAGE_FILE_SKIPPED = Pattern.compile(
            "Skipped language file:\\s+([a-z0-9_.-]+:lang/[a-z0-9_.-]+\\.json)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern KEYBINDING_INTEGRATION_UNAVAILABLE = Pattern.compile(
            "Could not locate\\s+([A-Za-z0-9_.-]+)\\s+keybindings,\\s*(.+?)may not work",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DYNAMIC_ITEM_MODELS_SKIPPED = Pattern.compile(
            "dynamic item models skipped", Pattern.CASE_INSENSITIVE);
    private static final Pattern MOD_VERSION_FORMAT_WARNING = Pattern.compile(
            "Mod\\s+([a-z0-9_.-]+)\\s+uses the version\\s+([^\\s]+)\\s+which isn['\u2019]t compatible with Loader['\u2019]s extended semantic version format",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLUGIN_LEGACY_MODE = Pattern.compile(
            "Plugin for\\s+([A-Za-z0-9_. -]+)\\s+\\(([a-z0-9_.-]+)\\)\\s+is loaded in legacy mode",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_SOURCE_CONFIG_VALIDATION = Pattern.compile(
            "Group source\\s+.*?([A-Za-z0-9_.-]+\\.json):?\\s+Missing required non-blank ['\"]id['\"] field",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern MOB_CATEGORY = Pattern.compile(
            "Detected\\s+([a-z0-9_.-]+:[a-z0-9_./-]+).*?registered with\\s+([A-Z_]+)\\s+mob category but was added under\\s+([A-Z_]+).*?for\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+biome",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_FIXER_TARGET = Pattern.compile(
            "No data fixer registered for\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_TAG_TARGET = Pattern.compile(
            "Couldn't load tag\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REGISTRY_EMPTY_AFTER_LOAD = Pattern.compile(
            "Registry\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]\\s+was empty after loading",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BROKEN_IMPLEMENTATION_PROVIDER = Pattern.compile(
            "Mod\\s+([a-z0-9_.-]+)\\s+provides a broken implementation of\\s+([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FAILED_PROVIDER_FROM_MOD = Pattern.compile(
            "Failed to load\\s+(.+?)\\s+provider from mod:\\s*([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_REGISTRY_TAG_REFERENCE = Pattern.compile(
            "\\b([a-z0-9_.-]+:null)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PRELOAD_RESOURCE_TARGET = Pattern.compile(
            "No ResourceHandler found for:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern PRELOAD_CONFIG_OWNER = Pattern.compile(
            "config/([a-z0-9_.-]+)/", Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_PACK_PATH = Pattern.compile(
            "Invalid path in pack:\\s*(.+?),\\s*ignoring", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern INVALID_MOD_PACK_PATH = Pattern.compile(
            "Invalid path in mod resource-pack\\s+([a-z0-9_.-]+):\\s*(.+?),\\s*ignoring",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PACK_FORMAT_FALLBACK = Pattern.compile(
            "Pack\\s+([^\\s]+)\\s+declared support for versions\\s+\\[[^\\]]+\\]\\s+but declared main format is\\s+(\\d+),\\s+defaulting to\\s+(\\d+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern STRUCTURE_SET_SALT = Pattern.compile(
            "Non-unique structure_set salt:(\\d+) potentially creating overlapping structures detected\\. Structure sets:\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UNKNOWN_MATCHBLOCK_REFERENCE = Pattern.compile(
            "Unknown block ['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"] in ['\"]matchBlocks['\"].*? in pack ['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_DEFINITION_RESOURCE = Pattern.compile(
            "Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"](?:\\s+in resourcepack:\\s*['\"]([^'\"]+)['\"])?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_LOAD_TARGET = Pattern.compile(
            "Unable to load model:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]", Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_FILE_NOT_FOUND = Pattern.compile(
            "FileNotFoundException:\\s*([a-z0-9_.-]+):models/([a-z0-9_./-]+)\\.json", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_UNKNOWN_VALUE = Pattern.compile(
            "Unknown value:\\s*['\"]([^'\"]+)['\"] for blockstate property:\\s*['\"]([^'\"]+)['\"]\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_UNKNOWN_PROPERTY = Pattern.compile(
            "Unknown blockstate property:\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_MISSING_MODEL_VARIANT = Pattern.compile(
            "missing model for variant:\\s*['\"]([a-z0-9_.-]+:[^#'\"]+)#([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    private static final Set<String> GENERIC_CLASS_PACKAGE_SEGMENTS = Set.of("api", "client", "common",
            "core", "fabric", "forge", "gui", "impl", "implementation", "java", "library", "load", "minecraft", "mods",
            "neoforge", "platform", "render", "screens", "server", "util");

    private final boolean aggregateSimilarEvents;
    private final RuntimeRootCauseAttributor rootCauseAttributor;
    private final Set<String> loadedModIds;
    private final Set<String> registeredContentNamespaces;
    private final String activeShaderPack;

    public RuntimeAnalyzer() {
        this(true, null);
    }

    public RuntimeAnalyzer(boolean aggregateSimilarEvents) {
        this(aggregateSimilarEvents, null);
    }

    public RuntimeAnalyzer(boolean aggregateSimilarEvents, ModpackSnapshot snapshot) {
        this(aggregateSimilarEvents, snapshot, RuntimeCodeOwnershipResolver.empty());
    }

    public RuntimeAnalyzer(boolean aggregateSimilarEvents, ModpackSnapshot snapshot,
            RuntimeCodeOwnershipResolver codeOwnershipResolver) {
        this(aggregateSimilarEvents, snapshot, codeOwnershipResolver, null);
    }

    public RuntimeAnalyzer(boolean aggregateSimilarEvents, ModpackSnapshot snapshot,
            RuntimeCodeOwnershipResolver codeOwnershipResolver, PlatformAdapter platform) {
        this(aggregateSimilarEvents, snapshot, codeOwnershipResolver, platform, null);
    }

    public RuntimeAnalyzer(boolean aggregateSimilarEvents, ModpackSnapshot snapshot,
            RuntimeCodeOwnershipResolver codeOwnershipResolver, PlatformAdapter platform,
            EffectiveResourceOwnerResolver effectiveResourceOwnerResolver) {
        this.aggregateSimilarEvents = aggregateSimilarEvents;
        this.rootCauseAttributor = new RuntimeRootCauseAttributor(snapshot, codeOwnershipResolver, platform,
                effectiveResourceOwnerResolver);
        LinkedHashSet<String> loaded = new LinkedHashSet<>();
        if (snapshot != null) {
            snapshot.mods().forEach(mod -> {
                if (mod.modId() != null && !mod.modId().isBlank()) {
                    loaded.add(mod.modId().toLowerCase(Locale.ROOT));
                }
            });
        }
        this.loadedModIds = Set.copyOf(loaded);
        LinkedHashSet<String> registeredNamespaces = new LinkedHashSet<>();
        if (snapshot != null) {
            snapshot.registryEntries().forEach(entry -> {
                if (entry.objectId() != null && !entry.objectId().isBlank()) {
                    registeredNamespaces.add(namespaceOf(entry.objectId()));
                }
            });
        }
        this.registeredContentNamespaces = Set.copyOf(registeredNamespaces);
        this.activeShaderPack = detectActiveShaderPack(platform);
    }

    public List<Diagnostic> analyze(RuntimeState state) {
        if (!aggregateSimilarEvents) {
            List<Diagnostic> diagnostics = new ArrayList<>();
            for (RuntimeEvent event : state.events()) {
                if (event.severity() == RuntimeEventSeverity.INFO) {
                    continue;
                }
                String semantic = semanticAggregationKey(event);
                diagnostics.add(toDiagnostic(List.of(event), semantic, aggregationFamilyKey(event)));
            }
            return List.copyOf(diagnostics);
        }
        Map<String, Group> groups = new LinkedHashMap<>();
        for (RuntimeEvent event : state.events()) {
            if (event.severity() == RuntimeEventSeverity.INFO) {
                continue;
            }
            String semantic = semanticAggregationKey(event);
            groups.computeIfAbsent(semantic, ignored -> new Group(aggregationFamilyKey(event), new ArrayList<>()))
                    .events().add(event);
        }
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (Map.Entry<String, Group> entry : groups.entrySet()) {
            diagnostics.add(toDiagnostic(entry.getValue().events(), entry.getKey(), entry.getValue().family()));
        }
        return List.copyOf(diagnostics);
    }

    private record Group(String family, List<RuntimeEvent> events) {
    }

}
