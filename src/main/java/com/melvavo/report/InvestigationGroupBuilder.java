/*
 * Turns a flat list of diagnostics into InvestigationGroup records in several passes. build first
 * splits the findings into actionable and context, sorts both with DIAGNOSTIC_ORDER, and folds
 * actionable runtime findings of one family into units. Each unit then joins the lowest-numbered
 * existing cluster in which every member is related to every finding of the unit, or it starts a
 * new cluster. Clusters get a stable id from their sorted member ids and are put in order, and
 * context findings are attached through shared relation keys. Finally, group turns each cluster
 * into counts, actor lists, shared reasons and an action plan, with relationKeys supplying the
 * keys for every pass.
 */
package com.melvavo.report;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticActorRole;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.GraphIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Clusters actionable findings into investigation groups. A finding shares a group only with findings it is itself
 * related to: the same subject, the same affected target (compared through its logical object id) or the same
 * runtime semantic family, and never with findings whose root-cause mods are disjoint from its own; informational
 * and historical findings never start a group and are attached as context to the first group they share a target
 * with. Grouping is a view: no diagnostic is dropped or changed.
 */
final class InvestigationGroupBuilder {
    /**
     * This caps only the listed targets. The total target count still includes targets past the
     * cap, and going past it sets sampled.
     */
    private static final int MAX_AFFECTED_TARGETS = 64;
    /**
     * A group lists at most this many shared-key reasons.
     */
    private static final int MAX_RELATIONSHIP_REASONS = 8;
    /**
     * These are compared against the lowercased subject id. A subject with one of these ids adds
     * no subject key, so placeholder subjects never pull findings together.
     */
    private static final Set<String> PLACEHOLDER_SUBJECTS = Set.of("unknown", "<empty>");
    private static final String VERIFICATION =
            "Scan again (or Verify after a reload) and confirm these findings are no longer reported.";

    /**
     * Findings are ordered by priority ordinal first, with a null priority sorted as INFO. Ties go
     * to the higher severity ordinal, then the larger occurrence count (a missing occurrence
     * counts as 1), then the id. For example, two findings with equal priority and severity and
     * counts 5 and 2 put the count-5 finding first.
     */
    private static final Comparator<Diagnostic> DIAGNOSTIC_ORDER = Comparator
            .<Diagnostic>comparingInt(d -> d.priority() == null
                    ? DiagnosticPriority.INFO.ordinal() : d.priority().ordinal())
            .thenComparing(Comparator.<Diagnostic>comparingInt(d -> d.severity().ordinal()).reversed())
            .thenComparing(Comparator.<Diagnostic>comparingInt(d -> d.occurrence() == null ? 1 : d.occurrence().count())
                    .reversed())
            .thenComparing(Diagnostic::id);

    private InvestigationGroupBuilder() {
    }

