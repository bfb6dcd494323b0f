/*
 * Exports analysis results as report files. Each write method builds ReportData with
 * ReportData.from and takes a fresh stem from nextStem. It then writes each format through
 * publish, which writes a .tmp sibling and moves it over the final name, and finally calls
 * pruneHistory to drop older generations. writeAll builds the data once at the larger of the two
 * detail limits and narrows it for each format with withDetailLimit. cleanupStaleTemporaryReports
 * is separate from this path and deletes any prefixed .tmp file by name alone.
 */
package com.melvavo.report;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.fixes.FixCapability;
import com.melvavo.graph.Graph;
import com.melvavo.index.ModpackIndex;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes HTML/JSON reports into the configured report directory. Every file is written to a {@code .tmp} sibling and
 * then moved into place, so a failed export never leaves a half-written report under its final name. The files of
 * one generation share the stem {@code melvavo-report-<UTC time>[-n]}; only the newest {@code MAX_REPORT_HISTORY}
 * generations are kept.
 */
public final class ReportGenerator {
    private static final String FILE_PREFIX = "melvavo-report-";
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Stems use second precision in UTC, so they do not depend on the local zone, and their time
     * text sorts lexically in time order.
     */
    private static final DateTimeFormatter STEM_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    /**
     * This matches final report names only, not .tmp files. Group 1 is the time text, and group 2
     * is the optional sequence suffix.
     */
    private static final Pattern REPORT_FILE = Pattern.compile("melvavo-report-(\\d{8}-\\d{6})(?:-(\\d+))?\\.(?:json|html)");

    private final JsonReportWriter jsonWriter = new JsonReportWriter();
    private final HtmlReportWriter htmlWriter = new HtmlReportWriter();

