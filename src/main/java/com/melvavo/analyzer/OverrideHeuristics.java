/*
 * Classifies a namespace's providers by whether the namespace owner is among them and how many
 * other ids remain. When that alone is inconclusive, it checks whether the remaining ids form one
 * connected group. That check builds an undirected graph from REQUIRED or OPTIONAL dependency
 * declarations in the snapshot and from a name rule, then walks it breadth-first. All methods are
 * static and keep no state between calls.
 */
package com.melvavo.analyzer;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.platform.PlatformFrameworks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Heuristics deciding whether a colliding set of providers is a single foreign
 * override, a related provider family, or genuinely competing.
 */
public final class OverrideHeuristics {
    private OverrideHeuristics() {}

    public enum Relationship {
        SINGLE_FOREIGN_OWNER,
        RELATED_PROVIDER_FAMILY,
        COMPETING
    }

    public static Relationship classify(ModpackSnapshot snapshot, String namespace, List<String> providers) {
        // Null and blank ids are dropped and duplicates removed; distinct is case-sensitive, so
        // "Foo" and "foo" both survive.
        List<String> unique = providers == null ? List.of()
                : providers.stream().filter(id -> id != null && !id.isBlank()).distinct().sorted().toList();
        // Fewer than two distinct providers is reported as COMPETING, not as an override.
        if (unique.size() < 2) {
            return Relationship.COMPETING;
        }
        String owner = namespace == null ? "" : namespace.trim().toLowerCase(java.util.Locale.ROOT);
        boolean ownerPresent = unique.stream().anyMatch(id -> id.equalsIgnoreCase(owner));
        // A Minecraft framework provider counts as the owner of the `minecraft` namespace.
        if ("minecraft".equals(owner)
                && unique.stream().anyMatch(id -> PlatformFrameworks.isMinecraftFrameworkProvider(snapshot.loader(), id))) {
            ownerPresent = true;
        }
        List<String> foreign = new ArrayList<>();
        for (String provider : unique) {
            // Owner matching ignores case, so namespace "foo" with providers ["bar","Foo"] leaves
            // foreign as ["bar"] and yields SINGLE_FOREIGN_OWNER below.
            if (provider.equalsIgnoreCase(owner)
                    || ("minecraft".equals(owner) && PlatformFrameworks.isMinecraftFrameworkProvider(snapshot.loader(), provider))) {
                continue;
            }
            foreign.add(provider);
        }
        if (ownerPresent && foreign.size() == 1) {
            return Relationship.SINGLE_FOREIGN_OWNER;
        }
        // Reached only when at least two ids all count as the owner, e.g. "foo" and "FOO", or
        // `minecraft` together with framework providers.
        if (ownerPresent && foreign.isEmpty()) {
            return Relationship.RELATED_PROVIDER_FAMILY;
        }
        // Providers form a family when declared dependencies or the family-name
        // rule connect all of them.
        List<String> familyCandidates = ownerPresent ? foreign : unique;
        // With the owner present only the foreign ids must connect; otherwise every distinct id
        // must.
        if (familyCandidates.size() >= 2 && connectedProviderFamily(snapshot, familyCandidates)) {
            return Relationship.RELATED_PROVIDER_FAMILY;
        }
        return Relationship.COMPETING;
    }

    // True when every provider is reachable from the first one through declared
    // or family-name links.
    private static boolean connectedProviderFamily(ModpackSnapshot snapshot, List<String> providers) {
        Set<String> ids = new HashSet<>(providers);
        if (ids.size() < 2) {
            return false;
        }
        // A later mod with the same id replaces an earlier one; ids absent from the snapshot get
        // null here and can link only by name.
        Map<String, ModInfo> modsById = new HashMap<>();
        for (ModInfo mod : snapshot.mods()) {
            modsById.put(mod.modId(), mod);
        }
        Map<String, Set<String>> graph = new HashMap<>();
        for (String id : ids) {
            graph.put(id, new HashSet<>());
        }
        // Sorting makes the pair loop and the start node deterministic.
        List<String> ordered = ids.stream().sorted().toList();
        for (int i = 0; i < ordered.size(); i++) {
            for (int j = i + 1; j < ordered.size(); j++) {
                String first = ordered.get(i);
                String second = ordered.get(j);
                if (declaredRelationship(modsById.get(first), second) || declaredRelationship(modsById.get(second), first)
                        || familyNameRelationship(first, second)) {
                    graph.get(first).add(second);
                    graph.get(second).add(first);
                }
            }
        }
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(ordered.get(0));
        while (!queue.isEmpty()) {
            String current = queue.removeFirst();
            // A node can be queued more than once; this skip keeps the walk finite when links form
            // cycles.
            if (!visited.add(current)) {
                continue;
            }
            queue.addAll(graph.getOrDefault(current, Set.of()));
        }
        return visited.size() == ids.size();
    }

    /**
     * Only REQUIRED and OPTIONAL dependency types count; the caller tests both directions, so one
     * declaration either way is enough.
     */
    private static boolean declaredRelationship(ModInfo source, String targetId) {
        return source != null && targetId != null && source.dependencies().stream()
                .anyMatch(dep -> targetId.equals(dep.modId())
                        && ("REQUIRED".equals(dep.type()) || "OPTIONAL".equals(dep.type())));
    }

    private static boolean familyNameRelationship(String first, String second) {
        String a = compact(first);
        String b = compact(second);
        if (a.equals(b)) {
            return true;
        }
        // Ids whose shorter compact form is under eight characters link only when identical after
        // compaction.
        String shorter = a.length() <= b.length() ? a : b;
        String longer = a.length() <= b.length() ? b : a;
        // Only a suffix of at least four characters that contains a family marker
        // links the two ids.
        if (shorter.length() >= 8 && longer.startsWith(shorter)) {
            // E.g. "stonework" and "stone-work_addon" compact to "stonework" and "stoneworkaddon";
            // the suffix "addon" has five characters and holds a marker, so they link, while
            // "stoneworkx" fails the four-character minimum.
            String suffix = longer.substring(shorter.length());
            if (suffix.length() < 4) {
                return false;
            }
            return FAMILY_SUFFIX_MARKERS.stream().anyMatch(suffix::contains);
        }
        return false;
    }

    /**
     * Matched as substrings anywhere in the suffix, so "tweaks" is already covered by "tweak" and
     * "morecompat" also qualifies.
     */
    private static final List<String> FAMILY_SUFFIX_MARKERS = List.of(
            "compat", "addon", "integration", "patch", "replacement", "replace", "overhaul", "standalone",
            "extension", "support", "bridge", "tweaks", "tweak", "rework");

    /**
     * Lowercases and keeps only letters and digits, so null becomes empty and "My_Mod-2" becomes
     * "mymod2".
     */
    private static String compact(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toLowerCase(java.util.Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
