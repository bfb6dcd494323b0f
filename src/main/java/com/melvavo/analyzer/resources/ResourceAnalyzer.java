/*
 * Turns a modpack snapshot's resource list into diagnostics in three passes. The first groups
 * resources by logical key and reports each key supplied by more than one provider, skipping
 * merge-style, pack-modification-managed and platform-baseline cases, and using OverrideHeuristics
 * to choose between INFO and WARNING. The second reports each JSON resource that failed to parse,
 * with a severity that depends on whether it is a localization file. The third, enabled only by a
 * constructor flag, reports identical file content found under different keys from several
 * providers. All three passes first drop resources produced by the analyzer's own generated packs.
 */
package com.melvavo.analyzer.resources;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.OverrideHeuristics;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.fixes.GeneratedPackLayout;
import com.melvavo.graph.Graph;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import com.melvavo.platform.PlatformFrameworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds no per-run state; the three flags are fixed at construction, so one instance can analyze
 * any number of snapshots.
 */
public final class ResourceAnalyzer implements Analyzer {
    private final boolean reportPlatformBaselineOverrides;
    private final boolean reportEquivalentContent;
    private final boolean specializedWorldgenAnalysisEnabled;

    /**
     * The shorter constructors all delegate to the three-argument one, leaving baseline and
     * equivalent-content reporting off and specialized worldgen matching on unless stated.
     */
    public ResourceAnalyzer() {
        this(false, false, true);
    }

    public ResourceAnalyzer(boolean reportPlatformBaselineOverrides) {
        this(reportPlatformBaselineOverrides, false, true);
    }

    public ResourceAnalyzer(
            boolean reportPlatformBaselineOverrides,
            boolean reportEquivalentContent
    ) {
        this(reportPlatformBaselineOverrides, reportEquivalentContent, true);
    }

    public ResourceAnalyzer(
            boolean reportPlatformBaselineOverrides,
            boolean reportEquivalentContent,
            boolean specializedWorldgenAnalysisEnabled
    ) {
        this.reportPlatformBaselineOverrides = reportPlatformBaselineOverrides;
        this.reportEquivalentContent = reportEquivalentContent;
        this.specializedWorldgenAnalysisEnabled = specializedWorldgenAnalysisEnabled;
    }

