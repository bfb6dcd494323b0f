/*
 * Turns each dependency issue already recorded on the snapshot into exactly one Diagnostic, in the
 * snapshot's order, without consulting the graph argument. The issue type picks the severity,
 * title, impact text and suggestions through exhaustive enum switches, so a new
 * DependencyIssueType needs a case in each of them. Circular issues are handled apart from the
 * rest: their mods come from the deduplicated dependency path, their id is a token of the whole
 * path, and their confidence is 0.95 instead of 1.0. The evidence text adds the expected range and
 * the loaded version of the target mod when those are known.
 */
package com.melvavo.analyzer.dependencies;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.dependency.DependencyIssueType;
import com.melvavo.model.mod.ModInfo;

import java.util.List;

/**
 * Converts the extracted declared-dependency graph facts into user-facing compatibility findings.
 */
public final class DependencyAnalyzer implements Analyzer {

    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        // No filtering or merging happens here, so two issues with the same type, source and
        // target yield two diagnostics that share an id.
        return snapshot.dependencyIssues().stream()
            .map(issue -> toDiagnostic(snapshot, issue))
            .toList();
    }

    private Diagnostic toDiagnostic(ModpackSnapshot snapshot, DependencyIssue issue) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // constant makes this class fail to compile until it gets a case here.
        DiagnosticSeverity severity = switch (issue.type()) {
            case VERSION_MISMATCH, DISCOURAGED_PRESENT -> DiagnosticSeverity.WARNING;
            case MISSING_REQUIRED, INCOMPATIBLE_PRESENT, CIRCULAR_DEPENDENCY -> DiagnosticSeverity.ERROR;
        };

        // Declared metadata issues are reported at full confidence; a detected cycle is scored
        // slightly lower.
        double score = issue.type() == DependencyIssueType.CIRCULAR_DEPENDENCY ? 0.95 : 1.0;
        boolean circular = issue.type() == DependencyIssueType.CIRCULAR_DEPENDENCY;
        // A cycle path such as [a, b, c, a] becomes [a, b, c]; any other issue lists its source
        // and target, or a single mod when both ids are equal.
        List<String> involvedMods = circular
            ? issue.dependencyPath().stream().distinct().toList()
            : uniqueMods(issue.sourceModId(), issue.targetModId());
        List<String> objects = involvedMods.stream().map(id -> "mod:" + id).toList();

        // A cycle has no single source or target, so its id is a token of the joined path, for
        // example of "a->b->a". Other issues get readable ids such as
        // "dependency:missing_required:x:y".
        String diagnosticId = circular
            ? "dependency:circular_dependency:" + DiagnosticIds.stableToken(String.join("->", issue.dependencyPath()))
            : "dependency:" + issue.type().name().toLowerCase()
              + ":" + issue.sourceModId()
              + ":" + issue.targetModId();

        // The evidence references the full dependency path, repeats included, whereas the
        // affected-object list uses the deduplicated mods.
        return new Diagnostic(
            diagnosticId,
            title(issue.type()),
            issue.message(),
            severity,
            objects,
            involvedMods,
            impact(issue.type()),
            List.of(new Evidence(
                "DECLARED_DEPENDENCY",
                evidenceDescription(snapshot, issue),
                issue.dependencyPath().stream().map(id -> "mod:" + id).toList()
            )),
            Confidence.of(score),
            suggestions(issue.type())
        );
    }

    private static String title(DependencyIssueType type) {
        return switch (type) {
            case MISSING_REQUIRED -> "Missing required dependency";
            case INCOMPATIBLE_PRESENT -> "Declared incompatible mod is present";
            case VERSION_MISMATCH -> "Declared dependency version mismatch";
            case CIRCULAR_DEPENDENCY -> "Circular required dependency";
            case DISCOURAGED_PRESENT -> "Discouraged mod combination is present";
        };
    }

    private static String impact(DependencyIssueType type) {
        return switch (type) {
            case MISSING_REQUIRED -> "The source mod may fail to load or work correctly without the required dependency.";
            case INCOMPATIBLE_PRESENT -> "The mod metadata explicitly marks this combination as incompatible.";
            case VERSION_MISMATCH -> "The source mod is already loaded, but its metadata does not include the currently loaded dependency version in the declared compatibility range.";
            case CIRCULAR_DEPENDENCY -> "The required dependency graph contains a cycle and should be reviewed.";
            case DISCOURAGED_PRESENT -> "The mod metadata discourages this combination; behavior may still be valid.";
        };
    }

    private static String evidenceDescription(ModpackSnapshot snapshot, DependencyIssue issue) {
        // A null or blank range adds nothing, so the text never shows an empty "Expected range".
        String expected = issue.expectedVersionRange() == null || issue.expectedVersionRange().isBlank()
            ? ""
            : " Expected range: " + issue.expectedVersionRange() + ".";
        // Takes the first snapshot mod whose id equals the target and appends its version only
        // when that version is non-blank. When the target is not loaded, as with a missing
        // dependency, nothing is appended.
        String loaded = snapshot.mods().stream()
            .filter(mod -> mod.modId().equals(issue.targetModId()))
            .map(ModInfo::version)
            .findFirst()
            .filter(version -> version != null && !version.isBlank())
            .map(version -> " Loaded version: " + version + ".")
            .orElse("");
        // For message "x requires y", range "[1.0,)" and loaded version 1.2 this yields "x
        // requires y. Expected range: [1.0,). Loaded version: 1.2."
        return issue.message() + "." + expected + loaded;
    }

    private static List<String> suggestions(DependencyIssueType type) {
        return switch (type) {
            case MISSING_REQUIRED -> List.of("Install the required dependency or remove the mod that requires it.");
            case INCOMPATIBLE_PRESENT -> List.of("Review the two mods' compatibility notes before keeping both enabled.");
            case VERSION_MISMATCH -> List.of(
                "Review the source mod's supported versions before changing anything; the current session has already loaded the mod.",
                "Update or replace the source mod only if runtime symptoms or the author's compatibility notes confirm a real incompatibility."
            );
            case CIRCULAR_DEPENDENCY -> List.of("Inspect the dependency chain and verify the involved mod metadata/versions.");
            case DISCOURAGED_PRESENT -> List.of("Review the mod authors' compatibility notes and test the combination.");
        };
    }

    /**
     * Keeps a self-referencing issue from listing the same mod twice in the involved mods and
     * objects.
     */
    private static List<String> uniqueMods(String first, String second) {
        if (first.equals(second)) {
            return List.of(first);
        }
        return List.of(first, second);
    }
}
