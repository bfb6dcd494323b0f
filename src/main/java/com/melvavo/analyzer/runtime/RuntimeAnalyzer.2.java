package com.melvavo.analyzer.runtime;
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
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts semantically grouped runtime log problems into diagnostics.
 */
public final class RuntimeAnalyzer {

    private final RuntimeRootCauseAttributor rootCauseAttributor;
    private final String activeShaderPack;

    private static final Pattern PLAYER_SLOT_BINDING_INIT_NOTICE = Pattern.compile("It seems the given player has no slots bound to it within a(?:n)? init call, is that desired\\?", Pattern.CASE_INSENSITIVE);

    private static final Pattern INTEGRATION_WORKER_TAINT_NOTICE = Pattern.compile("\\[EMI\\]\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\s+is tainted by\\s*$", Pattern.CASE_INSENSITIVE);

    private record BlockstateAggregationDetails(String sourceContext, String errorSignature, String subjectId) { }
    private record RecipeRuntimeSignal(String operationType, String recipeId, String recipeType, String namespace, String familyKey) { }
    private record ResourceModelSignal(String kind, String target, boolean missing) { }
    private record ShaderUniformResolution(String uniform, String missingVariable) { }
    private record InvalidRegistryTagSignal(String tagId) { }

    private Diagnostic toDiagnostic(List<RuntimeEvent> events, String canonicalGroupKey, String family) {
        RuntimeEvent representative = events.stream()
                .filter(event -> event.severity() == RuntimeEventSeverity.ERROR)
                .findFirst()
                .orElse(events.get(0));

        Set<String> sourceSet = new LinkedHashSet<>();
        for (RuntimeEvent event : events) {
            if (event.source() != null && !event.source().isBlank()) {
                sourceSet.add(event.source());
            }
        }
        List<String> sources = sourceSet.stream().sorted().toList();
        int count = events.size();
        RuntimeRootCauseAttributor.Attribution attribution = rootCauseAttributor.attribute(events);
        List<String> mods = attribution.mods().stream().sorted().toList();
        Set<String> objectSet = new LinkedHashSet<>(sources);
        objectSet.addAll(attribution.objects());
        List<String> objects = List.copyOf(objectSet);
        double legacyConfidence = attribution.rootCause().isBlank()
                ? (mods.isEmpty() ? 0.55 : 0.68)
                : attribution.confidence();
        double issueConfidence = issueConfidence(representative, count);
        DiagnosticOutcome outcome = RuntimeOutcomeClassifier.classify(representative);
        List<String> affectedTargets = events.stream()
                .flatMap(event -> affectedTargets(event).stream())
                .distinct()
                .sorted()
                .toList();
        Integer affectedTargetCount = affectedTargets.isEmpty() ? null : affectedTargets.size();
        DiagnosticSubject subject = subject(representative);
        String operationType = operationType(representative);
        List<String> loadedMixinTargetProviders = loadedMixinTargetProviders(representative, attribution);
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
        boolean implementationProviderFailure = outcome == DiagnosticOutcome.FAILURE
                && ("implementation_provider_load".equals(operationType) || !implementationProviders.isEmpty());
        if (implementationProviderFailure && operationType == null) {
            operationType = "implementation_provider_load";
        }
        if (implementationProviderFailure && subject == null) {
            subject = new DiagnosticSubject("implementation", String.join("+", implementationProviders));
        }
        if ("registry_empty_after_load".equals(operationType) && affectedTargetCount != null && affectedTargetCount > 1) {
            String namespace = affectedTargets.isEmpty() ? "unknown" : namespaceOf(affectedTargets.get(0));
            subject = new DiagnosticSubject("registry_set", namespace);
        }
        boolean panoramaPreload = isFeatureLocalPanoramaPreload(events, operationType);
        boolean optionalCompatMissingTag = isOptionalCompatibilityMissingTagFailure(events, operationType);
        boolean packFormatFallback = isPackFormatFallback(events, operationType);
        boolean sameNamespaceStructureSalt = isSameNamespaceStructureSaltCollision(events, operationType);
        boolean crossNamespaceStructureSalt = isCrossNamespaceStructureSaltCollision(events, operationType);
        if (crossNamespaceStructureSalt) {
            List<String> namespaces = structureSaltNamespaces(events);
            subject = new DiagnosticSubject("structure_set_namespace_set", String.join("+", namespaces));
        }
        ImpactScope impactScope = aggregateImpactScope(events, outcome, affectedTargetCount);
        if (implementationProviderFailure && impactScope == ImpactScope.UNKNOWN) {
            impactScope = ImpactScope.FEATURE;
        }
        if (outcome == DiagnosticOutcome.FAILURE && (panoramaPreload || optionalCompatMissingTag)) {
            impactScope = ImpactScope.FEATURE;
        }
        AttributionStatus attributionStatus = attributionStatus(attribution, outcome);
        boolean optionalMixinClassProbe = isUnattributedMixinClassProbe(events, outcome, attributionStatus, attribution);
        boolean optionalResourceReference = isAbsentOptionalMatchBlockReference(events, outcome, attributionStatus, attribution);
        if (optionalMixinClassProbe) {
            operationType = "optional_mixin_class_probe";
        }
        if (optionalResourceReference) {
            operationType = "optional_resource_reference";
            List<String> missingNamespaces = optionalReferenceNamespaces(events);
            if (!missingNamespaces.isEmpty()) {
                subject = new DiagnosticSubject("optional_resource_namespace", String.join("+", missingNamespaces));
            }
        }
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
            if ("invalid_recipe_reference".equals(recipeSignal.operationType())) {
                String type = recipeSignal.recipeType().isBlank() ? "unknown" : recipeSignal.recipeType();
                subject = new DiagnosticSubject("invalid_recipe_reference", "<empty>|type=" + type);
            } else {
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
            operationType = "invalid_registry_tag_reference";
            subject = new DiagnosticSubject("invalid_registry_tag_reference", invalidTagSignal.tagId());
        }
        subject = operationSubject(operationType, affectedTargets, representative, subject);
        BlockstateAggregationDetails blockstateGroup = blockstateAggregationDetails(representative);
        long distinctBlockstates = affectedTargets.stream().filter(value -> value.startsWith("blockstate:")).count();
        if (blockstateGroup != null && distinctBlockstates > 1) {
            subject = new DiagnosticSubject("blockstate_validation", blockstateGroup.subjectId());
        }
        affectedTargets = completeAffectedTargetsFromSubject(affectedTargets, subject);
        affectedTargetCount = affectedTargets.isEmpty() ? null : affectedTargets.size();
        Confidence attributionConfidence = attributionStatus == AttributionStatus.ATTRIBUTED
                ? Confidence.of(attributionConfidence(attribution))
                : null;
        DiagnosticSeverity severity = representative.severity() == RuntimeEventSeverity.ERROR
                ? DiagnosticSeverity.ERROR
                : DiagnosticSeverity.WARNING;
        DiagnosticPriority priority = RuntimeOutcomeClassifier.isBenignObservation(
                representative.message() == null ? "" : representative.message().toLowerCase(Locale.ROOT))
                ? DiagnosticPriority.INFO
                : DiagnosticPriority.assess(
                severity,
                outcome,
                impactScope,
                count,
                issueConfidence);
        priority = calibrateFeatureFailurePriority(priority, panoramaPreload, optionalCompatMissingTag);
        if (optionalMixinClassProbe || optionalResourceReference || packFormatFallback || sameNamespaceStructureSalt) {
            priority = DiagnosticPriority.INFO;
        }
        if (crossNamespaceStructureSalt) {
            priority = DiagnosticPriority.LOW;
        }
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
        if ("advancement_load_summary".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
        if ("implementation_provider_load".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
        if ("model_missing_texture".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED
                && (affectedTargetCount == null || affectedTargetCount <= 1)) {
            priority = DiagnosticPriority.LOW;
        }
        if ("bartering_table_build".equals(operationType)
                && priority == DiagnosticPriority.HIGH) {
            priority = DiagnosticPriority.MEDIUM;
        }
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
        if ("recipe_entry_skipped".equals(operationType)
                && severity != DiagnosticSeverity.CRITICAL) {
            priority = DiagnosticPriority.LOW;
        }
        if ("resource_pack_path_validation".equals(operationType)
                && outcome == DiagnosticOutcome.DEGRADED) {
            priority = DiagnosticPriority.LOW;
        }
        if ("mod_metadata_validation".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
        if ("integration_api_deprecation".equals(operationType)) {
            priority = DiagnosticPriority.INFO;
        }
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
        boolean incompleteRuntimeEvidence = operationType == null
                || operationType.isBlank()
                || subject == null
                || !subject.present()
                || affectedTargets.isEmpty()
                || impactScope == null
                || impactScope == ImpactScope.UNKNOWN;
        if (incompleteRuntimeEvidence && priority != DiagnosticPriority.INFO) {
            priority = DiagnosticPriority.INFO;
        }

        String baseDescription = count == 1 ? representative.message()
                : count
                + " semantically equivalent runtime "
                + representative.category()
                + " events were observed. Example: "
                + representative.message();
        String description = attribution.rootCause().isBlank()
                ? baseDescription : baseDescription + " | Attribution: " + attribution.rootCause();
        String title = invalidTagSignal != null
                ? (count == 1 ? "Invalid registry tag reference" : "Repeated invalid registry tag reference")
                : crossNamespaceStructureSalt
                ? (count == 1 ? "Cross-namespace structure-set salt collision"
                : "Cross-namespace structure-set salt collisions")
                : blockstateGroup != null && distinctBlockstates > 1
                ? "Repeated blockstate schema mismatch across resources"
                : outcomeTitle(outcome, representative.category(), count, impactScope);
        String evidenceDescription = count == 1
                ? "Observed in " + String.join(", ", sources)
                : "Observed " + count + " semantically equivalent log events in " + String.join(", ", sources) + ".";

        List<Evidence> evidence = new ArrayList<>();
        evidence.add(new Evidence("runtime_log_group", evidenceDescription, sources));
        evidence.add(new Evidence("runtime_group_family", "Semantic runtime grouping family.", List.of(family)));
        if (incompleteRuntimeEvidence) {
            evidence.add(new Evidence(
                    "RUNTIME_EVIDENCE_INCOMPLETE",
                    "No actionable attribution or affected target is inferred when the log lacks a verified operation, subject, target or impact scope. The raw signal is retained as INFO.",
                    List.of()));
        }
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
        if ("mixin_refmap_unavailable".equals(operationType)) {
            evidence.add(new Evidence(
                    "MIXIN_REFMAP_UNAVAILABLE",
                    "A declared mixin reference map could not be read. The runtime explicitly notes that this can be harmless in development environments.",
                    affectedTargets.stream().filter(value -> value.startsWith("refmap:")).toList()));
        }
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
            if (!activeShaderPack.isBlank()) {
                evidence.add(new Evidence(
                        "ACTIVE_SHADERPACK_CONTEXT",
                        "The active shaderpack selected in Iris configuration when the scan ran. "
                                + "This is context, not automatic root-cause attribution.",
                        List.of("shaderpack:" + activeShaderPack)));
            }
        }
        evidence.addAll(attribution.evidence());
        addCalibrationEvidence(evidence, representative);
        addFeatureCalibrationEvidence(evidence, panoramaPreload, optionalCompatMissingTag);
        addWorldgenObservationCalibrationEvidence(evidence, representative, packFormatFallback, sameNamespaceStructureSalt);
        addCrossNamespaceStructureSaltEvidence(evidence, events, crossNamespaceStructureSalt);
        String classProbe = classProbeTarget(representative);
        if (classProbe != null) {
            evidence.add(new Evidence("CLASS_LOAD_PROBE",
                    "Runtime attempted to resolve a class that is not present. The slash-form requested class and dot-form ClassNotFoundException target were normalized and verified to name the same class; this alone does not prove whether the missing class is required or optional.",
                    List.of("class:" + classProbe)));
        }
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
        if (blockstateGroup != null && distinctBlockstates > 1) {
            evidence.add(new Evidence("BLOCKSTATE_SCHEMA_GROUP",
                    "Multiple blockstate resources from the same source context report the same property/schema validation problem; individual blockstate IDs are preserved in affectedTargets instead of producing one LOW finding per JSON.",
                    List.of("source:" + blockstateGroup.sourceContext(),
                            "schema:" + blockstateGroup.errorSignature())));
        }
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
        addOutcomeSuggestions(suggestions, outcome, impactScope);

        String impact = outcomeImpact(outcome, impactScope, attribution.rootCause(), count);
        String idSuffix = DiagnosticIds.stableSuffix(canonicalGroupKey);
        DiagnosticOccurrence occurrence = occurrence(events, representative, affectedTargets);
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

}
