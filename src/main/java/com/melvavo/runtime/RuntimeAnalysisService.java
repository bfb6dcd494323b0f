/*
 * Turns a game directory's log files and recent crash reports into one published runtime state,
 * combined with live performance figures from a tick tracker. refresh reads the tail of
 * logs/latest.log and, when it looks current, logs/debug.log; it parses WARN and ERROR lines into
 * categorised events, folds stack-trace lines into the event above them, collapses copies seen in
 * both files, and keeps the newest events up to a limit. It then reads the head of recent
 * crash-report text files to pull out an exception type, a summary, likely mods and a confidence.
 * The result goes into a volatile field. latest() copies that field with a fresh performance
 * snapshot on each call, so performance stays live between refreshes while events and crashes
 * change only on refresh, reset or restore.
 */
package com.melvavo.runtime;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.platform.PlatformFrameworks;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class RuntimeAnalysisService {

    /**
     * Group 1 is a dotted Java-style name ending in Exception or Error; group 2 is the optional
     * text after a colon. parseCrash uses find on it, so the first such name anywhere in the text
     * wins, and suspectedModsSection uses matches on a whole trimmed line.
     */
    private static final Pattern EXCEPTION_PATTERN = Pattern.compile(
            "([a-zA-Z_$][\\w$]*(?:\\.[a-zA-Z_$][\\w$]*)*(?:Exception|Error))(?:\\s*:\\s*(.*))?"
    );
    /**
     * Finds a bracket holding a slash followed by the level, such as a thread/WARN tag, anywhere
     * in the line. Group 1 is the level word and matching ignores case, so parseLogLine compares
     * it with equalsIgnoreCase.
     */
    private static final Pattern LOG_LEVEL_PATTERN = Pattern.compile(
            "\\[[^\\]]+/(ERROR|WARN|WARNING)\\]",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Removes only the first bracketed group, which for log lines is the timestamp. Two messages
     * that differ only in that timestamp then give the same deduplication key.
     */
    private static final Pattern LEADING_TIMESTAMP_PATTERN = Pattern.compile("^\\[[^\\]]+\\]\\s*");
    /**
     * Strips the timestamp bracket, the thread/level bracket and an optional logger bracket with
     * its colon, leaving the message body for classify. It is anchored at the start, so a line
     * laid out differently is classified whole.
     */
    private static final Pattern LOG_PREFIX_PATTERN = Pattern.compile(
            "^\\[[^\\]]+\\]\\s*\\[[^\\]]+/(?:ERROR|WARN|WARNING)\\]\\s*(?:\\[[^\\]]+\\]:\\s*)?",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches an id in namespace:path form followed by "biome!", so the same warning raised for
     * different biomes reduces to one key.
     */
    private static final Pattern MOB_CATEGORY_BIOME_PATTERN = Pattern.compile(
            "for [a-z0-9_.-]+:[a-z0-9_./-]+ biome!",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Each log contributes at most its last 2 MiB (2,097,152 bytes); a larger file sets the
     * tail-truncation flag.
     */
    private static final int LOG_TAIL_BYTES = 2 * 1024 * 1024;
    /**
     * Crash reports are read from the start up to the same 2 MiB cap, since the exception and the
     * suspected-mods section sit near the top.
     */
    private static final int CRASH_READ_BYTES = 2 * 1024 * 1024;

    /**
     * Shared by the record, snapshot and clear methods; each published or returned state takes its
     * own snapshot.
     */
    private final PerformanceTracker performanceTracker = new PerformanceTracker();
    /**
     * Always replaced as a whole immutable record and never changed in place; volatile lets
     * callers on other threads see the newest record without locking.
     */
    private volatile RuntimeState latest = RuntimeState.empty();

    /**
     * Forwards one tick sample to the tracker; the published log and crash state is not touched.
     */
    public void recordPerformance(double tickMillis, RuntimeMetrics runtimeMetrics, int capacity) {
        performanceTracker.record(tickMillis, runtimeMetrics, capacity);
    }

    public PerformanceSummary performance() {
        return performanceTracker.snapshot();
    }

    /**
     * Reads the field once into a local, so every part except performance comes from the same
     * published record even if a refresh swaps it meanwhile.
     */
    public RuntimeState latest() {
        RuntimeState current = latest;
        PerformanceSummary currentPerformance = performanceTracker.snapshot();
        return new RuntimeState(
                current.refreshedAt(),
                current.events(),
                current.crashes(),
                currentPerformance,
                current.window()
        );
    }

    /**
     * Clears the tick history as well as the published events and crashes, unlike clearPerformance
     * or restorePublishedState.
     */
    public void reset() {
        performanceTracker.clear();
        latest = RuntimeState.empty();
    }

    /**
     * Replaces the published runtime state; {@code null} restores the empty state. The live
     * performance tracker is left untouched.
     */
    public void restorePublishedState(RuntimeState state) {
        latest = state == null ? RuntimeState.empty() : state;
    }

    /**
     * Each numeric argument is clamped to at least 1, so a count of 0 or less still keeps one
     * event, looks back one hour and reads one crash report. Logs are scanned before crash
     * reports, and the new state is published only after both scans finish.
     */
    public RuntimeState refresh(
            Path gameDirectory,
            ModpackSnapshot snapshot,
            int maxLogEvents,
            int crashLookbackHours,
            int maxCrashReports,
            boolean filterKnownBenignWarnings
    ) {
        int logLimit = Math.max(1, maxLogEvents);

        ScanLogResult logResult = scanLogs(gameDirectory, snapshot, logLimit, filterKnownBenignWarnings);
        List<CrashFinding> crashes = scanCrashReports(
                gameDirectory,
                snapshot,
                Math.max(1, crashLookbackHours),
                Math.max(1, maxCrashReports)
        );

        // refreshedAt is the ISO-8601 form of the current instant. The performance snapshot stored
        // here is replaced by a fresh one whenever latest() is called.
        latest = new RuntimeState(
                Instant.now().toString(),
                logResult.events(),
                crashes,
                performanceTracker.snapshot(),
                logResult.window()
        );
        // Goes through latest() so the caller gets the same shape a later latest() call would
        // return.
        return latest();
    }

    /**
     * Leaves the published events and crash findings in place.
     */
    public void clearPerformance() {
        performanceTracker.clear();
    }

    /**
     * The list order matters: latest.log is parsed first, so latestSessionFloor is known by the
     * time debug.log is checked. Read or parse failures for one file are swallowed and that file
     * adds nothing.
     */
    private static ScanLogResult scanLogs(Path gameDirectory, ModpackSnapshot snapshot, int limit,
                                          boolean filterKnownBenignWarnings) {
        Path latestLog = gameDirectory.resolve("logs/latest.log");
        Path debugLog = gameDirectory.resolve("logs/debug.log");
        List<Path> candidates = List.of(latestLog, debugLog);

        Map<String, RuntimeEvent> deduplicated = new LinkedHashMap<>();
        boolean logTailTruncated = false;
        boolean anyReadableLog = false;
        // Stays null when latest.log is absent, which turns off the stale debug.log check below.
        FileTime latestModified = Files.isRegularFile(latestLog) ? modified(latestLog) : null;
        // Earliest parsed event time in latest.log, used to tell whether debug.log belongs to the
        // same launch.
        Instant latestSessionFloor = null;

        for (Path log : candidates) {
            if (!Files.isRegularFile(log)) {
                continue;
            }
            // Example: latest.log last modified at 14:30 and debug.log at 14:15 means debug.log is
            // more than 10 minutes older and is skipped; at 14:25 it is still read.
            if (log.equals(debugLog) && latestModified != null
                    && modified(debugLog).toInstant().isBefore(latestModified.toInstant().minus(Duration.ofMinutes(10)))) {
                // A leftover debug file from an older launch is not current-session evidence.
                continue;
            }
            try {
                // The flag comes from the real file size, so it is set even though readTail later
                // returns only the last 2 MiB.
                if (Files.size(log) > LOG_TAIL_BYTES) {
                    logTailTruncated = true;
                }
                String tail = readTail(log, LOG_TAIL_BYTES);
                // Set only after the tail was read without an IOException, so the window reports
                // whether any log was actually usable.
                anyReadableLog = true;
                List<String> lines = tail.lines().toList();

                // Log lines may carry only a clock time. Derive each line's date without assuming
                // the entire captured file belongs to one day.
                List<LocalDate> fallbackDates = inferFallbackDates(log, lines);
                // The file name, not the full path, becomes each event's source.
                List<RuntimeEvent> parsed = parseLogEvents(
                        log.getFileName().toString(),
                        lines,
                        snapshot,
                        filterKnownBenignWarnings,
                        fallbackDates
                );
                // Stays null when no line of latest.log has a parseable timestamp, since
                // earliestEventInstant skips those events; debug.log is then kept without the
                // session check.
                if (log.equals(latestLog)) {
                    latestSessionFloor = earliestEventInstant(parsed);
                } else if (log.equals(debugLog) && latestSessionFloor != null) {
                    // Allows 2 seconds of overlap. Example: latest.log starts at 10:00:05; a
                    // debug.log whose last event is 10:00:04 is kept, and one ending at 10:00:02
                    // is dropped.
                    Instant debugCeiling = latestEventInstant(parsed);
                    if (debugCeiling != null && debugCeiling.isBefore(latestSessionFloor.minusSeconds(2))) {
                        // debug.log ends before the current session in latest.log began, so it
                        // belongs to a previous launch.
                        continue;
                    }
                }

                // Counts are per file, so the n-th copy of a key in one file lines up with the
                // n-th copy in the other.
                Map<String, Integer> occurrenceByKey = new LinkedHashMap<>();
                for (RuntimeEvent event : parsed) {
                    String base = runtimeCrossFileKey(event);
                    // Example: a warning twice in latest.log gives keys k#1 and k#2; the same
                    // warning three times in debug.log finds k#1 and k#2 taken, so only k#3 is
                    // added.
                    int occurrence = occurrenceByKey.merge(base, 1, Integer::sum);
                    // debug.log repeats latest.log. Preserve repeated emissions inside each source
                    // file, but collapse the same occurrence imported from multiple files.
                    deduplicated.putIfAbsent(base + "#" + occurrence, event);
                }
            } catch (IOException ignored) {
            }
        }

        // Events whose timestamp does not parse sort first as Instant.MIN. List.sort is stable, so
        // events with equal instants keep their file and line order.
        List<RuntimeEvent> all = new ArrayList<>(deduplicated.values());
        all.sort(Comparator.comparing(RuntimeAnalysisService::eventInstant));
        int observed = all.size();
        boolean eventLimitTruncated = observed > limit;
        // Keeps the newest events. Example: 250 observed with limit 100 keeps indices 150 to 249,
        // and the window reports retained 100, observed 250 and limit 100.
        List<RuntimeEvent> retained = eventLimitTruncated
                ? all.subList(observed - limit, observed)
                : all;
        // Start and end are taken only from retained events with a non-blank timestamp, and are
        // empty strings when there are none.
        String start = retained.stream()
                .map(RuntimeEvent::timestamp)
                .filter(value -> value != null && !value.isBlank())
                .min(RuntimeAnalysisService::compareIsoTimestamp)
                .orElse("");
        String end = retained.stream()
                .map(RuntimeEvent::timestamp)
                .filter(value -> value != null && !value.isBlank())
                .max(RuntimeAnalysisService::compareIsoTimestamp)
                .orElse("");
        boolean anyTruncated = eventLimitTruncated || logTailTruncated;
        RuntimeWindow window = new RuntimeWindow(
                anyReadableLog,
                start,
                end,
                anyTruncated,
                eventLimitTruncated,
                logTailTruncated,
                retained.size(),
                observed,
                limit
        );
        // subList is a view of the sorted list; the copy gives the result its own unmodifiable
        // list.
        return new ScanLogResult(List.copyOf(retained), window);
    }

    /**
     * Works through the lines one by one. A header line opens an event and closes the previous
     * one, a continuation line extends the open event, and any other line closes it, so stack
     * lines that follow a blank or ordinary line are not attached.
     */
    private static List<RuntimeEvent> parseLogEvents(
            String source,
            List<String> lines,
            ModpackSnapshot snapshot,
            boolean filterKnownBenignWarnings,
            List<LocalDate> fallbackDates
    ) {
        List<RuntimeEvent> parsed = new ArrayList<>();
        RuntimeEvent current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // fallbackDates is built with one entry per line; today's date is used only if the
            // list is shorter than the lines.
            RuntimeEvent next = parseLogLine(
                    source,
                    line,
                    snapshot,
                    filterKnownBenignWarnings,
                    i < fallbackDates.size() ? fallbackDates.get(i) : LocalDate.now()
            );
            if (next != null) {
                if (current != null) {
                    parsed.add(current);
                }
                current = next;
                continue;
            }

            // A line that parseLogLine rejects, including a known benign warning or an INFO line,
            // also ends the open event unless it looks like a stack continuation.
            if (current != null && isRuntimeContinuation(line)) {
                // A JVM `Caused by:` line is evidence for the outer exception. Without this merge a
                // secondary duplicate could become a misleading standalone finding.
                current = appendContinuation(current, line, snapshot);
            } else {
                if (current != null) {
                    parsed.add(current);
                    current = null;
                }
            }
        }
        // Flushes the event still open when the last line is reached.
        if (current != null) {
            parsed.add(current);
        }
        return List.copyOf(parsed);
    }

    /**
     * Builds a new event because events are records. The mod list keeps the event's own mods first
     * and adds mods named on the continuation line in order, without duplicates.
     */
    private static RuntimeEvent appendContinuation(RuntimeEvent event, String line, ModpackSnapshot snapshot) {
        String message = event.message() + "\n" + line;
        LinkedHashSet<String> mods = new LinkedHashSet<>(event.likelyMods());
        mods.addAll(inferMods(line, snapshot));
        return new RuntimeEvent(
                event.timestamp(),
                event.rawTimestamp(),
                event.severity(),
                event.category(),
                event.source(),
                message,
                List.copyOf(mods)
        );
    }

    /**
     * Leading whitespace is ignored, so indented "at" frames count. Accepted forms are frames,
     * "Caused by:", "Suppressed:", "... N more" and a line that is only an exception name with an
     * optional colon message.
     */
    private static boolean isRuntimeContinuation(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        String trimmed = line.stripLeading();
        return trimmed.startsWith("at ")
                || trimmed.startsWith("Caused by:")
                || trimmed.startsWith("Suppressed:")
                || trimmed.matches("\\.\\.\\. \\d+ more")
                || trimmed.matches("[a-zA-Z_$][\\w$]*(?:\\.[a-zA-Z_$][\\w$]*)*(?:Exception|Error)(?:\\s*:.*)?");
    }

    /**
     * The key joins the normalized timestamp, or the raw one when normalization gave nothing, with
     * severity, category and the normalized message. Continuation lines are part of the message,
     * so a warning with a different stack gives a different key.
     */
    private static String runtimeCrossFileKey(RuntimeEvent event) {
        String timestamp = event.timestamp() == null || event.timestamp().isBlank()
                ? event.rawTimestamp()
                : event.timestamp();
        return timestamp + "|" + event.severity() + "|" + event.category() + "|"
                + runtimeDeduplicationKey(event.message());
    }

    /**
     * Events without a parseable time come back as Instant.MIN and are skipped; null means no
     * event had a usable time.
     */
    private static Instant earliestEventInstant(List<RuntimeEvent> events) {
        Instant earliest = null;
        if (events == null) {
            return null;
        }
        for (RuntimeEvent event : events) {
            Instant value = eventInstant(event);
            if (Instant.MIN.equals(value)) {
                continue;
            }
            if (earliest == null || value.isBefore(earliest)) {
                earliest = value;
            }
        }
        return earliest;
    }

    /**
     * Mirrors earliestEventInstant and gives the last usable event time, or null when there is
     * none.
     */
    private static Instant latestEventInstant(List<RuntimeEvent> events) {
        Instant latest = null;
        if (events == null) {
            return null;
        }
        for (RuntimeEvent event : events) {
            Instant value = eventInstant(event);
            if (Instant.MIN.equals(value)) {
                continue;
            }
            if (latest == null || value.isAfter(latest)) {
                latest = value;
            }
        }
        return latest;
    }

    /**
     * Tries an offset date-time first, then a plain instant. Instant.MIN is the shared marker for
     * a missing or unparseable timestamp and sorts before every real instant.
     */
    private static Instant eventInstant(RuntimeEvent event) {
        if (event == null || event.timestamp() == null || event.timestamp().isBlank()) {
            return Instant.MIN;
        }
        try {
            return OffsetDateTime.parse(event.timestamp()).toInstant();
        } catch (RuntimeException ignored) {
            try {
                return Instant.parse(event.timestamp());
            } catch (RuntimeException ignoredAgain) {
                return Instant.MIN;
            }
        }
    }

    /**
     * Compares real instants when both strings parse as offset date-times, so different offsets
     * for the same moment compare equal; otherwise it compares the strings character by character.
     */
    private static int compareIsoTimestamp(String left, String right) {
        try {
            return OffsetDateTime.parse(left).toInstant().compareTo(OffsetDateTime.parse(right).toInstant());
        } catch (RuntimeException ignored) {
            return left.compareTo(right);
        }
    }

    /**
     * Carries the retained events and their window from scanLogs back to refresh.
     */
    private record ScanLogResult(List<RuntimeEvent> events, RuntimeWindow window) {
    }

    /**
     * Returns null for a line that does not start a runtime event: a filtered benign warning or a
     * line with no WARN, WARNING or ERROR tag. The event message keeps the full original line.
     */
    private static RuntimeEvent parseLogLine(String source, String line, ModpackSnapshot snapshot,
                                             boolean filterKnownBenignWarnings, LocalDate fallbackDate) {
        String lower = line.toLowerCase(Locale.ROOT);
        if (filterKnownBenignWarnings) {
            if (isKnownBenignWarning(lower)) {
                return null;
            }
        }

        Matcher levelMatcher = LOG_LEVEL_PATTERN.matcher(line);
        if (!levelMatcher.find()) {
            return null;
        }

        // Any level other than ERROR, meaning WARN or WARNING, becomes WARNING.
        RuntimeEventSeverity severity = "ERROR".equalsIgnoreCase(levelMatcher.group(1))
                ? RuntimeEventSeverity.ERROR
                : RuntimeEventSeverity.WARNING;
        if (severity == RuntimeEventSeverity.WARNING && isInformationalRuntimeWarning(lower)) {
            // Keep the message for context, but do not count it as a warning that needs action.
            severity = RuntimeEventSeverity.INFO;
        }

        // Only the stripped body is classified, so words in the timestamp, thread or logger
        // brackets cannot change the category.
        String semanticBody = LOG_PREFIX_PATTERN.matcher(line).replaceFirst("");
        String category = classify(semanticBody.toLowerCase(Locale.ROOT));
        // The raw timestamp is the first bracket's content and is stored as well, so deduplication
        // still has a value when normalization returns blank.
        String rawTimestamp = extractTimestamp(line);
        String timestamp = RuntimeTimestampNormalizer.normalize(rawTimestamp, fallbackDate);
        return new RuntimeEvent(
                timestamp,
                rawTimestamp,
                severity,
                category,
                source,
                line,
                inferMods(line, snapshot)
        );
    }

    /**
     * Assigns each timestamp-only log line to its day by walking the file backwards, starting from
     * the log file's last modification date. If the next displayed clock time is many hours
     * earlier than the current line's, midnight has passed between them.
     */
    private static List<LocalDate> inferFallbackDates(Path log, List<String> lines) {
        // Uses the system zone, and the mtime comes from modified, which falls back to the epoch
        // when it cannot be read. The copies from nCopies are placeholders; the loop below sets
        // every index.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate date = modified(log).toInstant().atZone(zone).toLocalDate();
        List<LocalDate> result = new ArrayList<>(Collections.nCopies(lines.size(), date));
        LocalTime nextClock = null;

        for (int i = lines.size() - 1; i >= 0; i--) {
            LocalTime currentClock = RuntimeTimestampNormalizer.parseTimeOnly(
                    extractTimestamp(lines.get(i))
            );
            if (currentClock != null) {
                // Duration.between(next, current) is positive only when the earlier line shows a
                // later clock. Example: going backwards from 00:02 to 23:58 gives 23 hours, so the
                // earlier line moves to the previous day; a normal step from 10:01 back to 10:00
                // is negative and changes nothing.
                if (nextClock != null
                        && java.time.Duration.between(nextClock, currentClock).toHours() >= 12) {
                    // Reading forward, a jump from ~23:59 to ~00:00 means the date just increased.
                    // Walking backward, this earlier line therefore uses the previous day.
                    date = date.minusDays(1);
                }
                nextClock = currentClock;
            }
            // A line with no readable clock gets the date currently in effect, which is the date
            // of the nearest later line that had one.
            result.set(i, date);
        }
        return List.copyOf(result);
    }

    /**
     * Blank or null messages map to an empty key, so all such events share that part of the key.
     */
    private static String runtimeDeduplicationKey(String message) {
        if (message == null || message.isBlank()) {
            return "";
        }
        String normalized = LEADING_TIMESTAMP_PATTERN.matcher(message).replaceFirst("");
        // Collapse the biome id so the same warning reported for different biomes deduplicates.
        return MOB_CATEGORY_BIOME_PATTERN.matcher(normalized).replaceAll("for <biome> biome!");
    }

    /**
     * Matches the resource-pack assets URL schema warning that is treated as harmless.
     */
    private static boolean isKnownBenignWarning(String lower) {
        // Takes text already lowercased by parseLogLine, and all four phrases must appear in it.
        return lower.contains("vanillapackresourcesbuilder")
                && lower.contains("assets url")
                && lower.contains("uses unexpected schema")
                && lower.contains("union:");
    }

    /**
     * WARN lines that describe context rather than a user-actionable issue; they are reported with
     * INFO severity.
     */
    private static boolean isInformationalRuntimeWarning(String lower) {
        // Both phrases must appear; parseLogLine then lowers such a WARNING to INFO but keeps the
        // event.
        return lower.contains("jei category with id")
                && lower.contains("already exists in emi");
    }

    /**
     * Startup and session timing records and server lag messages count as performance evidence,
     * whatever level they were logged at.
     */
    private static boolean isPerformanceDegradationSignal(String lower) {
        // classify checks this first, so a timing or lag line is labelled performance even when it
        // also contains words such as server, tick or resource.
        if (lower == null || lower.isBlank()) {
            return false;
        }
        return lower.contains("initial datapack load took")
                || lower.contains("initial data pack load took")
                || (lower.contains("game took") && lower.contains("seconds to start"))
                || lower.contains("total time to load game and open world was")
                || lower.contains("time from main menu to in-game was")
                || (lower.contains("mod '")
                && lower.contains(" took ")
                && lower.contains(" to run a deferred task"))
                || (lower.contains("registering runtime:") && lower.contains("is running and has taken")
                && lower.contains("seconds so far"))
                || lower.contains("can't keep up!")
                || (lower.contains("does not support optimized vertex writing code paths")
                && lower.contains("reduced rendering performance"));
    }

    /**
     * Shader validation failures for missing samplers or uniforms.
     */
    private static boolean isShaderValidationSignal(String lower) {
        if (lower == null || lower.isBlank()) {
            return false;
        }
        // Because && binds tighter than ||, "failed to resolve uniform" is enough on its own,
        // while the sampler and uniform phrases also need "shader ".
        return lower.contains("shader ")
                && (lower.contains("could not find sampler named")
                || lower.contains("could not find uniform named"))
                || lower.contains("failed to resolve uniform");
    }

    /**
     * The checks run in order and the first match wins: specific known phrases come first, then
     * broad keywords. Example: a body containing both "recipe" and "texture" becomes recipe
     * because that check comes earlier; one with only "error" becomes exception.
     */
    private static String classify(String lower) {
        if (isPerformanceDegradationSignal(lower)) {
            return "performance";
        }
        if (isShaderValidationSignal(lower)) {
            return "resource";
        }
        if (lower.contains("no data fixer registered for")) {
            return "general";
        }
        if (lower.contains("not all defined tags for registry")) {
            return "registry";
        }
        if (lower.contains("invalid path in") && lower.contains("pack") && lower.contains("ignoring")) {
            return "resource";
        }
        if (lower.contains("unknown block") && lower.contains("matchblocks") && lower.contains(" in pack ")) {
            return "resource";
        }
        if (lower.contains("declared support for versions")
                && lower.contains("declared main format is")
                && lower.contains("defaulting to")) {
            return "resource";
        }
        if (lower.contains("force disabled") && lower.contains("because it only applies to os:")) {
            return "integration";
        }
        // Needs both an update-check phrase and a network failure phrase, so a plain connection
        // error without update wording is not caught here.
        boolean updateNetworkFailure = (lower.contains("checking for updates")
                || lower.contains("check for updates")
                || lower.contains("update checker")
                || lower.contains("update check"))
                && (lower.contains("sslhandshakeexception")
                || lower.contains("socketexception")
                || lower.contains("connectexception")
                || lower.contains("unknownhostexception")
                || lower.contains("connection reset")
                || lower.contains("connection refused")
                || lower.contains("timed out")
                || lower.contains("network is unreachable")
                || lower.contains("no route to host"));
        boolean remoteVersionFailure = (lower.contains("checking versions")
                || lower.contains("check versions")
                || lower.contains("version check")
                || lower.contains("version checker"))
                && (lower.contains("io exception")
                || lower.contains("online mod data expired")
                || lower.contains("remote version data expired")
                || lower.contains("failed to fetch version")
                || lower.contains("failed to retrieve version"));
        // Inside the parentheses, && binds tighter than ||, so "remote" and "data expired" must
        // both appear for that option to count.
        boolean remoteMetadataFailure = lower.contains("io exception while checking")
                && (lower.contains("online mod data expired")
                || lower.contains("remote") && lower.contains("data expired")
                || lower.contains("failed to fetch")
                || lower.contains("failed to retrieve"));
        if (updateNetworkFailure || remoteVersionFailure || remoteMetadataFailure) {
            // Failed remote update or version checks are not modpack compatibility problems.
            return "integration";
        }

        if (lower.contains("@redirect conflict") && lower.contains("already redirected by")) {
            return "integration";
        }

        if (lower.contains("method overwrite conflict for")
                && lower.contains("previously written by")
                && lower.contains("skipping method")) {
            return "integration";
        }

        if (lower.contains("configuration file") && lower.contains("is not correct") && lower.contains("correcting")) {
            return "integration";
        }

        if (lower.contains("contains invalid entries in its mod json")) {
            return "integration";
        }

        if (lower.contains(" for plugin ")
                && lower.contains("is using a deprecated annotation")) {
            return "integration";
        }

        if (lower.contains("reference map") && lower.contains("could not be read")) {
            return "integration";
        }

        if ((lower.contains("limits mip level from") && lower.contains("texture"))
                || lower.contains("dropping miplevel from")) {
            return "resource";
        }

        if (lower.contains("animation file with improper file name format") && lower.contains(".animation.json")) {
            return "resource";
        }

        if (lower.contains("skipped language file:")) {
            return "resource";
        }

        if (lower.contains("dynamic item models skipped")) {
            return "resource";
        }

        if (lower.contains("error loading class:") && lower.contains("classnotfoundexception")) {
            return "integration";
        }

        if (lower.contains("@mixin target") && lower.contains("was not found") && lower.contains("from mod")) {
            return "integration";
        }

        if (lower.contains("force-disabling mixin") && lower.contains("as rule")) {
            return "integration";
        }

        if (lower.contains("cancelled mixin")) {
            return "integration";
        }

        if (lower.contains("could not locate") && lower.contains("keybindings") && lower.contains("may not work")) {
            return "integration";
        }

        // Accepts both the ASCII apostrophe and the typographic right single quote in this
        // message.
        if (lower.contains("isn't compatible with loader's extended semantic version format")
                || lower.contains("isn\u2019t compatible with loader\u2019s extended semantic version format")) {
            return "integration";
        }

        if (lower.contains("plugin for") && lower.contains("loaded in legacy mode")) {
            return "integration";
        }

        if (lower.contains("applied one or more workarounds to prevent crashes or other issues")) {
            return "integration";
        }

        if (lower.contains("not necessarily an issue") && lower.contains("graphics driver")) {
            return "integration";
        }

        if (lower.contains("might not work well due to") && lower.contains(" bug")) {
            return "integration";
        }

        if (lower.contains("unable to find class") && lower.contains("integration with") && lower.contains(" disabled")) {
            return "integration";
        }

        if (lower.contains("update check")
                && lower.contains("doesn't have an update index")
                && lower.contains("skipping")) {
            return "integration";
        }

        if (lower.contains("exception thrown registering repair recipes")
                || (lower.contains("found a broken recipe") && lower.contains("failed to setrecipe with recipelayoutbuilder"))) {
            return "integration";
        }

        if (lower.contains("failed to register") && lower.contains("config already registered")) {
            return "integration";
        }

        if (lower.contains("static binding violation") && lower.contains("visibility will be upgraded")) {
            return "integration";
        }

        if (lower.contains("group source")
                && lower.contains("missing required non-blank 'id' field")) {
            return "integration";
        }

        if (lower.contains("invalid frame index on sprite")) {
            return "resource";
        }

        if (lower.contains("missing sound for event")
                || ((lower.contains("soundevent") || lower.contains("sound event"))
                && (lower.contains("unable to play") || lower.contains("failed to play")))) {
            return "resource";
        }

        if (lower.contains("missing textures in model")) {
            return "resource";
        }

        if (lower.contains("provides a broken implementation of")
                || (lower.contains("failed to load") && lower.contains("provider from mod:"))) {
            return "integration";
        }

        if (lower.contains("missing data pack ")) {
            return "resource";
        }

        // From here on only single keywords decide, so their order sets precedence when a line
        // contains several.
        if (lower.contains("recipe")) {
            return "recipe";
        }
        if (lower.contains("advancement")) {
            return "advancement";
        }
        if (lower.contains("loot")) {
            return "loot";
        }
        if (lower.contains("worldgen") || lower.contains("biome") || lower.contains("structure")) {
            return "worldgen";
        }
        if (lower.contains("resource") || lower.contains("texture") || lower.contains("model") || lower.contains("datapack")) {
            return "resource";
        }
        if (lower.contains("registry")) {
            return "registry";
        }
        if (lower.contains("server") || lower.contains("tick")) {
            return "server";
        }
        // Last keyword checks before the general fallback; any body still containing "exception"
        // or "error" lands here.
        if (lower.contains("exception") || lower.contains("error")) {
            return "exception";
        }
        return "general";
    }

    /**
     * Needs a leading '[' with the closing bracket between index 2 and 39. Example: "[12:34:56]
     * [main/WARN]" closes at 9 and returns "12:34:56"; a line with no such bracket gives "".
     */
    private static String extractTimestamp(String line) {
        if (line.startsWith("[") && line.length() > 9) {
            int close = line.indexOf(']');
            if (close > 1 && close < 40) {
                return line.substring(1, close);
            }
        }
        return "";
    }

    /**
     * Keeps only regular .txt files modified after now minus lookbackHours, newest first, up to
     * limit. A file whose mtime cannot be read reports the epoch and so falls before the cutoff.
     */
    private static List<CrashFinding> scanCrashReports(Path gameDirectory, ModpackSnapshot snapshot,
                                                       int lookbackHours, int limit) {
        Path directory = gameDirectory.resolve("crash-reports");
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        Instant cutoff = Instant.now().minus(Duration.ofHours(lookbackHours));
        List<Path> reports;
        // try-with-resources closes the directory stream; a listing failure gives an empty crash
        // list.
        try (Stream<Path> paths = Files.list(directory)) {
            reports = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".txt"))
                    .filter(path -> modified(path).toInstant().isAfter(cutoff))
                    .sorted(Comparator.comparing(RuntimeAnalysisService::modified).reversed())
                    .limit(limit)
                    .toList();
        } catch (IOException exception) {
            return List.of();
        }

        List<CrashFinding> findings = new ArrayList<>();
        for (Path report : reports) {
            try {
                // The truncation flag comes from the real size, so a report over 2 MiB is still
                // parsed from its first 2 MiB but is marked truncated.
                boolean truncated = Files.size(report) > CRASH_READ_BYTES;
                String text = readHead(report, CRASH_READ_BYTES);
                // An IOException skips only this report; the others are still parsed.
                findings.add(parseCrash(report, text, snapshot, truncated));
            } catch (IOException ignored) {
            }
        }
        return List.copyOf(findings);
    }

    /**
     * Defaults hold when nothing matches. When an exception name is found but has no message, the
     * summary stays the default and the Description line is not consulted.
     */
    private static CrashFinding parseCrash(Path path, String text, ModpackSnapshot snapshot,
                                           boolean truncated) {
        String exceptionType = "Unknown crash";
        String summary = "Crash report detected";
        String relevant = crashRelevantText(text);
        Matcher matcher = EXCEPTION_PATTERN.matcher(relevant);
        if (matcher.find()) {
            exceptionType = matcher.group(1);
            if (matcher.group(2) != null && !matcher.group(2).isBlank()) {
                summary = matcher.group(2).trim();
            }
        } else {
            for (String line : relevant.lines().toList()) {
                if (line.startsWith("Description:")) {
                    summary = line.substring("Description:".length()).trim();
                    break;
                }
            }
        }

        // Mods named in the suspected-mods section come first; confidence is highest when every
        // likely mod was explicitly suspected there.
        String suspectedSection = suspectedModsSection(relevant);
        // The suspected mods go into the set first, so they lead the likely list; mods found
        // elsewhere in the relevant text follow.
        List<String> suspectedMods = inferMods(suspectedSection, snapshot);
        LinkedHashSet<String> likely = new LinkedHashSet<>(suspectedMods);
        likely.addAll(inferMods(relevant, snapshot));
        // The combined list is capped at 12 mods.
        List<String> likelyMods = likely.stream().limit(12).toList();
        boolean allLikelyExplicitlySuspected = !likelyMods.isEmpty()
                && !suspectedMods.isEmpty()
                && suspectedMods.containsAll(likelyMods);
        // Example: suspected [a] and the relevant text also names b gives likely [a, b], not all
        // suspected, so 0.68. Suspected [a] alone gives 0.90, and no mods at all gives 0.45.
        double involvementConfidence = likelyMods.isEmpty()
                ? 0.45
                : allLikelyExplicitlySuspected ? 0.90 : 0.68;
        // Up to the first 8 trimmed "at" frames, taken only from the relevant part before the
        // system details.
        List<String> stackPreview = relevant.lines()
                .map(String::trim)
                .filter(line -> line.startsWith("at "))
                .limit(8)
                .toList();

        // The finding's time is the report file's mtime, and the summary is flattened and cut to
        // 500 characters.
        return new CrashFinding(
                path.getFileName().toString(),
                modified(path).toInstant().toString(),
                exceptionType,
                clip(summary, 500),
                likelyMods,
                involvementConfidence,
                stackPreview,
                truncated
        );
    }

    /**
     * Cuts the crash text before the system details and mod list sections. Those list every
     * installed jar and are not evidence that the crash involves those mods.
     */
    private static String crashRelevantText(String text) {
        // Cuts at the earliest of the three markers, matched case-insensitively; with none present
        // the whole text is kept.
        if (text == null || text.isBlank()) {
            return "";
        }
        int end = text.length();
        String lower = text.toLowerCase(Locale.ROOT);
        for (String marker : List.of("-- system details --", "mod list:", "-- mod details --")) {
            int index = lower.indexOf(marker);
            if (index >= 0) {
                end = Math.min(end, index);
            }
        }
        return text.substring(0, end);
    }

    /**
     * Starts at the first line containing "suspected mod", that header line included, and stops
     * before a stack, exception or "--" section line. Empty when no such header exists.
     */
    private static String suspectedModsSection(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        List<String> lines = text.lines().toList();
        StringBuilder out = new StringBuilder();
        boolean capture = false;
        // The header line counts toward the 12 lines taken.
        int remaining = 12;

        for (String line : lines) {
            String trimmed = line.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (!capture) {
                if (!lower.contains("suspected mod")) {
                    continue;
                }
                capture = true;
            } else if (lower.startsWith("stacktrace:")
                    || lower.startsWith("stack trace:")
                    || trimmed.startsWith("at ")
                    || lower.startsWith("caused by:")
                    || EXCEPTION_PATTERN.matcher(trimmed).matches()
                    || trimmed.startsWith("--")) {
                // Keep reading until a later section or the stack begins.
                break;
            }
            if (!out.isEmpty()) {
                out.append('\n');
            }
            out.append(line);
            if (--remaining <= 0) {
                break;
            }
        }
        return out.toString();
    }

    /**
     * Matches only complete installed mod id tokens, so a bare `sound` does not match inside
     * `soundevent`. Framework mod ids are skipped.
     */
    private static List<String> inferMods(String text, ModpackSnapshot snapshot) {
        if (text == null || text.isBlank() || snapshot == null || snapshot.mods() == null) {
            return List.of();
        }
        String lower = text.toLowerCase(Locale.ROOT);
        Set<String> result = new LinkedHashSet<>();
        for (ModInfo mod : snapshot.mods()) {
            String modId = mod.modId();
            // Empty ids and framework ids are skipped, so they never appear as likely mods.
            if (modId == null || modId.isBlank() || PlatformFrameworks.isFrameworkModId(modId)) {
                continue;
            }
            if (containsToken(lower, modId.toLowerCase(Locale.ROOT))) {
                result.add(modId);
            }
            // Stops once 12 ids are found; the order follows the snapshot's mod list, not where
            // ids appear in the text.
            if (result.size() >= 12) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Token characters are lowercase letters, digits and underscore, so '-', '.', ':' and spaces
     * act as boundaries. Example: "sound" in "soundevent sound" fails at 0 because 'e' follows,
     * then matches at 11 after the space.
     */
    private static boolean containsToken(String text, String token) {
        if (text == null || token == null || token.isBlank()) {
            return false;
        }
        // When the token is longer than the text the loop never runs and the result is false.
        for (int from = 0; from <= text.length() - token.length(); from++) {
            int index = text.indexOf(token, from);
            if (index < 0) {
                return false;
            }
            int end = index + token.length();
            boolean leftBoundary = index == 0 || !isTokenChar(text.charAt(index - 1));
            boolean rightBoundary = end == text.length() || !isTokenChar(text.charAt(end));
            if (leftBoundary && rightBoundary) {
                return true;
            }
            // The loop's increment then starts the next search one character past this match.
            from = index;
        }
        return false;
    }

    private static boolean isTokenChar(char value) {
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9') || value == '_';
    }

    /**
     * The epoch fallback sorts such files as oldest and places them outside any lookback cutoff.
     */
    private static FileTime modified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException exception) {
            return FileTime.fromMillis(0);
        }
    }

    /**
     * The cast is within int range because size is at most maxBytes.
     */
    private static String readTail(Path path, int maxBytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long length = file.length();
            int size = (int) Math.min(length, maxBytes);
            long start = Math.max(0, length - size);
            // Starting mid-file can otherwise turn the tail into a misleading partial first
            // timestamp/message. Align to the next complete line before decoding evidence.
            boolean startsMidLine = false;
            // The byte before the start shows whether the tail begins exactly at a line start.
            if (start > 0) {
                file.seek(start - 1);
                startsMidLine = file.read() != '\n';
            }
            byte[] bytes = new byte[size];
            file.seek(start);
            file.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (!startsMidLine) {
                return text;
            }
            int newline = text.indexOf('\n');
            // A tail with no newline at all is one partial line and gives an empty string.
            // Dropping the first line also removes any UTF-8 character split at the start.
            return newline < 0 ? "" : text.substring(newline + 1);
        }
    }

    /**
     * Reads from offset 0 up to maxBytes; a file shorter than that is read whole.
     */
    private static String readHead(Path path, int maxBytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            int size = (int) Math.min(file.length(), maxBytes);
            byte[] bytes = new byte[size];
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Line breaks become spaces before trimming. Example: a 600-character summary becomes its
     * first 500 characters plus "...", 503 in all.
     */
    private static String clip(String value, int max) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\r', ' ').replace('\n', ' ').trim();
        return normalized.length() <= max ? normalized : normalized.substring(0, max) + "...";
    }
}
