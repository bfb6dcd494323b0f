package com.melvavo.analyzer.runtime;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.runtime.RuntimeEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern LOG_PREFIX = Pattern.compile(
            "^\\[[^\\]]+\\]\\s*\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*\\[[^\\]]+\\]:\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("\\b\\d+(?:\\.\\d+)?\\b");
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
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
    private static final Pattern SHADER_BINDING = Pattern.compile(
            "could not find (?:sampler|uniform) named\\s+([A-Za-z0-9_.$-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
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
    private static final Pattern TEXTURE_MIP_LIMIT = Pattern.compile(
            "Texture\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+with size\\s+\\d+x\\d+\\s+limits mip level from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATLAS_MIP_DROP = Pattern.compile(
            "([a-z0-9_.-]+:[a-z0-9_./-]+):\\s*dropping miplevel from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKSTATE_DEFINITION_RESOURCE = Pattern.compile(
            "Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"](?:\\s+in resourcepack:\\s*['\"]([^'\"]+)['\"])?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_LOAD_TARGET = Pattern.compile(
            "Unable to load model:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_FILE_NOT_FOUND = Pattern.compile(
            "FileNotFoundException:\\s*([a-z0-9_.-]+):models/([a-z0-9_./-]+)\\.json",
            Pattern.CASE_INSENSITIVE);

    private record ResourceModelSignal(String kind, String target, boolean missing) { }
    private record ShaderUniformResolution(String uniform, String missingVariable) { }
    private record StructureSaltDetails(String salt, List<String> targets, List<String> namespaces) { }

    private static ResourceModelSignal resourceModelSignal(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher blockstate = BLOCKSTATE_DEFINITION_RESOURCE.matcher(event.message());
        if (blockstate.find()) {
            String id = blockstate.group(1).toLowerCase(Locale.ROOT)
                    + ':' + blockstate.group(2).toLowerCase(Locale.ROOT);
            return new ResourceModelSignal("blockstate", "blockstate:" + id, false);
        }
        Matcher model = MODEL_LOAD_TARGET.matcher(event.message());
        if (model.find()) {
            boolean missing = MODEL_FILE_NOT_FOUND.matcher(event.message()).find();
            return new ResourceModelSignal("model", "model:" + model.group(1).toLowerCase(Locale.ROOT), missing);
        }
        return null;
    }

    private static ShaderUniformResolution shaderUniformResolution(RuntimeEvent event) {
        if (event == null || event.message() == null) {
            return null;
        }
        Matcher matcher = CUSTOM_UNIFORM_RESOLUTION.matcher(event.message());
        if (!matcher.find()) {
            return null;
        }
        return new ShaderUniformResolution(matcher.group(1), matcher.group(2));
    }

    private static String detectActiveShaderPack(PlatformAdapter platform) {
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
            String enabled = properties.getProperty("enableShaders", "true").trim();
            if ("false".equalsIgnoreCase(enabled)) {
                return "";
            }
            String shaderPack = properties.getProperty("shaderPack", "").trim();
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
        Matcher matcher = SHADER_BINDING.matcher(event.message());
        while (matcher.find()) {
            bindings.add(matcher.group(1));
        }
        return List.copyOf(bindings);
    }

    private static void addMatch(Set<String> targets, Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            targets.add(matcher.group(group).toLowerCase(Locale.ROOT));
        }
    }

    private static String aggregationFamilyKey(RuntimeEvent event) {
        StructureSaltDetails details = structureSaltDetails(event);
        if (details != null && details.namespaces().size() > 1) {
            return "cross_namespace_structure_set_salt|namespaces=" + String.join(",", details.namespaces());
        }
        return familyKey(event);
    }

    // Reduces an event's message to a stable key so that events of the same kind group together.
    private static String familyKey(RuntimeEvent event) {
        String body = LOG_PREFIX.matcher(event.message() == null ? "" : event.message()).replaceFirst("");
        String stableRecipeFamily = RuntimeDiagnosticIdentity.unknownRecipeCategoryFamily(body);
        if (!stableRecipeFamily.isBlank()) {
            return stableRecipeFamily;
        }
        String lower = body.toLowerCase(Locale.ROOT);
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
        RecipeRuntimeSignal recipeSignal = recipeRuntimeSignal(event);
        if (recipeSignal != null) {
            return recipeSignal.familyKey();
        }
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
        if (lower.contains("not all defined tags for registry")) {
            Matcher registry = REGISTRY_TAG_VALIDATION_TARGET.matcher(body);
            return registry.find() ? "missing_registry_tags|registry=" + registry.group(1).toLowerCase(Locale.ROOT) : "missing_registry_tags";
        }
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
        String normalized = RuntimeDiagnosticIdentity.normalizeObjectIdentity(body);
        normalized = RESOURCE_LOCATION.matcher(normalized).replaceAll("$1:<id>");
        normalized = NUMBER.matcher(normalized).replaceAll("<n>");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized.length() > 240 ? normalized.substring(0, 240) : normalized;
    }

}