    /** Removes report temp files left behind by an interrupted export. Best effort: failures are only logged. */
    public void cleanupStaleTemporaryReports(Path gameDirectory) {
        // Every failure, including a directory that cannot be listed, is logged and swallowed, so
        // this method never throws.
        try {
            Path directory = reportDirectory(gameDirectory);
            // A missing directory has nothing to clean, and this method does not create it.
            if (!Files.isDirectory(directory)) {
                return;
            }
            List<Path> leftovers;
            // The matches are collected first, so the listing stream is closed before any delete
            // runs.
            try (Stream<Path> stream = Files.list(directory)) {
                leftovers = stream.filter(path -> {
                    String name = path.getFileName().toString();
                    return name.startsWith(FILE_PREFIX) && name.endsWith(TEMP_SUFFIX);
                }).toList();
            }
            // Each delete is tried on its own, so one file that cannot be removed does not stop
            // the rest.
            for (Path leftover : leftovers) {
                try {
                    Files.deleteIfExists(leftover);
                } catch (IOException exception) {
                    MelvaVoLog.LOGGER.warn("Could not delete stale temporary report {}", leftover, exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.warn("Could not clean up stale temporary MelvaVo reports", exception);
        }
    }

    public ReportPaths writeAll(
            Path gameDirectory,
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnostics,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            boolean scanSucceeded,
            long scanDurationMs,
            Map<String, Long> stageDurationsMs,
            CustomRuleSet customRules,
            FixStateReport fixState,
            Map<String, FixCapability> capabilities
    ) throws IOException {
        // ReportData is built once at the larger limit, and each format narrows it with
        // withDetailLimit. For example, a JSON limit of 500 and an HTML limit of 200 build at 500
        // and give the HTML writer withDetailLimit(200).
        int jsonLimit = MelvaVoConfig.JSON_DETAIL_LIMIT.get();
        int htmlLimit = MelvaVoConfig.HTML_DETAIL_LIMIT.get();
        ReportData report = ReportData.from(snapshot, index, graph, diagnostics, runtime, runtimeProfile, integrations,
                versionImpact, fromCache, scanSucceeded, scanDurationMs, stageDurationsMs, Math.max(jsonLimit, htmlLimit),
                customRules, fixState);
        Path directory = reportDirectory(gameDirectory);
        // One stem per call, so this run's JSON and HTML form a single generation.
        String stem = nextStem(directory);
        ReportData jsonReport = report.withDetailLimit(jsonLimit);
        Path json = publish(directory.resolve(stem + ".json"),
                temporary -> jsonWriter.write(temporary, jsonReport, MelvaVoConfig.PRETTY_JSON.get()));
        ReportData htmlReport = report.withDetailLimit(htmlLimit);
        Path html = publish(directory.resolve(stem + ".html"),
                temporary -> htmlWriter.write(temporary, htmlReport, htmlLimit, capabilities));
        // Pruning runs only after both files are published. If either publish throws, nothing is
        // pruned, and a JSON file already moved into place stays.
        pruneHistory(directory, stem);
        return new ReportPaths(json, html);
    }

    public Path writeHtml(
            Path gameDirectory,
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnostics,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            boolean scanSucceeded,
            long scanDurationMs,
            Map<String, Long> stageDurationsMs,
            CustomRuleSet customRules,
            FixStateReport fixState,
            Map<String, FixCapability> capabilities
    ) throws IOException {
        // This builds at the HTML limit alone. Because writeHtml and writeJson each pick their own
        // stem, separate calls produce separate generations.
        int htmlLimit = MelvaVoConfig.HTML_DETAIL_LIMIT.get();
        ReportData report = ReportData.from(snapshot, index, graph, diagnostics, runtime, runtimeProfile, integrations,
                versionImpact, fromCache, scanSucceeded, scanDurationMs, stageDurationsMs, htmlLimit, customRules, fixState);
        Path directory = reportDirectory(gameDirectory);
        String stem = nextStem(directory);
        Path html = publish(directory.resolve(stem + ".html"),
                temporary -> htmlWriter.write(temporary, report, htmlLimit, capabilities));
        pruneHistory(directory, stem);
        return html;
    }

    public Path writeJson(
            Path gameDirectory,
            ModpackSnapshot snapshot,
            ModpackIndex index,
            Graph graph,
            DiagnosticStore diagnostics,
            RuntimeState runtime,
            RuntimeProfileSummary runtimeProfile,
            List<IntegrationStatus> integrations,
            VersionImpactReport versionImpact,
            boolean fromCache,
            boolean scanSucceeded,
            long scanDurationMs,
            Map<String, Long> stageDurationsMs,
            CustomRuleSet customRules,
            FixStateReport fixState
    ) throws IOException {
        // No capabilities are needed here, because only the HTML writer takes them.
        int jsonLimit = MelvaVoConfig.JSON_DETAIL_LIMIT.get();
        ReportData report = ReportData.from(snapshot, index, graph, diagnostics, runtime, runtimeProfile, integrations,
                versionImpact, fromCache, scanSucceeded, scanDurationMs, stageDurationsMs, jsonLimit, customRules, fixState);
        Path directory = reportDirectory(gameDirectory);
        String stem = nextStem(directory);
        Path json = publish(directory.resolve(stem + ".json"),
                temporary -> jsonWriter.write(temporary, report, MelvaVoConfig.PRETTY_JSON.get()));
        pruneHistory(directory, stem);
        return json;
    }

    private static Path reportDirectory(Path gameDirectory) {
        // The directory name is read from config on every call, so a changed setting applies to
        // the next export. It is passed to PathSecurity.resolveInsideGame together with the game
        // directory.
        return PathSecurity.resolveInsideGame(gameDirectory, MelvaVoConfig.REPORT_DIRECTORY.get(), "report directory");
    }

    /** A stem no earlier generation uses: the current UTC second, with -2, -3, ... when that second is taken. */
    private static String nextStem(Path directory) throws IOException {
        // The directory is created here, so the stem check and the writes that follow always have
        // it.
        Files.createDirectories(directory);
        String base = FILE_PREFIX + STEM_TIME.format(Instant.now());
        String stem = base;
        // For example, if <base>.json exists the stem becomes <base>-2, then <base>-3. A leftover
        // .tmp also marks a stem as taken. Suffixes start at 2 because pruneHistory gives a bare
        // stem sequence 1.
        for (int suffix = 2; stemTaken(directory, stem); suffix++) {
            stem = base + "-" + suffix;
        }
        return stem;
    }

    private static boolean stemTaken(Path directory, String stem) {
        for (String extension : List.of(".json", ".html")) {
            if (Files.exists(directory.resolve(stem + extension))
                    || Files.exists(directory.resolve(stem + extension + TEMP_SUFFIX))) {
                return true;
            }
        }
        return false;
    }

    private static Path publish(Path target, ReportFileWriter writer) throws IOException {
        // The temporary name is the final name plus .tmp, which is the form stemTaken and
        // cleanupStaleTemporaryReports look for.
        Path temporary = target.resolveSibling(target.getFileName() + TEMP_SUFFIX);
        try {
            writer.write(temporary);
            try {
                // An atomic replace is tried first. If the file system refuses it, a plain
                // replacing move is used instead.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            // On any failure the .tmp file is removed so it does not hold the stem, and the
            // original exception is rethrown.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Preserve the original write failure while cleaning up temporary storage best effort.
            }
            throw exception;
        }
        return target;
    }

    /**
     * Keeps the newest {@code MAX_REPORT_HISTORY} generations (always including {@code currentStem}) and deletes the
     * files of older ones. A file that cannot be deleted is logged and left for a later cleanup.
     */
    private static void pruneHistory(Path directory, String currentStem) {
        // The reversed comparator puts the newest generation first. Time text compares lexically
        // in time order, and within one second the higher sequence comes first.
        TreeMap<GenerationKey, List<Path>> generations = new TreeMap<>(Comparator
                .comparing(GenerationKey::time)
                .thenComparingInt(GenerationKey::sequence)
                .reversed());
        try (Stream<Path> stream = Files.list(directory)) {
            stream.forEach(path -> {
                Matcher matcher = REPORT_FILE.matcher(path.getFileName().toString());
                if (matcher.matches()) {
                    // A name without -n is the first stem of its second, so it gets sequence 1.
                    int sequence = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
                    generations.computeIfAbsent(new GenerationKey(matcher.group(1), sequence), ignored -> new ArrayList<>())
                            .add(path);
                }
            });
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.warn("Could not list MelvaVo report history in {}", directory, exception);
            // If the directory cannot be listed, nothing is deleted.
            return;
        }
        // One slot is kept for the current generation, so keep counts only the others. A
        // configured value below 1 acts as 1. For example, MAX_REPORT_HISTORY 5 keeps the current
        // generation and the four newest others.
        int keep = Math.max(1, MelvaVoConfig.MAX_REPORT_HISTORY.get()) - 1;
        for (List<Path> files : generations.values()) {
            // The current generation is found by its file names and skipped, even if it is not
            // first in the order.
            if (files.stream().anyMatch(file -> file.getFileName().toString().startsWith(currentStem + "."))) {
                continue;
            }
            if (keep > 0) {
                keep--;
                continue;
            }
            // Every file of an expired generation is deleted. A failure is logged, and the
            // remaining files are still tried.
            for (Path file : files) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException exception) {
                    MelvaVoLog.LOGGER.warn("Could not delete old MelvaVo report {}", file, exception);
                }
            }
        }
    }

    /**
     * Lets the write lambdas throw IOException, which the java.util.function interfaces do not
     * allow.
     */
    @FunctionalInterface
    private interface ReportFileWriter {
        void write(Path temporary) throws IOException;
    }

    /**
     * Record equality groups the .json and .html files of one stem under a single key.
     */
    private record GenerationKey(String time, int sequence) {
    }

    public record ReportPaths(Path json, Path html) {
    }
}
