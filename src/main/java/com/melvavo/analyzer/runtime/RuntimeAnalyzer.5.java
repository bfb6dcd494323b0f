package com.melvavo.analyzer.runtime;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.runtime.RuntimeEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeAnalyzer {
    private static final Pattern RESOURCE_LOCATION =
            Pattern.compile("\\b([a-z0-9_.-]+):[a-z0-9_./-]+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern RECIPE_TARGET = Pattern.compile(
            "(?:parsing error loading recipe|error parsing recipe)\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ADVANCEMENT_TARGET = Pattern.compile(
            "parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LOOT_TABLE_TARGET = Pattern.compile(
            "loot_table\\]:(?:\\s*)?([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GLM_TARGET = Pattern.compile(
            "json id\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ITEM_LIGHT_TARGET = Pattern.compile(
            "item light source \"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_MAP_TARGET = Pattern.compile(
            "Object with ID\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_TARGET = Pattern.compile(
            "tag list\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHADER_TARGET = Pattern.compile(
            "Shader\\s+([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)",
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
    private static final Pattern MISSING_TAG_LIST = Pattern.compile(
            "present in data pack:\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MISSING_DATA_PACK = Pattern.compile(
            "Missing data pack\\s+([a-z0-9_.-]+/[a-z0-9_./-]+)",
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
    private static final Pattern PRELOAD_RESOURCE_TARGET = Pattern.compile(
            "No ResourceHandler found for:\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);

    private static List<String> affectedTargets(RuntimeEvent event) {
        String message = event == null || event.message() == null ? "" : event.message();
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        addMatch(targets, RECIPE_TARGET, message, 1);
        addMatch(targets, ADVANCEMENT_TARGET, message, 1);
        addMatch(targets, LOOT_TABLE_TARGET, message, 1);
        targets.addAll(advancementLoadSummaryTargets(event));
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
        if (platformGate.find()) {
            targets.add("platform_fix:" + platformGate.group(1).toUpperCase(Locale.ROOT));
        }
        java.util.regex.Matcher staticBinding = MIXIN_STATIC_BINDING_RECOVERY.matcher(message);
        if (staticBinding.find()) {
            targets.add("mixin:" + staticBinding.group(1).toLowerCase(Locale.ROOT));
        }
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
        if (remoteMetadata.find()) {
            targets.add("remote_check:" + remoteMetadata.group(1).trim().toLowerCase(Locale.ROOT)
                    .replace(' ', '_'));
        }
        java.util.regex.Matcher configCorrection = CONFIG_AUTO_CORRECTION.matcher(message);
        if (configCorrection.find()) {
            targets.add("config:" + configTargetId(configCorrection.group(1)));
        }
        java.util.regex.Matcher extraMapping = INVALID_EXTRA_RECIPE_MAPPING.matcher(message);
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
        if (mob.find()) targets.add(mob.group(4).toLowerCase(Locale.ROOT));
        return List.copyOf(targets);
    }

    private List<String> loadedMixinTargetProviders(
            RuntimeEvent event, RuntimeRootCauseAttributor.Attribution attribution) {
        if (event == null || event.message() == null || attribution == null) return List.of();
        Matcher matcher = MIXIN_TARGET_UNAVAILABLE.matcher(event.message());
        if (!matcher.find()) return List.of();
        String className = matcher.group(1).replace('/', '.').toLowerCase(Locale.ROOT);
        String sourceMod = matcher.group(3).toLowerCase(Locale.ROOT);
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
        if (!normalizedMod.matches("[a-z0-9]+")) return false;
        if (GENERIC_CLASS_PACKAGE_SEGMENTS.contains(normalizedMod)) return false;
        for (String segment : className.toLowerCase(Locale.ROOT).split("[.$/]+")) {
            if (segment.equals(normalizedMod)) return true;
        }
        return false;
    }

    private static List<String> completeAffectedTargetsFromSubject(
            List<String> affectedTargets, DiagnosticSubject subject) {
        if (affectedTargets != null && !affectedTargets.isEmpty()) return affectedTargets;
        if (subject == null || !subject.present()) return List.of();
        String type = subject.type().trim();
        String id = subject.id().trim();
        if (type.isBlank() || id.isBlank() || "unknown".equalsIgnoreCase(id)) {
            return List.of();
        }
        return List.of(type + ":" + id);
    }
}
