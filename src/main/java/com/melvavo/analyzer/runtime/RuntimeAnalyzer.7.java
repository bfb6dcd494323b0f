package com.melvavo.analyzer.runtime;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.runtime.RuntimeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern CONFIG_AUTO_CORRECTION = Pattern.compile(
            "Configuration file\\s+(.+?)\\s+is not correct\\.\\s*Correcting", Pattern.CASE_INSENSITIVE);
    private static final Pattern TEXTURE_MIP_LIMIT = Pattern.compile(
            "Texture\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+with size\\s+\\d+x\\d+\\s+limits mip level from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATLAS_MIP_DROP = Pattern.compile(
            "([a-z0-9_.-]+:[a-z0-9_./-]+):\\s*dropping miplevel from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern VERTEX_OPTIMIZATION_UNAVAILABLE = Pattern.compile(
            "Class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+does not support optimized vertex writing code paths,\\s+which may cause reduced rendering performance",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern OPTIONAL_INTEGRATION_DISABLED = Pattern.compile(
            "Unable to find class\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\.\\s*Integration with\\s+([^\\r\\n.]+?)\\s+disabled\\.",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ANIMATION_FILE_NAME_VALIDATION = Pattern.compile(
            "Found animation file with improper file name format; animation files should end in \\.animation\\.json:\\s*['\\\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\\\"]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UPDATE_INDEX_SKIPPED = Pattern.compile(
            "(?:Update Check[^:\\]]*[:\\]]\\s*)?This version doesn['’]t have an update index, skipping",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODEL_MISSING_TEXTURE_TARGET = Pattern.compile(
            "Missing textures in model\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)(?:#[^:\r\n]*)?:", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOUND_EVENT_TARGET = Pattern.compile(
            "(?:Missing sound for event|Unable to play(?: empty)? soundEvent|Unable to play(?: empty)? sound event)\\s*:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DUPLICATE_CONFIG_REGISTRATION = Pattern.compile(
            "Failed to register\\s+([^\\r\\n]+?)\\.\\s*Config already registered", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPRITE_FRAME_INDEX = Pattern.compile(
            "Invalid frame index on sprite\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+frame\\s+\\d+\\s*:\\s*\\d+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLATFORM_FIX_GATE = Pattern.compile(
            "Force disabled\\s+([A-Za-z0-9_.-]+)\\s+because it only applies to OS:\\s*([A-Za-z0-9_. -]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_LOAD_SUMMARY = Pattern.compile(
            "couldn['’]t load advancements:\\s*\\[([^\\]]*)\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern REGISTRY_TAG_VALIDATION_TARGET = Pattern.compile(
            "Not all defined tags for registry\\s+ResourceKey\\[[^\\]]*?/\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\]\\s+are present in data pack",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_DATA_PACK = Pattern.compile(
            "Missing data pack\\s+([a-z0-9_.-]+/[a-z0-9_./-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BARTERING_TABLE_BUILD = Pattern.compile(
            "Unable to build(?:ing)? bartering table", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIXIN_STATIC_BINDING_RECOVERY = Pattern.compile(
            "Static binding violation:.*?in\\s+([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)\\s+from mod\\s+([a-z0-9_.-]+).*?visibility will be upgraded",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern MIXIN_REFMAP_UNAVAILABLE = Pattern.compile(
            "Reference map\\s+['\\\"]([^'\\\"]+)['\\\"]\\s+for\\s+([a-z0-9_./-]+\\.json)\\s+could not be read",
            Pattern.CASE_INSENSITIVE);

    private static DiagnosticSubject operationSubject(
            String operationType,
            List<String> affectedTargets,
            RuntimeEvent representative,
            DiagnosticSubject fallback
    ) {
        if (operationType == null) {
            return fallback;
        }
        List<String> targets = affectedTargets == null ? List.of() : affectedTargets;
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
        if ("registry_tag_validation".equals(operationType) && representative != null && representative.message() != null) {
            Matcher registry = REGISTRY_TAG_VALIDATION_TARGET.matcher(representative.message());
            if (registry.find()) {
                return new DiagnosticSubject("registry_tags", registry.group(1).toLowerCase(Locale.ROOT));
            }
        }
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
        if ("slow_datapack_load".equals(operationType)) {
            return new DiagnosticSubject("datapack_load", "initial");
        }
        if ("remote_version_check_failure".equals(operationType)) {
            return new DiagnosticSubject("version_check", "remote_metadata");
        }
        if ("update_check_network_failure".equals(operationType)) {
            return new DiagnosticSubject("update_check", "network");
        }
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

}
