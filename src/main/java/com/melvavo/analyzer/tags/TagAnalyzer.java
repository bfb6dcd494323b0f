/*
 * Reports three kinds of tag findings from one snapshot: tags with no members, tags naming members
 * that the registry scan did not record, and tags in the same registry that share an identical
 * member set. analyze first indexes scanned registry entries by registry id, then checks each tag
 * for emptiness or unresolved members, and finally runs the equivalence pass over the whole tag
 * list. Each finding becomes one Diagnostic whose evidence and confidence come from a single
 * matched signal passed to the shared EvidenceEngine. Two constructor flags turn the empty-tag and
 * alias checks off, but the unresolved-member check always runs.
 */
package com.melvavo.analyzer.tags;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.EvidenceEngine;
import com.melvavo.graph.Graph;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.tag.TagInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Analyses loaded tags for empty tags,
 * unresolved members and equivalent aliases.
 */
public final class TagAnalyzer implements Analyzer {
    /**
     * Shared by every assessment in both passes, so each signal's fixed weight (0.70, 0.95 or
     * 0.65) goes through the same engine.
     */
    private final EvidenceEngine evidenceEngine = new EvidenceEngine();
    private final boolean reportEmptyTags;
    private final boolean reportEquivalentAliases;

    /**
     * The no-argument form turns on every check.
     */
    public TagAnalyzer() {
        this(true, true);
    }

    public TagAnalyzer(boolean reportEmptyTags, boolean reportEquivalentAliases) {
        this.reportEmptyTags = reportEmptyTags;
        this.reportEquivalentAliases = reportEquivalentAliases;
    }

    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        // Built once before the loop, so each tag's membership test is a map lookup plus a set
        // lookup.
        Map<String, Set<String>> registryObjects = registryObjects(
                snapshot.registryEntries()
        );

        for (TagInfo tag : snapshot.tags()) {
            String object = tagObject(tag);

            // When reportEmptyTags is false, an empty tag falls through instead, but its missing
            // list is then empty, so it is still skipped below.
            if (reportEmptyTags
                    && tag.members().isEmpty()) {
                EvidenceEngine.Assessment assessment =
                        evidenceEngine.assess(List.of(
                                EvidenceEngine.Signal.matched(
                                        "EMPTY_TAG",
                                        "The loaded tag resolves to zero members.",
                                        List.of(object),
                                        0.70
                                )
                        ));

                diagnostics.add(new Diagnostic(
                        "tag:empty:"
                                + safeId(tag.registryId())
                                + ":"
                                + safeId(tag.tagId()),
                        "Empty loaded tag",
                        "The tag exists in the loaded registry view "
                                + "but currently resolves to no members.",
                        DiagnosticSeverity.INFO,
                        List.of(object),
                        List.of(),
                        "Recipes or integrations that require this "
                                + "tag may have no valid candidates, "
                                + "although empty compatibility tags "
                                + "can also be intentional.",
                        assessment.evidence(),
                        assessment.confidence(),
                        List.of(
                                "Inspect datapacks/mod conditions before "
                                        + "treating an empty tag as an error."
                        )
                ));

                // An empty tag has no members to resolve, so the unresolved-member check would
                // find nothing.
                continue;
            }

            Set<String> known = registryObjects.getOrDefault(
                    tag.registryId(),
                    Set.of()
            );

            // Sorting keeps the object list and namespace list in a fixed order however the tag
            // lists its members.
            List<String> missing = tag.members().stream()
                    .filter(member -> !known.contains(member))
                    .sorted()
                    .toList();

            // An empty known set means this registry was not scanned at all, so no member can be
            // judged as missing and the tag is skipped.
            if (known.isEmpty()
                    || missing.isEmpty()) {
                continue;
            }

            List<String> objects =
                    new ArrayList<>();

            // The tag itself comes first, followed by one "registry:<registry>:<member>" entry for
            // each missing member, e.g. tag:minecraft:item:forge:ingots followed by
            // registry:minecraft:item:foo:bar.
            objects.add(object);

            missing.forEach(member ->
                    objects.add(
                            "registry:"
                                    + tag.registryId()
                                    + ":"
                                    + member
                    )
            );

            EvidenceEngine.Assessment assessment =
                    evidenceEngine.assess(List.of(
                            EvidenceEngine.Signal.matched(
                                    "UNRESOLVED_TAG_MEMBER",
                                    missing.size()
                                            + " resolved tag member(s) "
                                            + "were not found in the "
                                            + "corresponding scanned "
                                            + "registry.",
                                    objects,
                                    0.95
                            )
                    ));

            // The id depends only on registry and tag id, so a tag keeps the same id when its set
            // of missing members changes; the mod list holds the distinct namespaces of the
            // missing members.
            diagnostics.add(new Diagnostic(
                    "tag:missing_member:"
                            + safeId(tag.registryId())
                            + ":"
                            + safeId(tag.tagId()),
                    "Tag contains members missing from the "
                            + "registry snapshot",
                    "The tag scanner and registry scanner disagree "
                            + "about one or more resolved members.",
                    DiagnosticSeverity.WARNING,
                    List.copyOf(objects),
                    namespaces(missing),
                    "This can indicate stale/dynamic registry data, "
                            + "a scanner mismatch, or invalid tag "
                            + "references that deserve review.",
                    assessment.evidence(),
                    assessment.confidence(),
                    List.of(
                            "Compare the loaded tag contents with "
                                    + "the corresponding registry "
                                    + "and datapack sources."
                    )
            ));
        }

