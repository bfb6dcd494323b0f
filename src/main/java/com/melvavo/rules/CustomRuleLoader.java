/*
 * Reads plain-text rule files from one directory into a CustomRuleSet, first creating the
 * directory and an inactive example file if needed. Only regular files whose names end in
 * '.rules', in any letter case, are read, in file-name order. Reading is capped at 100 files, 1
 * MiB per file and 5,000 accepted rules. Each line that is not blank and does not start with '#'
 * is one command: ignore, prefer, disable or severity. An unreadable file or a bad line becomes a
 * warning in the returned set, and loading goes on with the next one.
 */
package com.melvavo.rules;

import com.melvavo.diagnostics.DiagnosticSeverity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Loads small plain-text rule files from a rules directory. */
public final class CustomRuleLoader {
    private static final int MAX_RULE_FILES = 100;
    private static final int MAX_RULES = 5_000;
    private static final long MAX_RULE_FILE_BYTES = 1024L * 1024L;
    /**
     * The '.disabled' suffix keeps this file out of the '.rules' filter, so the example is never
     * loaded as rules.
     */
    private static final String EXAMPLE_FILE = "_example.rules.disabled";

    public CustomRuleSet load(Path directory) throws IOException {
        Files.createDirectories(directory);
        Set<String> ignored = new LinkedHashSet<>();
        List<String> preferred = new ArrayList<>();
        List<String> disabled = new ArrayList<>();
        Map<String, DiagnosticSeverity> severity = new LinkedHashMap<>();
        List<String> sources = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Counts accepted commands across all files, including duplicates that the ignore set or
        // the prefer list merge away.
        int[] ruleCount = {0};

        // Failing to write the example only adds a warning; loading continues either way.
        try {
            writeExampleIfMissing(directory);
        } catch (IOException exception) {
            warnings.add(EXAMPLE_FILE + ": example could not be created: " + exception.getMessage());
        }
        List<Path> discoveredFiles;
        try (Stream<Path> stream = Files.list(directory)) {
            discoveredFiles = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rules"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
        if (discoveredFiles.size() > MAX_RULE_FILES) {
            warnings.add("Rule file limit reached (" + MAX_RULE_FILES + "). "
                    + (discoveredFiles.size() - MAX_RULE_FILES) + " additional .rules file(s) were ignored.");
        }
        // Files past the first 100 in name order are dropped; the warning above reports how many.
        List<Path> files = discoveredFiles.subList(0, Math.min(MAX_RULE_FILES, discoveredFiles.size()));

        for (Path file : files) {
            // The name is recorded before reading, so a file that is then skipped still appears
            // among the sources.
            sources.add(file.getFileName().toString());
            List<String> lines;
            try {
                lines = readRuleLines(file);
            } catch (IOException | RuntimeException exception) {
                warnings.add(file.getFileName() + ": skipped because it could not be read safely: "
                        + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
                continue;
            }
            for (int i = 0; i < lines.size(); i++) {
                // Checked before each line, so once 5,000 commands are accepted the rest of this
                // file is skipped. The same check runs again at the start of every later file.
                if (ruleCount[0] >= MAX_RULES) {
                    warnings.add("Rule limit reached (" + MAX_RULES + "). Remaining rules were ignored.");
                    break;
                }
                String line = lines.get(i).trim();
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                try {
                    // Each command word must be followed by a space, so a word on its own, or one
                    // followed by a tab, falls through to 'unknown rule command'.
                    if (line.startsWith("ignore ")) {
                        ignored.add(requiredValue(line, "ignore"));
                    } else if (line.startsWith("prefer ")) {
                        String value = requiredValue(line, "prefer");
                        // Preferred objects keep first-seen order without duplicates; disabled
                        // patterns may repeat.
                        if (!preferred.contains(value)) {
                            preferred.add(value);
                        }
                    } else if (line.startsWith("disable ")) {
                        disabled.add(requiredValue(line, "disable"));
                    } else if (line.startsWith("severity ")) {
                        String rest = requiredValue(line, "severity");
                        // The last space splits the pattern from the level. For example, 'severity
                        // worldgen:ore:* info' gives pattern 'worldgen:ore:*' and level INFO after
                        // upper-casing. A value with no space gives -1 and is rejected.
                        int split = rest.lastIndexOf(' ');
                        if (split <= 0 || split == rest.length() - 1) {
                            throw new IllegalArgumentException("expected: severity <diagnostic-pattern> <INFO|WARNING|ERROR|CRITICAL>");
                        }
                        String pattern = rest.substring(0, split).trim();
                        // An unknown level name makes valueOf throw IllegalArgumentException,
                        // which the catch below turns into a warning.
                        DiagnosticSeverity value = DiagnosticSeverity.valueOf(
                                rest.substring(split + 1).trim().toUpperCase(Locale.ROOT));
                        // A repeated pattern replaces the earlier level but keeps its original
                        // position in the map.
                        severity.put(pattern, value);
                    } else {
                        throw new IllegalArgumentException("unknown rule command");
                    }
                    // Reached only when the command was accepted, so bad lines do not count toward
                    // the limit.
                    ruleCount[0]++;
                } catch (RuntimeException exception) {
                    // Warnings carry 1-based line numbers, for example 'a.rules:3 - unknown rule
                    // command'.
                    warnings.add(file.getFileName() + ":" + (i + 1) + " - " + exception.getMessage());
                }
            }
        }
        return new CustomRuleSet(ignored, preferred, disabled, severity, sources, warnings);
    }

    private static List<String> readRuleLines(Path file) throws IOException {
        // The size check rejects large files before they are opened. Reading at most one byte past
        // the limit then catches a file that grew after the check.
        long declared = Files.size(file);
        if (declared > MAX_RULE_FILE_BYTES) {
            throw new IOException("file exceeds 1 MiB");
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] bytes = input.readNBytes(Math.toIntExact(MAX_RULE_FILE_BYTES + 1L));
            if (bytes.length > MAX_RULE_FILE_BYTES) {
                throw new IOException("file exceeds 1 MiB while being read");
            }
            // Invalid UTF-8 bytes are replaced rather than rejected. lines() splits on \n, \r and
            // \r\n.
            return new String(bytes, StandardCharsets.UTF_8).lines().toList();
        }
    }

    private static String requiredValue(String line, String command) {
        // Callers pass only lines that start with the command word plus a space, so the value is
        // whatever follows, trimmed.
        String value = line.substring(command.length()).trim();
        if (value.isBlank()) {
            throw new IllegalArgumentException(command + " requires a value");
        }
        return value;
    }

    private static void writeExampleIfMissing(Path directory) throws IOException {
        Path example = directory.resolve(EXAMPLE_FILE);
        // An existing example, edited or not, is never overwritten.
        if (Files.exists(example)) {
            return;
        }
        Files.writeString(example, """
                # MelvaVo custom rules example by ExampleAuthor. Rename to *.rules to activate.
                # Wildcards (*) are supported in diagnostic patterns and ignored objects.
                #
                # ignore item:modX:item
                # prefer item:minecraft:copper_ingot
                # disable recipe:potential_duplicate:*
                # severity worldgen:possible_ore_overlap:* INFO
                """, StandardCharsets.UTF_8);
    }
}
