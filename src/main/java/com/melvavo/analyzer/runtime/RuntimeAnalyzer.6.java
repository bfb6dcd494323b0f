package com.melvavo.analyzer.runtime;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.runtime.RuntimeEvent;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SOUND_EVENT_TARGET = Pattern.compile(
            "(?:Missing sound for event|Unable to play(?: empty)? soundEvent|Unable to play(?: empty)? sound event)\\s*:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_MISSING_TEXTURE_TARGET = Pattern.compile(
            "Missing textures in model\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)(?:#[^:\r\n]*)?:",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DUPLICATE_CONFIG_REGISTRATION = Pattern.compile(
            "Failed to register\\s+([^\\r\\n]+?)\\.\\s*Config already registered",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SPRITE_FRAME_INDEX = Pattern.compile(
            "Invalid frame index on sprite\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+frame\\s+\\d+\\s*:\\s*\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLATFORM_FIX_GATE = Pattern.compile(
            "Force disabled\\s+([A-Za-z0-9_.-]+)\\s+because it only applies to OS:\\s*([A-Za-z0-9_. -]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_DATA_PACK = Pattern.compile(
            "Missing data pack\\s+([a-z0-9_.-]+/[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARTERING_TABLE_BUILD = Pattern.compile(
            "Unable to build(?:ing)? bartering table",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_STATIC_BINDING_RECOVERY = Pattern.compile(
            "Static binding violation:.*?in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+).*?visibility will be upgraded",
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
    private static final Pattern REMOTE_METADATA_CHECK_FAILURE = Pattern.compile(
            "io exception while checking\\s+([a-z0-9_. -]+):\\s*(?:Online mod data expired|Remote .*? data expired|Failed to fetch|Failed to retrieve)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CONFIG_AUTO_CORRECTION = Pattern.compile(
            "Configuration file\\s+(.+?)\\s+is not correct\\.\\s*Correcting",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INVALID_MOD_JSON_ENTRIES = Pattern.compile(
            "The mod\\s+[\"']([a-z0-9_.-]+)[\"']\\s+contains invalid entries in its mod json",
            Pattern.CASE_INSENSITIVE);

    // Maps a runtime log message to the subject it concerns; the first matching rule wins.
    private static DiagnosticSubject subject(RuntimeEvent event) {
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
}