    @Override
    public List<Diagnostic> analyze(
            ModpackSnapshot snapshot,
            Graph graph
    ) {
        List<Diagnostic> result = new ArrayList<>();
        // A TreeMap keeps override diagnostics in sorted logical-key order, so repeated runs on
        // the same snapshot produce them in the same order.
        Map<String, List<ResourceInfo>> byKey = new TreeMap<>();
        Set<String> specializedWorldgenPaths = new HashSet<>();
        // When this is off the set stays empty, so no override is ever labelled as specialized
        // worldgen. A match later needs exact string equality with the packType/namespace/path
        // form built by physicalPath.
        if (specializedWorldgenAnalysisEnabled) {
            snapshot.worldgen().stream()
                    .map(WorldgenInfo::resourcePath)
                    .filter(path -> path != null && !path.isBlank())
                    .forEach(specializedWorldgenPaths::add);
        }

        // Each remaining resource is appended to the list for its logical key, so a key shipped by
        // three jars yields a three-element group.
        snapshot.resources()
                .stream()
                .filter(resource -> !internalGeneratedResource(resource))
                .forEach(resource -> byKey
                .computeIfAbsent(
                        resource.logicalKey(),
                        ignored -> new ArrayList<>()
                )
                .add(resource));

        for (Map.Entry<String, List<ResourceInfo>> entry : byKey.entrySet()) {
            List<ResourceInfo> group = entry.getValue();
            // A key needs at least two distinct provider ids to count. For example, two copies
            // from the same mod id at one key are skipped here.
            if (group.size() <= 1 || group.stream()
                    .map(ResourceInfo::providerModId)
                    .distinct()
                    .count() <= 1) {
                continue;
            }
            // Only the first member is inspected; the check relies on every member of the group
            // sharing one logical key.
            if (mergeAwareResource(group.get(0))) {
                continue;
            }
            if (packModificationManagedResource(group.get(0))) {
                continue;
            }
            // The sorted, distinct provider list feeds the baseline check, the heuristic
            // classification and the diagnostic's affected-mods field, so all three see the same
            // order.
            List<String> mods = group.stream()
                    .map(ResourceInfo::providerModId)
                    .distinct()
                    .sorted()
                    .toList();

            // Unless baseline reporting was requested, groups made up of the loader's own platform
            // providers produce nothing.
            if (!reportPlatformBaselineOverrides
                    && PlatformFrameworks.isPlatformBaseline(
                    snapshot.loader(),
                    mods
            )) {
                continue;
            }

            OverrideHeuristics.Relationship relationship = OverrideHeuristics.classify(
                    snapshot,
                    group.get(0).namespace(),
                    mods
            );
            boolean specializedWorldgen =
                    specializedWorldgenPaths.contains(physicalPath(group.get(0)));
            boolean placeholder = placeholderResource(group.get(0));
            // Anything not classified as COMPETING is expected, and so are competing
            // specialized-worldgen and placeholder paths; expected groups get INFO severity, the
            // rest WARNING.
            boolean expected = relationship != OverrideHeuristics.Relationship.COMPETING
                    || specializedWorldgen
                    || placeholder;

            // For COMPETING groups the specialized-worldgen case is tested before the placeholder
            // case, and the same precedence is repeated in the description, impact and
            // evidence-code switches below, so the four texts always agree.
            String title = switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "Single-provider resource override";
                case RELATED_PROVIDER_FAMILY -> "Related-provider resource override";
                case COMPETING -> specializedWorldgen
                        ? "Worldgen resource override (specialized analysis available)"
                        : placeholder
                        ? "Shared placeholder resource path"
                        : "Competing resource overrides detected";
            };

            String description = switch (relationship) {
                case SINGLE_FOREIGN_OWNER ->
                        "One external provider overrides a resource owned by the target namespace.";
                case RELATED_PROVIDER_FAMILY ->
                        "Multiple related addon/compatibility providers expose the same logical resource path.";
                case COMPETING -> specializedWorldgen
                        ? "This raw resource path is also represented by structured worldgen data. "
                        + "MelvaVo keeps the generic resource copy informational so the "
                        + "specialized worldgen diagnostic is authoritative."
                        : placeholder
                        ? "Multiple mods package the same placeholder/sample resource path. "
                        + "This is packaging debris rather than evidence of a gameplay conflict by itself."
                        : "Multiple loaded resource providers expose the same logical resource path.";
            };

            String impact = switch (relationship) {
                case SINGLE_FOREIGN_OWNER ->
                        "This is a common compatibility/customization pattern; the effective resource is still controlled by provider priority.";
                case RELATED_PROVIDER_FAMILY ->
                        "The providers appear to belong to one addon/compatibility family. Pack ordering still selects the effective resource, but this pattern is commonly intentional.";
                case COMPETING -> specializedWorldgen
                        ? "The same competition is evaluated by the structured worldgen analyzer; "
                        + "counting the raw resource path again would duplicate one underlying issue."
                        : placeholder
                        ? "A shared placeholder namespace/path can be untidy, but it normally does not represent an active game resource conflict."
                        : "Independent non-owner providers may compete for a last-provider-wins resource, so behavior can depend on pack ordering.";
            };

            String evidenceCode = switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "SINGLE_FOREIGN_OVERRIDE";
                case RELATED_PROVIDER_FAMILY -> "RELATED_PROVIDER_FAMILY";
                case COMPETING -> specializedWorldgen
                        ? "SPECIALIZED_WORLDGEN_RESOURCE_OVERRIDE"
                        : placeholder
                        ? "PLACEHOLDER_RESOURCE_PATH"
                        : "SAME_RESOURCE_PATH";
            };