        // This pass reads every snapshot tag and is not affected by reportEmptyTags or by the
        // unresolved-member results above.
        if (reportEquivalentAliases) {
            diagnostics.addAll(
                    equivalentTags(
                            snapshot.tags()
                    )
            );
        }

        return List.copyOf(diagnostics);
    }

    /**
     * Groups non-empty tags by registry plus member set and emits one INFO diagnostic for each
     * group that holds at least two distinct tag ids.
     */
    private List<Diagnostic> equivalentTags(
            List<TagInfo> tags
    ) {
        Map<String, List<TagInfo>> groups =
                new TreeMap<>();

        for (TagInfo tag : tags) {
            if (tag.members().isEmpty()) {
                continue;
            }

            // Members are de-duplicated and sorted first, so order and repeats do not matter:
            // members [b, a, a] in registry minecraft:item give "minecraft:item::a|b".
            String signature =
                    tag.registryId()
                            + "::"
                            + String.join(
                            "|",
                            new TreeSet<>(tag.members())
                    );

            groups.computeIfAbsent(
                    signature,
                    ignored -> new ArrayList<>()
            ).add(tag);
        }

        List<Diagnostic> result =
                new ArrayList<>();

        // The TreeMap yields groups in signature order, so output order is stable between runs.
        for (List<TagInfo> group : groups.values()) {
            if (group.size() < 2) {
                continue;
            }

            Set<String> ids = new TreeSet<>();

            group.forEach(tag ->
                    ids.add(tag.tagId())
            );

            // A group can have two entries but only one distinct tag id when the same tag appears
            // twice in the list; that is not an alias and is skipped.
            if (ids.size() < 2) {
                continue;
            }

            List<String> objects = group.stream()
                    .map(TagAnalyzer::tagObject)
                    .sorted()
                    .toList();

            EvidenceEngine.Assessment assessment =
                    evidenceEngine.assess(List.of(
                            EvidenceEngine.Signal.matched(
                                    "EQUIVALENT_TAG_MEMBERS",
                                    "These tags resolve to the same "
                                            + "member set: "
                                            + String.join(
                                            ", ",
                                            ids
                                    ),
                                    objects,
                                    0.65
                            )
                    ));

            // The token input is the registry plus the sorted id set's string form, e.g.
            // "minecraft:item|[c:ingots, forge:ingots]", so it does not depend on the order the
            // tags were loaded in.
            result.add(new Diagnostic(
                    "tag:equivalent:"
                            + DiagnosticIds.stableToken(
                            group.get(0).registryId()
                                    + "|"
                                    + ids
                    ),
                    "Equivalent loaded tags",
                    "Multiple tag IDs in the same registry "
                            + "resolve to exactly the same members.",
                    DiagnosticSeverity.INFO,
                    objects,
                    List.of(),
                    "This is often an intentional compatibility "
                            + "alias, but it can also reveal redundant "
                            + "or competing conventions.",
                    assessment.evidence(),
                    assessment.confidence(),
                    List.of(
                            "Keep aliases if they are intentional; "
                                    + "only consolidate them after "
                                    + "checking mod/datapack expectations."
                    )
            ));
        }

        return result;
    }

    /**
     * Maps each registry id to the set of object ids scanned for it, then returns immutable copies
     * of both the sets and the map.
     */
    private static Map<String, Set<String>> registryObjects(
            List<RegistryEntry> entries
    ) {
        Map<String, Set<String>> result =
                new LinkedHashMap<>();

        for (RegistryEntry entry : entries) {
            result.computeIfAbsent(
                    entry.registryId(),
                    ignored -> new LinkedHashSet<>()
            ).add(entry.objectId());
        }

        // Set.copyOf throws NullPointerException on a null element, so a null object id in any
        // entry fails the whole analysis here.
        Map<String, Set<String>> frozen =
                new LinkedHashMap<>();

        result.forEach((key, value) ->
                frozen.put(
                        key,
                        Set.copyOf(value)
                )
        );

        return Map.copyOf(frozen);
    }

    private static String tagObject(TagInfo tag) {
        return "tag:"
                + tag.registryId()
                + ":"
                + tag.tagId();
    }

    private static List<String> namespaces(
            List<String> ids
    ) {
        return ids.stream()
                .map(TagAnalyzer::namespace)
                .filter(id -> !id.isBlank())
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * An id without a colon, or one that starts with a colon, counts as "minecraft"; null gives ""
     * and namespaces drops it as blank.
     */
    private static String namespace(String id) {
        if (id == null) {
            return "";
        }

        int colon = id.indexOf(':');

        return colon > 0
                ? id.substring(0, colon)
                : "minecraft";
    }

    /**
     * Every character outside letters, digits and _ . / : - becomes "_", e.g. "my tag#1" gives
     * "my_tag_1", so diagnostic ids stay in a fixed alphabet.
     */
    private static String safeId(String value) {
        if (value == null) {
            return "unknown";
        }

        return value.replaceAll(
                "[^a-zA-Z0-9_./:-]",
                "_"
        );
    }
}
