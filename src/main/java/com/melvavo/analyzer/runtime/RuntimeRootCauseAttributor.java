/*
 * Turns the first message of a group of runtime log events into an Attribution for the scanned
 * modpack: the objects it names, mods sorted into evidence roles, Evidence records, suggestions,
 * and one root-cause hint with a confidence. The constructor indexes the snapshot's mods, registry
 * entries and unambiguous logger aliases once, and attribute reuses them for every call. attribute
 * first runs a set of regex detectors over the message, each returning a small signal record, null
 * or an empty value. It then adds roles, evidence and suggestions section by section in a fixed
 * order, and rootCauseSummary picks a single hint by a fixed priority. Only the EXACT_RESOURCE and
 * DIRECT_LOG trust levels count as ownership proof; namespace and logger matches stay context.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.platform.PlatformFrameworks;
import com.melvavo.runtime.RuntimeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts cautious runtime hints into an evidence-backed operational summary.
 *
 * <p>Several Minecraft/framework loggers emit messages about resources owned by
 * a different mod. The resource namespace is therefore treated as ownership
 * context, not as standalone proof. Provider attribution is upgraded to a source
 * provider only when the log directly names the providing pack or exact physical
 * resource ownership is verified; namespace and logger hints remain context.</p>
 */
final class RuntimeRootCauseAttributor {