            // This choice ignores the relationship: a worldgen or placeholder path gets its own
            // suggestion even for a related-family or single-owner override.
            String suggestion = specializedWorldgen
                    ? "Use the specialized worldgen diagnostic for conflict priority and target review."
                    : placeholder
                    ? "Review only if a mod actually references this placeholder namespace/path at runtime."
                    : expected
                    ? "Review only if the override is unexpected or the effective provider differs from the modpack's intent."
                    : "Inspect provider priority and verify which competing override should win.";

            // The id derives only from the logical key through DiagnosticIds.stableToken, so one
            // key maps to one override id per run.
            result.add(
                    new Diagnostic(
                            "resource:override:"
                                    + DiagnosticIds.stableToken(entry.getKey()),
                            title,
                            description,
                            expected
                                    ? DiagnosticSeverity.INFO
                                    : DiagnosticSeverity.WARNING,
                            List.of("resource:" + entry.getKey()),
                            mods,
                            impact,
                            List.of(
                                    new Evidence(
                                            evidenceCode,
                                            "Providers share the same logical resource path: "
                                                    + entry.getKey(),
                                            mods
                                    )
                            ),
                            Confidence.of(switch (relationship) {
                                // Confidence worked through: unexpected COMPETING is 0.95,
                                // COMPETING made expected by worldgen or placeholder is 0.85,
                                // related family 0.8, single foreign owner 0.85.
                                case COMPETING -> expected ? 0.85 : 0.95;
                                case RELATED_PROVIDER_FAMILY -> 0.8;
                                case SINGLE_FOREIGN_OWNER -> 0.85;
                            }),
                            List.of(suggestion)
                    )
            );
        }

        // This pass walks the raw list rather than the key groups, so two providers with the same
        // invalid key give two diagnostics carrying the same id.
        for (ResourceInfo resource : snapshot.resources()) {
            if (internalGeneratedResource(resource)) {
                continue;
            }
            // Only resources flagged as JSON that also failed validation continue; non-JSON files
            // and parsed JSON are skipped.
            if (!resource.json() || resource.validJson()) {
                continue;
            }
            boolean localization = localizationJson(resource);
            boolean defaultLocale = localization
                    && "lang/en_us.json".equals(resource.path());
            // Severity example: assets lang/en_us.json gives WARNING, assets lang/de_de.json gives
            // INFO, and a data recipe JSON gives ERROR.
            DiagnosticSeverity severity = localization
                    ? defaultLocale
                    ? DiagnosticSeverity.WARNING
                    : DiagnosticSeverity.INFO
                    : DiagnosticSeverity.ERROR;
            result.add(new Diagnostic(
                    "resource:invalid_json:"
                            + DiagnosticIds.stableToken(resource.logicalKey()),
                    localization
                            ? "Invalid localization JSON"
                            : "Invalid JSON resource",
                    localization
                            ? "A localization JSON file could not be parsed during static resource scanning."
                            : "A JSON resource could not be parsed during static resource scanning.",
                    severity,
                    List.of("resource:" + resource.logicalKey()),
                    List.of(resource.providerModId()),
                    localization
                            ? defaultLocale
                            ? "The default English translation file may be skipped, causing missing or untranslated text, but it should not prevent the game from loading."
                            : "This affects only the corresponding optional locale unless the user selects that language; it is not a gameplay/data-load failure."
                            : "The game may reject or skip this resource during reload depending on how it is consumed.",
                    List.of(new Evidence(
                            "JSON_PARSE_FAILED",
                            resource.logicalKey() + " is not valid JSON.",
                            List.of(resource.logicalKey())
                    )),
                    Confidence.of(0.99),
                    localization
                            ? List.of("Update the providing mod if this locale is used, or report the malformed translation file to the mod author.")
                            : List.of("Inspect the JSON syntax in the providing mod/datapack.")
            ));
        }

        // Identical content is matched by SHA-256 rather than by path, catching one file copied
        // under different keys.
        if (reportEquivalentContent) {
            Map<String, List<ResourceInfo>> byHash = new HashMap<>();
            // Zero-byte files are left out so that empty files, whose content is always identical,
            // are not grouped as duplicates.
            snapshot.resources().stream()
                    .filter(resource -> resource.sizeBytes() > 0)
                    .filter(resource -> !internalGeneratedResource(resource))
                    .forEach(resource -> byHash
                    .computeIfAbsent(
                            resource.sha256(),
                            ignored -> new ArrayList<>()
                    )
                    .add(resource));

            // byHash is a HashMap, so these diagnostics come out in no fixed order, unlike the
            // override pass.
            for (List<ResourceInfo> group : byHash.values()) {
                long distinctPaths = group.stream()
                        .map(ResourceInfo::logicalKey)
                        .distinct()
                        .count();

                // All three conditions must hold. For example, one mod shipping one texture under
                // two paths fails the provider test, and two mods shipping it under one path fail
                // the distinct-key test, that case being left to the override pass.
                if (group.size() > 1
                        && distinctPaths > 1
                        && group.stream()
                        .map(ResourceInfo::providerModId)
                        .distinct()
                        .count() > 1) {
                    List<String> mods = group.stream()
                            .map(ResourceInfo::providerModId)
                            .distinct()
                            .sorted()
                            .toList();

                    // Same baseline rule as in the override pass, applied to this content group's
                    // provider list.
                    if (!reportPlatformBaselineOverrides
                            && PlatformFrameworks.isPlatformBaseline(
                            snapshot.loader(),
                            mods
                    )) {
                        continue;
                    }

                    // The object list is sorted before the cut, so the same twelve keys at most
                    // are reported for a given group on every run.
                    List<String> objects = group.stream()
                            .map(resource -> "resource:"
                                    + resource.logicalKey())
                            .distinct()
                            .sorted()
                            .limit(12)
                            .toList();

                    // The id comes from a prefix of the shared hash, since a content group has no
                    // single logical key.
                    result.add(
                            new Diagnostic(
                                    "resource:duplicate_content:"
                                            + hashPrefix(group.get(0).sha256()),
                                    "Equivalent resource content",
                                    "Different logical resource paths from multiple providers have identical file content.",
                                    DiagnosticSeverity.INFO,
                                    objects,
                                    mods,
                                    "This is often harmless reuse, but can reveal duplicated compatibility assets/data.",
                                    List.of(
                                            new Evidence(
                                                    "IDENTICAL_CONTENT_HASH",
                                                    "Resources share SHA-256 content.",
                                                    objects
                                            )
                                    ),
                                    Confidence.of(0.65),
                                    List.of("Keep duplicated content if intentional; otherwise consider consolidating compatibility resources.")
                            )
                    );
                }
            }
        }
        // The returned list is an unmodifiable copy, so callers cannot alter it.
        return List.copyOf(result);
    }

    /**
     * Excludes resources supplied under the melvavo mod id or coming from a source file name that
     * GeneratedPackLayout recognises as generated; a null resource is treated as ordinary and
     * returns false.
     */
    private static boolean internalGeneratedResource(
            ResourceInfo resource
    ) {
        if (resource == null) {
            return false;
        }
        return "melvavo".equals(resource.providerModId())
                || GeneratedPackLayout
                .isMelvaVoGeneratedSourceName(
                        resource.sourceFileName()
                );
    }

    /**
     * True only for assets-pack files directly or deeper under lang/ that end in .json; this
     * matches the lang rule in mergeAwareResource.
     */
    private static boolean localizationJson(
            ResourceInfo resource
    ) {
        return "assets".equals(resource.packType())
                && resource.path() != null
                && resource.path().startsWith("lang/")
                && resource.path().endsWith(".json");
    }

    /**
     * Builds the packType/namespace/path string compared against worldgen paths. Example: assets,
     * foo, textures/a.png gives "assets/foo/textures/a.png". A null resource gives an empty
     * string, which the worldgen set never holds because blank paths are filtered out.
     */
    private static String physicalPath(
            ResourceInfo resource
    ) {
        if (resource == null) {
            return "";
        }
        return resource.packType()
                + "/"
                + resource.namespace()
                + "/"
                + resource.path();
    }

    /**
     * Matches template namespaces in asset packs only. Example:
     * assets/examplemod/textures/block/x.png is a placeholder, while
     * assets/examplemod/lang/en_us.json is not, because only icon.png and textures/ paths count.
     */
    private static boolean placeholderResource(
            ResourceInfo resource
    ) {
        if (resource == null) {
            return false;
        }
        // Null namespace and path are replaced by empty strings so the equality and prefix tests
        // below cannot throw.
        String namespace = resource.namespace() == null
                ? ""
                : resource.namespace();
        String path = resource.path() == null
                ? ""
                : resource.path();
        return "assets".equals(resource.packType())
                && (
                "modid".equals(namespace)
                        || "examplemod".equals(namespace)
        )
                && (
                "icon.png".equals(path)
                        || path.startsWith("textures/")
        );
    }

    /**
     * Data-pack paths listed here are excluded from override reporting altogether; both singular
     * and plural directory names are listed, so either layout is covered.
     */
    private static boolean packModificationManagedResource(
            ResourceInfo resource
    ) {
        if (resource == null || !"data".equals(resource.packType())) {
            return false;
        }
        // A null path becomes an empty string, which matches none of the prefixes and returns
        // false.
        String path = resource.path() == null ? "" : resource.path();
        return path.startsWith("recipe/")
                || path.startsWith("recipes/")
                || path.startsWith("loot_table/")
                || path.startsWith("loot_tables/")
                || path.startsWith("data_maps/")
                || path.startsWith("worldgen/")
                || path.startsWith("dimension/")
                || path.startsWith("dimension_type/");
    }

    /**
     * Returns whether the resource is normally reduced by a merge strategy
     * rather than selected after an overwrite.
     *
     * @param resource discovered resource
     * @return true for collection-style data/asset resources
     */
    private static boolean mergeAwareResource(
            ResourceInfo resource
    ) {
        // The path is read without a null check, unlike the helpers above.
        String path = resource.path();
        if ("data".equals(resource.packType())) {
            // Tag files under tags/ anywhere in a data pack count as merged, so tag overlaps never
            // produce override diagnostics.
            if (path.startsWith("tags/")) {
                return true;
            }
            if (path.startsWith("data_maps/")) {
                return true;
            }
            // In data packs the only other merged file is the neoforge namespace's global loot
            // modifier list; a file with that path in any other namespace returns false.
            return "neoforge".equals(resource.namespace())
                    && "loot_modifiers/global_loot_modifiers.json"
                    .equals(path);
        }
        // Asset-side merged files are language JSON, atlas definitions and a namespace-root
        // sounds.json; a sounds.json in a subfolder returns false.
        if ("assets".equals(resource.packType())) {
            if (path.startsWith("lang/")
                    && path.endsWith(".json")) {
                return true;
            }
            if (path.startsWith("atlases/")
                    && path.endsWith(".json")) {
                return true;
            }
            return "sounds.json".equals(path);
        }
        // Pack types other than data and assets never count as merge-aware.
        return false;
    }

    private static String hashPrefix(
            String hash
    ) {
        // Null or blank hashes all map to the same "unknown" id suffix.
        if (hash == null || hash.isBlank()) {
            return "unknown";
        }
        // Takes at most the first 12 characters; a shorter hash is used whole, so "abc" stays
        // "abc".
        return hash.substring(0, Math.min(12, hash.length()));
    }
}
