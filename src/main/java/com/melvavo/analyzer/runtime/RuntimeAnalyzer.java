/*
 * Converts the events of a RuntimeState into Diagnostic records. analyze drops INFO events, then
 * either builds one diagnostic per event or buckets events under a semantic key, keeping the order
 * in which each key was first seen. The key is made from severity, category, a message family,
 * outcome, impact scope, a logical source and attribution roles. toDiagnostic then picks a
 * representative event and runs the root-cause attributor over the whole bucket. It matches the
 * representative's message against many regexes to settle operation type, subject, affected
 * targets, scope, priority, evidence and suggestions. Loaded mod ids, registered content
 * namespaces and an active shader pack name are captured once in the constructor and are only read
 * afterwards.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.AttributionStatus;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticOccurrence;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.diagnostics.ImpactScope;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import com.melvavo.runtime.RuntimeState;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Turns runtime events into diagnostics, grouping similar events when aggregation is enabled.
 */
public final class RuntimeAnalyzer {
    /**
     * Strips the leading log header: a bracketed first field, a bracketed thread/level field whose
     * level is ERROR, WARN or WARNING, and a bracketed logger name followed by a colon. occurrence
     * and familyKey remove it so that the same message logged at other times or by other threads
     * yields the same key. For example "[t] [Worker-1/WARN] [abc/]: Bad data" reduces to "Bad
     * data". Lines at other levels keep their header.
     */
    private static final Pattern LOG_PREFIX = Pattern.compile(
            "^\\[[^\\]]+\\]\\s*\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*\\[[^\\]]+\\]:\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a namespace:path identifier, with the namespace in group 1 and the full id in group
     * 0. The trailing word boundary makes backtracking drop final punctuation, so "abc:foo." at
     * the end of a sentence yields "abc:foo". Used to list ids inside tag, structure-set and
     * advancement lists, and by familyKey to replace every path with <id>.
     */
    private static final Pattern RESOURCE_LOCATION = Pattern.compile(
            "\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Integers and decimals as whole words. familyKey's fallback replaces them with <n>, so
     * counts, sizes and timings do not split otherwise identical messages into separate groups;
     * "took 12.5 ms" becomes "took <n> ms".
     */
    private static final Pattern NUMBER = Pattern.compile("\\b\\d+(?:\\.\\d+)?\\b");
    /**
     * Recipe id after either recipe parse phrase, in group 1. logicalSourceContext tries this
     * pattern before any other target pattern, so a recipe parse error is grouped under the
     * recipe's namespace.
     */
    private static final Pattern RECIPE_TARGET = Pattern.compile(
            "(?:parsing error loading recipe|error parsing recipe)\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Advancement id in group 1, with or without the word "custom". subject() turns a match into
     * an advancement subject, and familyKey groups matches by the id's namespace only, so errors
     * for different advancements of one namespace merge.
     */
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the bracketed list of a summary line that names several advancements that failed to
     * load. The list is everything up to the first closing bracket, line breaks included, and the
     * apostrophe may be straight or typographic. advancementLoadSummaryTargets splits the captured
     * list into ids.
     */
    private static final Pattern ADVANCEMENT_LOAD_SUMMARY = Pattern.compile(
            "couldn['\u2019]t load advancements:\\s*\\[([^\\]]*)\\]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Recipe fallback line. Group 1 is the quoted recipe id, and the optional group 2 is a
     * bracketed recipe type right after it inside the quotes, as in 'abc:gear[abc:press]'. A line
     * matches only if it also contains the fallback phrase. The lazy gap does not cross line
     * breaks because DOTALL is not set. recipeRuntimeSignal tries this pattern first.
     */
    private static final Pattern KUBEJS_RECIPE_FALLBACK = Pattern.compile(
            "Failed to parse recipe\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)(?:\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\])?['\"].*?Falling back to vanilla:", Pattern.CASE_INSENSITIVE);
    /**
     * Recipe lookup failure of a guide integration: group 1 is the recipe id and group 2 its type.
     * The id's path uses * rather than +, so a namespace with an empty path such as "minecraft:"
     * still matches. recipeRuntimeSignal turns that case into an invalid_recipe_reference instead
     * of a missing-recipe reference.
     */
    private static final Pattern PATCHOULI_RECIPE_NOT_FOUND = Pattern.compile(
            "Recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]*)\\s+\\(of type\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\)\\s+not found",
            Pattern.CASE_INSENSITIVE);
    /**
     * Recipe id of an entry that was skipped because it was not a JSON object, in group 1. It
     * becomes the recipe_entry_skipped signal, whose family is keyed by namespace.
     */
    private static final Pattern SKIPPED_RECIPE_NOT_JSON = Pattern.compile(
            "Skipping recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]+),\\s*not a json object", Pattern.CASE_INSENSITIVE);
    /**
     * Id after the literal "loot_table]:", with optional spaces, in group 1. Used for affected
     * targets and logical source context.
     */
    private static final Pattern LOOT_TABLE_TARGET = Pattern.compile(
            "loot_table\\]:(?:\\s*)?([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Id that follows "json id", used for global loot modifier decode failures in targets and
     * source context.
     */
    private static final Pattern GLM_TARGET = Pattern.compile(
            "json id\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Any double-quoted name after "item light source". It may lack a namespace, which is why
     * logicalSourceContext uses it only when it contains a colon.
     */
    private static final Pattern ITEM_LIGHT_TARGET = Pattern.compile(
            "item light source \"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Data map object id in group 1, added to affected targets.
     */
    private static final Pattern DATA_MAP_TARGET = Pattern.compile(
            "Object with ID\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Tag id after "tag list", used both as a target and as a source-context candidate.
     */
    private static final Pattern TAG_TARGET = Pattern.compile(
            "tag list\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Shader name with an optional namespace. A bare name such as "blur" is captured as is; when
     * shader targets collapse into a set subject, namespaceOf maps it to minecraft.
     */
    private static final Pattern SHADER_TARGET = Pattern.compile(
            "Shader\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Sound event id after any of three phrasings of a missing or unplayable sound, each followed
     * by a colon. The id is in group 1 and is lowercased wherever it is used.
     */
    private static final Pattern SOUND_EVENT_TARGET = Pattern.compile(
            "(?:Missing sound for event|Unable to play(?: empty)? soundEvent|Unable to play(?: empty)? sound event)\\s*:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Model id in group 1. An optional #variant suffix before the closing colon is matched but
     * left out of the group, so every variant of one model shares a target and a family key.
     */
    private static final Pattern MODEL_MISSING_TEXTURE_TARGET = Pattern.compile(
            "Missing textures in model\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)(?:#[^:\r\n]*)?:", Pattern.CASE_INSENSITIVE);
    /**
     * Config name in group 1: the shortest text up to a period that is followed by "Config already
     * registered". It cannot cross line breaks, and it is trimmed and lowercased downstream.
     */
    private static final Pattern DUPLICATE_CONFIG_REGISTRATION = Pattern.compile(
            "Failed to register\\s+([^\\r\\n]+?)\\.\\s*Config already registered", Pattern.CASE_INSENSITIVE);
    /**
     * Sprite id in group 1 for an out-of-range frame index. The two frame numbers are matched but
     * not captured, so every bad frame of one sprite shares a family key.
     */
    private static final Pattern SPRITE_FRAME_INDEX = Pattern.compile(
            "Invalid frame index on sprite\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+frame\\s+\\d+\\s*:\\s*\\d+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the name of the disabled platform-specific entry. It is uppercased wherever it is
     * used, so case variants share a key. Group 2, the operating system list, is matched but not
     * read here.
     */
    private static final Pattern PLATFORM_FIX_GATE = Pattern.compile(
            "Force disabled\\s+([A-Za-z0-9_.-]+)\\s+because it only applies to OS:\\s*([A-Za-z0-9_. -]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Sampler or uniform name in group 1. shaderBindings loops with find() to collect every
     * binding named in one message, not only the first.
     */
    private static final Pattern SHADER_BINDING = Pattern.compile(
            "could not find (?:sampler|uniform) named\\s+([A-Za-z0-9_.$-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Custom uniform expression failure: group 1 is the uniform and group 2 the unknown variable.
     * Both keep their original case in targets and subjects and are lowercased only in the family
     * key.
     */
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Everything after "present in data pack:" up to the end of the input, since $ is used without
     * MULTILINE. affectedTargets extracts each id from it with RESOURCE_LOCATION.
     */
    private static final Pattern MISSING_TAG_LIST = Pattern.compile(
            "present in data pack:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Pack id written with a slash, such as "file/abc", in group 1. Ids without a slash do not
     * match.
     */
    private static final Pattern MISSING_DATA_PACK = Pattern.compile(
            "Missing data pack\\s+([a-z0-9_.-]+/[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Registry id in group 1: the id after a slash inside ResourceKey[...], on a line saying that
     * not all defined tags are present. For example "ResourceKey[minecraft:root / abc:things]"
     * yields abc:things. Used for the registry_tags subject and the missing_registry_tags family.
     */
    private static final Pattern REGISTRY_TAG_VALIDATION_TARGET = Pattern.compile(
            "Not all defined tags for registry\\s+ResourceKey\\[[^\\]]*?/\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\]\\s+are present in data pack",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches either "build" or "building" before "bartering table". It captures nothing; a match
     * alone selects the operation, subject and family.
     */
    private static final Pattern BARTERING_TABLE_BUILD = Pattern.compile(
            "Unable to build(?:ing)? bartering table", Pattern.CASE_INSENSITIVE);
    /**
     * Static binding recovery: group 1 is the mixin config, with an optional ':' class suffix, and
     * group 2 the mod id. DOTALL lets the middle text and the closing "visibility will be
     * upgraded" phrase sit on later lines of the same message.
     */
    private static final Pattern MIXIN_STATIC_BINDING_RECOVERY = Pattern.compile(
            "Static binding violation:.*?in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+).*?visibility will be upgraded",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Redirect conflict: groups 1 and 2 are the skipped mixin config and its mod, and groups 3 and
     * 4 the config and mod that had already redirected the target. The lookaheads end each lazy
     * mod id at "->", whitespace or the end, so an arrow directly after the id is not absorbed.
     * familyKey joins groups 2 and 4 to form the grouping key.
     */
    private static final Pattern MIXIN_REDIRECT_CONFLICT = Pattern.compile(
            "@Redirect conflict\\.\\s*Skipping\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+?)(?=->|\\s|$).*?already redirected by\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+?)(?=->|\\s|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Texture id in group 1 when its size limits the mip level. Sizes and levels are matched but
     * not captured, so they do not split groups.
     */
    private static final Pattern TEXTURE_MIP_LIMIT = Pattern.compile(
            "Texture\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+with size\\s+\\d+x\\d+\\s+limits mip level from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Atlas id in group 1 when the atlas drops a mip level. It shares the
     * texture_mip_level_reduction operation and family with the texture pattern above.
     */
    private static final Pattern ATLAS_MIP_DROP = Pattern.compile(
            "([a-z0-9_.-]+:[a-z0-9_./-]+):\\s*dropping miplevel from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Class name in group 1 of a class that lacks the optimized vertex path. Its case is kept
     * wherever it is used.
     */
    private static final Pattern VERTEX_OPTIMIZATION_UNAVAILABLE = Pattern.compile(
            "Class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+does not support optimized vertex writing code paths,\\s+which may cause reduced rendering performance",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the quoted refmap file and group 2 the mixin JSON it belongs to. Both are
     * lowercased into refmap: and mixin: targets.
     */
    private static final Pattern MIXIN_REFMAP_UNAVAILABLE = Pattern.compile(
            "Reference map\\s+['\\\"]([^'\\\"]+)['\\\"]\\s+for\\s+([a-z0-9_./-]+\\.json)\\s+could not be read",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the missing class and group 2 the integration name up to the period before
     * "disabled.". The name cannot contain a period or a line break.
     */
    private static final Pattern OPTIONAL_INTEGRATION_DISABLED = Pattern.compile(
            "Unable to find class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\.\\s*Integration with\\s+([^\\r\\n.]+?)\\s+disabled\\.",
            Pattern.CASE_INSENSITIVE);
    /**
     * Animation resource id in group 1, in either kind of quote. familyKey groups matches by the
     * id's namespace.
     */
    private static final Pattern ANIMATION_FILE_NAME_VALIDATION = Pattern.compile(
            "Found animation file with improper file name format; animation files should end in \\.animation\\.json:\\s*['\\\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\\\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Skipped update check. An optional "Update Check..." logger prefix ending in a colon or
     * bracket is tolerated, and the apostrophe may be straight or typographic.
     */
    private static final Pattern UPDATE_INDEX_SKIPPED = Pattern.compile(
            "(?:Update Check[^:\\]]*[:\\]]\\s*)?This version doesn['\u2019]t have an update index, skipping",
            Pattern.CASE_INSENSITIVE);
    /**
     * Overwrite conflict: group 1 is the method, group 2 the mixin config, group 3 the mod id and
     * group 4 the class that wrote the method first. familyKey keys on groups 3 and 2, while
     * targets and evidence use groups 2 and 4.
     */
    private static final Pattern MIXIN_OVERWRITE_CONFLICT = Pattern.compile(
            "Method overwrite conflict for\\s+([A-Za-z0-9_$<>-]+)\\s+in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+),\\s*previously written by\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\.\\s*Skipping method",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the topic being checked, which may contain spaces. Downstream it is trimmed,
     * lowercased and has spaces turned to underscores, so "Mod Data" becomes "mod_data". Only the
     * listed failure phrases after the colon match.
     */
    private static final Pattern REMOTE_METADATA_CHECK_FAILURE = Pattern.compile(
            "io exception while checking\\s+([a-z0-9_. -]+):\\s*(?:Online mod data expired|Remote .*? data expired|Failed to fetch|Failed to retrieve)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Config path in group 1, the shortest text before " is not correct. Correcting".
     * configTargetId reduces it to its file name.
     */
    private static final Pattern CONFIG_AUTO_CORRECTION = Pattern.compile(
            "Configuration file\\s+(.+?)\\s+is not correct\\.\\s*Correcting",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the recipe id, group 2 the page number and group 3 the book entry id. The page
     * number is matched but never used in keys or targets.
     */
    private static final Pattern INVALID_EXTRA_RECIPE_MAPPING = Pattern.compile(
            "Invalid extra recipe mapping:\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+to page\\s+(\\d+)\\s+in entry\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Mod id in group 1, in single or double quotes.
     */
    private static final Pattern INVALID_MOD_JSON_ENTRIES = Pattern.compile(
            "The mod\\s+[\"']([a-z0-9_.-]+)[\"']\\s+contains invalid entries in its mod json",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the mod id and group 2 the plugin class name. The class name keeps its case in
     * targets and subjects but is lowercased in the family key.
     */
    private static final Pattern DEPRECATED_PLUGIN_ANNOTATION = Pattern.compile(
            "The mod\\s+([a-z0-9_.-]+)\\s+for plugin\\s+([a-zA-Z0-9_.$]+)\\s+is using a deprecated annotation",
            Pattern.CASE_INSENSITIVE);
    /**
     * Whole-startup timing line, in either phrasing. The seconds value is captured but only the
     * match itself is used.
     */
    private static final Pattern GAME_STARTUP_DURATION = Pattern.compile(
            "(?:Game took|Total time to load game and open world was)\\s+([0-9.]+)\\s+seconds",
            Pattern.CASE_INSENSITIVE);
    /**
     * Timing line from the main menu to in-game. Like the other timing patterns, it only needs to
     * match.
     */
    private static final Pattern MENU_TO_GAME_DURATION = Pattern.compile(
            "Time from main menu to in-game was\\s+([0-9.]+)\\s+seconds",
            Pattern.CASE_INSENSITIVE);
    /**
     * Slow deferred task: group 1 is the mod id and group 2 the seconds. Only the mod id feeds
     * targets, subjects and the family key.
     */
    private static final Pattern DEFERRED_TASK_DURATION = Pattern.compile(
            "Mod\\s+[\"']([a-z0-9_.-]+)[\"']\\s+took\\s+([0-9.]+)\\s+s\\s+to run a deferred task",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the registration target id and group 2 the seconds elapsed so far. Only group 1
     * is used downstream.
     */
    private static final Pattern INTEGRATION_REGISTRATION_DURATION = Pattern.compile(
            "Registering Runtime:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+is running and has taken\\s+([0-9.]+)\\s+seconds so far",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the requested class, with slashes allowed, and group 2 the class named by the
     * ClassNotFoundException. classProbeTarget accepts the line only when both name the same class
     * after slashes are turned into dots.
     */
    private static final Pattern CLASS_LOAD_PROBE = Pattern.compile(
            "Error loading class:\\s+([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\s+\\(java\\.lang\\.ClassNotFoundException:\\s*([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Slot-binding notice, with "a" or "an". It captures nothing.
     */
    private static final Pattern PLAYER_SLOT_BINDING_INIT_NOTICE = Pattern.compile(
            "It seems the given player has no slots bound to it within a(?:n)? init call, is that desired\\?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Worker taint notice that begins with a fixed bracketed tag; group 1 is the worker class. The
     * message must end right after "tainted by", because $ anchors at the end of the input.
     */
    private static final Pattern INTEGRATION_WORKER_TAINT_NOTICE = Pattern.compile(
            "\\[EMI\\]\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+is tainted by\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Missing mixin target: group 1 is the class, with slashes allowed, group 2 the mixin config
     * and group 3 the mod providing the mixin. loadedMixinTargetProviders leaves group 3 out when
     * it looks for a loaded target provider.
     */
    private static final Pattern MIXIN_TARGET_UNAVAILABLE = Pattern.compile(
            "@Mixin target\\s+([a-zA-Z_$][a-zA-Z0-9_.$/]+)\\s+was not found\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the quoted mixin and group 2 the quoted rule. Group 3, the bracketed mod list, is
     * matched but not used here.
     */
    private static final Pattern MIXIN_RULE_DISABLED = Pattern.compile(
            "Force-disabling mixin\\s+['\\\"]([^'\\\"]+)['\\\"]\\s+as rule\\s+['\\\"]([^'\\\"]+)['\\\"].*?added by mods\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Cancelled mixin class in group 1; its case is kept in targets and subject.
     */
    private static final Pattern MIXIN_CANCELLED = Pattern.compile(
            "Cancelled mixin\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Language file id in group 1. It must have a lang/ path that ends in .json.
     */
    private static final Pattern LANGUAGE_FILE_SKIPPED = Pattern.compile(
            "Skipped language file:\\s+([a-z0-9_.-]+:lang/[a-z0-9_.-]+\\.json)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the integration whose keybindings are missing. The lazy group 2 runs up to "may
     * not work" and is not used.
     */
    private static final Pattern KEYBINDING_INTEGRATION_UNAVAILABLE = Pattern.compile(
            "Could not locate\\s+([A-Za-z0-9_.-]+)\\s+keybindings,\\s*(.+?)may not work",
            Pattern.CASE_INSENSITIVE);
    /**
     * Literal phrase with no capture. Its match sets the operation and a fixed subject.
     */
    private static final Pattern DYNAMIC_ITEM_MODELS_SKIPPED = Pattern.compile(
            "dynamic item models skipped", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the mod id and group 2 the offending version string up to whitespace; only group
     * 1 is used.
     */
    private static final Pattern MOD_VERSION_FORMAT_WARNING = Pattern.compile(
            "Mod\\s+([a-z0-9_.-]+)\\s+uses the version\\s+([^\\s]+)\\s+which isn['\u2019]t compatible with Loader['\u2019]s extended semantic version format",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the plugin's display name and group 2 the mod id in parentheses. Targets and
     * subject use group 2.
     */
    private static final Pattern PLUGIN_LEGACY_MODE = Pattern.compile(
            "Plugin for\\s+([A-Za-z0-9_. -]+)\\s+\\(([a-z0-9_.-]+)\\)\\s+is loaded in legacy mode",
            Pattern.CASE_INSENSITIVE);
    /**
     * Config file name in group 1, from a .json token before the missing-id phrase. DOTALL lets
     * the lazy prefix cross lines, and a slash cannot be part of the group, so for
     * config/abc/x.json only x.json is captured.
     */
    private static final Pattern GROUP_SOURCE_CONFIG_VALIDATION = Pattern.compile(
            "Group source\\s+.*?([A-Za-z0-9_.-]+\\.json):?\\s+Missing required non-blank ['\"]id['\"] field",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the entity id, groups 2 and 3 the registered and added mob categories, and group
     * 4 the biome id. Because matching ignores case, the family key uppercases the category groups
     * to normalise them.
     */
    private static final Pattern MOB_CATEGORY = Pattern.compile(
            "Detected\\s+([a-z0-9_.-]+:[a-z0-9_./-]+).*?registered with\\s+([A-Z_]+)\\s+mob category but was added under\\s+([A-Z_]+).*?for\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+biome",
            Pattern.CASE_INSENSITIVE);
    /**
     * Object after "No data fixer registered for". The namespace is optional, so unqualified names
     * such as "pig" also match.
     */
    private static final Pattern DATA_FIXER_TARGET = Pattern.compile(
            "No data fixer registered for\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Id of a tag that could not be loaded, in group 1. The optional-compatibility check uses its
     * namespace as the source namespace.
     */
    private static final Pattern MISSING_TAG_TARGET = Pattern.compile(
            "Couldn't load tag\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Quoted registry id in group 1 when the registry is reported empty after loading.
     */
    private static final Pattern REGISTRY_EMPTY_AFTER_LOAD = Pattern.compile(
            "Registry\\s+['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]\\s+was empty after loading",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the mod supplying the broken implementation and group 2 the implemented type.
     */
    private static final Pattern BROKEN_IMPLEMENTATION_PROVIDER = Pattern.compile(
            "Mod\\s+([a-z0-9_.-]+)\\s+provides a broken implementation of\\s+([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the provider description and group 2 the mod id that supplied it. The subject and
     * family use group 2.
     */
    private static final Pattern FAILED_PROVIDER_FROM_MOD = Pattern.compile(
            "Failed to load\\s+(.+?)\\s+provider from mod:\\s*([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Any namespace:null token. invalidRegistryTagSignal applies it only to registry tag
     * validation lines.
     */
    private static final Pattern INVALID_REGISTRY_TAG_REFERENCE = Pattern.compile(
            "\\b([a-z0-9_.-]+:null)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Resource text after "No ResourceHandler found for:" up to the end of the input. It is
     * trimmed and bounded before use.
     */
    private static final Pattern PRELOAD_RESOURCE_TARGET = Pattern.compile(
            "No ResourceHandler found for:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Directory name directly under config/ in group 1. It is used to decide whether all preload
     * targets belong to one owner.
     */
    private static final Pattern PRELOAD_CONFIG_OWNER = Pattern.compile(
            "config/([a-z0-9_.-]+)/", Pattern.CASE_INSENSITIVE);
    /**
     * Path in group 1: the shortest text before ", ignoring". DOTALL lets it span lines.
     */
    private static final Pattern INVALID_PACK_PATH = Pattern.compile(
            "Invalid path in pack:\\s*(.+?),\\s*ignoring", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the mod providing the resource pack and group 2 the invalid path inside it.
     */
    private static final Pattern INVALID_MOD_PACK_PATH = Pattern.compile(
            "Invalid path in mod resource-pack\\s+([a-z0-9_.-]+):\\s*(.+?),\\s*ignoring",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the pack id, group 2 the declared main format and group 3 the fallback format,
     * both given as digits.
     */
    private static final Pattern PACK_FORMAT_FALLBACK = Pattern.compile(
            "Pack\\s+([^\\s]+)\\s+declared support for versions\\s+\\[[^\\]]+\\]\\s+but declared main format is\\s+(\\d+),\\s+defaulting to\\s+(\\d+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the digits of the shared salt and group 2 the bracketed list of structure-set
     * ids, which is split with RESOURCE_LOCATION.
     */
    private static final Pattern STRUCTURE_SET_SALT = Pattern.compile(
            "Non-unique structure_set salt:(\\d+) potentially creating overlapping structures detected\\. Structure sets:\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the unknown block id and group 2 the pack name. The block's namespace decides
     * whether the reference counts as optional.
     */
    private static final Pattern UNKNOWN_MATCHBLOCK_REFERENCE = Pattern.compile(
            "Unknown block ['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"] in ['\"]matchBlocks['\"].*? in pack ['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the namespace and group 2 the path of a blockstate JSON. The optional group 3 is
     * the quoted resource pack name when the line names one. For "'abc:blockstates/lamp.json' in
     * resourcepack: 'mod/abc'" the id is abc:lamp and the source pack is mod/abc.
     */
    private static final Pattern BLOCKSTATE_DEFINITION_RESOURCE = Pattern.compile(
            "Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"](?:\\s+in resourcepack:\\s*['\"]([^'\"]+)['\"])?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Quoted model id in group 1.
     */
    private static final Pattern MODEL_LOAD_TARGET = Pattern.compile(
            "Unable to load model:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Namespace and path of a model file that was not found. Only whether it matches is tested: it
     * marks a model load failure as a missing file.
     */
    private static final Pattern MODEL_FILE_NOT_FOUND = Pattern.compile(
            "FileNotFoundException:\\s*([a-z0-9_.-]+):models/([a-z0-9_./-]+)\\.json", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the unknown value, group 2 the property and group 3 the bracketed list of allowed
     * values. normalizeTokenList sorts that list to form the schema signature.
     */
    private static final Pattern BLOCKSTATE_UNKNOWN_VALUE = Pattern.compile(
            "Unknown value:\\s*['\"]([^'\"]+)['\"] for blockstate property:\\s*['\"]([^'\"]+)['\"]\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Quoted property name in group 1.
     */
    private static final Pattern BLOCKSTATE_UNKNOWN_PROPERTY = Pattern.compile(
            "Unknown blockstate property:\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the model id before "#", and group 2 the variant string after it, such as
     * "facing=north,lit=true".
     */
    private static final Pattern BLOCKSTATE_MISSING_MODEL_VARIANT = Pattern.compile(
            "missing model for variant:\\s*['\"]([a-z0-9_.-]+:[^#'\"]+)#([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Package segments too common to identify a mod. A mod id equal to one of them is never
     * matched against a mixin target's class package.
     */
    private static final Set<String> GENERIC_CLASS_PACKAGE_SEGMENTS = Set.of("api", "client", "common",
            "core", "fabric", "forge", "gui", "impl", "implementation", "java", "library", "load", "minecraft", "mods",
            "neoforge", "platform", "render", "screens", "server", "util");

    /**
     * When false, analyze emits one diagnostic for each non-INFO event instead of grouping them.
     */
    private final boolean aggregateSimilarEvents;
    /**
     * Assigns provider roles, a root cause, evidence and suggestions to a list of events. It is
     * called once per event while the semantic key is built, and once per group in toDiagnostic.
     */
    private final RuntimeRootCauseAttributor rootCauseAttributor;
    /**
     * Lowercased, non-blank mod ids from the snapshot. The set is empty when no snapshot was
     * given, and every loaded-mod lookup then misses.
     */
    private final Set<String> loadedModIds;
    /**
     * Namespaces of the snapshot's registry entry ids, taken with namespaceOf, so an id without a
     * colon counts as minecraft.
     */
    private final Set<String> registeredContentNamespaces;
    /**
     * Name of the selected shader pack, or an empty string when none is active or it cannot be
     * read. It is only used for context evidence and suggestions on shader uniform failures.
     */
    private final String activeShaderPack;

    /**
     * Grouping is on, with no snapshot, an empty code ownership resolver and no platform. There
     * are therefore no loaded mods, no registered namespaces and no shader pack.
     */
    public RuntimeAnalyzer() {
        this(true, null);
    }

    /**
     * Like the default constructor, with the grouping choice given by the caller.
     */
    public RuntimeAnalyzer(boolean aggregateSimilarEvents) {
        this(aggregateSimilarEvents, null);
    }

    /**
     * Supplies an empty code ownership resolver when the caller has none.
     */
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
        // The attributor receives the snapshot, resolvers and platform exactly as given, nulls
        // included.
        this.rootCauseAttributor = new RuntimeRootCauseAttributor(snapshot, codeOwnershipResolver, platform,
                effectiveResourceOwnerResolver);
        // Collected in insertion order, then frozen with Set.copyOf into an unmodifiable set.
        LinkedHashSet<String> loaded = new LinkedHashSet<>();
        if (snapshot != null) {
            snapshot.mods().forEach(mod -> {
                if (mod.modId() != null && !mod.modId().isBlank()) {
                    loaded.add(mod.modId().toLowerCase(Locale.ROOT));
                }
            });
        }
        this.loadedModIds = Set.copyOf(loaded);
        // Blank object ids are skipped; every other id contributes its namespace.
        LinkedHashSet<String> registeredNamespaces = new LinkedHashSet<>();
        if (snapshot != null) {
            snapshot.registryEntries().forEach(entry -> {
                if (entry.objectId() != null && !entry.objectId().isBlank()) {
                    registeredNamespaces.add(namespaceOf(entry.objectId()));
                }
            });
        }
        this.registeredContentNamespaces = Set.copyOf(registeredNamespaces);
        // The file system is read once, at construction, so a later change of the selected pack is
        // not seen by this instance.
        this.activeShaderPack = detectActiveShaderPack(platform);
    }

    /**
     * Returns an unmodifiable list, which is empty when there are no events or only INFO events.
     * state and its event list must be non-null.
     */
    public List<Diagnostic> analyze(RuntimeState state) {
        // Each event still gets its semantic key, because toDiagnostic builds the diagnostic id
        // from it. Two identical events therefore give two diagnostics built from the same key.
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
        // LinkedHashMap keeps the order in which each key was first seen, so the output follows
        // the order of the log.
        Map<String, Group> groups = new LinkedHashMap<>();
        for (RuntimeEvent event : state.events()) {
            if (event.severity() == RuntimeEventSeverity.INFO) {
                continue;
            }
            String semantic = semanticAggregationKey(event);
            // The family comes from the first event of each bucket only, since computeIfAbsent
            // runs the factory once per key.
            groups.computeIfAbsent(semantic, ignored -> new Group(aggregationFamilyKey(event), new ArrayList<>()))
                    .events().add(event);
        }
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (Map.Entry<String, Group> entry : groups.entrySet()) {
            // Each bucket becomes exactly one diagnostic, with the semantic key used as its
            // canonical group key.
            diagnostics.add(toDiagnostic(entry.getValue().events(), entry.getKey(), entry.getValue().family()));
        }
        return List.copyOf(diagnostics);
    }

    /**
     * One bucket: the family key of its first event and the events in log order.
     */
    private record Group(String family, List<RuntimeEvent> events) {
    }

    private Diagnostic toDiagnostic(List<RuntimeEvent> events, String canonicalGroupKey, String family) {
        // Prefers the first ERROR, so that a mixed group is described and scored by its most
        // severe kind, and falls back to the first event. events is never empty here, because
        // analyze only creates a bucket when it adds an event to it.
        RuntimeEvent representative = events.stream()
                .filter(event -> event.severity() == RuntimeEventSeverity.ERROR)
                .findFirst()
                .orElse(events.get(0));

        // Distinct, non-blank sources. They are sorted next so that evidence and objects do not
        // depend on the order of events.
        Set<String> sourceSet = new LinkedHashSet<>();
        for (RuntimeEvent event : events) {
            if (event.source() != null && !event.source().isBlank()) {
                sourceSet.add(event.source());
            }
        }
        List<String> sources = sourceSet.stream().sorted().toList();
        int count = events.size();
        // Attribution runs over the whole group, so roles and evidence reflect every event, not
        // only the representative.
        RuntimeRootCauseAttributor.Attribution attribution = rootCauseAttributor.attribute(events);
        List<String> mods = attribution.mods().stream().sorted().toList();
        // The objects list has sources first, then the attribution objects that are not already
        // present.
        Set<String> objectSet = new LinkedHashSet<>(sources);
        objectSet.addAll(attribution.objects());
        List<String> objects = List.copyOf(objectSet);
        // Fallback confidence when the attributor names no root cause: 0.55 if it found no mods
        // and 0.68 if it did. Otherwise the attributor's own confidence is used.
        double legacyConfidence = attribution.rootCause().isBlank()
                ? (mods.isEmpty() ? 0.55 : 0.68)
                : attribution.confidence();
        double issueConfidence = issueConfidence(representative, count);
        // The outcome comes from the representative alone; the other events in the group do not
        // change it.
        DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(representative);
        // Targets of every event in the group, deduplicated and sorted, so the same group gives
        // the same list whatever the log order.
        List<String> affectedTargets = events.stream()
                .flatMap(event -> affectedTargets(event).stream())
                .distinct()
                .sorted()
                .toList();
        // null rather than zero signals that there is no target. The checks below treat null as
        // "at most one".
        Integer affectedTargetCount = affectedTargets.isEmpty() ? null : affectedTargets.size();
        DiagnosticSubject subject = subject(representative);
        String operationType = operationType(representative);
        List<String> loadedMixinTargetProviders = loadedMixinTargetProviders(representative, attribution);
        // A missing mixin target whose class package matches another loaded mod is raised from the
        // classifier's outcome to DEGRADED.
        boolean loadedMixinTargetUnavailable = "mixin_target_unavailable".equals(operationType)
                && !loadedMixinTargetProviders.isEmpty();
        if (loadedMixinTargetUnavailable) {
            outcome = DiagnosticOutcome.DEGRADED;
        }
        // A failure with an attributed implementation provider keeps a concrete operation,
        // subject and feature scope instead of being left as an unknown issue.
        List<String> implementationProviders = attribution.roles()
                .getOrDefault(RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER, List.of()).stream()
                .distinct().sorted().toList();
        // Either the message itself is an implementation provider failure, or the attributor found
        // an implementation provider role, and in both cases only when the outcome is FAILURE.
        boolean implementationProviderFailure = outcome == DiagnosticOutcome.FAILURE
                && ("implementation_provider_load".equals(operationType) || !implementationProviders.isEmpty());
        if (implementationProviderFailure && operationType == null) {
            operationType = "implementation_provider_load";
        }
        if (implementationProviderFailure && subject == null) {
            // The subject is filled only if no earlier rule set one. For example providers [b, a]
            // give implementation:a+b.
            subject = new DiagnosticSubject("implementation", String.join("+", implementationProviders));
        }
        // When a group of empty registries covers several registries, the subject becomes the
        // namespace of the alphabetically first target. For example targets [abc:gears,
        // abc:plates] give registry_set:abc.
        if ("registry_empty_after_load".equals(operationType) && affectedTargetCount != null && affectedTargetCount > 1) {
            String namespace = affectedTargets.isEmpty() ? "unknown" : namespaceOf(affectedTargets.get(0));
            subject = new DiagnosticSubject("registry_set", namespace);
        }
        // These flags use the operation type settled so far. The reassignments of operationType
        // further down do not re-run them.
        boolean panoramaPreload = isFeatureLocalPanoramaPreload(events, operationType);
        boolean optionalCompatMissingTag = isOptionalCompatibilityMissingTagFailure(events, operationType);
        boolean packFormatFallback = isPackFormatFallback(events, operationType);
        boolean sameNamespaceStructureSalt = isSameNamespaceStructureSaltCollision(events, operationType);
        boolean crossNamespaceStructureSalt = isCrossNamespaceStructureSaltCollision(events, operationType);
        // All events share one namespace set under aggregation, so the joined sorted namespaces
        // name the pair, for example abc+def.
        if (crossNamespaceStructureSalt) {
            List<String> namespaces = structureSaltNamespaces(events);
            subject = new DiagnosticSubject("structure_set_namespace_set", String.join("+", namespaces));
        }
        // Scope is computed before the subject is completed into targets below, so it sees the
        // original target count.
        ImpactScope impactScope = aggregateImpactScope(events, outcome, affectedTargetCount);
        if (implementationProviderFailure && impactScope == ImpactScope.UNKNOWN) {
            impactScope = ImpactScope.FEATURE;
        }
        // Only failures confined to a panorama preload or to optional compatibility tag data are
        // narrowed to FEATURE scope.
        if (outcome == DiagnosticOutcome.FAILURE && (panoramaPreload || optionalCompatMissingTag)) {
            impactScope = ImpactScope.FEATURE;
        }
        AttributionStatus attributionStatus = attributionStatus(attribution, outcome);
        // Both checks require an OBSERVATION outcome and no root cause, so they can only lower the
        // attention a group gets.
        boolean optionalMixinClassProbe = isUnattributedMixinClassProbe(events, outcome, attributionStatus, attribution);
        boolean optionalResourceReference = isAbsentOptionalMatchBlockReference(events, outcome, attributionStatus, attribution);
        if (optionalMixinClassProbe) {
            operationType = "optional_mixin_class_probe";
        }
        if (optionalResourceReference) {
            operationType = "optional_resource_reference";
            // When the missing namespaces are known, the subject names them joined by "+";
            // otherwise the current subject stays.
            List<String> missingNamespaces = optionalReferenceNamespaces(events);
            if (!missingNamespaces.isEmpty()) {
                subject = new DiagnosticSubject("optional_resource_namespace", String.join("+", missingNamespaces));
            }
        }
        // Shader uniform, recipe and invalid-tag signals are applied in that order. Each one
        // overwrites operationType and subject, so the last one that matches wins.
        ShaderUniformResolution shaderUniformResolution = shaderUniformResolution(representative);
        if (shaderUniformResolution != null) {
            operationType = "shader_uniform_resolution";
            subject = new DiagnosticSubject("shader_uniform", shaderUniformResolution.uniform());
        }
        if (shaderUniformResolution != null) {
            // An unresolved custom uniform is treated as a feature-scoped loss.
            impactScope = ImpactScope.FEATURE;
        }
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(representative);
        if (recipeSignal != null) {
            operationType = recipeSignal.operationType();
            // An empty recipe id cannot serve as a subject id, so the subject carries a
            // placeholder plus the recipe type, for example "<empty>|type=abc:press".
            if ("invalid_recipe_reference".equals(recipeSignal.operationType())) {
                String type = recipeSignal.recipeType().isBlank() ? "unknown" : recipeSignal.recipeType();
                subject = new DiagnosticSubject("invalid_recipe_reference", "<empty>|type=" + type);
            } else {
            // Counts only plain namespace:path recipe ids. Prefixed targets such as model:,
            // uniform: or recipe_reference: are removed, and recipeRuntimeSignalId drops ids with
            // an empty path or a URL scheme.
            List<String> recipeTargets = affectedTargets.stream()
                .filter(value -> value.contains(":")
                && !value.startsWith("blockstate:")
                && !value.startsWith("model:")
                && !value.startsWith("uniform:")
                && !value.startsWith("variable:")
                && !value.startsWith("pack:")
                && !value.startsWith("recipe_reference:"))
                .filter(value -> recipeRuntimeSignalId(value) != null)
                .toList();
            // Several recipes collapse into a set subject keyed by the representative's namespace
            // and type, for example "abc|abc:press"; the individual ids stay in affectedTargets.
            if (recipeTargets.size() > 1) {
                String familyId = recipeSignal.namespace()
                    + (recipeSignal.recipeType().isBlank() ? "" : "|" + recipeSignal.recipeType());
                subject = new DiagnosticSubject("recipe_reference_missing".equals(recipeSignal.operationType())
                    ? "recipe_reference_set" : "recipe_set",
                    familyId);
            } else {
                subject = new DiagnosticSubject("recipe_reference_missing".equals(recipeSignal.operationType())
                    ? "recipe_reference" : "recipe",
                    recipeSignal.recipeId());
            }
            }
        }
        InvalidRegistryTagSignal invalidTagSignal = invalidRegistryTagSignal(representative);
        if (invalidTagSignal != null) {
            // The invalid-tag signal is checked after the recipe signal, so it overrides the
            // operation and subject when both apply.
            operationType = "invalid_registry_tag_reference";
            subject = new DiagnosticSubject("invalid_registry_tag_reference", invalidTagSignal.tagId());
        }
        // operationSubject may replace the subject for specific operation types, with the current
        // subject as fallback. Because it runs after the signal-specific subjects, its choice
        // takes precedence for the types it handles.
        subject = operationSubject(operationType, affectedTargets, representative, subject);
        BlockstateAggregationDetails blockstateGroup = blockstateAggregationDetails(representative);
        long distinctBlockstates = affectedTargets.stream().filter(value -> value.startsWith("blockstate:")).count();
        // The per-file subject is replaced by the schema-family subject only when the group holds
        // more than one distinct blockstate.
        if (blockstateGroup != null && distinctBlockstates > 1) {
            subject = new DiagnosticSubject("blockstate_validation", blockstateGroup.subjectId());
        }
        // When no target was found, targets are filled from the subject and then recounted. The
        // priority rules below see this new count, while scope used the earlier one.
        affectedTargets = completeAffectedTargetsFromSubject(affectedTargets, subject);
        affectedTargetCount = affectedTargets.isEmpty() ? null : affectedTargets.size();
        // Attribution confidence is reported only for attributed diagnostics and is null
        // otherwise.
        Confidence attributionConfidence = attributionStatus == AttributionStatus.ATTRIBUTED
                ? Confidence.of(attributionConfidence(attribution))
                : null;
        // Severity only tells ERROR apart from the representative's other severities, which all
        // map to WARNING.
        DiagnosticSeverity severity = representative.severity() == RuntimeEventSeverity.ERROR
                ? DiagnosticSeverity.ERROR
                : DiagnosticSeverity.WARNING;
        // A message the classifier deems benign is INFO outright. Otherwise priority is assessed
        // from severity, outcome, scope, group size and issue confidence.
        DiagnosticPriority priority = RuntimeOutcomeClassifier.isBenignObservation(
                representative.message() == null ? "" : representative.message().toLowerCase(Locale.ROOT))
                ? DiagnosticPriority.INFO
                : DiagnosticPriority.assess(
                severity,
                outcome,
                impactScope,
                count,
                issueConfidence);
        // From here on priority only passes through fixed overrides, checked in order, and a later
        // matching rule replaces an earlier result. A new rule's position therefore decides
        // whether it wins.
        priority = calibrateFeatureFailurePriority(priority, panoramaPreload, optionalCompatMissingTag);
        // Optional probes, optional resource references, pack-format fallbacks and salt collisions
        // within one namespace are informational.
        if (optionalMixinClassProbe || optionalResourceReference || packFormatFallback || sameNamespaceStructureSalt) {
            priority = DiagnosticPriority.INFO;
        }
        // A cross-namespace salt collision is LOW whatever was assessed above, unless the
        // incomplete-evidence check later lowers it to INFO.
        if (crossNamespaceStructureSalt) {
            priority = DiagnosticPriority.LOW;
        }
        // Slow datapack loads and failed network or remote checks drop to LOW only when the
        // outcome is DEGRADED; other outcomes keep the assessed priority.
        if ("slow_datapack_load".equals(operationType) && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("update_check_network_failure".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("remote_version_check_failure".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("remote_metadata_check_failure".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        // These rules stop a HIGH assessment from staying at the top level and leave lower
        // assessments unchanged.
        if ("advancement_load_summary".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
        if ("implementation_provider_load".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
        // A missing texture that affects a single model and only degrades is LOW. With several
        // models the assessed priority stands.
        if ("model_missing_texture".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED
                && (affectedTargetCount == null || affectedTargetCount <= 1)) {
            priority = DiagnosticPriority.LOW;
        }
        if ("bartering_table_build".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
        // Recovered static-binding and config-correction events become INFO; the same operations
        // with other outcomes keep their priority.
        if ("mixin_static_binding_recovery".equals(operationType)
                && outcome == DiagnosticOutcome.RECOVERED) {
            priority = DiagnosticPriority.INFO;
        }
        if ("mixin_redirect_conflict".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("mixin_overwrite_conflict".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("config_auto_correction".equals(operationType)
                && outcome == DiagnosticOutcome.RECOVERED) {
            priority = DiagnosticPriority.INFO;
        }
        if ("recipe_book_mapping_invalid".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("recipe_fallback_to_vanilla".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        // Skipped recipe entries are LOW unless the severity is CRITICAL.
        if ("recipe_entry_skipped".equals(operationType)
                && severity != DiagnosticSeverity.CRITICAL) {
            priority = DiagnosticPriority.LOW;
        }
        if ("resource_pack_path_validation".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        // Metadata validation and deprecated-API notices are INFO whatever their outcome.
        if ("mod_metadata_validation".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        if ("integration_api_deprecation".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        // Timing measurements are LOW when classified as degradation. The evidence list below
        // records them for every outcome.
        if (("game_startup_duration".equals(operationType)
                || "menu_to_game_duration".equals(operationType)
                || "deferred_task_duration".equals(operationType)
                || "integration_registration_duration".equals(operationType))
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("mixin_refmap_unavailable".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        // Notices about class probes, slot bindings, taints, disabled or cancelled mixins, version
        // formats, drivers and workarounds are INFO whatever their outcome.
        if ("optional_class_probe".equals(operationType)
                || "player_slot_binding_initialization".equals(operationType)
                || "integration_worker_taint_notice".equals(operationType)
                || "mixin_rule_disabled".equals(operationType)
                || "mixin_cancelled".equals(operationType)
                || "mod_version_format_validation".equals(operationType)
                || "graphics_driver_compatibility_notice".equals(operationType)
                || "runtime_workaround_applied".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        if ("mixin_target_unavailable".equals(operationType)) {
            // Without an explicitly loaded target provider this remains a skipped optional mixin.
            // With a provider in the same runtime, the compatibility code intended for that mod
            // is absent, which is treated as a capability loss.
            priority = loadedMixinTargetUnavailable ? DiagnosticPriority.LOW : DiagnosticPriority.INFO;
        }
        // Skipped language files, unavailable keybindings, skipped dynamic models, legacy plugins
        // and cross-mod warnings are LOW when degraded.
        if (("language_file_load".equals(operationType)
                || "integration_keybinding_unavailable".equals(operationType)
                || "dynamic_item_model_generation_skipped".equals(operationType)
                || "integration_legacy_mode".equals(operationType)
                || "cross_mod_compatibility_warning".equals(operationType))
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("texture_mip_level_reduction".equals(operationType) && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("rendering_vertex_optimization_unavailable".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("optional_integration_disabled".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        if ("animation_file_name_validation".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("update_check_skipped_no_index".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        // Evidence is incomplete when any of operation, subject, targets or a known scope is
        // missing.
        boolean incompleteRuntimeEvidence = operationType == null
                || operationType.isBlank()
                || subject == null
                || !subject.present()
                || affectedTargets.isEmpty()
                || impactScope == null
                || impactScope == ImpactScope.UNKNOWN;
        // This check runs last, so it overrides every rule above. For example, an event whose
        // message matches no operation rule always ends up as INFO.
        if (incompleteRuntimeEvidence && priority != DiagnosticPriority.INFO) {
            priority = DiagnosticPriority.INFO;
        }

        // A single event keeps its raw message. A group of n becomes "n semantically equivalent
        // runtime <category> events were observed. Example: <message>".
        String baseDescription = count == 1 ? representative.message()
                : count
                + " semantically equivalent runtime "
                + representative.category()
                + " events were observed. Example: "
                + representative.message();
        String description = attribution.rootCause().isBlank()
                ? baseDescription : baseDescription + " | Attribution: " + attribution.rootCause();
        // Title precedence: invalid tag first, then a cross-namespace salt collision, then a group
        // of several blockstates with one schema error, then the generic outcome title.
        String title = invalidTagSignal != null
                ? (count == 1 ? "Invalid registry tag reference" : "Repeated invalid registry tag reference")
                : crossNamespaceStructureSalt
                ? (count == 1 ? "Cross-namespace structure-set salt collision"
                : "Cross-namespace structure-set salt collisions")
                : blockstateGroup != null && distinctBlockstates > 1
                ? "Repeated blockstate schema mismatch across resources"
                : outcomeTitle(outcome, representative.category(), count, impactScope);
        // sources may be empty, in which case the text ends in "Observed in ".
        String evidenceDescription = count == 1
                ? "Observed in " + String.join(", ", sources)
                : "Observed " + count + " semantically equivalent log events in " + String.join(", ", sources) + ".";

        // Evidence order is fixed: the log group and family first, then the analyzer's own
        // entries, then attribution evidence, then calibration entries.
        List<Evidence> evidence = new ArrayList<>();
        evidence.add(new Evidence("runtime_log_group", evidenceDescription, sources));
        evidence.add(new Evidence("runtime_group_family", "Semantic runtime grouping family.", List.of(family)));
        if (incompleteRuntimeEvidence) {
            evidence.add(new Evidence(
                    "RUNTIME_EVIDENCE_INCOMPLETE",
                    "No actionable attribution or affected target is inferred when the log lacks a verified operation, subject, target or impact scope. The raw signal is retained as INFO.",
                    List.of()));
        }
        // The evidence code and text depend on whether the classifier identifies the failed lookup
        // as one for the generated datapack. The pack id comes from the subject.
        if ("data_pack_missing".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    RuntimeOutcomeClassifier.isMelvaVoGeneratedDataPackLookup(representative.message())
                    ? "MELVAVO_GENERATED_DATAPACK_STARTUP_LOOKUP" : "DATA_PACK_LOOKUP_MISSING",
                    RuntimeOutcomeClassifier.isMelvaVoGeneratedDataPackLookup(representative.message())
                    ? "The runtime looked up MelvaVo's generated datapack before/while "
                    + "its runtime pack source was being registered. Treat this startup observation "
                    + "as informational when the generated pack is active after startup/reload."
                    : "The runtime could not resolve a configured datapack entry at this "
                    + "point in startup/reload.",
                    List.of("pack:" + subject.id())));
        }
        if (subject != null) {
            evidence.add(new Evidence(
                    "SUBJECT",
                    "Primary subject whose state is being validated.",
                    List.of(subject.type() + ":" + subject.id())));
        }
        // Evidence lists at most the first 64 sorted targets; occurrence applies the same limit.
        if (!affectedTargets.isEmpty()) {
            evidence.add(new Evidence(
                    "AFFECTED_TARGETS",
                    "Distinct runtime targets represented by this diagnostic (bounded sample).",
                    affectedTargets.stream().limit(64).toList()));
        }
        if ("recipe_viewer_repair_registration".equals(operationType)) {
            evidence.add(new Evidence(
                    "RECIPE_VIEWER_REGISTRATION_FAILURE",
                    "A recipe-viewer integration failed while registering generated repair-recipe presentations; this does not prove that the underlying game recipe failed to load.",
                    List.of("repair")));
        }
        if ("recipe_viewer_layout_build".equals(operationType)) {
            evidence.add(new Evidence(
                    "RECIPE_VIEWER_LAYOUT_FAILURE",
                    "A recipe-viewer integration failed while constructing a recipe presentation/layout; this does not prove that the underlying game recipe failed to load.",
                    List.of("recipe_layout")));
        }
        if ("config_registration_duplicate".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "DUPLICATE_CONFIG_REGISTRATION",
                    "A configuration file/key was already registered when another registration attempt occurred.",
                    List.of(subject.id())));
        }
        if ("sprite_frame_validation".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "SPRITE_FRAME_VALIDATION",
                    "A sprite animation referenced a frame index outside the available frame set.",
                    List.of(subject.id())));
        }
        if ("platform_compatibility_gate".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "PLATFORM_COMPATIBILITY_GATE",
                    "A platform-specific compatibility fix was intentionally disabled because the current operating system does not match its target.",
                    List.of(subject.id())));
        }
        if ("sound_event_missing".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "SOUND_EVENT_MISSING",
                    "A requested sound event has no playable sound binding in the current runtime.",
                    List.of(subject.id())));
        }
        if ("model_missing_texture".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "MODEL_MISSING_TEXTURE",
                    "One or more variants of this model reference missing texture data.",
                    List.of(subject.id())));
        }
        if ("bartering_table_build".equals(operationType)) {
            evidence.add(new Evidence(
                    "BARTERING_TABLE_BUILD_FAILURE",
                    "A runtime subsystem reported that it could not build its bartering-table data. "
                            + "No provider/root cause is inferred unless separate ownership evidence exists.",
                    List.of("bartering_table")));
        }
        if ("mixin_static_binding_recovery".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "MIXIN_STATIC_BINDING_RECOVERY",
                    "Mixin reported a visibility/static-binding mismatch and explicitly recovered by upgrading method visibility.",
                    List.of(subject.id())));
        }
        if ("group_source_config_validation".equals(operationType) && subject != null) {
            evidence.add(new Evidence(
                    "GROUP_SOURCE_CONFIG_VALIDATION",
                    "A group-source configuration entry is missing its required non-blank id and may be skipped or degraded.",
                    List.of(subject.id())));
        }
        // The conflict pattern is run again on the representative to recover both mod ids, groups
        // 2 and 4, lowercased.
        if ("mixin_redirect_conflict".equals(operationType)) {
            Matcher conflict = MIXIN_REDIRECT_CONFLICT.matcher(representative.message());
            if (conflict.find()) {
                evidence.add(new Evidence("MIXIN_REDIRECT_CONFLICT",
                        "Two mixins target the same redirect point; the runtime skipped the "
                                + "lower-priority redirect. Conflict participants are context, not "
                                + "proof that either mod is solely at fault.",
                        List.of(conflict.group(2).toLowerCase(Locale.ROOT),
                                conflict.group(4).toLowerCase(Locale.ROOT))));
            }
        }
        // Records the conflicting mixin config, lowercased, and the class that had already written
        // the method, with its case kept.
        if ("mixin_overwrite_conflict".equals(operationType)) {
            Matcher conflict = MIXIN_OVERWRITE_CONFLICT.matcher(representative.message());
            if (conflict.find()) {
                evidence.add(new Evidence("MIXIN_OVERWRITE_CONFLICT",
                        "A mixin overwrite was skipped because the target method had already been "
                                + "written by another class. The participants are compatibility "
                                + "context; this warning alone does not prove a single mod is solely "
                                + "at fault.",
                        List.of("mixin:" + conflict.group(2).toLowerCase(Locale.ROOT),
                                "class:" + conflict.group(4))));
            }
        }
        // The remote-check evidence carries the full target list, which holds the remote_check:
        // topic.
        if ("remote_metadata_check_failure".equals(operationType)) {
            evidence.add(new Evidence(
                    "REMOTE_METADATA_CHECK_FAILURE",
                    "An optional remote metadata/service check failed or its cached online data "
                            + "expired. This does not prove local gameplay content failed to load.",
                    affectedTargets));
        }
        if ("config_auto_correction".equals(operationType)) {
            evidence.add(new Evidence(
                    "CONFIG_AUTO_CORRECTION",
                    "The loader reported an invalid configuration value/file and immediately "
                            + "corrected it. This is retained as recovered configuration evidence.",
                    affectedTargets));
        }
        if ("recipe_book_mapping_invalid".equals(operationType)) {
            evidence.add(new Evidence(
                    "RECIPE_BOOK_MAPPING_INVALID",
                    "A recipe-book/documentation integration contains an invalid mapping between "
                            + "a recipe id and a book entry/page.",
                    affectedTargets));
        }
        if ("mod_metadata_validation".equals(operationType)) {
            evidence.add(new Evidence(
                    "MOD_METADATA_VALIDATION",
                    "The loader reported invalid entries in a mod metadata file. The warning is "
                            + "structured for review but is not promoted to a gameplay failure without "
                            + "stronger evidence.",
                    affectedTargets));
        }
        if ("integration_api_deprecation".equals(operationType)) {
            evidence.add(new Evidence(
                    "INTEGRATION_API_DEPRECATION",
                    "An integration plugin uses a deprecated annotation/API surface. This is "
                            + "compatibility-maintenance context rather than a current failure.",
                    affectedTargets));
        }
        if ("game_startup_duration".equals(operationType)
                || "menu_to_game_duration".equals(operationType)
                || "deferred_task_duration".equals(operationType)
                || "integration_registration_duration".equals(operationType)) {
            evidence.add(new Evidence(
                    "RUNTIME_TIMING_SIGNAL",
                    "The runtime emitted an elapsed-time measurement for an operation that is still "
                            + "running or completed slowly. MelvaVo records it as a bounded "
                            + "performance degradation signal without attributing the delay to the "
                            + "logger alone.",
                    affectedTargets));
        }
        // Only refmap: entries are passed, not the mixin: targets added alongside them.
        if ("mixin_refmap_unavailable".equals(operationType)) {
            evidence.add(new Evidence(
                    "MIXIN_REFMAP_UNAVAILABLE",
                    "A declared mixin reference map could not be read. The runtime explicitly notes that this can be harmless in development environments.",
                    affectedTargets.stream().filter(value -> value.startsWith("refmap:")).toList()));
        }
        // The providers found earlier are listed with a mod: prefix; they are context and take no
        // role in the attribution.
        if (loadedMixinTargetUnavailable) {
            evidence.add(new Evidence(
                    "LOADED_MIXIN_TARGET_UNAVAILABLE",
                    "The mixin target class belongs to a namespace/package associated with a mod "
                            + "that is loaded in this session. The skipped compatibility mixin is "
                            + "therefore treated as a feature degradation, while the target mod "
                            + "remains context rather than a proven culprit.",
                    loadedMixinTargetProviders.stream()
                            .map(id -> "mod:" + id).toList()));
        }
        if ("texture_mip_level_reduction".equals(operationType)) {
            evidence.add(new Evidence(
                    "TEXTURE_MIP_LEVEL_REDUCTION",
                    "Texture dimensions forced the runtime to reduce the usable mip level, which can reduce texture filtering quality without preventing the resource from loading.",
                    affectedTargets));
        }
        if ("rendering_vertex_optimization_unavailable".equals(operationType)) {
            evidence.add(new Evidence(
                    "RENDERING_VERTEX_OPTIMIZATION_UNAVAILABLE",
                    "The runtime reports that an optimized vertex-writing path is unavailable and rendering performance may be reduced.",
                    affectedTargets));
        }
        if ("optional_integration_disabled".equals(operationType)) {
            evidence.add(new Evidence(
                    "OPTIONAL_INTEGRATION_DISABLED",
                    "An optional integration was disabled because its target class is unavailable. This does not by itself prove a broken base mod installation.",
                    affectedTargets));
        }
        if ("animation_file_name_validation".equals(operationType)) {
            evidence.add(new Evidence(
                    "ANIMATION_FILE_NAME_VALIDATION",
                    "An animation resource does not use the required .animation.json naming convention and may not be discovered correctly.",
                    affectedTargets));
        }
        if ("update_check_skipped_no_index".equals(operationType)) {
            evidence.add(new Evidence(
                    "UPDATE_CHECK_SKIPPED_NO_INDEX",
                    "The mod explicitly skipped its update check because this build has no update index. This is update-awareness metadata, not a gameplay failure.",
                    List.of("update_index")));
        }
        // Bindings from every event, not only the representative, deduplicated and sorted.
        List<String> shaderBindings = events.stream()
                .flatMap(event -> shaderBindings(event).stream())
                .distinct()
                .sorted()
                .toList();
        if (!shaderBindings.isEmpty()) {
            evidence.add(new Evidence(
                    "SHADER_BINDINGS",
                    "Missing shader sampler/uniform bindings observed across this semantic group.",
                    shaderBindings));
        }
        if (shaderUniformResolution != null) {
            evidence.add(new Evidence(
                    "SHADER_UNIFORM_RESOLUTION",
                    "The shader loader could not resolve a custom uniform because the referenced "
                            + "biome variable is unavailable in the current runtime.",
                    List.of("uniform:" + shaderUniformResolution.uniform(),
                            "variable:" + shaderUniformResolution.missingVariable())));
            // The shader pack is added as context only when a pack name was read at construction.
            if (!activeShaderPack.isBlank()) {
                evidence.add(new Evidence(
                        "ACTIVE_SHADERPACK_CONTEXT",
                        "The active shaderpack selected in Iris configuration when the scan ran. "
                                + "This is context, not automatic root-cause attribution.",
                        List.of("shaderpack:" + activeShaderPack)));
            }
        }
        // Attribution evidence is appended after the analyzer's own entries and before the
        // calibration entries.
        evidence.addAll(attribution.evidence());
        // Each calibration helper looks at the representative or at the flags computed above and
        // adds nothing when it does not apply.
        addCalibrationEvidence(evidence, representative);
        addFeatureCalibrationEvidence(evidence, panoramaPreload, optionalCompatMissingTag);
        addWorldgenObservationCalibrationEvidence(evidence, representative, packFormatFallback, sameNamespaceStructureSalt);
        addCrossNamespaceStructureSaltEvidence(evidence, events, crossNamespaceStructureSalt);
        // The class probe is taken from the representative only, and only when both class names
        // agree.
        String classProbe = classProbeTarget(representative);
        if (classProbe != null) {
            evidence.add(new Evidence("CLASS_LOAD_PROBE",
                    "Runtime attempted to resolve a class that is not present. The slash-form requested class and dot-form ClassNotFoundException target were normalized and verified to name the same class; this alone does not prove whether the missing class is required or optional.",
                    List.of("class:" + classProbe)));
        }
        // These notice checks use the representative alone and treat a null message as empty text.
        if (PLAYER_SLOT_BINDING_INIT_NOTICE.matcher(
                representative.message() == null ? "" : representative.message()).find()) {
            evidence.add(new Evidence("PLAYER_SLOT_BINDING_INIT_NOTICE",
                    "Runtime reported that player slot bindings were absent during an "
                            + "initialization call. This is retained as a structured observation "
                            + "and does not by itself prove broken gameplay.",
                    List.of("player_slot_binding:initialization")));
        }
        Matcher integrationWorkerTaint = INTEGRATION_WORKER_TAINT_NOTICE.matcher(
                representative.message() == null ? "" : representative.message());
        if (integrationWorkerTaint.find()) {
            evidence.add(new Evidence("INTEGRATION_WORKER_TAINT_NOTICE",
                    "Runtime reported a taint notice for an integration reload worker. The worker "
                            + "class is retained as the affected target without inferring a root "
                            + "cause from the incomplete warning text.",
                    List.of("class:" + integrationWorkerTaint.group(1))));
        }
        if (optionalMixinClassProbe) {
            evidence.add(new Evidence("UNATTRIBUTED_MIXIN_CLASS_PROBE",
                    "Mixin attempted to resolve an unavailable class, but no loaded provider/root cause or runtime degradation was established.",
                    List.of()));
        }
        // The same namespaces as the subject, recomputed from every event in the group.
        if (optionalResourceReference) {
            List<String> missingNamespaces = optionalReferenceNamespaces(events);
            evidence.add(new Evidence("ABSENT_OPTIONAL_RESOURCE_NAMESPACE",
                    "A loaded resource pack references blocks from namespace(s) that are not registered in the current runtime; matchBlocks can ignore those absent compatibility targets.",
                    missingNamespaces));
        }
        addRecipeSemanticEvidence(evidence, events, recipeSignal);
        if (invalidTagSignal != null) {
            evidence.add(new Evidence("INVALID_REGISTRY_TAG_REFERENCE",
                    "The runtime reported a registry-tag identifier whose path is the placeholder literal 'null'. This value came directly from the Minecraft log and is preserved as invalid pack data rather than treated as a normal tag ID.",
                    List.of(invalidTagSignal.tagId())));
        }
        ResourceModelSignal resourceModelSignal = resourceModelSignal(representative);
        // Evidence for a group of several blockstates records the shared source and schema
        // signature rather than each file.
        if (blockstateGroup != null && distinctBlockstates > 1) {
            evidence.add(new Evidence("BLOCKSTATE_SCHEMA_GROUP",
                    "Multiple blockstate resources from the same source context report the same property/schema validation problem; individual blockstate IDs are preserved in affectedTargets instead of producing one LOW finding per JSON.",
                    List.of("source:" + blockstateGroup.sourceContext(),
                            "schema:" + blockstateGroup.errorSignature())));
        }
        // A group of several blockstates lists up to 64 blockstate targets as evidence objects;
        // otherwise only the representative's own resource is listed.
        if (resourceModelSignal != null) {
            List<String> resourceEvidenceObjects = blockstateGroup != null && distinctBlockstates > 1
                    ? affectedTargets.stream().filter(value -> value.startsWith("blockstate:")).limit(64).toList()
                    : List.of(resourceModelSignal.target());
            evidence.add(new Evidence(
                    resourceModelSignal.missing()
                            ? "MISSING_MODEL_RESOURCE"
                            : "CLIENT_RESOURCE_VALIDATION",
                    resourceModelSignal.missing()
                            ? "The client attempted to resolve a model JSON that is absent from the "
                            + "effective resource set; the referenced namespace is context, not proof "
                            + "that a physical file exists."
                            : "Minecraft reported a validation/load problem for concrete client "
                            + "resource data. Physical pack ownership is resolved separately when the "
                            + "log or resource inventory proves it.",
                    resourceEvidenceObjects));
            if ("blockstate_variant_missing_model".equals(operationType)) {
                evidence.add(new Evidence(
                        "MISSING_BLOCKSTATE_MODEL_VARIANT",
                        "The blockstate loaded, but one or more declared state variants have no "
                                + "model mapping. The blockstate provider is relevant; the missing "
                                + "variant/property set is preserved separately from generic model-load failures.",
                        resourceEvidenceObjects));
            }
        }

        // Attribution suggestions come first. The list is deduplicated at the end with a
        // LinkedHashSet, so a repeated suggestion keeps its first position.
        List<String> suggestions = new ArrayList<>(attribution.suggestions());
        suggestions.add("Inspect one representative log event and the raw grouped runtime events.");
        addCalibrationSuggestions(suggestions, representative);
        addFeatureCalibrationSuggestions(suggestions, panoramaPreload, optionalCompatMissingTag);
        addWorldgenObservationCalibrationSuggestions(suggestions, packFormatFallback, sameNamespaceStructureSalt);
        addCrossNamespaceStructureSaltSuggestions(suggestions, crossNamespaceStructureSalt);
        if (optionalMixinClassProbe) {
            suggestions.add("Treat this missing-class mixin probe as informational unless a later mixin application error, owned code path, or user-visible failure corroborates it.");
        }
        if (loadedMixinTargetUnavailable) {
            suggestions.add("The target integration mod appears to be loaded, so review the "
                    + "source mixin provider and target mod versions together; do not treat "
                    + "the target mod alone as the root cause.");
        }
        if (optionalResourceReference) {
            suggestions.add("Treat this matchBlocks reference as optional compatibility data while the referenced namespace is absent; re-check it if that provider is installed or the same resource later fails to load.");
        }
        if (shaderUniformResolution != null) {
            suggestions.add("Review the active shaderpack against the current Minecraft/Iris "
                    + "version; the warning concerns a custom uniform expression, not world "
                    + "generation data itself.");
            if (!activeShaderPack.isBlank()) {
                suggestions.add("Active shaderpack detected: " + activeShaderPack
                        + ". Check that pack's Minecraft-version guards for "
                        + shaderUniformResolution.missingVariable() + ".");
            }
        }
        addRecipeSemanticSuggestions(suggestions, recipeSignal);
        if (invalidTagSignal != null) {
            suggestions.add("Inspect the datapack/script that constructs this tag ID; replace the "
                    + "literal ':null' placeholder with a real tag path or remove the stale reference.");
        }
        if (resourceModelSignal != null) {
            // Blockstate advice depends on whether the group spans several blockstates. Model
            // advice depends on whether the model file was missing.
            if (resourceModelSignal.kind().equals("blockstate")) {
                suggestions.add(distinctBlockstates > 1
                        ? "Inspect the affected blockstate JSON files as one schema family and compare the reported property/value set with each block's registered state properties."
                        : "Inspect the attributed blockstate JSON and compare every listed variant/property value with the block's registered state properties.");
            } else if (resourceModelSignal.missing()) {
                suggestions.add("Verify that the referenced model JSON is shipped by the expected mod/resource pack and that its path/case matches the model ID exactly.");
            } else {
                suggestions.add("Inspect the attributed model JSON and its parent/texture references before changing unrelated mods.");
            }
        }
        // The datapack suggestion uses the same generated-pack test as the evidence above, so the
        // two always agree.
        if ("data_pack_missing".equals(operationType)) {
            if (RuntimeOutcomeClassifier.isMelvaVoGeneratedDataPackLookup(representative.message())) {
                suggestions.add("If MelvaVo's generated datapack is selected and active after "
                        + "startup/reload, treat this early lookup warning as informational; "
                        + "investigate only if generated fixes are missing or fail to activate.");
            } else {
                suggestions.add("Check the configured datapack list and pack repository for the "
                        + "missing pack ID; remove stale selection metadata or restore the expected "
                        + "pack before relying on its data.");
            }
        }
        // Outcome suggestions go last, after every operation-specific one.
        addOutcomeSuggestions(suggestions, outcome, impactScope);

        String impact = outcomeImpact(outcome, impactScope, attribution.rootCause(), count);
        // The id suffix comes from the group key, so the same key gives the same suffix on every
        // run.
        String idSuffix = DiagnosticIds.stableSuffix(canonicalGroupKey);
        DiagnosticOccurrence occurrence = occurrence(events, representative, affectedTargets);
        // The id is "runtime:<category>:<suffix>" and the source tag is "runtime:<category>", both
        // taken from the representative.
        return new Diagnostic(
                "runtime:" + representative.category() + ":" + idSuffix,
                title,
                description,
                severity,
                objects,
                mods,
                impact,
                List.copyOf(evidence),
                Confidence.of(legacyConfidence),
                Confidence.of(issueConfidence),
                attributionConfidence,
                attributionStatus,
                outcome,
                "runtime:" + representative.category(),
                representative.severity().name(),
                priority,
                impactScope,
                operationType,
                subject,
                occurrence,
                List.copyOf(new LinkedHashSet<>(suggestions)));
    }

    private String semanticAggregationKey(RuntimeEvent event) {
        // Cross-namespace salt collisions are keyed by their namespace set alone, so collisions
        // with different salts over the same namespaces merge. For example salts 42 and 77 over
        // abc:x and def:y both give
        // "WARNING|<category>|cross_namespace_structure_set_salt|namespaces=abc,def".
        StructureSaltDetails saltDetails = structureSaltDetails(event);
        if (saltDetails != null && saltDetails.namespaces().size() > 1) {
            String namespaceSet = String.join(",", saltDetails.namespaces());

            return event.severity().name()
                    + "|"
                    + event.category()
                    + "|cross_namespace_structure_set_salt"
                    + "|namespaces="
                    + namespaceSet;
        }

        BlockstateAggregationDetails blockstateDetails =
                blockstateAggregationDetails(event);
        // Blockstate errors are keyed by source context and error signature rather than by file,
        // so several blockstates in one pack with the same property problem share a group.
        if (blockstateDetails != null) {
            RuntimeRootCauseAttributor.Attribution attribution =
                    rootCauseAttributor.attribute(List.of(event));

            // Role names and values are written sorted: {SOURCE_PROVIDER=[b, a]} becomes
            // "SOURCE_PROVIDER=a,b,;", so the order of the map or lists never splits a group.
            StringBuilder roles = new StringBuilder();
            attribution.roles().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        roles.append(entry.getKey().name()).append('=');
                        entry.getValue().stream()
                                .sorted()
                                .forEach(value -> roles.append(value).append(','));
                        roles.append(';');
                    });

            // Falls back to the event's likely mods only when the attributor produced no role at
            // all. A role with an empty value list still writes "ROLE=;" and so blocks this
            // fallback.
            if (roles.isEmpty()
                    && event.likelyMods() != null
                    && !event.likelyMods().isEmpty()) {
                roles.append("LIKELY=")
                        .append(String.join(",", event.likelyMods().stream().sorted().toList()));
            }

            DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(event);
            ImpactScope scope = RuntimeImpactScopeClassifier.classify(event, outcome);

            // Outcome and scope are part of the key, so blockstate errors that classify
            // differently stay apart even with the same signature.
            return event.severity().name()
                    + "|"
                    + event.category()
                    + "|blockstate_schema"
                    + "|source=" + blockstateDetails.sourceContext()
                    + "|error=" + blockstateDetails.errorSignature()
                    + "|" + outcome
                    + "|" + scope
                    + "|" + roles;
        }

        // Every other event is keyed on severity, category, family, outcome, scope, logical source
        // and roles; a difference in any of these keeps events apart.
        String family = familyKey(event);
        RuntimeRootCauseAttributor.Attribution attribution =
                rootCauseAttributor.attribute(List.of(event));
        DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(event);
        ImpactScope scope = RuntimeImpactScopeClassifier.classify(event, outcome);
        String roles = aggregationRolesKey(attribution, event, family);
        String sourceContext = logicalSourceContext(event);
        // Network and remote version failures leave severity out, so warning and error variants of
        // the same check merge.
        if ("remote_version_check_failure".equals(family)
                || "update_check_network_failure".equals(family)) {
            return event.category()
                    + "|" + family
                    + "|" + outcome
                    + "|" + scope
                    + "|source=" + sourceContext
                    + "|" + roles;
        }
        return event.severity().name()
                + "|" + event.category()
                + "|" + family
                + "|" + outcome
                + "|" + scope
                + "|source=" + sourceContext
                + "|" + roles;
    }

    private static String aggregationRolesKey(
            RuntimeRootCauseAttributor.Attribution attribution,
            RuntimeEvent event,
            String family
    ) {
        StringBuilder roles = new StringBuilder();
        // For recipe parse errors whose provider is proven, referenced mods are left out of the
        // key, so errors from one provider that name different mods still group together.
        boolean recipeParseWithProvenProvider =
                "recipe_parse".equals(family)
                        && hasProvenRuntimeProvider(attribution.roles());
        attribution.roles().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (recipeParseWithProvenProvider
                            && entry.getKey() == RuntimeEvidenceRole.REFERENCED_MOD) {
                        return;
                    }
                    roles.append(entry.getKey().name()).append('=');
                    entry.getValue().stream()
                            .sorted()
                            .forEach(value -> roles.append(value).append(','));
                    roles.append(';');
                });
        // As in the blockstate branch, likely mods are used only when no role entry was written.
        if (roles.isEmpty()
                && event.likelyMods() != null
                && !event.likelyMods().isEmpty()) {
            roles.append("LIKELY=")
                    .append(String.join(",", event.likelyMods().stream().sorted().toList()));
        }
        return roles.toString();
    }

    private static boolean hasProvenRuntimeProvider(
            Map<RuntimeEvidenceRole, List<String>> roles
    ) {
        // Only source, object and mixin provider roles count as proof here. A null or empty map
        // never does.
        if (roles == null || roles.isEmpty()) {
            return false;
        }
        return hasRoleValues(roles, RuntimeEvidenceRole.SOURCE_PROVIDER)
                || hasRoleValues(roles, RuntimeEvidenceRole.OBJECT_PROVIDER)
                || hasRoleValues(roles, RuntimeEvidenceRole.MIXIN_PROVIDER);
    }

    private static boolean hasRoleValues(
            Map<RuntimeEvidenceRole, List<String>> roles,
            RuntimeEvidenceRole role
    ) {
        // A role that is present with an empty list counts as missing.
        List<String> values = roles.get(role);
        return values != null && !values.isEmpty();
    }

    private static String logicalSourceContext(RuntimeEvent event) {
        // Events without a message all share the source "unknown".
        if (event == null || event.message() == null) {
            return "unknown";
        }
        String message = event.message();
        // A recipe signal decides the source first, then an invalid tag id, then a fixed chain of
        // target patterns tried in order, and the first target found yields its namespace. For
        // example "Parsing error loading recipe abc:gear" gives "abc".
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            return recipeSignal.namespace();
        }
        InvalidRegistryTagSignal invalidTag = invalidRegistryTagSignal(event);
        if (invalidTag != null) {
            return namespaceOf(invalidTag.tagId());
        }
        String target = firstMatch(RECIPE_TARGET, message);
        if (target == null) {
            target = firstMatch(ADVANCEMENT_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(LOOT_TABLE_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(GLM_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(TAG_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(MISSING_TAG_TARGET, message);
        }
        if (target == null) {
            target = firstMatch(SHADER_TARGET, message);
        }
        if (target == null) {
            // Blockstate targets are rebuilt as namespace:path, without the blockstates/ folder
            // and the .json suffix.
            Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(message);
            if (blockstate.find()) {
                target = blockstate.group(1).toLowerCase(Locale.ROOT)
                        + ":" + blockstate.group(2).toLowerCase(Locale.ROOT);
            }
        }
        if (target == null) {
            target = firstMatch(MODEL_LOAD_TARGET, message);
        }
        if (target == null) {
            String itemLight = firstMatch(ITEM_LIGHT_TARGET, message);
            if (itemLight != null && itemLight.contains(":")) {
                target = itemLight;
            }
        }
        // The first pattern that matches ends the chain even when its target has no colon. A bare
        // shader name, for instance, stops the search and is then rejected here, so the likely
        // mods decide.
        if (target != null && target.contains(":")) {
            return namespaceOf(target);
        }
        // For example likely mods [Def, abc] give "mods:abc,def". Blank entries are dropped, but a
        // list of only blanks still yields "mods:".
        if (event.likelyMods() != null && !event.likelyMods().isEmpty()) {
            return "mods:" + String.join(
                    ",",
                    event.likelyMods().stream()
                            .filter(value -> value != null && !value.isBlank())
                            .map(value -> value.toLowerCase(Locale.ROOT))
                            .sorted()
                            .toList()
            );
        }
        return "unknown";
    }

    private static String firstMatch(Pattern pattern, String text) {
        // Returns group 1 of the first match, lowercased, or null when nothing matches; a null
        // text is treated as empty.
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
    }

    private static String boundedTarget(String value) {
        // Trims, turns backslashes into slashes and cuts to 180 characters, so long paths cannot
        // inflate targets or subject ids.
        String normalized = value == null ? "" : value.trim().replace('\\', '/');
        return normalized.length() > 180 ? normalized.substring(0, 180) : normalized;
    }

    private static String configTargetId(String value) {
        // Keeps only the file name after the last slash, lowercased. "config\abc\Client.toml"
        // becomes "client.toml", while a path ending in a slash has a blank leaf and becomes
        // "configuration".
        String normalized = boundedTarget(value);
        int slash = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        String leaf = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return leaf.isBlank() ? "configuration" : leaf.toLowerCase(Locale.ROOT);
    }

    private static String preloadConfigOwner(List<String> targets) {
        if (targets == null || targets.isEmpty()) {
            return "";
        }
        String owner = null;
        // Every non-null target must lie under config/<owner>/ with the same owner; one target
        // outside config, or with another owner, returns an empty string. config/abc/p1.png and
        // config/abc/p2.png give "abc", and adding assets/x.png gives "". Null entries are
        // skipped, and a list of only nulls returns "".
        for (String target : targets) {
            if (target == null) {
                continue;
            }
            Matcher matcher = PRELOAD_CONFIG_OWNER.matcher(target.replace('\\', '/'));
            if (!matcher.find()) {
                return "";
            }
            String candidate = matcher.group(1).toLowerCase(Locale.ROOT);
            if (owner == null) {
                owner = candidate;
            } else if (!owner.equals(candidate)) {
                return "";
            }
        }
        return owner == null ? "" : owner;
    }

    private static String namespaceOf(String id) {
        // Blank ids are "unknown". Without a colon, or with a colon at index 0, the namespace
        // defaults to minecraft; otherwise it is the text before the first colon, lowercased.
        // "ABC:gear" gives "abc", while "stone" and ":x" give "minecraft".
        if (id == null || id.isBlank()) {
            return "unknown";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon).toLowerCase(Locale.ROOT) : "minecraft";
    }

    private static DiagnosticOccurrence occurrence(
            List<RuntimeEvent> events,
            RuntimeEvent representative,
            List<String> affectedTargets
    ) {
        // Timestamps are compared as strings, so first and last are the lexicographic minimum and
        // maximum. Blank or missing ones are ignored, and both values are empty when none remain.
        List<String> timestamps = events.stream()
                .map(RuntimeEvent::timestamp)
                .filter(value -> value != null && !value.isBlank())
                .sorted()
                .toList();

        String first = timestamps.isEmpty() ? "" : timestamps.get(0);
        String last = timestamps.isEmpty() ? "" : timestamps.get(timestamps.size() - 1);
        // The representative key drops the log header, so occurrences of one message with
        // different headers share a fingerprint. The message must be non-null here, because the
        // matcher is built from it directly.
        String representativeKey = representative.severity()
                + "|"
                + representative.category()
                + "|"
                + LOG_PREFIX.matcher(representative.message()).replaceFirst("");

        Integer affectedTargetCount =
                affectedTargets.isEmpty() ? null : affectedTargets.size();
        // Counts all events of the group, while the target sample shares the 64-entry limit used
        // in evidence.
        return new DiagnosticOccurrence(
                events.size(),
                first,
                last,
                DiagnosticIds.stableSuffix(representativeKey),
                affectedTargetCount,
                affectedTargets.stream().limit(64).toList()
        );
    }

    /**
     * These phrases describe the semantics of one grouped diagnostic.
     */
    private static String outcomeTitle(
            DiagnosticOutcome outcome,
            String category,
            int count,
            ImpactScope scope
    ) {
        // The switch has no default, so it compiles only while these four constants cover
        // DiagnosticOutcome.
        String kind = switch (outcome) {
            case FAILURE -> "failure";
            case DEGRADED -> "degradation";
            case RECOVERED -> "recovered event";
            case OBSERVATION -> "observation";
        };
        String scopeText = scope == null || scope == ImpactScope.UNKNOWN
                ? ""
                : " (" + scope.name().toLowerCase(Locale.ROOT) + ")";
        // With count 3, DEGRADED, FEATURE and category "resource" the title is "Repeated runtime
        // resource degradations (feature)". RECOVERED uses "recovered events" instead of appending
        // an s.
        if (count == 1) {
            return "Runtime " + category + " " + kind + scopeText;
        }
        return "Repeated runtime " + category + " "
                + (outcome == DiagnosticOutcome.RECOVERED ? "recovered events" : kind + "s")
                + scopeText;
    }

    private static String outcomeImpact(
            DiagnosticOutcome outcome,
            ImpactScope scope,
            String rootCause,
            int count
    ) {
        String base = switch (outcome) {
            case FAILURE ->
                    "The logged operation failed or could not be loaded/parsed successfully.";
            case DEGRADED ->
                    "The runtime reports reduced functionality, compatibility, visual "
                            + "correctness, or performance rather than a complete failure.";
            case RECOVERED ->
                    "The runtime reports a recoverable condition and an automatic correction/recovery; "
                            + "this event alone does not prove broken gameplay or a failed load.";
            case OBSERVATION ->
                    "A runtime log event was observed, but this event alone does not prove functional "
                            + "degradation or failure.";
        };

        // For example FAILURE with scope ENTRY, count 2 and no root cause appends " Impact scope:
        // ENTRY." and " 2 semantically equivalent events were grouped together." to the failure
        // sentence.
        if (scope != null && scope != ImpactScope.UNKNOWN) {
            base += " Impact scope: " + scope.name() + ".";
        }

        if (count > 1) {
            base += " " + count + " semantically equivalent events were grouped together.";
        }
        if (rootCause != null && !rootCause.isBlank()) {
            base += " Attribution: " + rootCause;
        }
        return base;
    }

    private static String classProbeTarget(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher matcher = CLASS_LOAD_PROBE.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        // Both names are trimmed and have slashes turned into dots, and only an exact match
        // counts. "Error loading class: a/b/C (java.lang.ClassNotFoundException: a.b.C)" yields
        // "a.b.C", while differing names yield null.
        String requested = normalizeClassName(matcher.group(1));
        String missing = normalizeClassName(matcher.group(2));
        if (requested.isBlank() || missing.isBlank() || !requested.equals(missing)) {
            return null;
        }
        return requested;
    }

    private static String normalizeClassName(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('/', '.');
    }

    private static boolean isOptionalClassProbeEvent(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return false;
        }
        if (classProbeTarget(event) == null) {
            return false;
        }

        // A matching probe is optional when the category, trimmed and lowercased, is
        // "integration", or when the message carries the mixin logger tag.
        String category = event.category() == null
                ? ""
                : event.category().trim().toLowerCase(Locale.ROOT);

        String lower = event.message().toLowerCase(Locale.ROOT);
        return "integration".equals(category)
                || lower.contains("[mixin/]");
    }

    private static boolean isUnattributedMixinClassProbe(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            AttributionStatus attributionStatus,
            RuntimeRootCauseAttributor.Attribution attribution
    ) {
        // Requires an OBSERVATION outcome, NOT_APPLICABLE attribution and no root cause. If any of
        // these fails, or the list is empty, the group does not qualify.
        if (outcome != DiagnosticOutcome.OBSERVATION
                || attributionStatus != AttributionStatus.NOT_APPLICABLE
                || attribution == null
                || (attribution.rootCause() != null && !attribution.rootCause().isBlank())
                || events == null
                || events.isEmpty()) {
            return false;
        }

        // Every event, not just the representative, must be a WARNING mixin class-load failure.
        // One ERROR or unrelated event keeps the whole group actionable.
        for (RuntimeEvent event : events) {
            if (event == null
                    || event.severity() != RuntimeEventSeverity.WARNING
                    || event.message() == null) {
                return false;
            }
            String lower = event.message().toLowerCase(Locale.ROOT);
            if (!lower.contains("[mixin/]")
                    || !lower.contains("error loading class:")
                    || !lower.contains("classnotfoundexception")) {
                return false;
            }
        }
        return true;
    }

    private boolean isAbsentOptionalMatchBlockReference(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            AttributionStatus attributionStatus,
            RuntimeRootCauseAttributor.Attribution attribution
    ) {
        // Unlike the mixin probe check, this accepts UNKNOWN as well as NOT_APPLICABLE
        // attribution, but it still needs an OBSERVATION outcome and no root cause.
        if (outcome != DiagnosticOutcome.OBSERVATION
                || attributionStatus == AttributionStatus.ATTRIBUTED
                || attribution == null
                || (attribution.rootCause() != null && !attribution.rootCause().isBlank())
                || events == null
                || events.isEmpty()) {
            return false;
        }

        for (RuntimeEvent event : events) {
            if (event == null
                    || event.severity() != RuntimeEventSeverity.WARNING
                    || event.message() == null) {
                return false;
            }
            Matcher matcher = UNKNOWN_MATCHBLOCK_REFERENCE.matcher(event.message());
            if (!matcher.find()) {
                return false;
            }
            // The referenced block must come from a namespace that is neither minecraft, nor a
            // loaded mod id, nor a registered content namespace.
            String referencedNamespace = namespaceOf(matcher.group(1));
            if ("minecraft".equals(referencedNamespace)
                    || loadedModIds.contains(referencedNamespace)
                    || registeredContentNamespaces.contains(referencedNamespace)) {
                return false;
            }
            // The referencing pack must itself be loaded: either its name equals a loaded mod id,
            // or one of the event's likely mods is loaded. "Unknown block 'xyz:log' in
            // 'matchBlocks' ... in pack 'abc'" qualifies when abc is loaded and xyz is not. With
            // no snapshot this can never hold.
            String packId = matcher.group(2).toLowerCase(Locale.ROOT);
            boolean loadedPackContext = loadedModIds.contains(packId)
                    || (event.likelyMods() != null
                    && event.likelyMods().stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .anyMatch(loadedModIds::contains));
            if (!loadedPackContext) {
                return false;
            }
        }
        return true;
    }

    private static List<String> optionalReferenceNamespaces(List<RuntimeEvent> events) {
        // Sorted namespaces of every unknown block reference in the group; null events and
        // messages are skipped.
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        if (events != null) {
            for (RuntimeEvent event : events) {
                if (event == null || event.message() == null) {
                    continue;
                }
                Matcher matcher = UNKNOWN_MATCHBLOCK_REFERENCE.matcher(event.message());
                if (matcher.find()) {
                    namespaces.add(namespaceOf(matcher.group(1)));
                }
            }
        }
        return namespaces.stream().sorted().toList();
    }

    private static DiagnosticPriority calibrateFeatureFailurePriority(
            DiagnosticPriority priority,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag
    ) {
        // Only a HIGH result is lowered, to MEDIUM; every other level passes through unchanged.
        if (priority == DiagnosticPriority.HIGH
                && (panoramaPreload || optionalCompatMissingTag)) {
            return DiagnosticPriority.MEDIUM;
        }
        return priority;
    }

    private static boolean isFeatureLocalPanoramaPreload(
            List<RuntimeEvent> events,
            String operationType
    ) {
        if (!"resource_preload".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        // Every event must contain all four lowercase phrases, and a null event counts as an empty
        // message and fails.
        for (RuntimeEvent event : events) {
            String lower = event == null || event.message() == null
                    ? ""
                    : event.message().toLowerCase(Locale.ROOT);
            if (!lower.contains("failed to pre-load resource!")
                    || !lower.contains("no resourcehandler found for:")
                    || !lower.contains("fancymenu")
                    || !lower.contains("panorama")) {
                return false;
            }
        }
        return true;
    }

    private boolean isOptionalCompatibilityMissingTagFailure(
            List<RuntimeEvent> events,
            String operationType
    ) {
        if (!"registry_tag_load".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        // Every event in the group has to qualify. One event that fails leaves the whole group at
        // its normal scope and priority.
        for (RuntimeEvent event : events) {
            if (!isOptionalCompatibilityMissingTagFailure(event)) {
                return false;
            }
        }
        return true;
    }

    private boolean isOptionalCompatibilityMissingTagFailure(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return false;
        }
        String message = event.message();
        String lower = message.toLowerCase(Locale.ROOT);
        if (!lower.contains("couldn't load tag")
                || !lower.contains("missing following references")) {
            return false;
        }

        Matcher targetMatcher = MISSING_TAG_TARGET.matcher(message);
        if (!targetMatcher.find()) {
            return false;
        }
        // The tag's own namespace must be a loaded mod id or one of the event's likely mods,
        // compared in lowercase.
        String sourceNamespace = namespaceOf(targetMatcher.group(1));
        boolean sourceLoaded = loadedModIds.contains(sourceNamespace)
                || (event.likelyMods() != null
                && event.likelyMods().stream()
                .filter(value -> value != null)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(sourceNamespace::equals));
        if (!sourceLoaded) {
            return false;
        }

        int marker = lower.indexOf("missing following references");
        if (marker < 0) {
            return false;
        }
        // Ids are collected only from the text after the missing-references phrase, so the tag's
        // own id earlier in the message is not counted.
        String tail = message.substring(marker);
        LinkedHashSet<String> referencedNamespaces = new LinkedHashSet<>();
        Matcher ids = RESOURCE_LOCATION.matcher(tail);
        while (ids.find()) {
            referencedNamespaces.add(ids.group(1).toLowerCase(Locale.ROOT));
        }
        // References to the tag's own namespace are internal and are ignored. If nothing else
        // remains, there is no cross-namespace reference that could be optional.
        referencedNamespaces.remove(sourceNamespace);
        if (referencedNamespaces.isEmpty()) {
            return false;
        }
        // Any remaining reference to minecraft or to a loaded mod means the missing entry should
        // exist, so the check fails. A loaded tag abc:logs missing xyz:oak_log, with xyz absent,
        // returns true; missing minecraft:oak_log returns false.
        for (String namespace : referencedNamespaces) {
            if ("minecraft".equals(namespace) || loadedModIds.contains(namespace)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPackFormatFallback(List<RuntimeEvent> events, String operationType) {
        if (!"pack_format_fallback".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        // Each event's lowercased message must pass the classifier's pack-format fallback test. A
        // null event becomes empty text and fails.
        for (RuntimeEvent event : events) {
            String lower = event == null || event.message() == null
                    ? ""
                    : event.message().toLowerCase(Locale.ROOT);
            if (!com.melvavo.analyzer.runtime.RuntimeOutcomeClassifier.isPackFormatFallback(lower)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSameNamespaceStructureSaltCollision(List<RuntimeEvent> events, String operationType) {
        if (!"structure_set_salt_collision".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        for (RuntimeEvent event : events) {
            if (event == null || event.message() == null) {
                return false;
            }
            Matcher matcher = STRUCTURE_SET_SALT.matcher(event.message());
            if (!matcher.find()) {
                return false;
            }
            // Counts raw id matches, so a list that names the same id twice still counts two.
            // [abc:a, abc:b] qualifies, while [abc:a, def:b] or a single id does not.
            LinkedHashSet<String> namespaces = new LinkedHashSet<>();
            Matcher ids = RESOURCE_LOCATION.matcher(matcher.group(2));
            int count = 0;
            while (ids.find()) {
                namespaces.add(namespaceOf(ids.group()));
                count++;
            }
            if (count < 2 || namespaces.size() != 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCrossNamespaceStructureSaltCollision(List<RuntimeEvent> events, String operationType) {
        if (!"structure_set_salt_collision".equals(operationType) || events == null || events.isEmpty()) {
            return false;
        }
        // Every event must name at least two namespaces, and all events the same namespace set.
        List<String> expectedNamespaces = null;
        for (RuntimeEvent event : events) {
            StructureSaltDetails details = structureSaltDetails(event);
            // Each event needs at least two distinct ids and at least two namespaces.
            if (details == null || details.targets().size() < 2 || details.namespaces().size() < 2) {
                return false;
            }
            // The first event sets the expected namespace list. Lists are sorted, so equal sets
            // compare equal whatever order the log listed them in.
            if (expectedNamespaces == null) {
                expectedNamespaces = details.namespaces();
            } else if (!expectedNamespaces.equals(details.namespaces())) {
                return false;
            }
        }
        return true;
    }

    private static StructureSaltDetails structureSaltDetails(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher matcher = STRUCTURE_SET_SALT.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        // "Non-unique structure_set salt:42 potentially creating overlapping structures detected.
        // Structure sets: [def:y, abc:x]" gives salt "42", targets [abc:x, def:y] and namespaces
        // [abc, def].
        Matcher ids = RESOURCE_LOCATION.matcher(matcher.group(2));
        while (ids.find()) {
            String target = ids.group().toLowerCase(Locale.ROOT);
            targets.add(target);
            namespaces.add(namespaceOf(target));
        }
        List<String> sortedTargets = targets.stream().sorted().toList();
        List<String> sortedNamespaces = namespaces.stream().sorted().toList();
        return new StructureSaltDetails(matcher.group(1), sortedTargets, sortedNamespaces);
    }

    private static List<String> structureSaltNamespaces(List<RuntimeEvent> events) {
        // The sorted union of namespaces over all events; events without salt details add nothing.
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        if (events != null) {
            for (RuntimeEvent event : events) {
                StructureSaltDetails details = structureSaltDetails(event);
                if (details != null) {
                    namespaces.addAll(details.namespaces());
                }
            }
        }
        return namespaces.stream().sorted().toList();
    }

    private static void addCrossNamespaceStructureSaltEvidence(
            List<Evidence> evidence,
            List<RuntimeEvent> events,
            boolean crossNamespaceStructureSalt) {
        if (!crossNamespaceStructureSalt) {
            return;
        }
        // Objects start with one namespaces: entry, followed by one salt: entry per distinct salt
        // in event order, for example namespaces:abc,def, salt:42, salt:77.
        LinkedHashSet<String> objects = new LinkedHashSet<>();
        List<String> namespaces = structureSaltNamespaces(events);
        if (!namespaces.isEmpty()) {
            objects.add("namespaces:" + String.join(",", namespaces));
        }
        for (RuntimeEvent event : events) {
            StructureSaltDetails details = structureSaltDetails(event);
            if (details != null) {
                objects.add("salt:" + details.salt());
            }
        }
        evidence.add(new Evidence(
                "CROSS_NAMESPACE_STRUCTURE_SET_SALT",
                "One or more structure-set salts are shared across different namespaces. Collisions with the same namespace set are aggregated so the compatibility signal stays visible without producing one LOW finding per salt.",
                List.copyOf(objects)));
    }

    private static void addCrossNamespaceStructureSaltSuggestions(
            List<String> suggestions,
            boolean crossNamespaceStructureSalt) {
        // This suggestion pairs with the LOW priority that toDiagnostic forces for the same flag.
        if (!crossNamespaceStructureSalt) {
            return;
        }
        suggestions.add("Review the grouped structure-set salts across these namespaces; keep the finding LOW unless overlapping placement or a stronger worldgen failure is observed.");
    }

    private static void addWorldgenObservationCalibrationEvidence(
            List<Evidence> evidence,
            RuntimeEvent representative,
            boolean packFormatFallback,
            boolean sameNamespaceStructureSalt) {
        if (packFormatFallback) {
            List<String> objects = new ArrayList<>();
            // Pack, declared format and fallback format are read again from the representative. If
            // it does not match, the evidence is still added, with an empty object list.
            if (representative != null && representative.message() != null) {
                Matcher matcher = PACK_FORMAT_FALLBACK.matcher(representative.message());
                if (matcher.find()) {
                    objects.add("pack:" + matcher.group(1).toLowerCase(Locale.ROOT));
                    objects.add("declared_main_format:" + matcher.group(2));
                    objects.add("fallback_format:" + matcher.group(3));
                }
            }
            evidence.add(new Evidence(
                    "PACK_FORMAT_FALLBACK",
                    "The pack declared inconsistent format metadata, but Minecraft explicitly selected a fallback format instead of rejecting the pack.",
                    List.copyOf(objects)));
        }
        if (sameNamespaceStructureSalt) {
            evidence.add(new Evidence(
                    "SAME_NAMESPACE_STRUCTURE_SET_SALT",
                    "The colliding structure-set salt is shared only by structure sets from the same namespace; this is retained as informational authoring context unless cross-provider or placement failures corroborate it.",
                    List.of()));
        }
    }

    private static void addWorldgenObservationCalibrationSuggestions(
            List<String> suggestions,
            boolean packFormatFallback,
            boolean sameNamespaceStructureSalt) {
        if (packFormatFallback) {
            suggestions.add("Treat this pack-format fallback as informational unless the pack is rejected, content is missing, or a later datapack/worldgen error references the same pack.");
        }
        if (sameNamespaceStructureSalt) {
            suggestions.add("The duplicate structure-set salt is internal to one namespace; keep it informational unless structures from different providers collide or placement problems are observed.");
        }
    }

    private static void addFeatureCalibrationEvidence(
            List<Evidence> evidence,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag) {
        // Each flag adds its own evidence independently, so both entries appear when both flags
        // are set.
        if (panoramaPreload) {
            evidence.add(new Evidence(
                    "FEATURE_LOCAL_RESOURCE_PRELOAD",
                    "The failure is limited to FancyMenu panorama resource preloading; it is actionable but not evidence of a subsystem/session-wide failure.",
                    List.of()));
        }
        if (optionalCompatMissingTag) {
            evidence.add(new Evidence(
                    "OPTIONAL_COMPAT_TAG_REFERENCES",
                    "The tag belongs to a loaded source namespace but all cross-namespace missing references point to providers that are not loaded, consistent with stale or unguarded optional compatibility data.",
                    List.of()));
        }
    }

    private static void addFeatureCalibrationSuggestions(
            List<String> suggestions,
            boolean panoramaPreload,
            boolean optionalCompatMissingTag) {
        if (panoramaPreload) {
            suggestions.add("Treat this as a feature-local FancyMenu panorama problem; repair or regenerate the affected panorama before changing unrelated mods.");
        }
        if (optionalCompatMissingTag) {
            suggestions.add("Treat this as optional compatibility data unless the missing provider is intentionally part of the modpack; update/disable that integration rather than the whole worldgen stack.");
        }
    }

    private static void addCalibrationEvidence(List<Evidence> evidence, RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        // The checks form an else-if chain in the same order as addCalibrationSuggestions. At most
        // one calibration entry is added, and it belongs to the same branch as the suggestion
        // chosen for that message.
        if (lower.contains("no data fixer registered for")) {
            evidence.add(new Evidence(
                    "BENIGN_DATA_FIXER_NOTICE",
                    "A missing DataFixer registration message alone does not prove entity/data load failure.",
                    List.of()));
        } else if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            evidence.add(new Evidence(
                    "IGNORED_PACK_ENTRY",
                    "Minecraft explicitly reports that this invalid pack path is being ignored, so that resource entry is unavailable for the current load.",
                    List.of()));
        } else if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            evidence.add(new Evidence(
                    "REMOTE_VERSION_CHECK_FAILURE",
                    "A remote version/metadata freshness check failed. This affects update/version awareness rather than proving that gameplay content failed to load.",
                    List.of("version_check")));
        } else if (REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message()).find()) {
            evidence.add(new Evidence(
                    "EMPTY_REGISTRY_AFTER_LOAD",
                    "The runtime explicitly reports that a custom registry contains no entries after its load phase. The registry id is retained as the affected target; its namespace is context and is not automatic ownership proof.",
                    affectedTargets(event).stream().limit(64).toList()));
        } else if (lower.contains("couldn't load advancements:")) {
            evidence.add(new Evidence(
                    "ADVANCEMENT_LOAD_SUMMARY",
                    "Minecraft emitted a downstream summary listing advancements that could not be loaded. The listed ids are preserved as affected targets; inspect preceding specific advancement parse failures before attributing every listed entry independently.",
                    advancementLoadSummaryTargets(event).stream().limit(64).toList()));
        } else if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            evidence.add(new Evidence(
                    "PERFORMANCE_DEGRADATION_SIGNAL",
                    "The log reports elapsed datapack startup time. This is classified as a performance degradation signal, not an exception/failure and not proof that the emitting mod caused the delay.",
                    List.of("datapack_load")));
        }
    }

    private static void addCalibrationSuggestions(List<String> suggestions, RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        // Same branch order as the evidence chain, so a message's evidence and suggestions always
        // come from the same branch.
        if (lower.contains("no data fixer registered for")) {
            suggestions.add("Treat the missing DataFixer registration as informational unless the same object also fails to load, deserialize, save, or upgrade.");
        } else if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            suggestions.add("Minecraft ignored this invalid resource-pack entry; inspect or rename the source path if the missing entry is expected to be usable.");
        } else if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            suggestions.add("Treat this as a remote version/metadata availability problem unless the same mod also reports a local loading or compatibility failure.");
            suggestions.add("Retry the version check later or inspect connectivity/cache freshness before changing the modpack.");
        } else if (REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message()).find()) {
            suggestions.add("Inspect registration/load ordering for the affected custom registry; the registry namespace alone does not prove which mod or integration caused it to remain empty.");
        } else if (lower.contains("couldn't load advancements:")) {
            suggestions.add("Use the listed advancement ids as downstream scope and inspect preceding specific advancement parse/root errors before changing every referenced mod.");
        } else if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            suggestions.add("Compare datapack startup time across equivalent launches and correlate it with pack size/content changes before attributing the slowdown to any mod.");
            suggestions.add("Re-run the same startup workload after any change and verify that load time improves without introducing data-load failures.");
        }
    }

    private static void addOutcomeSuggestions(
            List<String> suggestions,
            DiagnosticOutcome outcome,
            ImpactScope scope) {
        switch (outcome) {
            case FAILURE -> {
                // A FAILURE scoped to an entry or object gets a scoping suggestion before the
                // reproduction suggestion.
                if (scope == ImpactScope.ENTRY || scope == ImpactScope.OBJECT) {
                    suggestions.add("The failure is currently scoped to a specific entry/object; verify that path before treating the entire mod or subsystem as broken.");
                }
                suggestions.add("Reproduce the failure before changing or removing mods, then verify the affected data/code path after any change.");
            }
            case DEGRADED ->
                    suggestions.add("Check whether the reported reduced functionality or performance is observable before changing the modpack.");
            case RECOVERED -> {
                suggestions.add("The runtime reports automatic recovery; monitor for follow-up errors or visible symptoms before changing mods.");
                suggestions.add("Do not remove or update a mod solely because of this recovered warning.");
            }
            case OBSERVATION ->
                    suggestions.add("Treat this as an observation unless it is corroborated by user-visible symptoms, repeated failures, or stronger diagnostics.");
            default -> {
            }
        }
    }

    private static double issueConfidence(RuntimeEvent representative, int count) {
        // A group of three WARNING events gives 0.97 + 0.01 = 0.98, and a single ERROR stays at
        // 0.99. The cap at 1.0 keeps the sum in range.
        double base = representative.severity() == RuntimeEventSeverity.ERROR ? 0.99D : 0.97D;
        if (count > 1) {
            base = Math.min(1.0D, base + 0.01D);
        }
        return base;
    }

    private static AttributionStatus attributionStatus(
            RuntimeRootCauseAttributor.Attribution attribution,
            DiagnosticOutcome outcome) {
        Map<RuntimeEvidenceRole, List<String>> roles = attribution.roles();
        // A group is ATTRIBUTED as soon as any source, mixin, exception-origin or
        // implementation-provider role has a value.
        boolean hasAttributionRole = hasRole(roles, RuntimeEvidenceRole.SOURCE_PROVIDER)
                || hasRole(roles, RuntimeEvidenceRole.MIXIN_PROVIDER)
                || hasRole(roles, RuntimeEvidenceRole.EXCEPTION_ORIGIN)
                || hasRole(roles, RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER);

        if (hasAttributionRole) {
            return AttributionStatus.ATTRIBUTED;
        }

        // Any other role context or a root-cause hint leaves the attribution unknown.
        boolean hasContext = roles.values().stream().anyMatch(values -> values != null && !values.isEmpty());
        boolean hasRootCauseHint = attribution.rootCause() != null && !attribution.rootCause().isBlank();
        if (hasContext || hasRootCauseHint) {
            return AttributionStatus.UNKNOWN;
        }

        // With no roles and no hint, failures and degradations still count as UNKNOWN attribution,
        // while recovered events and observations are NOT_APPLICABLE.
        return outcome == DiagnosticOutcome.FAILURE || outcome == DiagnosticOutcome.DEGRADED
                ? AttributionStatus.UNKNOWN
                : AttributionStatus.NOT_APPLICABLE;
    }

    private static double attributionConfidence(RuntimeRootCauseAttributor.Attribution attribution) {
        Map<RuntimeEvidenceRole, List<String>> roles = attribution.roles();
        boolean source = hasRole(roles, RuntimeEvidenceRole.SOURCE_PROVIDER);
        boolean mixin = hasRole(roles, RuntimeEvidenceRole.MIXIN_PROVIDER);
        boolean exceptionOrigin = hasRole(roles, RuntimeEvidenceRole.EXCEPTION_ORIGIN);
        boolean implementationProvider = hasRole(roles, RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER);
        boolean expected = hasRole(roles, RuntimeEvidenceRole.EXPECTED_PROVIDER);
        boolean missing = hasRole(roles, RuntimeEvidenceRole.MISSING_PROVIDER);

        // Precedence: a mixin provider gives 0.97, then a source provider 0.92 or 0.90, an
        // exception origin 0.90 and an implementation provider 0.90, otherwise 0.10.
        if (mixin) {
            return 0.97D;
        }
        if (source) {
            // Expected/missing provider context slightly raises source-provider confidence.
            return expected || missing ? 0.92D : 0.90D;
        }
        if (exceptionOrigin) {
            return 0.90D;
        }
        if (implementationProvider) {
            return 0.90D;
        }
        return 0.10D;
    }

    private static boolean hasRole(
            Map<RuntimeEvidenceRole, List<String>> roles,
            RuntimeEvidenceRole role) {
        // A role that is present with an empty list counts as missing, the same rule as
        // hasRoleValues.
        List<String> values = roles.get(role);
        return values != null && !values.isEmpty();
    }

    private static ImpactScope aggregateImpactScope(
            List<RuntimeEvent> events,
            DiagnosticOutcome outcome,
            Integer affectedTargetCount) {
        ImpactScope scope = ImpactScope.UNKNOWN;
        // Takes the widest scope that any event reaches under the group's outcome, starting from
        // UNKNOWN.
        for (RuntimeEvent event : events) {
            scope = wider(scope, RuntimeImpactScopeClassifier.classify(event, outcome));
        }
        // Several targets widen an ENTRY or OBJECT scope to FEATURE unless the outcome is an
        // observation. If two recipe ids classify as ENTRY under FAILURE the result is FEATURE,
        // while a single id stays ENTRY.
        if (outcome != DiagnosticOutcome.OBSERVATION
                && affectedTargetCount != null
                && affectedTargetCount > 1
                && (scope == ImpactScope.ENTRY || scope == ImpactScope.OBJECT)) {
            return ImpactScope.FEATURE;
        }
        return scope;
    }

    private static ImpactScope wider(ImpactScope a, ImpactScope b) {
        // On a tie the first argument is kept.
        return rank(b) > rank(a) ? b : a;
    }

    /**
     * null and UNKNOWN rank 0, so any known scope replaces them. The switch compiles only while it
     * covers every ImpactScope constant.
     */
    private static int rank(ImpactScope scope) {
        if (scope == null) return 0;
        return switch (scope) {
            case UNKNOWN -> 0;
            case ENTRY -> 1;
            case OBJECT -> 2;
            case FEATURE -> 3;
            case SUBSYSTEM -> 4;
            case SESSION -> 5;
        };
    }

    private static List<String> affectedTargets(RuntimeEvent event) {
        // Targets collect in a LinkedHashSet across every pattern, so one message can yield
        // several targets and duplicates collapse. Plain ids are added bare, while other kinds get
        // a prefix such as config:, mixin: or class:, which later filters use to tell them apart.
        String message = event == null || event.message() == null ? "" : event.message();
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        addMatch(targets, RECIPE_TARGET, message, 1);
        addMatch(targets, ADVANCEMENT_TARGET, message, 1);
        addMatch(targets, LOOT_TABLE_TARGET, message, 1);
        targets.addAll(advancementLoadSummaryTargets(event));
        // A recipe signal with an empty id adds a placeholder. A valid one adds its id, which
        // collapses with any copy already found by RECIPE_TARGET.
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            if ("invalid_recipe_reference".equals(recipeSignal.operationType())) {
                targets.add("recipe_reference:<empty>");
            } else if (recipeRuntimeSignalId(recipeSignal.recipeId()) != null) {
                targets.add(recipeSignal.recipeId());
            }
        }
        addMatch(targets, GLM_TARGET, message, 1);
        addMatch(targets, ITEM_LIGHT_TARGET, message, 1);
        addMatch(targets, DATA_MAP_TARGET, message, 1);
        addMatch(targets, TAG_TARGET, message, 1);
        addMatch(targets, SHADER_TARGET, message, 1);
        java.util.regex.Matcher soundEvent = SOUND_EVENT_TARGET.matcher(message);
        if (soundEvent.find()) {
            targets.add(soundEvent.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher missingTextureModel = MODEL_MISSING_TEXTURE_TARGET.matcher(message);
        if (missingTextureModel.find()) {
            targets.add(missingTextureModel.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher duplicateConfig = DUPLICATE_CONFIG_REGISTRATION.matcher(message);
        if (duplicateConfig.find()) {
            targets.add("config:" + duplicateConfig.group(1).trim().toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher spriteFrame = SPRITE_FRAME_INDEX.matcher(message);
        if (spriteFrame.find()) {
            targets.add(spriteFrame.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher platformGate = PLATFORM_FIX_GATE.matcher(message);
        // Entry names are uppercased to match the subject and the family key.
        if (platformGate.find()) {
            targets.add("platform_fix:" + platformGate.group(1).toUpperCase(Locale.ROOT));
        }
        java.util.regex.Matcher staticBinding = MIXIN_STATIC_BINDING_RECOVERY.matcher(message);
        if (staticBinding.find()) {
            targets.add("mixin:" + staticBinding.group(1).toLowerCase(Locale.ROOT));
        }
        // Both mixin configs of a redirect conflict become targets.
        java.util.regex.Matcher redirectConflict = MIXIN_REDIRECT_CONFLICT.matcher(message);
        if (redirectConflict.find()) {
            targets.add("mixin:" + redirectConflict.group(1).toLowerCase(Locale.ROOT));
            targets.add("mixin:" + redirectConflict.group(3).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher overwriteConflict = MIXIN_OVERWRITE_CONFLICT.matcher(message);
        if (overwriteConflict.find()) {
            targets.add("mixin:" + overwriteConflict.group(2).toLowerCase(Locale.ROOT));
            targets.add("class:" + overwriteConflict.group(4));
        }
        java.util.regex.Matcher remoteMetadata = REMOTE_METADATA_CHECK_FAILURE.matcher(message);
        // "io exception while checking Mod Data: Failed to fetch" adds remote_check:mod_data.
        if (remoteMetadata.find()) {
            targets.add("remote_check:" + remoteMetadata.group(1).trim().toLowerCase(Locale.ROOT)
                    .replace(' ', '_'));
        }
        java.util.regex.Matcher configCorrection = CONFIG_AUTO_CORRECTION.matcher(message);
        if (configCorrection.find()) {
            targets.add("config:" + configTargetId(configCorrection.group(1)));
        }
        java.util.regex.Matcher extraMapping = INVALID_EXTRA_RECIPE_MAPPING.matcher(message);
        // The recipe and the book entry become two separate targets.
        if (extraMapping.find()) {
            targets.add("recipe:" + extraMapping.group(1).toLowerCase(Locale.ROOT));
            targets.add("recipe_book_entry:" + extraMapping.group(3).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher modJson = INVALID_MOD_JSON_ENTRIES.matcher(message);
        if (modJson.find()) {
            targets.add("mod_metadata:" + modJson.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher deprecatedPlugin = DEPRECATED_PLUGIN_ANNOTATION.matcher(message);
        if (deprecatedPlugin.find()) {
            targets.add("mod:" + deprecatedPlugin.group(1).toLowerCase(Locale.ROOT));
            targets.add("plugin:" + deprecatedPlugin.group(2));
        }
        if (GAME_STARTUP_DURATION.matcher(message).find()) {
            targets.add("startup_phase:game_and_world");
        }
        if (MENU_TO_GAME_DURATION.matcher(message).find()) {
            targets.add("startup_phase:menu_to_game");
        }
        java.util.regex.Matcher deferredTask = DEFERRED_TASK_DURATION.matcher(message);
        if (deferredTask.find()) {
            targets.add("deferred_task:" + deferredTask.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher integrationRegistration = INTEGRATION_REGISTRATION_DURATION.matcher(message);
        if (integrationRegistration.find()) {
            targets.add("integration_registration:" + integrationRegistration.group(1)
                    .toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher refmap = MIXIN_REFMAP_UNAVAILABLE.matcher(message);
        if (refmap.find()) {
            targets.add("refmap:" + refmap.group(1).toLowerCase(Locale.ROOT));
            targets.add("mixin:" + refmap.group(2).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher mipTexture = TEXTURE_MIP_LIMIT.matcher(message);
        if (mipTexture.find()) {
            targets.add(mipTexture.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher mipAtlas = ATLAS_MIP_DROP.matcher(message);
        if (mipAtlas.find()) {
            targets.add(mipAtlas.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher vertexOptimization = VERTEX_OPTIMIZATION_UNAVAILABLE.matcher(message);
        if (vertexOptimization.find()) {
            targets.add("class:" + vertexOptimization.group(1));
        }
        java.util.regex.Matcher optionalIntegration = OPTIONAL_INTEGRATION_DISABLED.matcher(message);
        if (optionalIntegration.find()) {
            targets.add("class:" + optionalIntegration.group(1));
            targets.add("integration:" + optionalIntegration.group(2).trim());
        }
        java.util.regex.Matcher animationName = ANIMATION_FILE_NAME_VALIDATION.matcher(message);
        if (animationName.find()) {
            targets.add(animationName.group(1).toLowerCase(Locale.ROOT));
        }
        if (UPDATE_INDEX_SKIPPED.matcher(message).find()) {
            targets.add("update_index");
        }
        java.util.regex.Matcher groupSource = GROUP_SOURCE_CONFIG_VALIDATION.matcher(message);
        if (groupSource.find()) {
            targets.add("config:" + groupSource.group(1).toLowerCase(Locale.ROOT));
        }
        addMatch(targets, DATA_FIXER_TARGET, message, 1);
        addMatch(targets, MISSING_TAG_TARGET, message, 1);
        addMatch(targets, REGISTRY_EMPTY_AFTER_LOAD, message, 1);
        java.util.regex.Matcher preload = PRELOAD_RESOURCE_TARGET.matcher(message);
        if (preload.find()) {
            String target = boundedTarget(preload.group(1));
            if (!target.isBlank()) targets.add(target);
        }
        // A path inside a mod resource pack takes precedence, and the generic path pattern runs
        // only when it did not match, so one message yields one pack_entry target. Paths are
        // trimmed and bounded to 180 characters.
        java.util.regex.Matcher invalidModPackPath = INVALID_MOD_PACK_PATH.matcher(message);
        if (invalidModPackPath.find()) {
            String target = invalidModPackPath.group(2).trim();
            if (!target.isBlank()) targets.add("pack_entry:" + boundedTarget(target));
        } else {
            java.util.regex.Matcher invalidPackPath = INVALID_PACK_PATH.matcher(message);
            if (invalidPackPath.find()) {
                String target = invalidPackPath.group(1).trim();
                if (!target.isBlank()) targets.add("pack_entry:" + boundedTarget(target));
            }
        }
        java.util.regex.Matcher missingTags = MISSING_TAG_LIST.matcher(message);
        // Every id in the tag list after the marker becomes a target.
        if (missingTags.find()) {
            java.util.regex.Matcher ids = RESOURCE_LOCATION.matcher(missingTags.group(1));
            while (ids.find()) targets.add(ids.group().toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher missingDataPack = MISSING_DATA_PACK.matcher(message);
        if (missingDataPack.find()) {
            targets.add("pack:" + missingDataPack.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher packFormat = PACK_FORMAT_FALLBACK.matcher(message);
        if (packFormat.find()) {
            targets.add("pack:" + packFormat.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher salt = STRUCTURE_SET_SALT.matcher(message);
        // Each structure-set id in the salt list becomes a target, so salt groups report the
        // individual sets.
        if (salt.find()) {
            java.util.regex.Matcher ids = RESOURCE_LOCATION.matcher(salt.group(2));
            while (ids.find()) targets.add(ids.group().toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher optionalReference =
                UNKNOWN_MATCHBLOCK_REFERENCE.matcher(message);
        if (optionalReference.find()) {
            targets.add(optionalReference.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(message);
        // Blockstates become blockstate:<namespace>:<path>, and toDiagnostic counts these to
        // detect schema groups.
        if (blockstate.find()) {
            targets.add("blockstate:" + blockstate.group(1).toLowerCase(Locale.ROOT)
                    + ":" + blockstate.group(2).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher model = MODEL_LOAD_TARGET.matcher(message);
        if (model.find()) {
            targets.add("model:" + model.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher customUniform =
                CUSTOM_UNIFORM_RESOLUTION.matcher(message);
        // Uniform and variable keep their original case.
        if (customUniform.find()) {
            targets.add("uniform:" + customUniform.group(1));
            targets.add("variable:" + customUniform.group(2));
        }
        if (PLAYER_SLOT_BINDING_INIT_NOTICE.matcher(message).find()) {
            targets.add("player_slot_binding:initialization");
        }
        java.util.regex.Matcher integrationWorkerTaint =
                INTEGRATION_WORKER_TAINT_NOTICE.matcher(message);
        if (integrationWorkerTaint.find()) {
            targets.add("class:" + integrationWorkerTaint.group(1));
        }
        String classProbe = classProbeTarget(event);
        if (classProbe != null) {
            targets.add("class:" + classProbe);
        }
        java.util.regex.Matcher mixinTarget = MIXIN_TARGET_UNAVAILABLE.matcher(message);
        // Class names written with slashes are converted to dots, so the same class from different
        // log formats matches.
        if (mixinTarget.find()) {
            targets.add("class:" + mixinTarget.group(1).replace('/', '.'));
            targets.add("mixin:" + mixinTarget.group(2).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher mixinRule = MIXIN_RULE_DISABLED.matcher(message);
        if (mixinRule.find()) {
            targets.add("mixin:" + mixinRule.group(1).toLowerCase(Locale.ROOT));
            targets.add("mixin_rule:" + mixinRule.group(2).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher mixinCancelled = MIXIN_CANCELLED.matcher(message);
        if (mixinCancelled.find()) {
            targets.add("mixin:" + mixinCancelled.group(1));
        }
        java.util.regex.Matcher languageFile = LANGUAGE_FILE_SKIPPED.matcher(message);
        if (languageFile.find()) {
            targets.add(languageFile.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher keybindingUnavailable =
                KEYBINDING_INTEGRATION_UNAVAILABLE.matcher(message);
        if (keybindingUnavailable.find()) {
            targets.add("integration_keybindings:"
                    + keybindingUnavailable.group(1).toLowerCase(Locale.ROOT));
        }
        java.util.regex.Matcher badVersion = MOD_VERSION_FORMAT_WARNING.matcher(message);
        if (badVersion.find()) targets.add("mod:" + badVersion.group(1).toLowerCase(Locale.ROOT));
        java.util.regex.Matcher legacyPlugin = PLUGIN_LEGACY_MODE.matcher(message);
        if (legacyPlugin.find()) targets.add("mod:" + legacyPlugin.group(2).toLowerCase(Locale.ROOT));
        java.util.regex.Matcher mob = MOB_CATEGORY.matcher(message);
        // Mob category lines contribute the biome id in group 4, not the entity id used by the
        // subject.
        if (mob.find()) targets.add(mob.group(4).toLowerCase(Locale.ROOT));
        return List.copyOf(targets);
    }

    private List<String> loadedMixinTargetProviders(
            RuntimeEvent event, RuntimeRootCauseAttributor.Attribution attribution) {
        // A null event, message or attribution gives an empty list.
        if (event == null || event.message() == null || attribution == null) return List.of();
        Matcher matcher = MIXIN_TARGET_UNAVAILABLE.matcher(event.message());
        if (!matcher.find()) return List.of();
        String className = matcher.group(1).replace('/', '.').toLowerCase(Locale.ROOT);
        String sourceMod = matcher.group(3).toLowerCase(Locale.ROOT);
        // Candidates are the attributor's referenced mods that are loaded, differ from the mod
        // providing the mixin and name a package segment of the target class. A target
        // org/abc/render/Foo from mod def with referenced mods [abc, def], both loaded, gives
        // [abc].
        return attribution.roles()
                .getOrDefault(RuntimeEvidenceRole.REFERENCED_MOD, List.of()).stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(loadedModIds::contains)
                .filter(value -> !value.equals(sourceMod))
                .filter(value -> classPackageMatchesLoadedMod(className, value))
                .distinct()
                .sorted()
                .toList();
    }

    private static boolean classPackageMatchesLoadedMod(String className, String modId) {
        if (className == null || className.isBlank()
                || modId == null || modId.isBlank()) return false;
        String normalizedMod = modId.toLowerCase(Locale.ROOT);
        // Only ids made of lowercase letters and digits can match, so an id with underscores, dots
        // or dashes never does.
        if (!normalizedMod.matches("[a-z0-9]+")) return false;
        if (GENERIC_CLASS_PACKAGE_SEGMENTS.contains(normalizedMod)) return false;
        // Splits on dots, dollar signs and slashes, so nested classes and slash-form names are
        // compared segment by segment. com.abc.client.Foo matches abc but not client, which is
        // excluded as generic.
        for (String segment : className.toLowerCase(Locale.ROOT).split("[.$/]+")) {
            if (segment.equals(normalizedMod)) return true;
        }
        return false;
    }

    private static List<String> completeAffectedTargetsFromSubject(
            List<String> affectedTargets, DiagnosticSubject subject) {
        // Existing targets are returned untouched; only an empty list is replaced, by a single
        // type:id entry.
        if (affectedTargets != null && !affectedTargets.isEmpty()) return affectedTargets;
        if (subject == null || !subject.present()) return List.of();
        String type = subject.type().trim();
        String id = subject.id().trim();
        // Blank ids and "unknown" are not promoted, which keeps placeholder subjects out of the
        // targets.
        if (type.isBlank() || id.isBlank() || "unknown".equalsIgnoreCase(id)) {
            return List.of();
        }
        return List.of(type + ":" + id);
    }

    // Maps a runtime log message to the subject it concerns; the first matching rule wins.
    private static DiagnosticSubject subject(RuntimeEvent event) {
        // Moving a rule changes the subject of messages that match several patterns. null is
        // returned for a null event or message, and when no rule applies.
        if (event != null && event.message() != null) {
            Matcher mob = MOB_CATEGORY.matcher(event.message());
            if (mob.find()) {
                return new DiagnosticSubject(
                        "entity",
                        mob.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher missingDataPack = MISSING_DATA_PACK.matcher(event.message());
            if (missingDataPack.find()) {
                return new DiagnosticSubject(
                        "data_pack",
                        missingDataPack.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher packFormat = PACK_FORMAT_FALLBACK.matcher(event.message());
            if (packFormat.find()) {
                return new DiagnosticSubject(
                        "resource_pack",
                        packFormat.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher salt = STRUCTURE_SET_SALT.matcher(event.message());
            if (salt.find()) {
                return new DiagnosticSubject("structure_set_salt", salt.group(1));
            }
            Matcher advancement = ADVANCEMENT_TARGET.matcher(event.message());
            if (advancement.find()) {
                return new DiagnosticSubject(
                        "advancement",
                        advancement.group(1).toLowerCase(Locale.ROOT));
            }
            // A summary line's subject uses the sorted, distinct namespaces of its listed ids, for
            // example advancement_set:abc+def.
            List<String> advancementSummaryTargets = advancementLoadSummaryTargets(event);
            if (!advancementSummaryTargets.isEmpty()) {
                List<String> namespaces = advancementSummaryTargets.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList();
                return new DiagnosticSubject("advancement_set", String.join("+", namespaces));
            }
            Matcher brokenImplementation = BROKEN_IMPLEMENTATION_PROVIDER.matcher(event.message());
            if (brokenImplementation.find()) {
                return new DiagnosticSubject(
                        "implementation",
                        brokenImplementation.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher failedProvider = FAILED_PROVIDER_FROM_MOD.matcher(event.message());
            if (failedProvider.find()) {
                return new DiagnosticSubject(
                        "implementation",
                        failedProvider.group(2).toLowerCase(Locale.ROOT));
            }
            // Phrase checks use the lowercased message, while pattern checks use the original,
            // because the patterns already ignore case.
            String lower = event.message().toLowerCase(Locale.ROOT);
            if (lower.contains("exception thrown registering repair recipes")) {
                return new DiagnosticSubject("recipe_viewer_registration", "repair");
            }
            if (lower.contains("found a broken recipe")
                    && lower.contains("failed to setrecipe with recipelayoutbuilder")) {
                return new DiagnosticSubject("recipe_viewer_layout", "layout_builder");
            }
            Matcher duplicateConfig = DUPLICATE_CONFIG_REGISTRATION.matcher(event.message());
            if (duplicateConfig.find()) {
                return new DiagnosticSubject(
                        "config_file",
                        duplicateConfig.group(1).trim().toLowerCase(Locale.ROOT));
            }
            Matcher spriteFrame = SPRITE_FRAME_INDEX.matcher(event.message());
            if (spriteFrame.find()) {
                return new DiagnosticSubject(
                        "sprite",
                        spriteFrame.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher platformGate = PLATFORM_FIX_GATE.matcher(event.message());
            if (platformGate.find()) {
                return new DiagnosticSubject(
                        "platform_fix",
                        platformGate.group(1).toUpperCase(Locale.ROOT));
            }
            Matcher staticBinding = MIXIN_STATIC_BINDING_RECOVERY.matcher(event.message());
            if (staticBinding.find()) {
                return new DiagnosticSubject(
                        "mixin",
                        staticBinding.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher redirectConflict = MIXIN_REDIRECT_CONFLICT.matcher(event.message());
            if (redirectConflict.find()) {
                return new DiagnosticSubject(
                        "mixin_redirect",
                        redirectConflict.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher overwriteConflict = MIXIN_OVERWRITE_CONFLICT.matcher(event.message());
            if (overwriteConflict.find()) {
                return new DiagnosticSubject(
                        "mixin_overwrite",
                        overwriteConflict.group(2).toLowerCase(Locale.ROOT));
            }
            Matcher remoteMetadata = REMOTE_METADATA_CHECK_FAILURE.matcher(event.message());
            if (remoteMetadata.find()) {
                return new DiagnosticSubject(
                        "remote_check",
                        remoteMetadata.group(1).trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
            }
            Matcher configCorrection = CONFIG_AUTO_CORRECTION.matcher(event.message());
            if (configCorrection.find()) {
                return new DiagnosticSubject("config_file", configTargetId(configCorrection.group(1)));
            }
            Matcher extraMapping = INVALID_EXTRA_RECIPE_MAPPING.matcher(event.message());
            if (extraMapping.find()) {
                return new DiagnosticSubject(
                        "recipe_book_entry",
                        extraMapping.group(3).toLowerCase(Locale.ROOT));
            }
            Matcher modJson = INVALID_MOD_JSON_ENTRIES.matcher(event.message());
            if (modJson.find()) {
                return new DiagnosticSubject(
                        "mod_metadata",
                        modJson.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher deprecatedPlugin = DEPRECATED_PLUGIN_ANNOTATION.matcher(event.message());
            if (deprecatedPlugin.find()) {
                return new DiagnosticSubject(
                        "integration_plugin",
                        deprecatedPlugin.group(2));
            }
            if (GAME_STARTUP_DURATION.matcher(event.message()).find()) {
                return new DiagnosticSubject("startup_phase", "game_and_world");
            }
            if (MENU_TO_GAME_DURATION.matcher(event.message()).find()) {
                return new DiagnosticSubject("startup_phase", "menu_to_game");
            }
            Matcher deferredTask = DEFERRED_TASK_DURATION.matcher(event.message());
            if (deferredTask.find()) {
                return new DiagnosticSubject(
                        "deferred_task",
                        deferredTask.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher integrationRegistration = INTEGRATION_REGISTRATION_DURATION.matcher(event.message());
            if (integrationRegistration.find()) {
                return new DiagnosticSubject(
                        "integration_registration",
                        integrationRegistration.group(1).toLowerCase(Locale.ROOT));
            }
            if (PLAYER_SLOT_BINDING_INIT_NOTICE.matcher(event.message()).find()) {
                return new DiagnosticSubject("player_slot_binding", "initialization");
            }
            Matcher integrationWorkerTaint = INTEGRATION_WORKER_TAINT_NOTICE.matcher(event.message());
            if (integrationWorkerTaint.find()) {
                return new DiagnosticSubject("integration_worker", integrationWorkerTaint.group(1));
            }
            String classProbe = classProbeTarget(event);
            if (classProbe != null) {
                return new DiagnosticSubject("class_probe", classProbe);
            }
            Matcher mixinTarget = MIXIN_TARGET_UNAVAILABLE.matcher(event.message());
            if (mixinTarget.find()) {
                return new DiagnosticSubject(
                        "mixin_target",
                        mixinTarget.group(1).replace('/', '.'));
            }
            Matcher mixinRule = MIXIN_RULE_DISABLED.matcher(event.message());
            if (mixinRule.find()) {
                return new DiagnosticSubject(
                        "mixin_rule",
                        mixinRule.group(2).toLowerCase(Locale.ROOT));
            }
            Matcher mixinCancelled = MIXIN_CANCELLED.matcher(event.message());
            if (mixinCancelled.find()) {
                return new DiagnosticSubject("mixin", mixinCancelled.group(1));
            }
            Matcher languageFile = LANGUAGE_FILE_SKIPPED.matcher(event.message());
            if (languageFile.find()) {
                return new DiagnosticSubject(
                        "language_file",
                        languageFile.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher keybindingUnavailable = KEYBINDING_INTEGRATION_UNAVAILABLE.matcher(event.message());
            if (keybindingUnavailable.find()) {
                return new DiagnosticSubject(
                        "integration_keybindings",
                        keybindingUnavailable.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher badVersion = MOD_VERSION_FORMAT_WARNING.matcher(event.message());
            if (badVersion.find()) {
                return new DiagnosticSubject(
                        "mod_version",
                        badVersion.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher legacyPlugin = PLUGIN_LEGACY_MODE.matcher(event.message());
            if (legacyPlugin.find()) {
                return new DiagnosticSubject(
                        "integration_plugin",
                        legacyPlugin.group(2).toLowerCase(Locale.ROOT));
            }
            if (DYNAMIC_ITEM_MODELS_SKIPPED.matcher(event.message()).find()) {
                return new DiagnosticSubject("dynamic_item_models", "generated");
            }
            if (lower.contains("applied one or more workarounds to prevent crashes or other issues")) {
                return new DiagnosticSubject("runtime_workaround", "compatibility");
            }
            if (lower.contains("not necessarily an issue") && lower.contains("graphics driver")) {
                return new DiagnosticSubject("graphics_driver", "compatibility");
            }
            if (lower.contains("might not work well due to") && lower.contains(" bug")) {
                return new DiagnosticSubject("integration_compatibility", "cross_mod");
            }
            Matcher refmap = MIXIN_REFMAP_UNAVAILABLE.matcher(event.message());
            if (refmap.find()) {
                return new DiagnosticSubject(
                        "mixin_refmap",
                        refmap.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher mipTexture = TEXTURE_MIP_LIMIT.matcher(event.message());
            if (mipTexture.find()) {
                return new DiagnosticSubject("texture", mipTexture.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher mipAtlas = ATLAS_MIP_DROP.matcher(event.message());
            if (mipAtlas.find()) {
                return new DiagnosticSubject(
                        "texture_atlas",
                        mipAtlas.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher vertexOptimization = VERTEX_OPTIMIZATION_UNAVAILABLE.matcher(event.message());
            if (vertexOptimization.find()) {
                return new DiagnosticSubject("render_class", vertexOptimization.group(1));
            }
            Matcher optionalIntegration = OPTIONAL_INTEGRATION_DISABLED.matcher(event.message());
            if (optionalIntegration.find()) {
                return new DiagnosticSubject(
                        "optional_integration",
                        optionalIntegration.group(2).trim());
            }
            Matcher animationName = ANIMATION_FILE_NAME_VALIDATION.matcher(event.message());
            if (animationName.find()) {
                return new DiagnosticSubject(
                        "animation_resource",
                        animationName.group(1).toLowerCase(Locale.ROOT));
            }
            if (UPDATE_INDEX_SKIPPED.matcher(event.message()).find()) {
                return new DiagnosticSubject("update_check", "update_index");
            }
            Matcher groupSource = GROUP_SOURCE_CONFIG_VALIDATION.matcher(event.message());
            if (groupSource.find()) {
                return new DiagnosticSubject(
                        "config_file",
                        groupSource.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher dataFixer = DATA_FIXER_TARGET.matcher(event.message());
            if (dataFixer.find()) {
                return new DiagnosticSubject(
                        "data_fixer_object",
                        dataFixer.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher soundEvent = SOUND_EVENT_TARGET.matcher(event.message());
            if (soundEvent.find()) {
                return new DiagnosticSubject(
                        "sound_event",
                        soundEvent.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher missingTextureModel = MODEL_MISSING_TEXTURE_TARGET.matcher(event.message());
            if (missingTextureModel.find()) {
                return new DiagnosticSubject(
                        "model",
                        missingTextureModel.group(1).toLowerCase(Locale.ROOT));
            }
            if (BARTERING_TABLE_BUILD.matcher(event.message()).find()) {
                return new DiagnosticSubject("bartering_table", "bartering_table");
            }
            // Empty recipe references get the "<empty>" id here; toDiagnostic appends the recipe
            // type later.
            RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
            if (recipeSignal != null) {
                if ("invalid_recipe_reference".equals(recipeSignal.operationType())) {
                    return new DiagnosticSubject("invalid_recipe_reference", "<empty>");
                }
                return new DiagnosticSubject(
                        "recipe_reference_missing".equals(recipeSignal.operationType())
                                ? "recipe_reference"
                                : "recipe",
                        recipeSignal.recipeId());
            }
            InvalidRegistryTagSignal invalidTag = invalidRegistryTagSignal(event);
            if (invalidTag != null) {
                return new DiagnosticSubject(
                        "invalid_registry_tag_reference",
                        invalidTag.tagId());
            }
            Matcher emptyRegistry = REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message());
            if (emptyRegistry.find()) {
                return new DiagnosticSubject(
                        "registry",
                        emptyRegistry.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(event.message());
            if (blockstate.find()) {
                return new DiagnosticSubject(
                        "blockstate",
                        blockstate.group(1).toLowerCase(Locale.ROOT) + ":"
                                + blockstate.group(2).toLowerCase(Locale.ROOT));
            }
            Matcher model = MODEL_LOAD_TARGET.matcher(event.message());
            if (model.find()) {
                return new DiagnosticSubject(
                        "model",
                        model.group(1).toLowerCase(Locale.ROOT));
            }
            Matcher customUniform = CUSTOM_UNIFORM_RESOLUTION.matcher(event.message());
            if (customUniform.find()) {
                return new DiagnosticSubject(
                        "shader_uniform",
                        customUniform.group(1));
            }
            return null;
        }
        return null;
    }

    private static DiagnosticSubject operationSubject(
            String operationType,
            List<String> affectedTargets,
            RuntimeEvent representative,
            DiagnosticSubject fallback
    ) {
        // Without an operation type the fallback subject is kept.
        if (operationType == null) {
            return fallback;
        }
        List<String> targets = affectedTargets == null ? List.of() : affectedTargets;
        // For each collapsible operation, one target becomes a single subject and several become a
        // set subject keyed by their sorted, distinct namespaces. recipe_load with [abc:x, def:y]
        // gives recipe_set:abc+def. When no target qualifies, control falls through to the later
        // checks and finally to the fallback.
        if ("recipe_load".equals(operationType)) {
            List<String> recipes = targets.stream()
                    .filter(value -> value != null && value.contains(":"))
                    .filter(value -> !value.startsWith("recipe_reference:"))
                    .toList();
            if (recipes.size() == 1) {
                return new DiagnosticSubject("recipe", recipes.get(0));
            }
            if (recipes.size() > 1) {
                String namespaces = String.join("+", recipes.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("recipe_set", namespaces);
            }
        }
        if ("loot_table_load".equals(operationType)) {
            List<String> lootTables = targets.stream()
                    .filter(value -> value != null && value.contains(":"))
                    .toList();
            if (lootTables.size() == 1) {
                return new DiagnosticSubject("loot_table", lootTables.get(0));
            }
            if (lootTables.size() > 1) {
                String namespaces = String.join("+", lootTables.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("loot_table_set", namespaces);
            }
        }
        if ("advancement_load".equals(operationType)) {
            List<String> advancements = targets.stream()
                    .filter(value -> value != null && value.contains(":"))
                    .toList();
            if (advancements.size() == 1) {
                return new DiagnosticSubject("advancement", advancements.get(0));
            }
            if (advancements.size() > 1) {
                String namespaces = String.join("+", advancements.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("advancement_set", namespaces);
            }
        }
        // Shader targets may lack a namespace, so a bare name counts as minecraft in the set key.
        if ("shader_program_validation".equals(operationType)) {
            List<String> shaders = targets.stream()
                    .filter(value -> value != null && !value.isBlank())
                    .toList();
            if (shaders.size() == 1) {
                return new DiagnosticSubject("shader_program", shaders.get(0));
            }
            if (shaders.size() > 1) {
                String namespaces = String.join("+", shaders.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("shader_program_set", namespaces);
            }
        }
        if ("data_fixer_registration".equals(operationType)) {
            // Objects without a namespace are reported as "unqualified" in the set key. [abc:x,
            // pig] gives data_fixer_object_set:abc+unqualified, and config: or mixin: targets are
            // ignored.
            List<String> fixerObjects = targets.stream()
                    .filter(value -> value != null && !value.isBlank())
                    .filter(value -> !value.startsWith("mixin:") && !value.startsWith("config:"))
                    .toList();
            if (fixerObjects.size() == 1) {
                return new DiagnosticSubject("data_fixer_object", fixerObjects.get(0));
            }
            if (fixerObjects.size() > 1) {
                List<String> namespaces = fixerObjects.stream()
                        .filter(value -> value.indexOf(':') > 0)
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList();
                boolean hasUnqualified = fixerObjects.stream().anyMatch(value -> value.indexOf(':') <= 0);
                List<String> subjectParts = new ArrayList<>(namespaces);
                if (hasUnqualified) {
                    subjectParts.add("unqualified");
                }
                String subjectId = subjectParts.isEmpty()
                        ? "unqualified"
                        : String.join("+", subjectParts);
                return new DiagnosticSubject("data_fixer_object_set", subjectId);
            }
        }
        if ("registry_tag_load".equals(operationType)) {
            List<String> tags = targets.stream()
                    .filter(value -> value != null && value.contains(":"))
                    .toList();
            if (tags.size() == 1) {
                return new DiagnosticSubject("registry_tag", tags.get(0));
            }
            if (tags.size() > 1) {
                String namespaces = String.join("+", tags.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("registry_tag_set", namespaces);
            }
        }
        // The registry subject is read from the representative's message, not from the targets.
        if ("registry_tag_validation".equals(operationType) && representative != null && representative.message() != null) {
            Matcher registry = REGISTRY_TAG_VALIDATION_TARGET.matcher(representative.message());
            if (registry.find()) {
                return new DiagnosticSubject("registry_tags", registry.group(1).toLowerCase(Locale.ROOT));
            }
        }
        // A shared config owner wins. Otherwise a single target is used as it is, and several
        // collapse into the generic id "resources".
        if ("resource_preload".equals(operationType)) {
            String owner = preloadConfigOwner(targets);
            if (!owner.isBlank()) {
                return new DiagnosticSubject(targets.size() > 1 ? "resource_preload_set" : "resource_preload", owner);
            }
            if (targets.size() == 1) {
                return new DiagnosticSubject("resource_preload", targets.get(0));
            }
            if (targets.size() > 1) {
                return new DiagnosticSubject("resource_preload_set", "resources");
            }
        }
        // These types get fixed subjects whatever their targets are.
        if ("slow_datapack_load".equals(operationType)) {
            return new DiagnosticSubject("datapack_load", "initial");
        }
        if ("remote_version_check_failure".equals(operationType)) {
            return new DiagnosticSubject("version_check", "remote_metadata");
        }
        if ("update_check_network_failure".equals(operationType)) {
            return new DiagnosticSubject("update_check", "network");
        }
        // Uses the first pack_entry target, or "invalid_path" when none was extracted.
        if ("resource_pack_path_validation".equals(operationType)) {
            return targets.stream()
                    .filter(value -> value != null && value.startsWith("pack_entry:"))
                    .findFirst()
                    .map(value -> new DiagnosticSubject("pack_entry", value.substring("pack_entry:".length())))
                    .orElse(new DiagnosticSubject("pack_entry", "invalid_path"));
        }
        if ("mixin_refmap_unavailable".equals(operationType)) {
            List<String> refmaps = targets.stream()
                    .filter(value -> value != null && value.startsWith("refmap:"))
                    .toList();
            if (refmaps.size() == 1) {
                return new DiagnosticSubject("mixin_refmap", refmaps.get(0).substring("refmap:".length()));
            }
            if (refmaps.size() > 1) {
                String subjectId = String.join("+", refmaps.stream()
                        .map(value -> value.substring("refmap:".length()))
                        .distinct()
                        .sorted()
                        .toList());
                return new DiagnosticSubject("mixin_refmap_set", subjectId);
            }
        }
        if ("texture_mip_level_reduction".equals(operationType)) {
            // Texture targets exclude class: entries; one texture names the subject, several are
            // keyed by namespace.
            List<String> textures = targets.stream()
                    .filter(value -> value != null && value.contains(":") && !value.startsWith("class:"))
                    .toList();
            if (textures.size() == 1) {
                return new DiagnosticSubject("texture", textures.get(0));
            }
            if (textures.size() > 1) {
                return new DiagnosticSubject("texture_set", String.join("+", textures.stream()
                        .map(RuntimeAnalyzer::namespaceOf)
                        .distinct()
                        .sorted()
                        .toList()));
            }
        }
        // Uses the first class target, or keeps the fallback when there is none.
        if ("rendering_vertex_optimization_unavailable".equals(operationType)) {
            return targets.stream()
                    .filter(value -> value != null && value.startsWith("class:"))
                    .findFirst()
                    .map(value -> new DiagnosticSubject("render_class", value.substring("class:".length())))
                    .orElse(fallback);
        }
        if ("optional_integration_disabled".equals(operationType)) {
            return fallback == null ? new DiagnosticSubject("optional_integration", "unknown") : fallback;
        }
        if ("animation_file_name_validation".equals(operationType)) {
            return fallback;
        }
        if ("update_check_skipped_no_index".equals(operationType)) {
            return new DiagnosticSubject("update_check", "update_index");
        }
        if ("server_tick_lag".equals(operationType)) {
            return new DiagnosticSubject("server_tick", "server_tick");
        }
        if ("bartering_table_build".equals(operationType)) {
            return new DiagnosticSubject("bartering_table", "bartering_table");
        }
        return fallback;
    }

    private static String operationType(RuntimeEvent event) {
        // Rules run in a fixed order and the first hit wins: specific patterns come before recipe
        // signals, which come before broad phrase checks. A null message or a message that matches
        // nothing gives null, which later forces the diagnostic to INFO.
        if (event == null || event.message() == null) {
            return null;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        if (BROKEN_IMPLEMENTATION_PROVIDER.matcher(event.message()).find() || FAILED_PROVIDER_FROM_MOD.matcher(event.message()).find()) {
            return "implementation_provider_load";
        }
        if (lower.contains("exception thrown registering repair recipes")) {
            return "recipe_viewer_repair_registration";
        }
        if (lower.contains("found a broken recipe") && lower.contains("failed to setrecipe with recipelayoutbuilder")) {
            return "recipe_viewer_layout_build";
        }
        if (DUPLICATE_CONFIG_REGISTRATION.matcher(event.message()).find()) {
            return "config_registration_duplicate";
        }
        if (SPRITE_FRAME_INDEX.matcher(event.message()).find()) {
            return "sprite_frame_validation";
        }
        if (PLATFORM_FIX_GATE.matcher(event.message()).find()) {
            return "platform_compatibility_gate";
        }
        if (MIXIN_STATIC_BINDING_RECOVERY.matcher(event.message()).find()) {
            return "mixin_static_binding_recovery";
        }
        if (MIXIN_REDIRECT_CONFLICT.matcher(event.message()).find()) {
            return "mixin_redirect_conflict";
        }
        if (MIXIN_OVERWRITE_CONFLICT.matcher(event.message()).find()) {
            return "mixin_overwrite_conflict";
        }
        if (MIXIN_REFMAP_UNAVAILABLE.matcher(event.message()).find()) {
            return "mixin_refmap_unavailable";
        }
        // Remote metadata failures that the classifier also treats as version-check failures are
        // left to the remote_version_check_failure rule further down.
        if (REMOTE_METADATA_CHECK_FAILURE.matcher(event.message()).find()
                && !RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            return "remote_metadata_check_failure";
        }
        if (CONFIG_AUTO_CORRECTION.matcher(event.message()).find()) {
            return "config_auto_correction";
        }
        if (INVALID_EXTRA_RECIPE_MAPPING.matcher(event.message()).find()) {
            return "recipe_book_mapping_invalid";
        }
        if (INVALID_MOD_JSON_ENTRIES.matcher(event.message()).find()) {
            return "mod_metadata_validation";
        }
        if (DEPRECATED_PLUGIN_ANNOTATION.matcher(event.message()).find()) {
            return "integration_api_deprecation";
        }
        if (GAME_STARTUP_DURATION.matcher(event.message()).find()) {
            return "game_startup_duration";
        }
        if (MENU_TO_GAME_DURATION.matcher(event.message()).find()) {
            return "menu_to_game_duration";
        }
        if (DEFERRED_TASK_DURATION.matcher(event.message()).find()) {
            return "deferred_task_duration";
        }
        if (INTEGRATION_REGISTRATION_DURATION.matcher(event.message()).find()) {
            return "integration_registration_duration";
        }
        if (PLAYER_SLOT_BINDING_INIT_NOTICE.matcher(event.message()).find()) {
            return "player_slot_binding_initialization";
        }
        if (INTEGRATION_WORKER_TAINT_NOTICE.matcher(event.message()).find()) {
            return "integration_worker_taint_notice";
        }
        // Class probes are optional_class_probe only in integration or mixin context; other probes
        // go on to later rules.
        if (classProbeTarget(event) != null && isOptionalClassProbeEvent(event)) {
            return "optional_class_probe";
        }
        if (MIXIN_TARGET_UNAVAILABLE.matcher(event.message()).find()) {
            return "mixin_target_unavailable";
        }
        if (MIXIN_RULE_DISABLED.matcher(event.message()).find()) {
            return "mixin_rule_disabled";
        }
        if (MIXIN_CANCELLED.matcher(event.message()).find()) {
            return "mixin_cancelled";
        }
        if (LANGUAGE_FILE_SKIPPED.matcher(event.message()).find()) {
            return "language_file_load";
        }
        if (KEYBINDING_INTEGRATION_UNAVAILABLE.matcher(event.message()).find()) {
            return "integration_keybinding_unavailable";
        }
        if (DYNAMIC_ITEM_MODELS_SKIPPED.matcher(event.message()).find()) {
            return "dynamic_item_model_generation_skipped";
        }
        if (MOD_VERSION_FORMAT_WARNING.matcher(event.message()).find()) {
            return "mod_version_format_validation";
        }
        if (PLUGIN_LEGACY_MODE.matcher(event.message()).find()) {
            return "integration_legacy_mode";
        }
        if (lower.contains("applied one or more workarounds to prevent crashes or other issues")) {
            return "runtime_workaround_applied";
        }
        if (lower.contains("not necessarily an issue") && lower.contains("graphics driver")) {
            return "graphics_driver_compatibility_notice";
        }
        if (lower.contains("might not work well due to") && lower.contains(" bug")) {
            return "cross_mod_compatibility_warning";
        }
        if (GROUP_SOURCE_CONFIG_VALIDATION.matcher(event.message()).find()) {
            return "group_source_config_validation";
        }
        if (TEXTURE_MIP_LIMIT.matcher(event.message()).find() || ATLAS_MIP_DROP.matcher(event.message()).find()) {
            return "texture_mip_level_reduction";
        }
        if (VERTEX_OPTIMIZATION_UNAVAILABLE.matcher(event.message()).find()) {
            return "rendering_vertex_optimization_unavailable";
        }
        if (OPTIONAL_INTEGRATION_DISABLED.matcher(event.message()).find()) {
            return "optional_integration_disabled";
        }
        if (ANIMATION_FILE_NAME_VALIDATION.matcher(event.message()).find()) {
            return "animation_file_name_validation";
        }
        if (UPDATE_INDEX_SKIPPED.matcher(event.message()).find()) {
            return "update_check_skipped_no_index";
        }
        if (SOUND_EVENT_TARGET.matcher(event.message()).find()) {
            return "sound_event_missing";
        }
        if (MODEL_MISSING_TEXTURE_TARGET.matcher(event.message()).find()) {
            return "model_missing_texture";
        }
        if (BARTERING_TABLE_BUILD.matcher(event.message()).find()) {
            return "bartering_table_build";
        }
        // The recipe signal's own type, such as recipe_fallback_to_vanilla, is returned before the
        // generic recipe_load phrase check.
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            return recipeSignal.operationType();
        }
        if (ADVANCEMENT_TARGET.matcher(event.message()).find()) {
            return "advancement_load";
        }
        if (ADVANCEMENT_LOAD_SUMMARY.matcher(event.message()).find()) {
            return "advancement_load_summary";
        }
        if (lower.contains("parsing error loading recipe") || lower.contains("error parsing recipe")) {
            return "recipe_load";
        }
        if (lower.contains("couldn't parse element") && lower.contains("loot_table")) {
            return "loot_table_load";
        }
        if (lower.contains("could not decode globallootmodifier")) {
            return "global_loot_modifier_load";
        }
        if (lower.contains("failed to load item light source")) {
            return "item_light_source_load";
        }
        if (lower.contains("object with id") && lower.contains("data map")) {
            return "data_map_load";
        }
        // The invalid-tag check must precede the broader "not all defined tags" rule, since both
        // match the same line.
        if (invalidRegistryTagSignal(event) != null) {
            return "invalid_registry_tag_reference";
        }
        if (lower.contains("not all defined tags for registry")) {
            return "registry_tag_validation";
        }
        if (lower.contains("could not find sampler named") || lower.contains("could not find uniform named")) {
            return "shader_program_validation";
        }
        if (lower.contains("mob category but was added under")) {
            return "mob_category_validation";
        }
        // A missing-variant message also names a blockstate, so it is checked before the generic
        // blockstate load rule.
        if (BLOCKSTATE_MISSING_MODEL_VARIANT.matcher(event.message()).find()) {
            return "blockstate_variant_missing_model";
        }
        if (BLOCKSTATE_DEFINITION_RESOURCE.matcher(event.message()).find()) {
            return "blockstate_definition_load";
        }
        if (MODEL_LOAD_TARGET.matcher(event.message()).find()) {
            return "model_load";
        }
        if (lower.contains("error while loading physics block properties entry")) {
            return "physics_properties_load";
        }
        if (lower.contains("mixin apply failed")
                || lower.contains("mixinapplyerror")
                || lower.contains("critical injection failure")
                || lower.contains("failed to apply mixin")) {
            return "mixin_application";
        }
        if (lower.contains("optimizations may be disabled")) {
            return "optimization_compatibility";
        }
        // Network and remote-version checks come from the classifier, so their exact phrasing is
        // defined there.
        if (RuntimeOutcomeClassifier.isUpdateCheckNetworkFailure(lower)) {
            return "update_check_network_failure";
        }
        if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            return "remote_version_check_failure";
        }
        if (lower.contains("can't keep up!")) {
            return "server_tick_lag";
        }
        if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            return "slow_datapack_load";
        }
        if (MISSING_DATA_PACK.matcher(event.message()).find()) {
            return "data_pack_missing";
        }
        if (lower.contains("no data fixer registered for")) {
            return "data_fixer_registration";
        }
        if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            return "resource_pack_path_validation";
        }
        if (lower.contains("failed to pre-load resource!") && lower.contains("no resourcehandler found for:")) {
            return "resource_preload";
        }
        if (lower.contains("couldn't load tag") && lower.contains("missing following references")) {
            return "registry_tag_load";
        }
        if (REGISTRY_EMPTY_AFTER_LOAD.matcher(event.message()).find()) {
            return "registry_empty_after_load";
        }
        if (RuntimeOutcomeClassifier.isPackFormatFallback(lower)) {
            return "pack_format_fallback";
        }
        if (CUSTOM_UNIFORM_RESOLUTION.matcher(event.message()).find()) {
            return "shader_uniform_resolution";
        }
        if (lower.contains("non-unique structure_set salt:") && lower.contains("potentially creating overlapping structures")) {
            return "structure_set_salt_collision";
        }
        if (UNKNOWN_MATCHBLOCK_REFERENCE.matcher(event.message()).find()) {
            return "resource_matchblock_reference";
        }
        return null;
    }

    private static ResourceModelSignal resourceModelSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        // A blockstate match wins over a model match in the same message, and blockstate signals
        // are never marked missing.
        Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(event.message());
        if (blockstate.find()) {
            String id = blockstate.group(1).toLowerCase(Locale.ROOT)
                    + ':' + blockstate.group(2).toLowerCase(Locale.ROOT);
            return new ResourceModelSignal("blockstate", "blockstate:" + id, false);
        }
        Matcher model = MODEL_LOAD_TARGET.matcher(event.message());
        if (model.find()) {
            // A model counts as missing only when the same message also carries a model
            // FileNotFoundException.
            boolean missing = MODEL_FILE_NOT_FOUND.matcher(event.message()).find();
            return new ResourceModelSignal("model", "model:" + model.group(1).toLowerCase(Locale.ROOT), missing);
        }
        return null;
    }

    private static ShaderUniformResolution shaderUniformResolution(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        // Keeps both names in their original case; null when the message does not match.
        Matcher matcher = CUSTOM_UNIFORM_RESOLUTION.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        return new ShaderUniformResolution(matcher.group(1), matcher.group(2));
    }

    private static String detectActiveShaderPack(PlatformAdapter platform) {
        // Returns "" when there is no platform, no game directory or no regular properties file at
        // the resolved config path.
        if (platform == null || platform.gameDirectory() == null) {
            return "";
        }
        Path propertiesPath = platform.gameDirectory().resolve("config/iris.properties");
        if (!Files.isRegularFile(propertiesPath)) {
            return "";
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(propertiesPath)) {
            properties.load(input);
            // A missing enableShaders key counts as enabled; only the value false, in any case,
            // disables.
            String enabled = properties.getProperty("enableShaders", "true").trim();
            if ("false".equalsIgnoreCase(enabled)) {
                return "";
            }
            String shaderPack = properties.getProperty("shaderPack", "").trim();
            // Blank, "(internal)", "off" and "none" mean no pack; any other name is cut to 180
            // characters.
            if (shaderPack.isBlank() || "(internal)".equalsIgnoreCase(shaderPack)
                    || "off".equalsIgnoreCase(shaderPack) || "none".equalsIgnoreCase(shaderPack)) {
                return "";
            }
            return shaderPack.length() > 180 ? shaderPack.substring(0, 180) : shaderPack;
        } catch (IOException ignored) {
            return "";
        }
    }

    private static List<String> shaderBindings(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return List.of();
        }
        LinkedHashSet<String> bindings = new LinkedHashSet<>();
        // Collects every binding in the message, in order of first appearance, without duplicates.
        Matcher matcher = SHADER_BINDING.matcher(event.message());
        while (matcher.find()) {
            bindings.add(matcher.group(1));
        }
        return List.copyOf(bindings);
    }

    private static void addMatch(Set<String> targets, Pattern pattern, String text, int group) {
        // Adds the given group of the first match only, lowercased; a second occurrence in the
        // message is ignored.
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            targets.add(matcher.group(group).toLowerCase(Locale.ROOT));
        }
    }

    private static String aggregationFamilyKey(RuntimeEvent event) {
        // Cross-namespace salt collisions get a family keyed by namespaces only, matching their
        // semantic key; everything else uses familyKey.
        StructureSaltDetails details = structureSaltDetails(event);
        if (details != null && details.namespaces().size() > 1) {
            return "cross_namespace_structure_set_salt|namespaces=" + String.join(",", details.namespaces());
        }
        return familyKey(event);
    }

    // Reduces an event's message to a stable key so that events of the same kind group together.
    private static String familyKey(RuntimeEvent event) {
        // The header is stripped first, so keys do not depend on timestamps or thread names.
        String body = LOG_PREFIX.matcher(event.message() == null ? "" : event.message()).replaceFirst("");
        // A non-blank unknown-recipe-category family from RuntimeDiagnosticIdentity takes priority
        // over every rule below.
        String stableRecipeFamily = RuntimeDiagnosticIdentity.unknownRecipeCategoryFamily(body);
        if (!stableRecipeFamily.isBlank()) {
            return stableRecipeFamily;
        }
        String lower = body.toLowerCase(Locale.ROOT);
        // Most rules return the operation name plus the id that separates instances, such as
        // "sprite_frame_validation|sprite=abc:flame". Rules without a suffix merge every instance
        // of their kind.
        Matcher brokenImplementation = BROKEN_IMPLEMENTATION_PROVIDER.matcher(body);
        if (brokenImplementation.find()) {
            return "implementation_provider_load|provider=" + brokenImplementation.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher failedProvider = FAILED_PROVIDER_FROM_MOD.matcher(body);
        if (failedProvider.find()) {
            return "implementation_provider_load|provider=" + failedProvider.group(2).toLowerCase(Locale.ROOT);
        }
        if (lower.contains("exception thrown registering repair recipes")) {
            return "recipe_viewer_repair_registration";
        }
        if (lower.contains("found a broken recipe") && lower.contains("failed to setrecipe with recipelayoutbuilder")) {
            return "recipe_viewer_layout_build";
        }
        Matcher duplicateConfig = DUPLICATE_CONFIG_REGISTRATION.matcher(body);
        if (duplicateConfig.find()) {
            return "config_registration_duplicate|config=" + duplicateConfig.group(1).trim().toLowerCase(Locale.ROOT);
        }
        Matcher spriteFrame = SPRITE_FRAME_INDEX.matcher(body);
        if (spriteFrame.find()) {
            return "sprite_frame_validation|sprite=" + spriteFrame.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher platformGate = PLATFORM_FIX_GATE.matcher(body);
        if (platformGate.find()) {
            return "platform_compatibility_gate|fix=" + platformGate.group(1).toUpperCase(Locale.ROOT);
        }
        if (MIXIN_STATIC_BINDING_RECOVERY.matcher(body).find()) {
            return "mixin_static_binding_recovery";
        }
        Matcher redirectConflict = MIXIN_REDIRECT_CONFLICT.matcher(body);
        if (redirectConflict.find()) {
            return "mixin_redirect_conflict|mods=" + redirectConflict.group(2).toLowerCase(Locale.ROOT)
                    + '+' + redirectConflict.group(4).toLowerCase(Locale.ROOT);
        }
        Matcher overwriteConflict = MIXIN_OVERWRITE_CONFLICT.matcher(body);
        if (overwriteConflict.find()) {
            return "mixin_overwrite_conflict|mod=" + overwriteConflict.group(3).toLowerCase(Locale.ROOT)
                    + "|mixin=" + overwriteConflict.group(2).toLowerCase(Locale.ROOT);
        }
        Matcher remoteMetadata = REMOTE_METADATA_CHECK_FAILURE.matcher(body);
        if (remoteMetadata.find() && !RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            return "remote_metadata_check_failure|topic=" + remoteMetadata.group(1).trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        }
        Matcher configCorrection = CONFIG_AUTO_CORRECTION.matcher(body);
        if (configCorrection.find()) {
            return "config_auto_correction|config=" + configTargetId(configCorrection.group(1));
        }
        Matcher extraMapping = INVALID_EXTRA_RECIPE_MAPPING.matcher(body);
        if (extraMapping.find()) {
            return "recipe_book_mapping_invalid|entry=" + extraMapping.group(3).toLowerCase(Locale.ROOT);
        }
        Matcher modJson = INVALID_MOD_JSON_ENTRIES.matcher(body);
        if (modJson.find()) {
            return "mod_metadata_validation|mod=" + modJson.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher deprecatedPlugin = DEPRECATED_PLUGIN_ANNOTATION.matcher(body);
        if (deprecatedPlugin.find()) {
            return "integration_api_deprecation|mod=" + deprecatedPlugin.group(1).toLowerCase(Locale.ROOT)
                    + "|plugin=" + deprecatedPlugin.group(2).toLowerCase(Locale.ROOT);
        }
        if (GAME_STARTUP_DURATION.matcher(body).find()) {
            return "game_startup_duration";
        }
        if (MENU_TO_GAME_DURATION.matcher(body).find()) {
            return "menu_to_game_duration";
        }
        Matcher deferredTask = DEFERRED_TASK_DURATION.matcher(body);
        if (deferredTask.find()) {
            return "deferred_task_duration|mod=" + deferredTask.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher integrationRegistration = INTEGRATION_REGISTRATION_DURATION.matcher(body);
        if (integrationRegistration.find()) {
            return "integration_registration_duration|target=" + integrationRegistration.group(1).toLowerCase(Locale.ROOT);
        }
        if (PLAYER_SLOT_BINDING_INIT_NOTICE.matcher(body).find()) {
            return "player_slot_binding_initialization";
        }
        Matcher integrationWorkerTaint = INTEGRATION_WORKER_TAINT_NOTICE.matcher(body);
        if (integrationWorkerTaint.find()) {
            return "integration_worker_taint_notice|class=" + integrationWorkerTaint.group(1);
        }
        Matcher mixinRuleDisabled = MIXIN_RULE_DISABLED.matcher(body);
        if (mixinRuleDisabled.find()) {
            return "mixin_rule_disabled|rule=" + mixinRuleDisabled.group(2).toLowerCase(Locale.ROOT);
        }
        Matcher refmap = MIXIN_REFMAP_UNAVAILABLE.matcher(body);
        if (refmap.find()) {
            return "mixin_refmap_unavailable|refmap=" + refmap.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher mipTexture = TEXTURE_MIP_LIMIT.matcher(body);
        if (mipTexture.find()) {
            return "texture_mip_level_reduction|texture=" + mipTexture.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher mipAtlas = ATLAS_MIP_DROP.matcher(body);
        if (mipAtlas.find()) {
            return "texture_mip_level_reduction|texture=" + mipAtlas.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher vertexOptimization = VERTEX_OPTIMIZATION_UNAVAILABLE.matcher(body);
        if (vertexOptimization.find()) {
            return "rendering_vertex_optimization_unavailable|class=" + vertexOptimization.group(1);
        }
        Matcher optionalIntegration = OPTIONAL_INTEGRATION_DISABLED.matcher(body);
        if (optionalIntegration.find()) {
            return "optional_integration_disabled|integration=" + optionalIntegration.group(2).trim().toLowerCase(Locale.ROOT);
        }
        Matcher animationName = ANIMATION_FILE_NAME_VALIDATION.matcher(body);
        if (animationName.find()) {
            return "animation_file_name_validation|namespace=" + namespaceOf(animationName.group(1));
        }
        if (UPDATE_INDEX_SKIPPED.matcher(body).find()) {
            return "update_check_skipped_no_index";
        }
        Matcher groupSource = GROUP_SOURCE_CONFIG_VALIDATION.matcher(body);
        if (groupSource.find()) {
            return "group_source_config_validation|config=" + groupSource.group(1).toLowerCase(Locale.ROOT);
        }
        if (lower.contains("no data fixer registered for")) {
            return "data_fixer_registration";
        }
        Matcher soundEvent = SOUND_EVENT_TARGET.matcher(body);
        if (soundEvent.find()) {
            return "sound_event_missing|sound=" + soundEvent.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher missingTextureModel = MODEL_MISSING_TEXTURE_TARGET.matcher(body);
        if (missingTextureModel.find()) {
            return "model_missing_texture|model=" + missingTextureModel.group(1).toLowerCase(Locale.ROOT);
        }
        // Recipe signals carry their own family key, built in recipeRuntimeSignal.
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            return recipeSignal.familyKey();
        }
        // Plain recipe parse errors share one family, and aggregationRolesKey checks for exactly
        // this name.
        if (lower.contains("parsing error loading recipe") || lower.contains("error parsing recipe")) {
            return "recipe_parse";
        }
        Matcher advancement = ADVANCEMENT_TARGET.matcher(body);
        if (advancement.find()) {
            return "advancement_parse|namespace=" + namespaceOf(advancement.group(1));
        }
        List<String> advancementSummaryTargets = advancementLoadSummaryTargets(event);
        if (!advancementSummaryTargets.isEmpty()) {
            String namespaces = String.join(",", advancementSummaryTargets.stream()
                    .map(RuntimeAnalyzer::namespaceOf).distinct().sorted().toList());
            return "advancement_load_summary|namespaces=" + namespaces;
        }
        if (lower.contains("couldn't parse element") && lower.contains("loot_table") && lower.contains("unknown registry key")) {
            return "loot_parse_missing_registry";
        }
        if (lower.contains("failed to load item light source")) {
            return "item_light_source";
        }
        if (lower.contains("jei category with id") && lower.contains("already exists in emi")) {
            return "recipe_viewer_duplicate_category";
        }
        if (lower.contains("could not decode globallootmodifier")) {
            return "global_loot_modifier_decode";
        }
        if (lower.contains("more than one overworld dimension world created")) {
            return "multiple_overworld_instances";
        }
        InvalidRegistryTagSignal invalidTag = invalidRegistryTagSignal(event);
        if (invalidTag != null) {
            return "invalid_registry_tag_reference|tag=" + invalidTag.tagId();
        }
        Matcher emptyRegistry = REGISTRY_EMPTY_AFTER_LOAD.matcher(body);
        if (emptyRegistry.find()) {
            return "registry_empty_after_load|namespace=" + namespaceOf(emptyRegistry.group(1));
        }
        // Missing registry tags are keyed by the registry id when it can be read, and otherwise
        // share a bare family.
        if (lower.contains("not all defined tags for registry")) {
            Matcher registry = REGISTRY_TAG_VALIDATION_TARGET.matcher(body);
            return registry.find() ? "missing_registry_tags|registry=" + registry.group(1).toLowerCase(Locale.ROOT) : "missing_registry_tags";
        }
        // Preload failures are keyed by config owner when the single target lies under
        // config/<owner>/.
        if (lower.contains("failed to pre-load resource!") && lower.contains("no resourcehandler found for:")) {
            Matcher preloadTarget = PRELOAD_RESOURCE_TARGET.matcher(body);
            if (preloadTarget.find()) {
                String owner = preloadConfigOwner(List.of(preloadTarget.group(1).trim()));
                if (!owner.isBlank()) {
                    return "resource_preload_missing_handler|owner=" + owner;
                }
            }
            return "resource_preload_missing_handler";
        }
        if (lower.contains("couldn't load tag") && lower.contains("missing following references")) {
            return "missing_tag_references";
        }
        if (lower.contains("could not find sampler named") || lower.contains("could not find uniform named")) {
            return "shader_missing_binding";
        }
        if (BARTERING_TABLE_BUILD.matcher(body).find()) {
            return "bartering_table_build";
        }
        Matcher customUniform = CUSTOM_UNIFORM_RESOLUTION.matcher(body);
        if (customUniform.find()) {
            return "shader_uniform_resolution|uniform=" + customUniform.group(1).toLowerCase(Locale.ROOT)
                    + "|variable=" + customUniform.group(2).toLowerCase(Locale.ROOT);
        }
        Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(body);
        if (blockstate.find()) {
            return "blockstate_definition_load|resource=" + blockstate.group(1).toLowerCase(Locale.ROOT)
                    + ':' + blockstate.group(2).toLowerCase(Locale.ROOT);
        }
        Matcher model = MODEL_LOAD_TARGET.matcher(body);
        if (model.find()) {
            return "model_load|model=" + model.group(1).toLowerCase(Locale.ROOT);
        }
        if (lower.contains("error while loading physics block properties entry")) {
            return "physics_properties";
        }
        Matcher mob = MOB_CATEGORY.matcher(body);
        if (mob.find()) {
            return "mob_category_mismatch|entity=" + mob.group(1).toLowerCase(Locale.ROOT)
                    + "|registered=" + mob.group(2).toUpperCase(Locale.ROOT)
                    + "|added=" + mob.group(3).toUpperCase(Locale.ROOT);
        }
        if (RuntimeOutcomeClassifier.isUpdateCheckNetworkFailure(lower)) {
            return "update_check_network_failure";
        }
        if (RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(lower)) {
            return "remote_version_check_failure";
        }
        if (lower.contains("can't keep up!")) {
            return "server_cant_keep_up";
        }
        if (lower.contains("initial datapack load took") || lower.contains("initial data pack load took")) {
            return "slow_datapack_load";
        }
        Matcher missingDataPack = MISSING_DATA_PACK.matcher(body);
        if (missingDataPack.find()) {
            return "data_pack_missing|pack=" + missingDataPack.group(1).toLowerCase(Locale.ROOT);
        }
        // Ignored pack entries are keyed by the mod providing the pack, else by the namespace of
        // the path, else by one shared family.
        if (RuntimeOutcomeClassifier.isIgnoredPackEntry(lower)) {
            Matcher modPack = INVALID_MOD_PACK_PATH.matcher(body);
            if (modPack.find()) {
                return "resource_pack_path_validation|provider=" + modPack.group(1).toLowerCase(Locale.ROOT);
            }
            Matcher packPath = INVALID_PACK_PATH.matcher(body);
            if (packPath.find()) {
                return "resource_pack_path_validation|namespace=" + namespaceOf(packPath.group(1).trim());
            }
            return "resource_pack_path_validation";
        }
        Matcher packFormat = PACK_FORMAT_FALLBACK.matcher(body);
        if (packFormat.find()) {
            return "pack_format_fallback|pack=" + packFormat.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher salt = STRUCTURE_SET_SALT.matcher(body);
        if (salt.find()) {
            return "structure_set_salt_collision|salt=" + salt.group(1);
        }
        // Fallback: after RuntimeDiagnosticIdentity's normalisation, ids keep only their
        // namespace, numbers become <n>, whitespace collapses and the key is cut to 240
        // characters. If the identity step leaves the text unchanged, "Loaded 12 entries from
        // abc:foo/bar" becomes "Loaded <n> entries from abc:<id>".
        String normalized = RuntimeDiagnosticIdentity.normalizeObjectIdentity(body);
        normalized = RESOURCE_LOCATION.matcher(normalized).replaceAll("$1:<id>");
        normalized = NUMBER.matcher(normalized).replaceAll("<n>");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized.length() > 240 ? normalized.substring(0, 240) : normalized;
    }

    private static List<String> advancementLoadSummaryTargets(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return List.of();
        }
        Matcher summary = ADVANCEMENT_LOAD_SUMMARY.matcher(event.message());
        if (!summary.find()) {
            return List.of();
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        // Ids are lowercased and deduplicated in list order.
        Matcher ids = RESOURCE_LOCATION.matcher(summary.group(1));
        while (ids.find()) {
            targets.add(ids.group().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(targets);
    }

    private static InvalidRegistryTagSignal invalidRegistryTagSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String lower = event.message().toLowerCase(Locale.ROOT);
        // Both phrases are required, so a ":null" token elsewhere in the log is not taken as a tag
        // reference.
        if (!lower.contains("not all defined tags for registry") || !lower.contains("present in data pack:")) {
            return null;
        }
        // Takes the first namespace:null token anywhere in the message; "... present in data pack:
        // abc:null" gives abc:null.
        Matcher matcher = INVALID_REGISTRY_TAG_REFERENCE.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        return new InvalidRegistryTagSignal(matcher.group(1).toLowerCase(Locale.ROOT));
    }

    private static RecipeRuntimeSignal recipeRuntimeSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String message = event.message();
        // Patterns are tried in order: fallback first, then missing reference, then skipped entry.
        // The first hit decides.
        Matcher fallback = KUBEJS_RECIPE_FALLBACK.matcher(message);
        if (fallback.find()) {
            String id = fallback.group(1).toLowerCase(Locale.ROOT);
            // "Failed to parse recipe 'abc:gear[abc:press]' ... Falling back to vanilla:" gives id
            // abc:gear, type abc:press and family
            // "recipe_fallback_to_vanilla|namespace=abc|type=abc:press". Without a type, the |type
            // part is left out.
            String type = fallback.group(2) == null ? "" : fallback.group(2).toLowerCase(Locale.ROOT);
            String ns = namespaceOf(id);
            String family = "recipe_fallback_to_vanilla|namespace=" + ns + (type.isBlank() ? "" : "|type=" + type);
            return new RecipeRuntimeSignal("recipe_fallback_to_vanilla", id, type, ns, family);
        }
        Matcher missing = PATCHOULI_RECIPE_NOT_FOUND.matcher(message);
        if (missing.find()) {
            String id = missing.group(1).toLowerCase(Locale.ROOT);
            String type = missing.group(2).toLowerCase(Locale.ROOT);
            // "Recipe minecraft: (of type abc:press) not found" has an empty path. It becomes
            // invalid_recipe_reference with id "<empty>", namespace "unknown" and family
            // "invalid_recipe_reference|reason=empty_path|type=abc:press".
            if (recipeRuntimeSignalId(id) == null) {
                String family = "invalid_recipe_reference|reason=empty_path|type=" + type;
                return new RecipeRuntimeSignal("invalid_recipe_reference", "<empty>", type, "unknown", family);
            }
            String ns = namespaceOf(id);
            String family = "recipe_reference_missing|namespace=" + ns + "|type=" + type;
            return new RecipeRuntimeSignal("recipe_reference_missing", id, type, ns, family);
        }
        Matcher skipped = SKIPPED_RECIPE_NOT_JSON.matcher(message);
        if (skipped.find()) {
            String id = skipped.group(1).toLowerCase(Locale.ROOT);
            String ns = namespaceOf(id);
            // Skipped entries have no type, and their family records the not-a-JSON-object reason.
            return new RecipeRuntimeSignal("recipe_entry_skipped", id, "", ns, "recipe_entry_skipped|namespace=" + ns + "|reason=not_json_object");
        }
        return null;
    }

    // Returns the id only when it has both a namespace and a non-empty path and is not a URL.
    private static String recipeRuntimeSignalId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        int colon = value.indexOf(':');
        // Rejects a colon at index 0 or as the last character: ":x" and "abc:" return null, while
        // "abc:x" is returned unchanged.
        if (colon <= 0 || colon + 1 >= value.length()) {
            return null;
        }
        if (value.startsWith("http:") || value.startsWith("https:")) {
            return null;
        }
        return value;
    }

    private static void addRecipeSemanticEvidence(List<Evidence> evidence, List<RuntimeEvent> events, RecipeRuntimeSignal signal) {
        if (signal == null) {
            return;
        }
        // Ids come from every event with a recipe signal, with empty references shown as a
        // placeholder; they are sorted, distinct and at most 64.
        List<String> recipeIds = events.stream()
                .map(RuntimeAnalyzer::recipeRuntimeSignal)
                .filter(Objects::nonNull)
                .map(runtimeSignal -> "invalid_recipe_reference".equals(runtimeSignal.operationType()) ? "recipe_reference:<empty>" : runtimeSignal.recipeId())
                .distinct()
                .sorted()
                .limit(64L)
                .toList();
        // The evidence kind follows the representative's signal; an unknown type adds nothing.
        switch (signal.operationType()) {
            case "recipe_fallback_to_vanilla" -> evidence.add(new Evidence(
                    "RECIPE_FALLBACK_TO_VANILLA",
                    "KubeJS could not decode the modded recipe component and explicitly fell back to vanilla recipe parsing. The recipe remains a degraded/fallback signal rather than an automatic hard failure.",
                    recipeIds
            ));
            case "recipe_reference_missing" -> evidence.add(new Evidence(
                    "MISSING_RECIPE_REFERENCE",
                    "A guide/integration requested recipe IDs that were not present in the runtime recipe manager. The emitting guide mod is a reporter; the referenced recipe namespace is context, not automatic root-cause ownership.",
                    recipeIds
            ));
            // Invalid references list the placeholder and the type rather than the collected ids.
            case "invalid_recipe_reference" -> evidence.add(new Evidence(
                    "INVALID_RECIPE_REFERENCE",
                    "The runtime reported a recipe reference with a namespace but no path. This is not a valid resource location; the recipe type is preserved for grouping while no provider/root-cause ownership is inferred from the empty ID. Recipe type: " + signal.recipeType() + ".",
                    List.of("recipe_reference:<empty>", "recipe_type:" + signal.recipeType())
            ));
            case "recipe_entry_skipped" -> evidence.add(new Evidence(
                    "SKIPPED_RECIPE_ENTRY",
                    "Minecraft skipped recipe entries because their decoded resource was not a JSON object. The affected recipe IDs are preserved so the physical source can be inspected without treating the entire recipe subsystem as broken.",
                    recipeIds
            ));
            default -> {
            }
        }
    }

    private static void addRecipeSemanticSuggestions(List<String> suggestions, RecipeRuntimeSignal signal) {
        if (signal == null) {
            return;
        }
        // One suggestion per signal type, matching the evidence added above.
        switch (signal.operationType()) {
            case "recipe_fallback_to_vanilla" -> suggestions.add("Inspect the affected KubeJS recipe family and its component/recipe-type integration; vanilla fallback may keep the recipe usable but can drop mod-specific semantics.");
            case "recipe_reference_missing" -> suggestions.add("Check the guide/integration entry against the installed recipe provider version; remove or gate stale recipe references rather than treating the guide logger as the data owner.");
            case "invalid_recipe_reference" -> suggestions.add("Inspect the Patchouli page/integration that emitted the empty recipe reference; fix or remove the blank recipe ID instead of treating 'minecraft:' as a real recipe.");
            case "recipe_entry_skipped" -> suggestions.add("Inspect the affected recipe JSON/resource source; Minecraft skipped these entries because the top-level resource was not a JSON object.");
            default -> {
            }
        }
    }

    private static BlockstateAggregationDetails blockstateAggregationDetails(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        String message = event.message();
        Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(message);
        // Returns null unless the message names a blockstate JSON, which keeps other events on the
        // general grouping path.
        if (!blockstate.find()) {
            return null;
        }
        String namespace = blockstate.group(1).toLowerCase(Locale.ROOT);
        String sourcePack = blockstate.group(3);
        String sourceContext;
        // Source context: no pack gives namespace:<ns>, and "mod/abc" gives mod:abc. "file/My
        // Pack.zip" gives external:file/my pack.zip after whitespace collapse and lowercasing, and
        // any other pack name gives pack:<name>.
        if (sourcePack == null || sourcePack.isBlank()) {
            sourceContext = "namespace:" + namespace;
        } else {
            String normalizedPack = sourcePack.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            sourceContext = normalizedPack.startsWith("mod/") ? "mod:" + normalizedPack.substring(4)
                    : normalizedPack.startsWith("file/") ? "external:" + normalizedPack
                    : "pack:" + normalizedPack;
        }

        // Error signatures are tried in order: unknown value, unknown property, missing model
        // variant. The first match sets both the signature and the schema subject id.
        Matcher unknownValue = BLOCKSTATE_UNKNOWN_VALUE.matcher(message);
        if (unknownValue.find()) {
            String property = unknownValue.group(2).toLowerCase(Locale.ROOT);
            // "[south, north,north]" gives group 3 "south, north,north", which becomes
            // "north,south", so listing order does not split groups.
            String allowed = normalizeTokenList(unknownValue.group(3));
            String signature = "unknown_value|property=" + property + "|allowed=" + allowed;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":unknown_value:" + property);
        }

        Matcher unknownProperty = BLOCKSTATE_UNKNOWN_PROPERTY.matcher(message);
        if (unknownProperty.find()) {
            String property = unknownProperty.group(1).toLowerCase(Locale.ROOT);
            String signature = "unknown_property|property=" + property;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":unknown_property:" + property);
        }

        Matcher missingVariant = BLOCKSTATE_MISSING_MODEL_VARIANT.matcher(message);
        if (missingVariant.find()) {
            String properties = variantPropertyNames(missingVariant.group(2));
            String signature = "missing_model_variant|properties=" + properties;
            return new BlockstateAggregationDetails(sourceContext, signature, namespace + ":missing_model_variant:" + properties);
        }

        // With no known schema error the signature is the resource itself, so the event only
        // groups with repeats of the same blockstate file.
        String resource = namespace + ":" + blockstate.group(2).toLowerCase(Locale.ROOT);
        return new BlockstateAggregationDetails(sourceContext, "resource=" + resource, resource);
    }

    private static String normalizeTokenList(String raw) {
        // Blank input and lists of only blank tokens both yield "unknown".
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }
        return Arrays.stream(raw.toLowerCase(Locale.ROOT).split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .reduce((a, b) -> a + "," + b)
                .orElse("unknown");
    }

    private static String variantPropertyNames(String variant) {
        if (variant == null || variant.isBlank()) {
            return "unknown";
        }
        // Keeps property names only: "facing=north,lit=true" gives "facing,lit". Tokens without
        // "=" are dropped, and "unknown" is returned when none remain.
        return Arrays.stream(variant.toLowerCase(Locale.ROOT).split(","))
                .map(String::trim)
                .filter(value -> value.contains("="))
                .map(value -> value.substring(0, value.indexOf('=')))
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .reduce((a, b) -> a + "," + b)
                .orElse("unknown");
    }

    /**
     * Grouping details of one blockstate error: where it came from, its schema signature, and the
     * id used for a subject that spans several files.
     */
    private record BlockstateAggregationDetails(String sourceContext, String errorSignature, String subjectId) {
    }

    /**
     * One recipe-related line: operation type, recipe id or "<empty>", type ("" when absent),
     * namespace and the finished family key.
     */
    private record RecipeRuntimeSignal(String operationType, String recipeId, String recipeType, String namespace, String familyKey) {
    }

    /**
     * kind is "blockstate" or "model", target carries its prefix, and missing can be true only for
     * models.
     */
    private record ResourceModelSignal(String kind, String target, boolean missing) {
    }

    /**
     * Uniform name and the unknown variable it referenced, both with their original case.
     */
    private record ShaderUniformResolution(String uniform, String missingVariable) {
    }

    /**
     * Salt digits as text, with sorted, distinct structure-set ids and their sorted namespaces.
     */
    private record StructureSaltDetails(String salt, List<String> targets, List<String> namespaces) {
    }

    /**
     * Lowercased namespace:null tag id taken from a registry tag validation line.
     */
    private record InvalidRegistryTagSignal(String tagId) {
    }

}
