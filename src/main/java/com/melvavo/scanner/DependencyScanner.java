/*
 * Turns the loaded mods' declared dependencies into dependency issues. Each dependency that
 * applies to the current side is judged by its type string. Required edges between loaded mods are
 * then searched for cycles by a depth-first walk. The visited set, reported-cycle keys and issue
 * list are shared across all start nodes, while the active set and path belong to one walk. Each
 * cycle is rotated to a canonical form, so it is reported once no matter which node it was entered
 * from.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.dependency.DependencyIssueType;
import com.melvavo.platform.PlatformDependency;
import com.melvavo.platform.PlatformMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DependencyScanner implements Scanner<List<DependencyIssue>> {
    @Override
    public List<DependencyIssue> scan(ModpackContext context, ScanContext scanContext) {
        List<PlatformMod> mods = context.platform().loadedMods();
        List<DependencyIssue> issues = new ArrayList<>();
        for (PlatformMod mod : mods) {
            for (PlatformDependency dependency : mod.dependencies()) {
                // Dependencies for the other side are skipped here and also left out of the cycle
                // graph.
                if (!dependency.applicableToCurrentSide()) continue;
                switch (dependency.type()) {
                    // A missing target is reported instead of a version check, so each required
                    // dependency yields at most one issue.
                    case "REQUIRED" -> {
                        if (!dependency.targetLoaded()) {
                            issues.add(new DependencyIssue(DependencyIssueType.MISSING_REQUIRED, mod.modId(), dependency.modId(), dependency.versionRange(), "Required dependency is not loaded", List.of(mod.modId(), dependency.modId())));
                        } else if (!dependency.versionSatisfied()) {
                            issues.add(new DependencyIssue(DependencyIssueType.VERSION_MISMATCH, mod.modId(), dependency.modId(), dependency.versionRange(), "Loaded dependency version does not satisfy the declared range", List.of(mod.modId(), dependency.modId())));
                        }
                    }
                    // An absent optional target is fine; only a loaded target outside the declared
                    // range is reported.
                    case "OPTIONAL" -> {
                        if (dependency.targetLoaded() && !dependency.versionSatisfied()) {
                            issues.add(new DependencyIssue(DependencyIssueType.VERSION_MISMATCH, mod.modId(), dependency.modId(), dependency.versionRange(), "Loaded optional dependency version does not satisfy the declared range", List.of(mod.modId(), dependency.modId())));
                        }
                    }
                    // For incompatible and discouraged entries, a satisfied range means the loaded
                    // target matches the combination being warned about.
                    case "INCOMPATIBLE" -> {
                        if (dependency.targetLoaded() && dependency.versionSatisfied()) {
                            issues.add(new DependencyIssue(DependencyIssueType.INCOMPATIBLE_PRESENT, mod.modId(), dependency.modId(), dependency.versionRange(), "A declared incompatible mod/version combination is loaded", List.of(mod.modId(), dependency.modId())));
                        }
                    }
                    case "DISCOURAGED" -> {
                        if (dependency.targetLoaded() && dependency.versionSatisfied()) {
                            issues.add(new DependencyIssue(DependencyIssueType.DISCOURAGED_PRESENT, mod.modId(), dependency.modId(), dependency.versionRange(), "A discouraged dependency/mod combination is loaded", List.of(mod.modId(), dependency.modId())));
                        }
                    }
                    default -> {
                        // Unknown dependency types are ignored.
                    }
                }
            }
        }
        // Cycle issues come after all per-dependency issues, and the result is unmodifiable.
        issues.addAll(findRequiredDependencyCycles(mods));
        return List.copyOf(issues);
    }

    private static List<DependencyIssue> findRequiredDependencyCycles(List<PlatformMod> mods) {
        Map<String, List<String>> graph = new HashMap<>();
        Set<String> loaded = new HashSet<>();
        for (PlatformMod mod : mods) loaded.add(mod.modId());

        for (PlatformMod mod : mods) {
            List<String> edges = mod.dependencies().stream()
                    .filter(PlatformDependency::applicableToCurrentSide)
                    .filter(dep -> "REQUIRED".equals(dep.type()))
                    .filter(dep -> loaded.contains(dep.modId()))
                    .map(PlatformDependency::modId)
                    .toList();
            // If two mods share an id, the later one's edges replace the earlier one's.
            graph.put(mod.modId(), edges);
        }

        List<DependencyIssue> issues = new ArrayList<>();
        Set<String> globallyVisited = new HashSet<>();
        Set<String> reportedCycles = new HashSet<>();
        // HashMap order decides where walks start; canonicalCycle keeps the reported node order
        // independent of it.
        for (String start : graph.keySet()) {
            detectCycle(start, graph, globallyVisited, new HashSet<>(), new ArrayDeque<>(), reportedCycles, issues);
        }
        return issues;
    }

    private static void detectCycle(
            String current,
            Map<String, List<String>> graph,
            Set<String> globallyVisited,
            Set<String> active,
            Deque<String> path,
            Set<String> reportedCycles,
            List<DependencyIssue> issues) {
        // Reaching a node still on the current path closes a cycle. The path from that node's
        // position, plus the node again, forms the closed cycle; for example, path [a,b,c] with
        // current b gives [b,c,b].
        if (active.contains(current)) {
            List<String> cycle = new ArrayList<>();
            boolean collect = false;
            for (String node : path) {
                if (node.equals(current)) collect = true;
                if (collect) cycle.add(node);
            }
            cycle.add(current);
            List<String> canonicalCycle = canonicalCycle(cycle);
            String key = String.join("->", canonicalCycle);
            // The joined canonical form is the key, so the same cycle found from another start is
            // added once.
            if (reportedCycles.add(key)) {
                String source = canonicalCycle.get(0);
                // A self-dependency canonicalizes to [a,a], so source and target are the same;
                // otherwise the target is the node after the source.
                String target = canonicalCycle.size() > 2 ? canonicalCycle.get(1) : source;
                issues.add(new DependencyIssue(
                        DependencyIssueType.CIRCULAR_DEPENDENCY,
                        source,
                        target,
                        null,
                        "Circular required dependency chain detected",
                        canonicalCycle));
            }
            return;
        }
        // Nodes finished by an earlier walk are not expanded again, so each node's edges are
        // followed at most once overall.
        if (globallyVisited.contains(current)) return;

        active.add(current);
        path.addLast(current);
        for (String next : graph.getOrDefault(current, List.of())) {
            detectCycle(next, graph, globallyVisited, active, path, reportedCycles, issues);
        }
        // The path and active set are undone on return, so sibling branches see only their own
        // ancestors.
        path.removeLast();
        active.remove(current);
        globallyVisited.add(current);
    }

    private static List<String> canonicalCycle(List<String> closedCycle) {
        if (closedCycle == null || closedCycle.isEmpty()) return List.of();
        List<String> nodes = new ArrayList<>(closedCycle);
        // The repeated closing node is removed before rotating, so a cycle is compared by its
        // distinct members.
        if (nodes.size() > 1 && nodes.get(0).equals(nodes.get(nodes.size() - 1))) {
            nodes.remove(nodes.size() - 1);
        }
        if (nodes.isEmpty()) return List.of();

        // This picks the rotation that sorts first. Each candidate start is compared element by
        // element with the current best, and the first difference decides. For example, [c,a,b]
        // settles on index 1, giving [a,b,c,a].
        int best = 0;
        for (int candidate = 1; candidate < nodes.size(); candidate++) {
            for (int offset = 0; offset < nodes.size(); offset++) {
                String left = nodes.get((candidate + offset) % nodes.size());
                String right = nodes.get((best + offset) % nodes.size());
                int comparison = left.compareTo(right);
                if (comparison < 0) {
                    best = candidate;
                    break;
                }
                if (comparison > 0) break;
            }
        }

        List<String> result = new ArrayList<>(nodes.size() + 1);
        for (int i = 0; i < nodes.size(); i++) {
            result.add(nodes.get((best + i) % nodes.size()));
        }
        // The first node is appended again so the result is closed like its input.
        result.add(result.get(0));
        return List.copyOf(result);
    }
}
