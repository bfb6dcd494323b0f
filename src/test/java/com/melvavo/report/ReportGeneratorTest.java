/*
 * Tests ReportGenerator against a temporary game directory whose config is installed before each
 * test. writeAll produces one report generation, a JSON and an HTML file sharing a file name stem,
 * under melvavo/reports. The tests check the content of a generation built from a dependency
 * issue, the retention of generations under MAX_REPORT_HISTORY, and cleanupStaleTemporaryReports,
 * which removes leftover report .tmp files. The write helper fills every other writeAll argument
 * with empty or unavailable values, so only the snapshot, the graph and the diagnostics vary.
 */
package com.melvavo.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvavo.analyzer.dependencies.DependencyAnalyzer;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.graph.Graph;
import com.melvavo.graph.KnowledgeGraphBuilder;
import com.melvavo.index.IndexEngine;
import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.dependency.DependencyIssueType;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.testsupport.TestConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportGeneratorTest {
    @TempDir
    Path game;

    @BeforeEach
    void installConfig() {
        TestConfig.install(game);
    }

    @Test
    void reportWritesJsonAndHtmlOfOneGenerationFromScanData() throws Exception {
        // One mod with one missing required dependency is enough for DependencyAnalyzer to yield a
        // diagnostic whose id must show up in both outputs.
        ModpackSnapshot snapshot = snapshot(
                List.of(new ModInfo("alpha", "Alpha", "1.0.0", "", "", "alpha.jar", List.of())),
                List.of(new DependencyIssue(DependencyIssueType.MISSING_REQUIRED, "alpha", "missing_lib", "[1.0,)",
                        "Alpha requires missing_lib.", List.of("alpha", "missing_lib"))));
        Graph graph = new KnowledgeGraphBuilder().build(snapshot);
        DiagnosticStore diagnostics = new DiagnosticStore(new DependencyAnalyzer().analyze(snapshot, graph));
        String diagnosticId = diagnostics.all().get(0).id();

        ReportGenerator.ReportPaths paths = write(snapshot, graph, diagnostics);

        Path reports = game.resolve("melvavo/reports");
        // The reports directory holds exactly the two files of this generation and nothing else.
        assertEquals(Set.of(paths.json().getFileName().toString(), paths.html().getFileName().toString()), names(reports));
        // Both files share one stem, which is what ties them into a single generation.
        assertEquals(stem(paths.json()), stem(paths.html()));
        JsonObject json = JsonParser.parseString(Files.readString(paths.json())).getAsJsonObject();
        assertEquals(diagnosticId,
                json.getAsJsonArray("diagnostics").get(0).getAsJsonObject().get("id").getAsString());
        // The single diagnostic forms exactly one investigation group in the JSON.
        assertEquals(1, json.getAsJsonArray("investigationGroups").size());
        assertTrue(Files.readString(paths.html()).contains(diagnosticId));
    }

    @Test
    void retentionKeepsTheNewestGenerationsAndAnUndeletableOldOneDoesNotFailTheReport() throws Exception {
        // Retention is limited to three generations. Two new ones are written below, alongside the
        // three older names created here.
        MelvaVoConfig.MAX_REPORT_HISTORY.set(3);
        Path reports = Files.createDirectories(game.resolve("melvavo/reports"));
        // The -9 generation has only a JSON file, and -10 has both. After the two writes, -9 is
        // gone while -10 remains.
        Files.writeString(reports.resolve("melvavo-report-20000101-000000-9.json"), "{}");
        Files.writeString(reports.resolve("melvavo-report-20000101-000000-10.json"), "{}");
        Files.writeString(reports.resolve("melvavo-report-20000101-000000-10.html"), "");
        // A non-empty directory under a report name cannot be deleted.
        Files.createDirectories(reports.resolve("melvavo-report-19990101-000000.json/locked"));
        // A file without a report name is never counted as a generation and is left in place.
        Files.writeString(reports.resolve("notes.txt"), "not a report");

        ModpackSnapshot empty = snapshot(List.of(), List.of());
        ReportGenerator.ReportPaths first = write(empty, Graph.empty(), DiagnosticStore.empty());
        ReportGenerator.ReportPaths second = write(empty, Graph.empty(), DiagnosticStore.empty());

        assertEquals(Set.of(
                first.json().getFileName().toString(), first.html().getFileName().toString(),
                second.json().getFileName().toString(), second.html().getFileName().toString(),
                "melvavo-report-20000101-000000-10.json", "melvavo-report-20000101-000000-10.html",
                "melvavo-report-19990101-000000.json", "notes.txt"), names(reports));
    }

    @Test
    void startupCleanupRemovesOnlyLeftoverReportTempFilesAndNeverThrows() throws Exception {
        Path reports = Files.createDirectories(game.resolve("melvavo/reports"));
        // Only the file with a report name and a .tmp suffix is expected to go. The finished JSON
        // and the unrelated other.tmp stay.
        Files.writeString(reports.resolve("melvavo-report-20250101-000000.html.tmp"), "<html><bo");
        Files.writeString(reports.resolve("melvavo-report-20250101-000000.json"), "{}");
        Files.writeString(reports.resolve("other.tmp"), "not a report");

        new ReportGenerator().cleanupStaleTemporaryReports(game);

        assertEquals(Set.of("melvavo-report-20250101-000000.json", "other.tmp"), names(reports));
        // The report directory now points outside the game directory, and the second cleanup must
        // still complete without an exception.
        MelvaVoConfig.REPORT_DIRECTORY.set("../outside");
        new ReportGenerator().cleanupStaleTemporaryReports(game);
    }

    private ReportGenerator.ReportPaths write(ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics)
            throws IOException {
        return new ReportGenerator().writeAll(game, snapshot, new IndexEngine().build(snapshot), graph, diagnostics,
                RuntimeState.empty(), RuntimeProfileSummary.empty(), List.of(), VersionImpactReport.unavailable(),
                false, true, 12L, Map.of(), CustomRuleSet.empty(), FixStateReport.empty(), Map.of());
    }

    private static ModpackSnapshot snapshot(List<ModInfo> mods, List<DependencyIssue> dependencyIssues) {
        // Fixed metadata for every snapshot; only the mods and the dependency issues vary between
        // tests.
        return new ModpackSnapshot("2025-01-01T00:00:00Z", "1.21.1", "fabric", "0.16.9", "21", "fingerprint",
                mods, dependencyIssues, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }

    private static Set<String> names(Path directory) throws IOException {
        // The directory stream is closed by try-with-resources; only top-level names are
        // collected.
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    /**
     * Cuts everything from the last dot, so name.json and name.html yield the same stem.
     */
    private static String stem(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.lastIndexOf('.'));
    }
}