    /**
     * Group 1 is the recipe id after either parse-error phrase, e.g. "Error parsing recipe
     * foo:bar/baz" gives "foo:bar/baz". CASE_INSENSITIVE lets upper-case ids match the lower-case
     * classes, so callers lowercase the capture.
     */
    private static final Pattern RECIPE_ID = Pattern.compile(
            "(?:Parsing error loading recipe|Error parsing recipe)\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * "custom " is optional, so "Parsing error loading advancement foo:a" and "Parsing error
     * loading custom advancement foo:a" both capture "foo:a".
     */
    private static final Pattern ADVANCEMENT_ID = Pattern.compile(
            "Parsing error loading (?:custom )?advancement\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches only when the id is followed by ", not a json object". resolveSourceProvider also
     * uses this pattern to recognise recipe messages whose namespace must not be used as provider
     * context.
     */
    private static final Pattern SKIPPED_RECIPE_ID = Pattern.compile(
            "Skipping recipe\\s+([a-z0-9_.-]+:[a-z0-9_./-]+),\\s*not a json object",
            Pattern.CASE_INSENSITIVE);
    /**
     * The id follows the literal loot_table resource key with no space, e.g.
     * "ResourceKey[minecraft:root / minecraft:loot_table]:foo:chests/x" captures "foo:chests/x".
     */
    private static final Pattern LOOT_ID = Pattern.compile(
            "ResourceKey\\[minecraft:root / minecraft:loot_table\\]:([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the modifier id that follows "json id", which detectSourceObject reports with the
     * kind global_loot_modifier.
     */
    private static final Pattern GLOBAL_LOOT_ID = Pattern.compile(
            "GlobalLootModifier with json id\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the registry inside the key and group 2 the unknown object id. For "Unknown
     * registry key in ResourceKey[minecraft:root / minecraft:item]: foo:gem" they are
     * "minecraft:item" and "foo:gem". Group 1 may lack a namespace, which normalizeRegistryId
     * adds.
     */
    private static final Pattern UNKNOWN_REGISTRY = Pattern.compile(
            "Unknown registry key in ResourceKey\\[minecraft:root / ([a-z0-9_.:-]+)\\]:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The groups are in the opposite order to MissingObject: group 1 is the object id and group 2
     * the registry. Both the straight and the typographic apostrophe in "doesn't" are accepted.
     */
    private static final Pattern DATA_MAP_MISSING = Pattern.compile(
            "Object with ID\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+specified in data map for registry\\s+([a-z0-9_.:-]+)\\s+doesn['’]t exist",
            Pattern.CASE_INSENSITIVE);
    /**
     * Three groups: the tag id, the file the list was read from, and the mod id of the "mod/<id>"
     * data pack. resolveSourceProvider takes group 3 as a direct log statement of the providing
     * pack.
     */
    private static final Pattern TAG_READ = Pattern.compile(
            "Couldn['’]t read tag list\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+from\\s+([^\\s]+)\\s+in data pack mod/([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The word boundaries keep "Shader" from matching inside a longer word. The captured id
     * becomes a "shader:" source object.
     */
    private static final Pattern SHADER_ID = Pattern.compile(
            "\\bShader\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Splits the blockstate location into a namespace and a path with the blockstates/ prefix and
     * .json suffix removed; "'foo:blockstates/bar.json'" yields "foo" and "bar".
     */
    private static final Pattern BLOCKSTATE_RESOURCE = Pattern.compile(
            "Exception loading blockstate definition:\\s*['\"]([a-z0-9_.-]+):blockstates/([a-z0-9_./-]+)\\.json['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures a quoted model id. detectSourceObject ignores it when MODEL_FILE_NOT_FOUND also
     * matches, because that model is then reported as a missing client resource instead of a
     * failing source.
     */
    private static final Pattern MODEL_LOAD_TARGET = Pattern.compile(
            "Unable to load model:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * The groups are the namespace and the model path without models/ and .json.
     * detectMissingClientResource joins them back into "ns:path".
     */
    private static final Pattern MODEL_FILE_NOT_FOUND = Pattern.compile(
            "FileNotFoundException:\\s*([a-z0-9_.-]+):models/([a-z0-9_./-]+)\\.json",
            Pattern.CASE_INSENSITIVE);
    /**
     * The optional "#..." part skips a variant suffix up to the colon, so "Missing textures in
     * model foo:block/x#facing=north:" still yields "foo:block/x".
     */
    private static final Pattern MODEL_MISSING_TEXTURE_TARGET = Pattern.compile(
            "Missing textures in model\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)(?:#[^:\r\n]*)?:",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only the texture id is captured; the size and both mip levels are matched as digits and
     * discarded.
     */
    private static final Pattern TEXTURE_MIP_LIMIT = Pattern.compile(
            "Texture\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+with size\\s+\\d+x\\d+\\s+limits mip level from\\s+\\d+\\s+to\\s+\\d+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the quoted animation resource id that follows the fixed validation text.
     */
    private static final Pattern ANIMATION_FILE_NAME_VALIDATION = Pattern.compile(
            "Found animation file with improper file name format; animation files should end in \\.animation\\.json:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only packs named "mod/<id>" match. resolveSourceProvider checks the id against loaded mods
     * before using it as a direct-log provider.
     */
    private static final Pattern RESOURCEPACK_MOD = Pattern.compile(
            "in resourcepack:\\s*['\"]mod/([a-z0-9_.-]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures any quoted pack name after "in resourcepack:"; detectExternalResourcePack keeps it
     * only when it starts with "file/".
     */
    private static final Pattern RESOURCEPACK_ANY = Pattern.compile(
            "in resourcepack:\\s*['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the mod id before the colon in an invalid-path message about a mod's own resource
     * pack.
     */
    private static final Pattern INVALID_MOD_RESOURCE_PACK = Pattern.compile(
            "Invalid path in mod resource-pack\\s+([a-z0-9_.-]+):",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the uniform name and group 2 the unknown variable. Only whether the pattern
     * matches is used, in shaderUniformReporter.
     */
    private static final Pattern CUSTOM_UNIFORM_RESOLUTION = Pattern.compile(
            "Failed to resolve uniform\\s+([A-Za-z0-9_.$-]+),\\s*reason:\\s*Unknown variable:\\s*([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Reads the bracketed logger name that follows a "[thread/LEVEL]" block at ERROR, WARN or
     * WARNING, e.g. "[Render thread/WARN] [foo.client.Loader]" captures "foo.client.Loader". Lines
     * at other levels never yield a logger.
     */
    private static final Pattern LOGGER_TOKEN = Pattern.compile(
            "\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*\\[([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * The groups are the entity id, the category it was registered with and the category it was
     * added under. rootCauseSummary uppercases the two category groups for display.
     */
    private static final Pattern MOB_CATEGORY_MISMATCH = Pattern.compile(
            "Detected\\s+([a-z0-9_.-]+:[a-z0-9_./-]+)\\s+that was registered with\\s+([A-Z_]+)\\s+mob category but was added under\\s+([A-Z_]+)\\s+mob category",
            Pattern.CASE_INSENSITIVE);
    /**
     * The captured tail runs from the colon to the end of input. "." does not cross line breaks
     * and "$" is not in multiline mode, so the tag list must be on the message's last line.
     * NAMESPACED_ID then splits it into ids.
     */
    private static final Pattern MISSING_TAG_LIST = Pattern.compile(
            "Not all defined tags for registry .*? are present in data pack:\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * A generic "namespace:path" finder, applied only to the tail captured by MISSING_TAG_LIST.
     */
    private static final Pattern NAMESPACED_ID = Pattern.compile(
            "\\b([a-z0-9_.-]+:[a-z0-9_./-]+)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * The lazy id capture stops at whitespace, "->" or end of input, so "foo.mixins.json from mod
     * foo-> target" yields "foo". The lead-in must contain "mixin" or ".mixins.json" on the same
     * line before " from mod".
     */
    private static final Pattern MIXIN_FROM_MOD = Pattern.compile(
            "(?:mixin[^\\n]*?|\\.mixins\\.json[^\\n]*?)\\sfrom mod\\s+([a-z0-9_.-]+?)(?=\\s|->|$)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures a mixin config file name with an optional ":suffix", e.g.
     * "foo.mixins.json:client.FooMixin". Only the first occurrence in the message is used.
     */
    private static final Pattern MIXIN_CONFIG = Pattern.compile(
            "([a-z0-9_.-]+\\.mixins\\.json(?::[a-z0-9_.$/-]+)?)",
            Pattern.CASE_INSENSITIVE);
    /**
     * One of the hook words must appear within 240 characters before "class X" on the same line. A
     * match marks the class as the hook consumer, not just a named class.
     */
    private static final Pattern HOOK_CLASS = Pattern.compile(
            "(?:used by|handler|listener|callback)[^\\n]{0,240}?\\bclass\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Case-sensitive and not tied to any hook word; detectHookSignal uses it only when HOOK_CLASS
     * finds nothing.
     */
    private static final Pattern DIRECT_CLASS = Pattern.compile(
            "\\bclass\\s+([a-zA-Z_$][a-zA-Z0-9_.$]+)\\b");
    /**
     * Multiline mode anchors each "at ..." stack line. Group 1 is the qualified method token
     * before "(", which may start with a class-loader segment ending in "/".
     */
    private static final Pattern STACK_FRAME = Pattern.compile(
            "(?m)^\\s*at\\s+([^\\s(]+)\\(");
    /**
     * The mod id may be quoted; group 2 is the component named as broken.
     */
    private static final Pattern BROKEN_IMPLEMENTATION_PROVIDER = Pattern.compile(
            "\\bMod\\s+['\"]?([a-z0-9_.-]+)['\"]?\\s+provides a broken implementation of\\s+([A-Za-z0-9_.$-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the provider kind (spaces allowed, matched lazily) and group 2 the mod id.
     * detectImplementationProviderSignal trims group 1 and appends " provider".
     */
    private static final Pattern FAILED_PROVIDER_FROM_MOD = Pattern.compile(
            "Failed to load\\s+([A-Za-z0-9_. $-]+?)\\s+provider from mod:\\s*([a-z0-9_.-]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * May be null; attribute then always returns the empty Attribution.
     */
    private final ModpackSnapshot snapshot;
    /**
     * Loaded mods keyed by lowercase mod id. Mods with a blank id are left out, and a later mod
     * whose lowercased id repeats an earlier one replaces it.
     */
    private final Map<String, ModInfo> modsById;
    /**
     * Keys built by registryKey as "registry|object", e.g. "minecraft:item|foo:gem", so every
     * lookup must go through the same normalization.
     */
    private final Set<String> registryEntries;
    /**
     * Maps a normalized alias (lowercase letters and digits, at least four characters) to the one
     * mod id that claimed it.
     */
    private final Map<String, String> loggerAliases;
    /**
     * Resolves Java class names to owning mod ids for the hook and stack-frame signals; never null
     * after construction.
     */
    private final RuntimeCodeOwnershipResolver codeOwnershipResolver;
    /**
     * Answers which provider owns a source object's resource for resolveSourceProvider; never null
     * after construction.
     */
    private final com.melvavo.analyzer.runtime.EffectiveResourceOwnerResolver effectiveResourceOwnerResolver;

    /**
     * Uses an empty class-ownership resolver and no platform adapter, so class-based signals
     * cannot resolve an owner.
     */
    RuntimeRootCauseAttributor(ModpackSnapshot snapshot) {
        this(snapshot, RuntimeCodeOwnershipResolver.empty());
    }

    /**
     * Keeps the given class resolver and passes no platform adapter on to the resource-owner
     * resolver.
     */
    RuntimeRootCauseAttributor(ModpackSnapshot snapshot, RuntimeCodeOwnershipResolver codeOwnershipResolver) {
        this(snapshot, codeOwnershipResolver, null);
    }

    /**
     * Passes no resource-owner resolver, so the full constructor builds one from the snapshot and
     * this platform.
     */
    RuntimeRootCauseAttributor(
            ModpackSnapshot snapshot,
            RuntimeCodeOwnershipResolver codeOwnershipResolver,
            PlatformAdapter platform) {
        this(snapshot, codeOwnershipResolver, platform, null);
    }

    /**
     * Every other constructor delegates here; any of the last three arguments may be null.
     */
    RuntimeRootCauseAttributor(
            ModpackSnapshot snapshot,
            RuntimeCodeOwnershipResolver codeOwnershipResolver,
            PlatformAdapter platform,
            com.melvavo.analyzer.runtime.EffectiveResourceOwnerResolver effectiveResourceOwnerResolver) {
        this.snapshot = snapshot;
        // Null resolvers are replaced here so the rest of the class never has to check for them.
        this.codeOwnershipResolver = codeOwnershipResolver == null
                ? RuntimeCodeOwnershipResolver.empty()
                : codeOwnershipResolver;
        // Without a given resolver, one is built over the snapshot's resources, or an empty list
        // when the snapshot is null, and the platform, which may itself be null.
        this.effectiveResourceOwnerResolver = effectiveResourceOwnerResolver == null
                ? new com.melvavo.analyzer.runtime.EffectiveResourceOwnerResolver(
                        snapshot == null ? java.util.List.of() : snapshot.resources(), platform)
                : effectiveResourceOwnerResolver;
        Map<String, ModInfo> mods = new LinkedHashMap<>();
        Map<String, java.util.LinkedHashSet<String>> aliasCandidates = new LinkedHashMap<>();
        Set<String> registry = new LinkedHashSet<>();
        if (snapshot != null) {
            for (ModInfo mod : snapshot.mods()) {
                // A mod without an id cannot be looked up or aliased, so it takes no part in
                // attribution.
                if (mod.modId() == null || mod.modId().isBlank()) {
                    continue;
                }
                String modId = mod.modId().toLowerCase(Locale.ROOT);
                mods.put(modId, mod);
                // Both the raw id and the display name become alias candidates for the same
                // lowercase id; id "foo_bar" and name "Foo Bar" both normalize to "foobar".
                registerLoggerAlias(aliasCandidates, mod.modId(), modId);
                registerLoggerAlias(aliasCandidates, mod.displayName(), modId);
            }
            for (RegistryEntry entry : snapshot.registryEntries()) {
                // Stored in registryKey form so that the missing-object check in attribute can
                // test membership directly.
                registry.add(registryKey(entry.registryId(), entry.objectId()));
            }
        }
        Map<String, String> aliases = new LinkedHashMap<>();
        // Aliases claimed by more than one mod are dropped. If two mods both display "Core Lib",
        // "corelib" has two candidates and never resolves, so a logger named that way yields no
        // provider through aliases.
        aliasCandidates.forEach((alias, candidates) -> {
            if (candidates.size() == 1) {
                aliases.put(alias, candidates.iterator().next());
            }
        });
        // Immutable copies; the iteration order of these Map.copyOf and Set.copyOf results is not
        // the insertion order.
        this.modsById = Map.copyOf(mods);
        this.registryEntries = Set.copyOf(registry);
        this.loggerAliases = Map.copyOf(aliases);
    }

    /**
     * Only the first event's message is parsed; the other events contribute only the ids in their
     * likelyMods, through collectReferencedMods. A null or empty list, or a null snapshot, yields
     * the empty Attribution with confidence 0.55.
     */
    Attribution attribute(List<RuntimeEvent> events) {
        if (events == null || events.isEmpty() || snapshot == null) {
            return Attribution.empty();
        }

        RuntimeEvent representative = events.get(0);
        // A null message becomes "" so every detector below can run on it.
        String message = representative.message() == null ? "" : representative.message();
        // All detectors run before any output is built, because later sections and
        // rootCauseSummary combine several of their results.
        String sourceObject = detectSourceObject(message);
        String externalResourcePack = detectExternalResourcePack(message);
        MissingObject missing = detectMissingObject(message);
        MissingClientResource missingClientResource = detectMissingClientResource(message);
        List<String> directSubjects = detectDirectSubjects(message);
        // Resolved once and reused by the provider, missing-object and suggestion sections and by
        // rootCauseSummary, so they all agree on one trust level.
        SourceProvider sourceProvider = resolveSourceProvider(sourceObject, message);
        String frameworkEmitter = frameworkEmitter(message);
        MixinSignal mixinSignal = detectMixinSignal(message);
        HookSignal hookSignal = detectHookSignal(message);
        ExceptionOriginSignal exceptionOriginSignal = detectExceptionOriginSignal(message);
        ImplementationProviderSignal implementationProviderSignal = detectImplementationProviderSignal(message);

        // The accumulators collect output in section order; objects and suggestions are
        // deduplicated at the end, keeping the first occurrence.
        List<Evidence> evidence = new ArrayList<>();
        List<String> objects = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        // Each role maps to its mods in insertion order; the EnumMap iterates roles in enum
        // declaration order.
        EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles = new EnumMap<>(RuntimeEvidenceRole.class);

        if (sourceObject != null) {
            objects.add(sourceObject);
            evidence.add(new Evidence("SOURCE_OBJECT",
                    "Runtime message directly identifies source object " + sourceObject + ".",
                    List.of(sourceObject)));
        }
        // The pack is recorded as an object "resourcepack:<pack>", and resolveSourceProvider has
        // already made it the DIRECT_LOG provider under the id "pack:<pack>".
        if (externalResourcePack != null) {
            objects.add("resourcepack:" + externalResourcePack);
            evidence.add(new Evidence("EXTERNAL_RESOURCE_PACK",
                    "The runtime explicitly identifies external resource pack '" + externalResourcePack
                            + "' as the active source of this client resource. The pack itself is eligible for "
                            + "SOURCE_PROVIDER attribution; the resource namespace remains context only.",
                    List.of("resourcepack:" + externalResourcePack)));
            suggestions.add("Inspect the external resource pack " + externalResourcePack
                    + " before changing the namespace-owning mod; the log directly identifies the pack as the active source.");
        }
        if (!directSubjects.isEmpty()) {
            objects.addAll(directSubjects);
            evidence.add(new Evidence("DIRECT_SUBJECT",
                    "The runtime message directly identifies: " + String.join(", ", directSubjects) + ".",
                    directSubjects));
            List<String> objectProviders = new ArrayList<>();
            for (String subject : directSubjects) {
                // Subjects look like "entity:foo:bar"; dropping the kind prefix first leaves
                // "foo:bar", whose namespace is "foo". Only namespaces of loaded mods get the
                // OBJECT_PROVIDER role.
                String id = subject.substring(subject.indexOf(':') + 1);
                String ns = namespace(id);
                if (modsById.containsKey(ns)) {
                    addRole(roles, RuntimeEvidenceRole.OBJECT_PROVIDER, ns);
                    objectProviders.add(ns);
                }
            }
            if (!objectProviders.isEmpty()) {
                evidence.add(new Evidence(RuntimeEvidenceRole.OBJECT_PROVIDER.name(),
                        "Provider(s) of the directly identified runtime object(s): "
                                + labels(objectProviders)
                                + ". Object ownership does not prove ownership of the failing biome modifier/datapack/integration.",
                        deduplicate(objectProviders)));
            }
        }
        // Only a framework mod that is present in the snapshot is returned by frameworkEmitter,
        // and it is recorded as the emitter, never as an owner.
        if (frameworkEmitter != null) {
            addRole(roles, RuntimeEvidenceRole.FRAMEWORK_EMITTER, frameworkEmitter);
            evidence.add(new Evidence(RuntimeEvidenceRole.FRAMEWORK_EMITTER.name(),
                    modLabel(frameworkEmitter)
                            + " emitted/validated this log event, but framework logging is not treated as ownership of the failing data.",
                    List.of(frameworkEmitter)));
        }
        // A provider from the mixin runtime is taken as stated; unlike other providers, it is not
        // checked against the loaded mods.
        if (mixinSignal.modId() != null) {
            addRole(roles, RuntimeEvidenceRole.MIXIN_PROVIDER, mixinSignal.modId());
            evidence.add(new Evidence(RuntimeEvidenceRole.MIXIN_PROVIDER.name(),
                    "The mixin runtime explicitly identifies provider '" + mixinSignal.modId() + "'"
                            + (mixinSignal.config().isBlank() ? "." : " for " + mixinSignal.config() + "."),
                    List.of(mixinSignal.modId())));
            // The config name, when present, becomes its own object prefixed "mixin:".
            if (!mixinSignal.config().isBlank()) {
                objects.add("mixin:" + mixinSignal.config());
                evidence.add(new Evidence("MIXIN_CONFIG",
                        "Mixin configuration named by the runtime: " + mixinSignal.config() + ".",
                        List.of("mixin:" + mixinSignal.config())));
            }
            // Recovery messages get a milder suggestion; the same check also selects the wording
            // in rootCauseSummary.
            if (isRecoveredMixinMessage(message)) {
                suggestions.add("The mixin runtime reports automatic recovery; verify the provider version only if "
                        + "follow-up errors or visible symptoms appear.");
            } else {
                suggestions.add("Inspect/update the mixin provider " + modLabel(mixinSignal.modId())
                        + " and verify that its mixin targets match the installed Minecraft/mod versions.");
            }
        }
        // A named class is always recorded as an object, even when no owner can be found for it.
        if (hookSignal.className() != null) {
            objects.add("class:" + hookSignal.className());
            evidence.add(new Evidence("DIRECT_CLASS",
                    "Runtime message directly identifies Java class " + hookSignal.className() + ".",
                    List.of("class:" + hookSignal.className())));
            // The owner comes from the class-ownership resolver; with the empty resolver from the
            // short constructors this is null and CLASS_OWNER_UNKNOWN is recorded instead.
            String classOwner = hookSignal.ownerModId();
            if (classOwner != null) {
                addRole(roles, RuntimeEvidenceRole.CODE_OWNER, classOwner);
                evidence.add(new Evidence(RuntimeEvidenceRole.CODE_OWNER.name(),
                        "The class " + hookSignal.className() + " is present in " + modLabel(classOwner)
                                + " according to the loaded mod JAR/classpath.",
                        List.of(classOwner)));
                // HOOK_CONSUMER is added only when HOOK_CLASS matched, not when the class was
                // found by the plain "class X" pattern.
                if (hookSignal.hookConsumer()) {
                    addRole(roles, RuntimeEvidenceRole.HOOK_CONSUMER, classOwner);
                    evidence.add(new Evidence(RuntimeEvidenceRole.HOOK_CONSUMER.name(),
                            modLabel(classOwner) + " owns the code using the hook/event named by this compatibility warning; "
                                    + "this is causal context, not automatic proof of a bug.",
                            List.of(classOwner)));
                }
                suggestions.add("Review " + modLabel(classOwner)
                        + " together with the reporting compatibility/optimization mod before removing either one.");
            } else {
                evidence.add(new Evidence("CLASS_OWNER_UNKNOWN",
                        "The class owner could not be uniquely resolved from loaded mod JARs/classpath.",
                        List.of("class:" + hookSignal.className())));
            }
        }
        // Requires the named mod to be loaded; an id that is absent from the snapshot adds nothing
        // here, and rootCauseSummary applies the same check.
        if (implementationProviderSignal.modId() != null
                && modsById.containsKey(implementationProviderSignal.modId())) {
            addRole(roles, RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER,
                    implementationProviderSignal.modId());
            // A blank component is shown as "runtime integration" both in the evidence text and in
            // the "implementation:" object.
            String component = implementationProviderSignal.component().isBlank()
                    ? "runtime integration" : implementationProviderSignal.component();
            evidence.add(new Evidence(RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER.name(),
                    "The runtime explicitly identifies " + modLabel(implementationProviderSignal.modId())
                            + " as the provider of the implementation/component that failed to load or validate ("
                            + component + "). This proves the provider relationship, but does not by itself prove "
                            + "whether the defect is code, packaging, or a version mismatch.",
                    List.of(implementationProviderSignal.modId())));
            objects.add("implementation:" + component);
            suggestions.add("Inspect " + modLabel(implementationProviderSignal.modId())
                    + " and the API/integration named by the runtime before changing unrelated mods.");
        }
        // The throw-site class is recorded even when no owner is known or its owner was a
        // framework mod, which detectExceptionOriginSignal clears.
        if (exceptionOriginSignal.className() != null) {
            objects.add("class:" + exceptionOriginSignal.className());
            evidence.add(new Evidence("EXCEPTION_THROW_SITE",
                    "The first Java stack frame points to " + exceptionOriginSignal.className() + ".",
                    List.of("class:" + exceptionOriginSignal.className())));
            if (exceptionOriginSignal.ownerModId() != null) {
                addRole(roles, RuntimeEvidenceRole.EXCEPTION_ORIGIN,
                        exceptionOriginSignal.ownerModId());
                evidence.add(new Evidence(RuntimeEvidenceRole.EXCEPTION_ORIGIN.name(),
                        "The exception throw-site class " + exceptionOriginSignal.className()
                                + " is physically present in "
                                + modLabel(exceptionOriginSignal.ownerModId())
                                + " according to the loaded mod JAR/classpath. This identifies the failing "
                                + "execution path, not necessarily the external input that triggered it.",
                        List.of(exceptionOriginSignal.ownerModId())));
                suggestions.add("Inspect " + modLabel(exceptionOriginSignal.ownerModId())
                        + " around " + exceptionOriginSignal.className()
                        + " and verify the inputs reaching that code path before changing unrelated mods.");
            } else {
                evidence.add(new Evidence("EXCEPTION_ORIGIN_UNKNOWN",
                        "The first Java stack-frame class could not be uniquely resolved to a loaded mod.",
                        List.of("class:" + exceptionOriginSignal.className())));
            }
        }
        // The trust level chooses the role: EXACT_RESOURCE and DIRECT_LOG give SOURCE_PROVIDER,
        // INVENTORY_CONTEXT gives OBJECT_PROVIDER, SUBJECT_CONTEXT gives EXPECTED_PROVIDER and
        // LOGGER gives EMITTING_MOD. A mod found from logger "foo.client" therefore only becomes
        // EMITTING_MOD.
        if (sourceProvider.modId() != null) {
            String label = modLabel(sourceProvider.modId());
            RuntimeEvidenceRole providerRole = switch (sourceProvider.trust()) {
                case EXACT_RESOURCE, DIRECT_LOG -> RuntimeEvidenceRole.SOURCE_PROVIDER;
                case INVENTORY_CONTEXT -> RuntimeEvidenceRole.OBJECT_PROVIDER;
                case SUBJECT_CONTEXT -> RuntimeEvidenceRole.EXPECTED_PROVIDER;
                case LOGGER -> RuntimeEvidenceRole.EMITTING_MOD;
            };
            addRole(roles, providerRole, sourceProvider.modId());
            String description = switch (sourceProvider.trust()) {
                case EXACT_RESOURCE, DIRECT_LOG -> "The failing data/resource is physically provided by "
                        + label + sourceProvider.originSuffix() + ".";
                case INVENTORY_CONTEXT, SUBJECT_CONTEXT -> "The source-object context points to "
                        + label + sourceProvider.originSuffix()
                        + ", but MelvaVo could not verify that this is the selected physical resource owner.";
                case LOGGER -> "The runtime event was emitted by " + label
                        + sourceProvider.originSuffix()
                        + "; this does not prove ownership of the failing data.";
            };
            evidence.add(new Evidence(providerRole.name(), description, List.of(sourceProvider.modId())));
            // The proof list is added only for the two exact-owner levels; it always holds
            // "provider=" and "proof=" entries, plus logical key and source file when they are not
            // blank.
            if (sourceProvider.trust().exactPhysicalOwner()) {
                List<String> proofObjects = new ArrayList<>();
                proofObjects.add("provider=" + sourceProvider.modId());
                if (!sourceProvider.logicalKey().isBlank()) {
                    proofObjects.add("logical=" + sourceProvider.logicalKey());
                }
                if (!sourceProvider.sourceFileName().isBlank()) {
                    proofObjects.add("source=" + sourceProvider.sourceFileName());
                }
                proofObjects.add("proof=" + sourceProvider.proof());
                evidence.add(new Evidence("EXACT_PHYSICAL_OWNER",
                        "MelvaVo verified the selected physical resource owner instead of inferring ownership from the resource namespace.",
                        proofObjects));
            }
        }
        // The file is absent, so its namespace can only name the expected provider;
        // "model:foo:block/x" expects "foo".
        if (missingClientResource != null) {
            String object = missingClientResource.kind() + ":" + missingClientResource.id();
            objects.add(object);
            String expected = namespace(missingClientResource.id());
            if (modsById.containsKey(expected)) {
                addRole(roles, RuntimeEvidenceRole.EXPECTED_PROVIDER, expected);
                evidence.add(new Evidence(RuntimeEvidenceRole.EXPECTED_PROVIDER.name(),
                        "The missing client resource uses namespace '" + expected
                                + "', whose loaded provider is " + modLabel(expected)
                                + "; this identifies the expected namespace provider, not a physical source file "
                                + "because the file is absent.",
                        List.of(expected)));
                suggestions.add("Check " + modLabel(expected) + " and enabled resource packs for the missing "
                        + missingClientResource.kind() + " JSON; verify path spelling/case before blaming the "
                        + "Minecraft model loader.");
            } else {
                // The namespace is still recorded under MISSING_PROVIDER even though no loaded mod
                // carries that id.
                addRole(roles, RuntimeEvidenceRole.MISSING_PROVIDER, expected);
                evidence.add(new Evidence(RuntimeEvidenceRole.MISSING_PROVIDER.name(),
                        "The missing client resource references namespace '" + expected
                                + "', but no loaded provider with that mod id is present.",
                        List.of(expected)));
            }
            evidence.add(new Evidence("MISSING_CLIENT_RESOURCE",
                    "Minecraft attempted to load an absent " + missingClientResource.kind()
                            + " resource: " + missingClientResource.id() + ".",
                    List.of(object)));
        }
        // Each tag id is sorted by namespace into loaded and absent owners; for "foo:logs,
        // bar:ores" with only foo loaded, foo becomes REFERENCED_MOD and bar MISSING_PROVIDER.
        List<String> missingTags = detectMissingTags(message);
        if (!missingTags.isEmpty()) {
            List<String> loadedNamespaces = new ArrayList<>();
            List<String> absentNamespaces = new ArrayList<>();
            for (String tagId : missingTags) {
                objects.add("tag:" + tagId);
                String ns = namespace(tagId);
                if (modsById.containsKey(ns)) {
                    addRole(roles, RuntimeEvidenceRole.REFERENCED_MOD, ns);
                    loadedNamespaces.add(ns);
                } else {
                    addRole(roles, RuntimeEvidenceRole.MISSING_PROVIDER, ns);
                    absentNamespaces.add(ns);
                }
            }
            evidence.add(new Evidence("MISSING_TAG_DEFINITION",
                    "Runtime reported missing tag definition(s): " + String.join(", ", missingTags) + ".",
                    missingTags.stream().map(tag -> "tag:" + tag).toList()));
            if (!loadedNamespaces.isEmpty()) {
                evidence.add(new Evidence(RuntimeEvidenceRole.REFERENCED_MOD.name(),
                        "Loaded namespace owner(s) referenced by missing tag IDs: "
                                + labels(loadedNamespaces)
                                + ". These are contextual references, not proven owners of the stale datapack entry.",
                        deduplicate(loadedNamespaces)));
            }
            if (!absentNamespaces.isEmpty()) {
                evidence.add(new Evidence(RuntimeEvidenceRole.MISSING_PROVIDER.name(),
                        "Namespace owner(s) referenced by missing tag IDs are not loaded: "
                                + String.join(", ", deduplicate(absentNamespaces))
                                + ". This still does not identify which datapack contains the stale reference.",
                        deduplicate(absentNamespaces)));
            }
            suggestions.add("Inspect datapacks that define or consume these tags; namespace ownership and the "
                    + "framework logger do not identify which pack owns the stale reference.");
        }
        // The object is recorded as "<registry>:<object>", e.g. "minecraft:item:foo:gem".
        if (missing != null) {
            String missingObject = missing.registryId() + ":" + missing.objectId();
            objects.add(missingObject);
            // A hit means the scan sees this id even though the runtime reported it missing, so
            // the evidence text names load or reload ordering instead of a missing entry.
            boolean registryPresent = registryEntries.contains(registryKey(missing.registryId(), missing.objectId()));
            evidence.add(new Evidence("MISSING_REGISTRY_OBJECT",
                    "Runtime reported missing registry object " + missing.objectId() + " in "
                            + missing.registryId()
                            + (registryPresent
                            ? "; the scan currently sees an entry with this ID, so load/reload ordering may be involved."
                            : "; the scanned registry does not contain this ID."),
                    List.of(missingObject)));

            // The expected provider is the object's namespace; an id with no namespace maps to
            // "minecraft".
            String expectedProvider = namespace(missing.objectId());
            ModInfo provider = modsById.get(expectedProvider);
            if (provider == null) {
                addRole(roles, RuntimeEvidenceRole.MISSING_PROVIDER, expectedProvider);
                evidence.add(new Evidence(RuntimeEvidenceRole.MISSING_PROVIDER.name(),
                        "Expected provider namespace '" + expectedProvider + "' is not loaded in this modpack.",
                        List.of(expectedProvider)));
                evidence.add(new Evidence("EXPECTED_PROVIDER_NOT_LOADED",
                        "Expected provider namespace '" + expectedProvider + "' is not loaded in this modpack.",
                        List.of(expectedProvider)));
                suggestions.add("Check whether the failing resource is optional compatibility data for missing mod '" + expectedProvider + "'.");
                // With a verified source the advice targets the source's compatibility data;
                // otherwise the source still has to be found first.
                if (sourceProvider.trust().strong()) {
                    suggestions.add("Install that provider only if the modpack intends the integration; otherwise disable/remove the stale compat data or use a version that gates it correctly.");
                } else {
                    suggestions.add("Find the resource/datapack that references the absent provider before installing or removing anything.");
                }
            } else {
                addRole(roles, RuntimeEvidenceRole.EXPECTED_PROVIDER, provider.modId());
                evidence.add(new Evidence(RuntimeEvidenceRole.EXPECTED_PROVIDER.name(),
                        "The missing registry object belongs to expected loaded provider "
                                + modLabel(provider.modId()) + ".",
                        List.of(provider.modId())));
                evidence.add(new Evidence("EXPECTED_PROVIDER_LOADED",
                        "Expected provider " + modLabel(provider.modId()) + " is loaded, but the referenced registry object is unavailable.",
                        List.of(provider.modId())));
                // When the scan does see the object, no extra suggestion is added, since the
                // evidence already points to ordering.
                if (!registryPresent) {
                    if (sourceProvider.trust().strong()) {
                        suggestions.add("Compare the source resource/mod version with "
                                + modLabel(provider.modId())
                                + "; the referenced object may have been renamed, removed, or never registered.");
                        suggestions.add("Update the compatibility addon and provider together, or patch/disable the broken data entry if the versions are intentionally mixed.");
                    } else {
                        suggestions.add("Inspect data maps/datapacks that reference "
                                + missing.objectId()
                                + "; the emitting framework does not identify the owning pack.");
                        suggestions.add("Verify whether " + modLabel(provider.modId())
                                + " renamed or removed that registry object in the installed version.");
                    }
                }
            }
            // Compares a verified source with the missing object's namespace. Source "foo"
            // referencing "foo:gem" with foo loaded gives SELF_NAMESPACE_REFERENCE_MISSING; source
            // "foo" referencing "bar:gem" with bar not loaded gives
            // OPTIONAL_COMPAT_PROVIDER_ABSENT. A reference to another loaded mod adds neither.
            if (sourceProvider.modId() != null && sourceProvider.trust().strong()) {
                String missingNamespace = namespace(missing.objectId());
                String source = sourceProvider.modId();
                if (source.equals(missingNamespace) && modsById.containsKey(source)) {
                    evidence.add(new Evidence("SELF_NAMESPACE_REFERENCE_MISSING",
                            "The failing resource references an object from its own loaded namespace, suggesting broken/obsolete data or a registration mismatch inside that mod version.",
                            List.of(source, missing.objectId())));
                } else if (!source.equals(missingNamespace) && !modsById.containsKey(missingNamespace)) {
                    evidence.add(new Evidence("OPTIONAL_COMPAT_PROVIDER_ABSENT",
                            "The failing resource belongs to '" + source + "' but references absent namespace '"
                                    + missingNamespace + "', which is consistent with unguarded optional compatibility data.",
                            List.of(source, missingNamespace)));
                }
            }
        }

        // A mob-category mismatch takes precedence; the generic source-provider suggestion is
        // added only when there is also no missing registry object.
        Matcher mobMismatch = MOB_CATEGORY_MISMATCH.matcher(message);
        if (mobMismatch.find()) {
            String entity = mobMismatch.group(1).toLowerCase(Locale.ROOT);
            suggestions.add("Inspect biome modifiers, datapacks and integrations that add "
                    + entity + " to biomes; object ownership alone does not identify who assigned the wrong mob category.");
        } else if (missing == null && sourceProvider.modId() != null) {
            if (sourceProvider.trust().strong()) {
                suggestions.add("Inspect the failing data/resource inside " + modLabel(sourceProvider.modId())
                        + " and compare it with the versions of the mods it integrates with.");
            } else if (sourceProvider.trust() == SourceTrust.LOGGER) {
                suggestions.add("Treat " + modLabel(sourceProvider.modId())
                        + " as the reporter of this event, not automatically as the culprit; inspect the surrounding log/context for the actual resource owner.");
            } else {
                suggestions.add("Treat " + modLabel(sourceProvider.modId())
                        + " as source-object context only until the selected physical resource owner can be verified.");
            }
        }

        // Must run after every role is assigned, because collectReferencedMods skips mods that
        // already hold a role; what remains only becomes REFERENCED_MOD.
        List<String> incidentalReferences = collectReferencedMods(events, roles);
        if (!incidentalReferences.isEmpty()) {
            for (String modId : incidentalReferences) {
                addRole(roles, RuntimeEvidenceRole.REFERENCED_MOD, modId);
            }
            evidence.add(new Evidence(RuntimeEvidenceRole.REFERENCED_MOD.name(),
                    "Additional loaded mod IDs were mentioned by runtime parsing, but no ownership/root-cause role was proven: "
                            + labels(incidentalReferences) + ".",
                    incidentalReferences));
        }
        // The hint is chosen from the signals, independently of the roles built above, apart from
        // shared inputs.
        RootCause rootCause = rootCauseSummary(message, sourceProvider, missing, missingTags, mixinSignal,
                hookSignal, exceptionOriginSignal, implementationProviderSignal);
        // Computed before the hint evidence is added; adding evidence does not change the roles.
        List<String> primaryMods = primaryMods(roles);
        // Hint evidence is added only for a non-blank hint, and it cites the role holders in the
        // fixed order of rootCauseActors.
        if (!rootCause.text().isBlank()) {
            evidence.add(new Evidence("ROOT_CAUSE_HINT", rootCause.text(), rootCauseActors(roles)));
        }
        // Objects and suggestions are deduplicated in first-seen order; the confidence is the one
        // chosen with the hint, or 0.55 when no hint applies.
        return new Attribution(deduplicate(objects), primaryMods, freezeRoles(roles), List.copyOf(evidence),
                rootCause.text(), deduplicate(suggestions), rootCause.confidence());
    }

    /**
     * Returns the empty signal unless a "from mod" provider is found, so no mixin role is added
     * for conflict messages.
     */
    private MixinSignal detectMixinSignal(String message) {
        String text = message == null ? "" : message;
        String lower = text.toLowerCase(Locale.ROOT);
        // Redirect/overwrite conflicts and missing mixin targets involve more than one mod,
        // so they are not attributed to a single mixin provider here.
        if (lower.contains("@redirect conflict") && lower.contains("already redirected by")
                || lower.contains("method overwrite conflict for")
                && lower.contains("previously written by")
                && lower.contains("skipping method")
                || lower.contains("@mixin target") && lower.contains("was not found")
                && lower.contains("from mod")) {
            return MixinSignal.empty();
        }
        Matcher provider = MIXIN_FROM_MOD.matcher(text);
        if (!provider.find()) {
            return MixinSignal.empty();
        }
        String modId = provider.group(1).toLowerCase(Locale.ROOT);
        // The config is searched over the whole message, independently of where the provider
        // matched, and is "" when none is named.
        Matcher config = MIXIN_CONFIG.matcher(text);
        String configId = config.find() ? config.group(1) : "";
        return new MixinSignal(modId, configId);
    }

    /**
     * HOOK_CLASS is tried first; only it sets hookConsumer, so a plain "class X" mention gives a
     * named class without the consumer role.
     */
    private HookSignal detectHookSignal(String message) {
        String text = message == null ? "" : message;
        Matcher hook = HOOK_CLASS.matcher(text);
        String className = null;
        boolean hookConsumer = false;
        if (hook.find()) {
            className = hook.group(1);
            hookConsumer = true;
        } else {
            Matcher direct = DIRECT_CLASS.matcher(text);
            if (direct.find()) {
                className = direct.group(1);
            }
        }
        if (className == null) {
            return HookSignal.empty();
        }
        // The owner stays null when the resolver gives no single owner, which attribute reports as
        // CLASS_OWNER_UNKNOWN.
        String owner = codeOwnershipResolver.resolveClassOwner(className).orElse(null);
        return new HookSignal(className, owner, hookConsumer);
    }

    /**
     * An explicit "broken implementation" line wins over a "failed to load ... provider" line.
     * "Failed to load Foo API provider from mod: bar" gives mod "bar", component "Foo API
     * provider" and explicitBroken false.
     */
    private ImplementationProviderSignal detectImplementationProviderSignal(String message) {
        String text = message == null ? "" : message;
        Matcher broken = BROKEN_IMPLEMENTATION_PROVIDER.matcher(text);
        if (broken.find()) {
            String modId = broken.group(1).toLowerCase(Locale.ROOT);
            return new ImplementationProviderSignal(modId, broken.group(2), true);
        }
        Matcher failedProvider = FAILED_PROVIDER_FROM_MOD.matcher(text);
        if (failedProvider.find()) {
            String modId = failedProvider.group(2).toLowerCase(Locale.ROOT);
            return new ImplementationProviderSignal(modId,
                    failedProvider.group(1).trim() + " provider", false);
        }
        return ImplementationProviderSignal.empty();
    }

    /**
     * Only the first stack frame is read. "at app//com.example.Foo.bar(Foo.java:10)" gives the
     * token "app//com.example.Foo.bar", then "com.example.Foo.bar" after the last "/", then class
     * "com.example.Foo" before the last ".". A token with no dot, or one whose only dot is first,
     * gives the empty signal.
     */
    private ExceptionOriginSignal detectExceptionOriginSignal(String message) {
        String text = message == null ? "" : message;
        Matcher frame = STACK_FRAME.matcher(text);
        if (!frame.find()) {
            return ExceptionOriginSignal.empty();
        }
        String token = frame.group(1);
        int slash = token.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < token.length()) {
            token = token.substring(slash + 1);
        }
        int methodSeparator = token.lastIndexOf('.');
        if (methodSeparator <= 0) {
            return ExceptionOriginSignal.empty();
        }
        String className = token.substring(0, methodSeparator).replace('/', '.');
        if (className.isBlank()) {
            return ExceptionOriginSignal.empty();
        }
        String owner = codeOwnershipResolver.resolveClassOwner(className).orElse(null);
        // Framework-owned frames are kept as the class but lose their owner, so EXCEPTION_ORIGIN
        // never names a framework mod id.
        if (owner != null && PlatformFrameworks.isFrameworkModId(owner)) {
            owner = null;
        }
        return new ExceptionOriginSignal(className, owner);
    }

    /**
     * The patterns are tried in a fixed order and the first match wins; the result is
     * "<kind>:<namespace>:<path>" in lower case, e.g. "loot:foo:chests/x". null means no source
     * object was found.
     */
    private String detectSourceObject(String message) {
        Matcher recipe = RECIPE_ID.matcher(message);
        if (recipe.find()) {
            return "recipe:" + recipe.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher advancement = ADVANCEMENT_ID.matcher(message == null ? "" : message);
        if (advancement.find()) {
            return "advancement:" + advancement.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher skippedRecipe = SKIPPED_RECIPE_ID.matcher(message);
        if (skippedRecipe.find()) {
            return "recipe:" + skippedRecipe.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher loot = LOOT_ID.matcher(message);
        if (loot.find()) {
            return "loot:" + loot.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher globalLoot = GLOBAL_LOOT_ID.matcher(message);
        if (globalLoot.find()) {
            return "global_loot_modifier:" + globalLoot.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher tag = TAG_READ.matcher(message);
        if (tag.find()) {
            return "tag:" + tag.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher shader = SHADER_ID.matcher(message);
        if (shader.find()) {
            return "shader:" + shader.group(1).toLowerCase(Locale.ROOT);
        }
        // The blockstate path is kept without folder and extension, so
        // "'foo:blockstates/bar.json'" becomes "blockstate:foo:bar".
        Matcher blockstate = BLOCKSTATE_RESOURCE.matcher(message == null ? "" : message);
        if (blockstate.find()) {
            return "blockstate:" + blockstate.group(1).toLowerCase(Locale.ROOT) + ":"
                    + blockstate.group(2).toLowerCase(Locale.ROOT);
        }
        // Checked before MODEL_LOAD_TARGET, so a missing-texture line names the model it reports
        // even if a load line also appears.
        Matcher missingTextureModel = MODEL_MISSING_TEXTURE_TARGET.matcher(message == null ? "" : message);
        if (missingTextureModel.find()) {
            return "model:" + missingTextureModel.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher model = MODEL_LOAD_TARGET.matcher(message == null ? "" : message);
        if (model.find() && !MODEL_FILE_NOT_FOUND.matcher(message == null ? "" : message).find()) {
            return "model:" + model.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher mipTexture = TEXTURE_MIP_LIMIT.matcher(message == null ? "" : message);
        if (mipTexture.find()) {
            return "texture:" + mipTexture.group(1).toLowerCase(Locale.ROOT);
        }
        Matcher animation = ANIMATION_FILE_NAME_VALIDATION.matcher(message == null ? "" : message);
        if (animation.find()) {
            return "animation:" + animation.group(1).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Only the mob-category mismatch produces a subject, so the list holds zero or one "entity:"
     * entry.
     */
    private List<String> detectDirectSubjects(String message) {
        List<String> subjects = new ArrayList<>();
        Matcher mob = MOB_CATEGORY_MISMATCH.matcher(message == null ? "" : message);
        if (mob.find()) {
            subjects.add("entity:" + mob.group(1).toLowerCase(Locale.ROOT));
        }
        return List.copyOf(subjects);
    }

    /**
     * "Not all defined tags for registry X are present in data pack: foo:a, Bar:b, foo:a" gives
     * ["foo:a", "bar:b"]: ids are lowercased and duplicates removed in first-seen order.
     */
    private List<String> detectMissingTags(String message) {
        Matcher matcher = MISSING_TAG_LIST.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        Matcher idMatcher = NAMESPACED_ID.matcher(matcher.group(1));
        while (idMatcher.find()) {
            result.add(idMatcher.group(1).toLowerCase(Locale.ROOT));
        }
        return deduplicate(result);
    }

    /**
     * Only the first "in resourcepack:" occurrence counts; if it names "mod/foo" the result is
     * null even when a later one names a file pack. Pack names longer than 220 characters are cut
     * to 220.
     */
    private String detectExternalResourcePack(String message) {
        Matcher matcher = RESOURCEPACK_ANY.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            return null;
        }
        String pack = matcher.group(1).trim();
        if (!pack.toLowerCase(Locale.ROOT).startsWith("file/")) {
            return null;
        }
        return pack.length() > 220 ? pack.substring(0, 220) : pack;
    }

    /**
     * Only a model FileNotFoundException is recognized, so the kind is always "model" and the id
     * is "ns:path".
     */
    private MissingClientResource detectMissingClientResource(String message) {
        String text = message == null ? "" : message;
        Matcher model = MODEL_FILE_NOT_FOUND.matcher(text);
        if (model.find()) {
            return new MissingClientResource("model",
                    model.group(1).toLowerCase(Locale.ROOT)
                            + ":" + model.group(2).toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * The unknown-registry form is tried before the data-map form. In both, the registry id gets
     * "minecraft:" when it has no namespace and the object id is lowercased.
     */
    private MissingObject detectMissingObject(String message) {
        Matcher unknown = UNKNOWN_REGISTRY.matcher(message);
        if (unknown.find()) {
            return new MissingObject(normalizeRegistryId(unknown.group(1)), unknown.group(2).toLowerCase(Locale.ROOT));
        }
        Matcher dataMap = DATA_MAP_MISSING.matcher(message);
        if (dataMap.find()) {
            return new MissingObject(normalizeRegistryId(dataMap.group(2)), dataMap.group(1).toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Sources are tried from strongest to weakest and the first hit wins: external file pack,
     * invalid mod resource-pack entry, "mod/<id>" client pack, "mod/<id>" data pack,
     * resource-owner resolver, source-object namespace, shader uniform resolver, then logger. With
     * none, the empty provider has a null mod id and LOGGER trust.
     */
    private SourceProvider resolveSourceProvider(String sourceObject, String message) {
        String externalPack = detectExternalResourcePack(message);
        if (externalPack != null) {
            // The provider id gets the "pack:" prefix, which never matches a mod id, so modLabel
            // prints it unchanged.
            String actorId = "pack:" + externalPack.toLowerCase(Locale.ROOT);
            return new SourceProvider(actorId,
                    " directly identified by the active external resource pack",
                    SourceTrust.DIRECT_LOG,
                    sourceObject == null ? "" : sourceObject,
                    externalPack,
                    "runtime_log_external_pack");
        }
        Matcher invalidModPack = INVALID_MOD_RESOURCE_PACK.matcher(message == null ? "" : message);
        if (invalidModPack.find()) {
            String modId = invalidModPack.group(1).toLowerCase(Locale.ROOT);
            // The named mod must be loaded; otherwise the search continues with the next source.
            if (modsById.containsKey(modId)) {
                return new SourceProvider(modId,
                        " directly identified by an invalid entry in mod resource-pack " + modId,
                        SourceTrust.DIRECT_LOG, sourceObject == null ? "" : sourceObject,
                        modSourceFile(modId), "runtime_log_mod_resource_pack");
            }
        }
        Matcher resourcePack = RESOURCEPACK_MOD.matcher(message == null ? "" : message);
        if (resourcePack.find()) {
            String modId = resourcePack.group(1).toLowerCase(Locale.ROOT);
            if (modsById.containsKey(modId)) {
                return new SourceProvider(modId,
                        " directly identified by client resource pack mod/" + modId,
                        SourceTrust.DIRECT_LOG, sourceObject == null ? "" : sourceObject,
                        modSourceFile(modId), "runtime_log_pack_id");
            }
        }
        // The "mod/<id>" from a data pack line is used as the DIRECT_LOG provider without the
        // loaded-mod check of the two resource-pack cases above.
        Matcher tag = TAG_READ.matcher(message);
        if (tag.find()) {
            String modId = tag.group(3).toLowerCase(Locale.ROOT);
            return new SourceProvider(modId, " from data pack mod/" + modId, SourceTrust.DIRECT_LOG,
                    sourceObject == null ? "" : sourceObject, modSourceFile(modId), "runtime_log_pack_id");
        }
        // "recipe:foo:bar" splits into type "recipe" and id "foo:bar"; a source object with no
        // colon, or one starting with ":", keeps an empty type and the whole text as id.
        if (sourceObject != null) {
            int colon = sourceObject.indexOf(':');
            String type = colon > 0 ? sourceObject.substring(0, colon) : "";
            String id = colon > 0 ? sourceObject.substring(colon + 1) : sourceObject;
            var ownership = effectiveResourceOwnerResolver.resolve(type, id);
            if (ownership.provider() != null) {
                // A verified owner becomes EXACT_RESOURCE; a provider found without verification
                // only becomes INVENTORY_CONTEXT, which attribute treats as context.
                SourceTrust trust = ownership.exactPhysicalOwner()
                        ? SourceTrust.EXACT_RESOURCE : SourceTrust.INVENTORY_CONTEXT;
                String suffix = ownership.exactPhysicalOwner()
                        ? " resolved from verified effective resource ownership"
                        : " found as the only scanned provider for the logical resource";
                return new SourceProvider(ownership.provider(), suffix, trust,
                        ownership.logicalKey(), ownership.sourceFileName(),
                        ownership.proof().name().toLowerCase(Locale.ROOT));
            }
            // Namespace context is used only when the resolver matched nothing at all; a match
            // without a provider skips straight to the shader and logger checks.
            if (!ownership.matched()) {
                // Recipes that were skipped as non-objects, or whose message mentions falling back
                // to vanilla, do not let the namespace stand in as provider.
                boolean recipeRuntimeContext = "recipe".equals(type)
                        && (SKIPPED_RECIPE_ID.matcher(message == null ? "" : message).find()
                        || (message != null && message.toLowerCase(Locale.ROOT)
                        .contains("falling back to vanilla")));
                if (!recipeRuntimeContext) {
                    String idNamespace = namespace(id);
                    if (modsById.containsKey(idNamespace)) {
                        return new SourceProvider(idNamespace,
                                " inferred only from the directly identified source-object namespace",
                                SourceTrust.SUBJECT_CONTEXT, sourceObject, modSourceFile(idNamespace),
                                "namespace_context");
                    }
                }
            }
        }
        String shaderReporter = shaderUniformReporter(message);
        if (shaderReporter != null) {
            return new SourceProvider(shaderReporter,
                    " inferred from the loaded shader-loader uniform resolver signature", SourceTrust.LOGGER,
                    "", modSourceFile(shaderReporter), "logger");
        }
        String loggerProvider = providerFromLogger(message);
        if (loggerProvider != null) {
            return new SourceProvider(loggerProvider, " inferred from the emitting logger", SourceTrust.LOGGER,
                    "", modSourceFile(loggerProvider), "logger");
        }
        return SourceProvider.empty();
    }

    /**
     * Chooses which loaded shader mod reported a custom uniform failure: on a loader whose name
     * contains "fabric", iris is preferred; otherwise oculus, then iris. With none of them loaded,
     * or no match, the result is null.
     */
    private String shaderUniformReporter(String message) {
        if (message == null || !CUSTOM_UNIFORM_RESOLUTION.matcher(message).find()) {
            return null;
        }
        String loader = snapshot == null || snapshot.loader() == null
                ? "" : snapshot.loader().toLowerCase(Locale.ROOT);
        if (loader.contains("fabric") && modsById.containsKey("iris")) {
            return "iris";
        }
        if (modsById.containsKey("oculus")) {
            return "oculus";
        }
        if (modsById.containsKey("iris")) {
            return "iris";
        }
        return null;
    }

    /**
     * Known framework logger prefixes map straight to their framework mod, and only when that mod
     * is loaded. A "net.fabricmc." logger prefers fabric-api over fabricloader and falls through
     * to the later checks when neither is loaded. Any other logger is mapped through
     * providerFromLoggerToken and kept only if the result is a framework mod id.
     */
    private String frameworkEmitter(String message) {
        Matcher matcher = LOGGER_TOKEN.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            return null;
        }
        String logger = matcher.group(1).toLowerCase(Locale.ROOT);
        if (logger.contains("net.neoforged.")) {
            return modsById.containsKey("neoforge") ? "neoforge" : null;
        }
        if (logger.contains("net.fabricmc.")) {
            if (modsById.containsKey("fabric-api")) {
                return "fabric-api";
            }
            if (modsById.containsKey("fabricloader")) {
                return "fabricloader";
            }
        }
        if (logger.contains("org.quiltmc.")) {
            return modsById.containsKey("quilt_loader") ? "quilt_loader" : null;
        }
        if (logger.contains("net.minecraft.") || logger.contains("com.mojang.")) {
            return modsById.containsKey("minecraft") ? "minecraft" : null;
        }
        String mapped = providerFromLoggerToken(logger, true);
        return mapped != null && PlatformFrameworks.isFrameworkModId(mapped) ? mapped : null;
    }

    /**
     * Same logger token as frameworkEmitter, but framework mod ids are excluded, so the result is
     * an ordinary mod or null.
     */
    private String providerFromLogger(String message) {
        Matcher matcher = LOGGER_TOKEN.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            return null;
        }
        return providerFromLoggerToken(matcher.group(1).toLowerCase(Locale.ROOT), false);
    }

    /**
     * Tries three stages and stops at the first that finds a mod. A mod id bounded by characters
     * other than letters, digits and "_" wins, longest first. Then the whole logger as an alias,
     * then any "-"/"."-split segment of at least four characters as an alias, longest first.
     */
    private String providerFromLoggerToken(String logger, boolean allowFramework) {
        String best = null;
        for (String modId : modsById.keySet()) {
            if (!allowFramework && PlatformFrameworks.isFrameworkModId(modId)) {
                continue;
            }
            // A pattern is built for every loaded mod on each call. The boundaries treat "." and
            // "-" as separators but "_" as part of an id, so "foo" matches "net.foo.client" and
            // "foo-bar" but not "foo_bar".
            java.util.regex.Pattern token = java.util.regex.Pattern.compile(
                    "(?:^|[^a-z0-9_])" + java.util.regex.Pattern.quote(modId) + "(?:[^a-z0-9_]|$)");
            if (token.matcher(logger).find() && (best == null || modId.length() > best.length())) {
                best = modId;
            }
        }
        if (best != null) {
            return best;
        }

        // For logger "Foo Bar", lowercased to "foo bar", the whole alias is "foobar", which
        // resolves if exactly one mod's id or display name normalizes to it.
        String wholeAlias = normalizeLoggerAlias(logger);
        String wholeCandidate = loggerAliases.get(wholeAlias);
        if (wholeCandidate != null && (allowFramework || !PlatformFrameworks.isFrameworkModId(wholeCandidate))) {
            return wholeCandidate;
        }

        int bestAliasLength = -1;
        // "net.example.foobar/render" splits into "net", "example", "foobar" and "render"; only
        // segments of four or more characters are looked up.
        for (String segment : logger.split("[^a-z0-9]+")) {
            String alias = normalizeLoggerAlias(segment);
            if (alias.length() >= 4) {
                String candidate = loggerAliases.get(alias);
                if (candidate != null
                        && (allowFramework || !PlatformFrameworks.isFrameworkModId(candidate))
                        && alias.length() > bestAliasLength) {
                    best = candidate;
                    bestAliasLength = alias.length();
                }
            }
        }
        return best;
    }

    /**
     * Aliases under four characters are skipped because short tokens such as "api" would match too
     * many logger segments.
     */
    private static void registerLoggerAlias(
            Map<String, java.util.LinkedHashSet<String>> aliases, String rawAlias, String modId) {
        String alias = normalizeLoggerAlias(rawAlias);
        if (alias.length() < 4 || modId == null || modId.isBlank()) {
            return;
        }
        aliases.computeIfAbsent(alias, ignored -> new java.util.LinkedHashSet<>())
                .add(modId.toLowerCase(Locale.ROOT));
    }

    /**
     * Strips everything except lowercase letters and digits, so "Foo-Bar 2!" becomes "foobar2";
     * null or blank gives "".
     */
    private static String normalizeLoggerAlias(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * For a loaded mod with display name "Foo Bar", id "foo_bar" and version v this gives "Foo Bar
     * (foo_bar) v". Without a distinct display name it gives "foo_bar v". An unloaded id is
     * returned as given, and null gives "unknown".
     */
    private String modLabel(String modId) {
        ModInfo mod = modsById.get(modId == null ? "" : modId.toLowerCase(Locale.ROOT));
        if (mod == null) {
            return modId == null ? "unknown" : modId;
        }
        String display = mod.displayName() == null || mod.displayName().isBlank()
                ? mod.modId() : mod.displayName();
        String version = mod.version() == null || mod.version().isBlank() ? "" : " " + mod.version();
        if (display.equals(mod.modId())) {
            return mod.modId() + version;
        }
        return display + " (" + mod.modId() + ")" + version;
    }

    /**
     * Returns "" for unloaded mods and for mods without a source file name, never null.
     */
    private String modSourceFile(String modId) {
        ModInfo mod = modsById.get(modId == null ? "" : modId.toLowerCase(Locale.ROOT));
        return mod == null || mod.sourceFileName() == null ? "" : mod.sourceFileName();
    }

    /**
     * Duplicates are removed before labelling, so a mod listed twice is printed once.
     */
    private String labels(List<String> modIds) {
        return String.join(", ", deduplicate(modIds).stream().map(this::modLabel).toList());
    }

    /**
     * Picks one hint by fixed priority: mixin (0.97), implementation provider (0.94 explicit,
     * otherwise 0.88), owned exception frame (0.90), hook consumer (0.72), mob-category mismatch
     * (0.78), missing tags (0.78), then source-provider or missing-object cases. The first branch
     * that applies returns.
     */
    private RootCause rootCauseSummary(
            String message,
            SourceProvider sourceProvider,
            MissingObject missing,
            List<String> missingTags,
            MixinSignal mixinSignal,
            HookSignal hookSignal,
            ExceptionOriginSignal exceptionOriginSignal,
            ImplementationProviderSignal implementationProviderSignal) {
        if (mixinSignal.modId() != null) {
            if (isRecoveredMixinMessage(message)) {
                return new RootCause("Mixin compatibility warning is directly attributed by the runtime to "
                        + modLabel(mixinSignal.modId())
                        + (mixinSignal.config().isBlank() ? "." : " via " + mixinSignal.config() + ".")
                        + " The runtime explicitly reports automatic recovery/visibility upgrade.", 0.97);
            }
            if (isMixinFailureMessage(message)) {
                return new RootCause("Mixin application failure is directly attributed by the runtime to "
                        + modLabel(mixinSignal.modId())
                        + (mixinSignal.config().isBlank() ? "." : " via " + mixinSignal.config() + "."),
                        0.97);
            }
            return new RootCause("Mixin validation warning is directly attributed by the runtime to "
                    + modLabel(mixinSignal.modId())
                    + (mixinSignal.config().isBlank() ? "." : " via " + mixinSignal.config() + "."), 0.97);
        }
        if (implementationProviderSignal.modId() != null
                && modsById.containsKey(implementationProviderSignal.modId())) {
            String component = implementationProviderSignal.component().isBlank()
                    ? "runtime integration" : implementationProviderSignal.component();
            String wording = implementationProviderSignal.explicitBroken()
                    ? "The runtime explicitly reports a broken implementation"
                    : "The runtime explicitly reports that an implementation/provider failed to load";
            return new RootCause(wording + " from " + modLabel(implementationProviderSignal.modId())
                    + " (" + component + "). This identifies the failing provider relationship, but does not "
                    + "by itself distinguish code defect, packaging error, or version incompatibility.",
                    implementationProviderSignal.explicitBroken() ? 0.94 : 0.88);
        }
        if (exceptionOriginSignal.className() != null && exceptionOriginSignal.ownerModId() != null) {
            return new RootCause("The exception's first Java stack frame is code owned by "
                    + modLabel(exceptionOriginSignal.ownerModId()) + " ("
                    + exceptionOriginSignal.className() + "). This strongly identifies the failing "
                    + "execution path, but does not by itself prove whether that mod's code or external data "
                    + "supplied to it caused the invalid state.", 0.90);
        }
        if (hookSignal.className() != null && hookSignal.ownerModId() != null
                && hookSignal.hookConsumer()) {
            return new RootCause("Compatibility/optimization warning references code owned by "
                    + modLabel(hookSignal.ownerModId()) + " (" + hookSignal.className()
                    + "), while the emitting mod is only the reporter; code ownership is causal context, not proof of a defect.", 0.72);
        }
        // The entity's namespace names the object provider only when that mod is loaded; otherwise
        // the raw namespace is shown.
        Matcher mob = MOB_CATEGORY_MISMATCH.matcher(message == null ? "" : message);
        if (mob.find()) {
            String entity = mob.group(1).toLowerCase(Locale.ROOT);
            String ns = namespace(entity);
            String provider = modsById.containsKey(ns) ? modLabel(ns) : ns;
            return new RootCause("Mob-category mismatch for " + entity + ": registered as "
                    + mob.group(2).toUpperCase(Locale.ROOT) + " but added under "
                    + mob.group(3).toUpperCase(Locale.ROOT)
                    + ". The object provider is " + provider
                    + ", but this log line does not identify which biome modifier/datapack performed the incorrect "
                    + "addition; the framework only reported the validation failure.", 0.78);
        }
        if (!missingTags.isEmpty()) {
            return new RootCause("Missing tag definition(s) were reported for "
                    + String.join(", ", missingTags)
                    + "; tag namespaces are references only, and the framework logger does not prove which datapack "
                    + "owns the stale entry.", 0.78);
        }
        // Without a missing object, confidence follows trust: 0.90 for a verified source, 0.68 for
        // a logger-only match and 0.66 for other context; no provider gives the empty hint.
        if (missing == null) {
            if (sourceProvider.modId() == null) {
                return RootCause.empty();
            }
            if (sourceProvider.trust().strong()) {
                return new RootCause("Malformed or incompatible runtime data is associated with "
                        + modLabel(sourceProvider.modId()) + " using verified physical source ownership.", 0.90);
            }
            if (sourceProvider.trust() == SourceTrust.LOGGER) {
                return new RootCause("Runtime event was emitted by " + modLabel(sourceProvider.modId())
                        + ", but the log line does not prove that mod owns the failing data or is the root cause.", 0.68);
            }
            return new RootCause("The source object is associated with " + modLabel(sourceProvider.modId())
                    + ", but exact selected physical ownership was not verified; treat this mod as context rather "
                    + "than a proven root cause.", 0.66);
        }

        String expected = namespace(missing.objectId());
        ModInfo expectedMod = modsById.get(expected);
        // The expected provider is not loaded: a verified source from another namespace reads as
        // unguarded compatibility data (0.82); anything else, including a verified source with the
        // same namespace, gives 0.76.
        if (expectedMod == null) {
            if (sourceProvider.modId() != null && sourceProvider.trust().strong()
                    && !sourceProvider.modId().equals(expected)) {
                return new RootCause("Likely unguarded compatibility data: " + modLabel(sourceProvider.modId())
                        + " references " + missing.objectId()
                        + ", but expected provider '" + expected + "' is not loaded.", 0.82);
            }
            return new RootCause("Referenced object " + missing.objectId()
                    + " expects provider '" + expected + "', which is not loaded; the owning resource could not be "
                    + "proven from this log line.", 0.76);
        }
        // The expected provider is loaded: a verified source with the same namespace reads as
        // broken own data, a verified different source as a version mismatch, both 0.82; an
        // unverified source gives 0.76.
        if (sourceProvider.modId() != null && sourceProvider.trust().strong()
                && sourceProvider.modId().equals(expected)) {
            return new RootCause("Likely broken or obsolete data in " + modLabel(expected)
                    + ": its own runtime data references missing " + missing.objectId() + ".", 0.82);
        }
        if (sourceProvider.modId() != null && sourceProvider.trust().strong()) {
            return new RootCause("Likely version/integration mismatch: " + modLabel(sourceProvider.modId())
                    + " references " + missing.objectId()
                    + " from loaded provider " + modLabel(expected)
                    + ", but that registry object is unavailable.", 0.82);
        }
        return new RootCause("A runtime data entry references missing " + missing.objectId()
                + " from loaded provider " + modLabel(expected)
                + ", but the source datapack/resource owner cannot be proven from this log line.", 0.76);
    }

    /**
     * Also selects the milder mixin suggestion in attribute; the match is a plain lowercase
     * substring test.
     */
    private static boolean isRecoveredMixinMessage(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return lower.contains("visibility will be upgraded")
                || lower.contains("visibility will be promoted")
                || lower.contains("automatically recovered")
                || lower.contains("automatically corrected");
    }

    /**
     * Separates application failures from other mixin warnings in rootCauseSummary; all three
     * wordings share confidence 0.97.
     */
    private static boolean isMixinFailureMessage(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return lower.contains("mixin apply failed")
                || lower.contains("mixinapplyerror")
                || lower.contains("mixintransformererror")
                || lower.contains("critical injection failure")
                || lower.contains("injectionerror")
                || lower.contains("invalidmixinexception")
                || lower.contains("failed injection check")
                || lower.contains("failed to apply mixin");
    }

    /**
     * Collects loaded, non-framework mod ids from every event's likelyMods that hold no role yet.
     * Blank and unloaded ids are skipped, and duplicates across events are kept once in first-seen
     * order.
     */
    private List<String> collectReferencedMods(
            List<RuntimeEvent> events,
            EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles) {
        LinkedHashSet<String> classified = new LinkedHashSet<>();
        for (Set<String> values : roles.values()) {
            classified.addAll(values);
        }
        LinkedHashSet<String> references = new LinkedHashSet<>();
        for (RuntimeEvent event : events) {
            for (String raw : event.likelyMods()) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                String modId = raw.toLowerCase(Locale.ROOT);
                if (!modsById.containsKey(modId)) {
                    continue;
                }
                if (PlatformFrameworks.isFrameworkModId(modId) || classified.contains(modId)) {
                    continue;
                }
                references.add(modId);
            }
        }
        return List.copyOf(references);
    }

    /**
     * Null or blank ids are ignored and ids are lowercased, so adding "Foo" and "foo" to a role
     * stores one entry.
     */
    private static void addRole(
            EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles,
            RuntimeEvidenceRole role,
            String modId) {
        if (modId == null || modId.isBlank()) {
            return;
        }
        roles.computeIfAbsent(role, ignored -> new LinkedHashSet<>())
                .add(modId.toLowerCase(Locale.ROOT));
    }

    /**
     * Walks the roles in enum declaration order, taking only those whose includeInDiagnosticMods
     * is true, and removes duplicates across roles.
     */
    private static List<String> primaryMods(
            EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (RuntimeEvidenceRole role : RuntimeEvidenceRole.values()) {
            if (role.includeInDiagnosticMods()) {
                Set<String> values = roles.get(role);
                if (values != null) {
                    result.addAll(values);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Lists role holders in this fixed order, so a mod that is both SOURCE_PROVIDER and
     * EXPECTED_PROVIDER appears once, at its SOURCE_PROVIDER position.
     */
    private static List<String> rootCauseActors(
            EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (RuntimeEvidenceRole role : List.of(
                RuntimeEvidenceRole.SOURCE_PROVIDER,
                RuntimeEvidenceRole.MIXIN_PROVIDER,
                RuntimeEvidenceRole.OBJECT_PROVIDER,
                RuntimeEvidenceRole.CODE_OWNER,
                RuntimeEvidenceRole.EXCEPTION_ORIGIN,
                RuntimeEvidenceRole.IMPLEMENTATION_PROVIDER,
                RuntimeEvidenceRole.HOOK_CONSUMER,
                RuntimeEvidenceRole.EXPECTED_PROVIDER,
                RuntimeEvidenceRole.EMITTING_MOD,
                RuntimeEvidenceRole.MISSING_PROVIDER)) {
            Set<String> values = roles.get(role);
            if (values != null) {
                result.addAll(values);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Each role's set is copied into an immutable list, and the map itself is wrapped as
     * unmodifiable.
     */
    private static Map<RuntimeEvidenceRole, List<String>> freezeRoles(
            EnumMap<RuntimeEvidenceRole, LinkedHashSet<String>> roles) {
        EnumMap<RuntimeEvidenceRole, List<String>> result =
                new EnumMap<>(RuntimeEvidenceRole.class);
        roles.forEach((role, values) -> result.put(role, List.copyOf(values)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * "worldgen/biome" becomes "minecraft:worldgen/biome"; "Foo:Bar" becomes "foo:bar"; null or
     * blank becomes "unknown".
     */
    private static String normalizeRegistryId(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }

    /**
     * "item" and "Foo:Gem" give "minecraft:item|foo:gem"; a null object id leaves the part after
     * "|" empty.
     */
    private static String registryKey(String registryId, String objectId) {
        return normalizeRegistryId(registryId) + "|" + (objectId == null ? "" : objectId.toLowerCase(Locale.ROOT));
    }

    /**
     * "foo:bar" gives "foo"; "bar" and ":bar" (colon at position 0) give "minecraft"; null gives
     * "unknown".
     */
    private static String namespace(String id) {
        if (id == null) {
            return "unknown";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon).toLowerCase(Locale.ROOT) : "minecraft";
    }

    private static String path(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id;
    }


    /**
     * Keeps the first occurrence of each value in order; List.copyOf rejects null elements.
     */
    private static <T> List<T> deduplicate(List<T> values) {
        return List.copyOf(new LinkedHashSet<>(values));
    }

    /**
     * The result of attribute: object ids, primary mods, roles, evidence, the hint text,
     * suggestions and a confidence.
     */
    record Attribution(
            List<String> objects,
            List<String> mods,
            Map<RuntimeEvidenceRole, List<String>> roles,
            List<Evidence> evidence,
            String rootCause,
            List<String> suggestions,
            double confidence) {
        /**
         * Null collections become empty, every collection is copied immutably, a null hint becomes
         * "" and the confidence is clamped into 0 to 1.
         */
        Attribution {
            objects = objects == null ? List.of() : List.copyOf(objects);
            mods = mods == null ? List.of() : List.copyOf(mods);
            roles = roles == null ? Map.of() : Map.copyOf(roles);
            evidence = evidence == null ? List.of() : List.copyOf(evidence);
            rootCause = rootCause == null ? "" : rootCause;
            suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
            confidence = Math.max(0.0D, Math.min(1.0D, confidence));
        }

        /**
         * Confidence 0.55 matches RootCause.empty, so "no hint" scores the same whether or not any
         * events were given.
         */
        static Attribution empty() {
            return new Attribution(List.of(), List.of(), Map.of(), List.of(), "", List.of(), 0.55D);
        }
    }

    /**
     * A null modId means no mixin provider was found; config is "" when none was named.
     */
    private record MixinSignal(String modId, String config) {
        MixinSignal {
            config = config == null ? "" : config;
        }

        static MixinSignal empty() {
            return new MixinSignal(null, "");
        }
    }

    /**
     * hookConsumer is true only for HOOK_CLASS matches; ownerModId is null when the class owner is
     * not unique.
     */
    private record HookSignal(String className, String ownerModId, boolean hookConsumer) {
        static HookSignal empty() {
            return new HookSignal(null, null, false);
        }
    }

    /**
     * ownerModId is null when the owner is unknown or is a framework mod.
     */
    private record ExceptionOriginSignal(String className, String ownerModId) {
        static ExceptionOriginSignal empty() {
            return new ExceptionOriginSignal(null, null);
        }
    }

    /**
     * explicitBroken tells the "broken implementation" form from the "failed to load provider"
     * form; it sets the hint wording and its 0.94 or 0.88 confidence.
     */
    private record ImplementationProviderSignal(
            String modId, String component, boolean explicitBroken) {
        ImplementationProviderSignal {
            component = component == null ? "" : component;
        }

        static ImplementationProviderSignal empty() {
            return new ImplementationProviderSignal(null, "", false);
        }
    }

    /**
     * registryId always has a namespace and objectId is lowercase, as built by
     * detectMissingObject.
     */
    private record MissingObject(String registryId, String objectId) {
    }

    /**
     * kind is the resource type ("model") and id its "namespace:path".
     */
    private record MissingClientResource(String kind, String id) {
    }

    /**
     * The confidence is clamped into 0 to 1 and a null text becomes "".
     */
    private record RootCause(String text, double confidence) {
        RootCause {
            text = text == null ? "" : text;
            confidence = Math.max(0.0D, Math.min(1.0D, confidence));
        }

        static RootCause empty() {
            return new RootCause("", 0.55D);
        }
    }

    /**
     * Ordered from strongest to weakest evidence of ownership.
     */
    private enum SourceTrust {
        EXACT_RESOURCE,
        DIRECT_LOG,
        INVENTORY_CONTEXT,
        SUBJECT_CONTEXT,
        LOGGER;

        /**
         * Gives the same answer as exactPhysicalOwner: true only for EXACT_RESOURCE and
         * DIRECT_LOG.
         */
        boolean strong() {
            return exactPhysicalOwner();
        }

        boolean exactPhysicalOwner() {
            return this == EXACT_RESOURCE || this == DIRECT_LOG;
        }
    }

    /**
     * originSuffix is appended directly after the mod label in evidence text, so it starts with a
     * space; proof names how the provider was found.
     */
    private record SourceProvider(
            String modId,
            String originSuffix,
            SourceTrust trust,
            String logicalKey,
            String sourceFileName,
            String proof) {
        SourceProvider {
            originSuffix = originSuffix == null ? "" : originSuffix;
            // A null trust falls back to LOGGER, the weakest level, so a provider never counts as
            // proof by default.
            trust = trust == null ? SourceTrust.LOGGER : trust;
            logicalKey = logicalKey == null ? "" : logicalKey;
            sourceFileName = sourceFileName == null ? "" : sourceFileName;
            proof = proof == null ? "" : proof;
        }

        /**
         * A null mod id is what attribute and rootCauseSummary test to skip all provider sections.
         */
        static SourceProvider empty() {
            return new SourceProvider(null, "", SourceTrust.LOGGER, "", "", "none");
        }
    }
}