    static List<InvestigationGroup> build(List<Diagnostic> diagnostics) {
        // Null or empty input gives an empty list, and null entries are skipped below.
        if (diagnostics == null || diagnostics.isEmpty()) {
            return List.of();
        }
        List<Diagnostic> actionable = new ArrayList<>();
        List<Diagnostic> context = new ArrayList<>();
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic != null) {
                (isActionable(diagnostic) ? actionable : context).add(diagnostic);
            }
        }
        // Sorting comes first, so the first-fit choices for units and clusters follow
        // DIAGNOSTIC_ORDER rather than input order.
        actionable.sort(DIAGNOSTIC_ORDER);
        context.sort(DIAGNOSTIC_ORDER);

        // Actionable runtime findings of one semantic family form one unit, unless their root causes are disjoint.
        List<List<Diagnostic>> units = new ArrayList<>();
        Map<String, List<List<Diagnostic>>> unitsByFamily = new HashMap<>();
        for (Diagnostic diagnostic : actionable) {
            String family = runtimeFamily(diagnostic);
            // A finding without a family gets a throwaway list, so it always becomes a unit of its
            // own.
            List<List<Diagnostic>> familyUnits = family.isEmpty() ? new ArrayList<>()
                    : unitsByFamily.computeIfAbsent(family, ignored -> new ArrayList<>());
            // This is a first fit within the family. For example, if a unit holds A with root
            // cause x, then B with root cause y starts a second unit, while C with no root causes
            // joins A's unit, because an empty list is never disjoint.
            List<Diagnostic> unit = familyUnits.stream()
                    .filter(candidate -> candidate.stream().noneMatch(member -> disjointRootCauses(member, diagnostic)))
                    .findFirst()
                    .orElse(null);
            if (unit == null) {
                unit = new ArrayList<>();
                familyUnits.add(unit);
                units.add(unit);
            }
            unit.add(diagnostic);
        }
        // A unit joins the first group each of whose findings it is itself related to, never through a chain; the
        // candidates are the groups indexed under one of its keys.
        Map<Diagnostic, Set<String>> keys = new IdentityHashMap<>();
        // Key sets are computed once per actionable finding. The identity map keys them by object,
        // so equal diagnostics still keep separate entries.
        actionable.forEach(diagnostic -> keys.put(diagnostic, relationKeys(diagnostic).keySet()));
        List<List<Diagnostic>> clusterMembers = new ArrayList<>();
        Map<String, Set<Integer>> clustersByKey = new HashMap<>();
        for (List<Diagnostic> unit : units) {
            // Only clusters that share a key with the unit's first member are candidates, and they
            // are tried in creation order. Joining requires every existing member to be related to
            // every finding of the unit. For example, if A and B share target t and C shares only
            // u with B, C does not join {A, B}.
            int index = keys.get(unit.get(0)).stream()
                    .flatMap(key -> clustersByKey.getOrDefault(key, Set.of()).stream())
                    .distinct()
                    .sorted()
                    .filter(candidate -> clusterMembers.get(candidate).stream().allMatch(member -> unit.stream()
                            .allMatch(diagnostic -> related(member, diagnostic, keys))))
                    .findFirst()
                    .orElse(clusterMembers.size());
            // An index equal to the current size means no candidate was accepted, so a new cluster
            // is appended at that index.
            if (index == clusterMembers.size()) {
                clusterMembers.add(new ArrayList<>());
            }
            clusterMembers.get(index).addAll(unit);
            // Every finding's keys are indexed under this cluster, so later units can find it as a
            // candidate.
            unit.forEach(diagnostic -> keys.get(diagnostic)
                    .forEach(key -> clustersByKey.computeIfAbsent(key, ignored -> new HashSet<>()).add(index)));
        }
        List<Cluster> clusters = new ArrayList<>();
        for (List<Diagnostic> members : clusterMembers) {
            members.sort(DIAGNOSTIC_ORDER);
            List<String> sortedIds = members.stream().map(Diagnostic::id).sorted().toList();
            // The id hashes the sorted member ids joined by newlines. The same member set
            // therefore always gets the same id, whatever order the members are in.
            clusters.add(new Cluster("investigation-" + DiagnosticIds.stableToken(String.join("\n", sortedIds)),
                    members, new ArrayList<>()));
        }
        // Groups are ordered by the priority of their first member after sorting, then by size
        // with larger groups first, then by id.
        clusters.sort(Comparator
                .<Cluster>comparingInt(cluster -> cluster.members().get(0).priority().ordinal())
                .thenComparing(Comparator.<Cluster>comparingInt(cluster -> cluster.members().size()).reversed())
                .thenComparing(Cluster::id));

        // Each context finding joins the first group, in output order, that shares one of its keys.
        Map<String, Integer> clusterByKey = new HashMap<>();
        // Groups register in output order and putIfAbsent keeps the earliest one, so each key maps
        // to the lowest group index that holds it.
        for (int i = 0; i < clusters.size(); i++) {
            for (Diagnostic member : clusters.get(i).members()) {
                for (String key : keys.get(member)) {
                    clusterByKey.putIfAbsent(key, i);
                }
            }
        }
        // A context finding joins the group with the smallest index among its keys, without any
        // root-cause check. A context finding that shares no key with any group is attached to no
        // group.
        for (Diagnostic diagnostic : context) {
            relationKeys(diagnostic).keySet().stream()
                    .map(clusterByKey::get)
                    .filter(index -> index != null)
                    .min(Integer::compare)
                    .ifPresent(index -> clusters.get(index).context().add(diagnostic));
        }
        return clusters.stream().map(InvestigationGroupBuilder::group).toList();
    }

    /**
     * members precede context in all, so an index below members.size() marks an actionable finding
     * in the actor loop.
     */
    private static InvestigationGroup group(Cluster cluster) {
        List<Diagnostic> members = cluster.members();
        List<Diagnostic> context = cluster.context();
        List<Diagnostic> all = new ArrayList<>(members);
        all.addAll(context);
        Diagnostic primary = members.get(0);

        // Occurrences and targets are counted from members only. Context findings add to actors,
        // categories and reasons but not to these counts.
        int occurrenceCount = 0;
        int unreturnedTargets = 0;
        boolean sampled = false;
        Map<String, String> targets = new LinkedHashMap<>();
        for (Diagnostic member : members) {
            addTargets(targets, member.objects());
            if (member.occurrence() != null) {
                occurrenceCount += member.occurrence().count();
                addTargets(targets, member.occurrence().affectedTargets());
                if (member.occurrence().affectedTargetCount() != null) {
                    // This adds targets an occurrence knew of but did not return. For example,
                    // affectedTargetCount 40 with 10 returned adds 30, and a count below the
                    // number returned adds 0.
                    unreturnedTargets += Math.max(0,
                            member.occurrence().affectedTargetCount() - member.occurrence().affectedTargetsReturned());
                }
                sampled |= member.occurrence().affectedTargetsSampled();
            }
        }
        // targets is keyed by logical id, so one object named in two forms counts once. For
        // example, 70 distinct targets list 64 and set sampled.
        List<String> affectedTargets = targets.values().stream().limit(MAX_AFFECTED_TARGETS).toList();
        sampled |= targets.size() > MAX_AFFECTED_TARGETS;

        LinkedHashSet<String> rootCauseActors = new LinkedHashSet<>();
        LinkedHashSet<String> modificationSources = new LinkedHashSet<>();
        LinkedHashSet<String> primaryContextActors = new LinkedHashSet<>();
        LinkedHashSet<String> contextualActors = new LinkedHashSet<>();
        for (int i = 0; i < all.size(); i++) {
            Diagnostic diagnostic = all.get(i);
            boolean actionable = i < members.size();
            // Each mod goes into one bucket, chosen in this order: modification source, then root
            // cause, then primary (these two only for actionable findings), else contextual. The
            // removeAll steps below apply the same order across findings, because one mod can be a
            // root cause in one finding and contextual in another.
            for (DiagnosticActor actor : diagnostic.actors()) {
                if (actor.modId().isBlank()) {
                    continue;
                }
                if (actor.role() == DiagnosticActorRole.MODIFICATION_SOURCE) {
                    modificationSources.add(actor.modId());
                } else if (actionable && actor.rootCause()) {
                    rootCauseActors.add(actor.modId());
                } else if (actionable && actor.primary()) {
                    primaryContextActors.add(actor.modId());
                } else {
                    contextualActors.add(actor.modId());
                }
            }
            // Mods named in CAUSAL_MODIFICATION_SOURCE evidence also count as modification
            // sources, and this includes context findings.
            addNonBlank(modificationSources, evidenceObjects(diagnostic, "CAUSAL_MODIFICATION_SOURCE"));
        }
        primaryContextActors.removeAll(rootCauseActors);
        primaryContextActors.removeAll(modificationSources);
        contextualActors.removeAll(rootCauseActors);
        contextualActors.removeAll(modificationSources);
        contextualActors.removeAll(primaryContextActors);

        LinkedHashSet<String> categories = new LinkedHashSet<>();
        LinkedHashSet<String> causalChains = new LinkedHashSet<>();
        Map<String, Integer> keyCounts = new LinkedHashMap<>();
        Map<String, String> keyReasons = new HashMap<>();
        for (Diagnostic diagnostic : all) {
            categories.add(diagnostic.category());
            addNonBlank(causalChains, evidenceObjects(diagnostic, "CAUSAL_CHAIN"));
            relationKeys(diagnostic).forEach((key, reason) -> {
                keyCounts.merge(key, 1, Integer::sum);
                keyReasons.putIfAbsent(key, reason);
            });
        }
        // relationKeys yields each key at most once per finding, so a count above 1 means two or
        // more findings share the key. Only those keys give reasons, listed in first-seen order.
        List<String> relationshipReasons = keyCounts.entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(entry -> keyReasons.get(entry.getKey()))
                .distinct()
                .limit(MAX_RELATIONSHIP_REASONS)
                .toList();

        // This takes the first non-blank suggestion in member order, which is DIAGNOSTIC_ORDER, so
        // the top finding's advice wins. It is empty when no member has one.
        String firstCheck = members.stream()
                .flatMap(member -> member.suggestions().stream())
                .filter(suggestion -> suggestion != null && !suggestion.isBlank())
                .findFirst()
                .orElse("");
        // Evidence descriptions come only from members, with duplicates dropped and first-seen
        // order kept.
        LinkedHashSet<String> evidence = new LinkedHashSet<>();
        members.forEach(member -> member.evidence().forEach(item -> {
            if (item.description() != null && !item.description().isBlank()) {
                evidence.add(item.description());
            }
        }));
        List<String> contextNotes = new ArrayList<>();
        modificationSources.forEach(source -> contextNotes.add("Pack/script modification source: " + source));
        context.forEach(diagnostic -> contextNotes.add("Context finding " + diagnostic.id() + ": " + diagnostic.title()));

        // The reported target total is the distinct known targets plus those the occurrences
        // counted but did not return.
        return new InvestigationGroup(
                cluster.id(),
                primary.title(),
                primary.priority(),
                primary.id(),
                members.stream().map(Diagnostic::id).toList(),
                context.stream().map(Diagnostic::id).toList(),
                occurrenceCount,
                targets.size() + unreturnedTargets,
                affectedTargets,
                sampled,
                affectedTargets.size(),
                List.copyOf(rootCauseActors),
                List.copyOf(modificationSources),
                List.copyOf(primaryContextActors),
                List.copyOf(contextualActors),
                List.copyOf(categories),
                relationshipReasons,
                List.copyOf(causalChains),
                new InvestigationActionPlan(firstCheck, List.copyOf(evidence), affectedTargets, contextNotes,
                        List.of(VERIFICATION))
        );
    }

    /**
     * The keys a finding can be related through, each with the reason shown when it is shared: its subject, and the
     * logical object id ({@link GraphIds#logicalObjectId}, tag {@code #} dropped) of every object and affected
     * target, so the typed and untyped forms of one object ({@code item:a:b}, {@code a:b}, {@code #a:b},
     * {@code tag:<registry>:a:b}) meet.
     */
    private static Map<String, String> relationKeys(Diagnostic diagnostic) {
        // Keys carry a kind prefix, so a subject and a target with the same text never match.
        // Insertion order (subject, targets, family) sets the order in which reasons first appear.
        Map<String, String> keys = new LinkedHashMap<>();
        if (diagnostic.subject() != null
                && !PLACEHOLDER_SUBJECTS.contains(diagnostic.subject().id().toLowerCase(Locale.ROOT))) {
            // The key is lowercased, but the reason keeps the subject as written.
            String subject = diagnostic.subject().type() + ":" + diagnostic.subject().id();
            keys.put("subject " + subject.toLowerCase(Locale.ROOT), "same subject " + subject);
        }
        List<String> targets = new ArrayList<>(diagnostic.objects());
        if (diagnostic.occurrence() != null) {
            targets.addAll(diagnostic.occurrence().affectedTargets());
        }
        for (String target : targets) {
            if (target == null || target.isBlank()) {
                continue;
            }
            String logical = logicalTarget(target);
            // putIfAbsent keeps the first wording when two forms of one object reduce to the same
            // logical id.
            keys.putIfAbsent("target " + logical, "shared affected target " + logical);
        }
        String family = runtimeFamily(diagnostic);
        if (!family.isEmpty()) {
            keys.put("family " + family, "same runtime semantic family " + family);
        }
        return keys;
    }

    private static String logicalTarget(String target) {
        String logical = GraphIds.logicalObjectId(target.trim()).toLowerCase(Locale.ROOT);
        // The value is lowercased and a leading # is dropped, so a tag written with # shares its
        // key with the plain id.
        return logical.startsWith("#") ? logical.substring(1) : logical;
    }

    /**
     * Returns the first non-blank object of any runtime_group_family evidence. An empty result
     * means the finding takes part in no family grouping.
     */
    private static String runtimeFamily(Diagnostic diagnostic) {
        return evidenceObjects(diagnostic, "runtime_group_family").stream()
                .filter(family -> family != null && !family.isBlank())
                .findFirst()
                .orElse("");
    }

    /** Current (not crash/historical) findings above INFO priority; the same split as the HTML report's views. */
    private static boolean isActionable(Diagnostic diagnostic) {
        // A null category or id is treated as empty. A category of crash or starting with
        // historical, or an id starting with crash:, marks the finding historical, all compared in
        // lowercase.
        String category = diagnostic.category() == null ? "" : diagnostic.category().toLowerCase(Locale.ROOT);
        String id = diagnostic.id() == null ? "" : diagnostic.id().toLowerCase(Locale.ROOT);
        boolean historical = "crash".equals(category) || category.startsWith("historical") || id.startsWith("crash:");
        return !historical && diagnostic.priority() != DiagnosticPriority.INFO;
    }

    /**
     * Collects the objects of every evidence item with exactly this code, in evidence order. No
     * match gives an empty list.
     */
    private static List<String> evidenceObjects(Diagnostic diagnostic, String code) {
        List<String> values = new ArrayList<>();
        for (Evidence evidence : diagnostic.evidence()) {
            if (code.equals(evidence.code())) {
                values.addAll(evidence.objects());
            }
        }
        return values;
    }

    /** Each object once, in the first form it is named in, keyed by its logical object id. */
    private static void addTargets(Map<String, String> targets, List<String> values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                targets.putIfAbsent(logicalTarget(value), value);
            }
        }
    }

    private static void addNonBlank(Set<String> target, List<String> values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                target.add(value);
            }
        }
    }

    /** Two findings are related when they share a key and their root-cause actors are not both known and disjoint. */
    private static boolean related(Diagnostic first, Diagnostic second, Map<Diagnostic, Set<String>> keys) {
        // Both findings must be actionable findings whose keys were stored in build; otherwise
        // keys.get returns null.
        return !disjointRootCauses(first, second) && !Collections.disjoint(keys.get(first), keys.get(second));
    }

    private static boolean disjointRootCauses(Diagnostic first, Diagnostic second) {
        List<String> firstCauses = rootCauses(first);
        List<String> secondCauses = rootCauses(second);
        // Two findings count as disjoint only when both lists are non-empty and have no id in
        // common. For example, [x] and [] are not disjoint, while [x] and [y] are.
        return !firstCauses.isEmpty() && !secondCauses.isEmpty() && Collections.disjoint(firstCauses, secondCauses);
    }

    private static List<String> rootCauses(Diagnostic diagnostic) {
        // Blank ids are dropped, so a finding whose only root-cause id is blank is treated as
        // having no root causes.
        return DiagnosticAttribution.rootCauseActorIds(diagnostic).stream().filter(id -> !id.isBlank()).toList();
    }

    /**
     * The member and context lists are mutable. context is filled only after the clusters have
     * been sorted.
     */
    private record Cluster(String id, List<Diagnostic> members, List<Diagnostic> context) {
    }
}
