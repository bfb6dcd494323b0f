/*
 * Covers the runtime side. RuntimeAnalysisService.refresh reads logs/latest.log under the game
 * directory into a RuntimeState of events tied to likely mods. RuntimeAnalyzer turns that state
 * into diagnostics, grouping repeats and tagging tag references that point at mods which are not
 * loaded. RuntimeTimestampNormalizer converts log time stamps into ISO offset date-time strings,
 * using a given day when the stamp has no date of its own.
 */
package com.melvavo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.analyzer.runtime.RuntimeAnalyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.model.mod.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeAnalysisServiceTest {
    @TempDir
    Path game;

    @Test
    void latestLogBecomesGroupedRuntimeDiagnostics() throws Exception {
        Files.createDirectories(game.resolve("logs"));
        // The two mixin warnings are identical, and the ERROR line is followed by an exception, a
        // stack frame and a "Caused by" line that carry no time stamp.
        Files.writeString(game.resolve("logs/latest.log"), String.join("\n",
                "[12:00:01] [Server thread/INFO] [minecraft/MinecraftServer]: Starting minecraft server",
                "[12:00:02] [Worker-Main-1/WARN] [frostbite/Frostbite]: Mixin apply failed frostbite.mixins.json:IceMixin",
                "[12:00:03] [Worker-Main-1/WARN] [frostbite/Frostbite]: Mixin apply failed frostbite.mixins.json:IceMixin",
                "[12:00:04] [Server thread/ERROR] [frostbite/Frostbite]: Failed to load recipe frostbite:ice_brick",
                "java.lang.IllegalStateException: Unknown item frostbite:ice_dust",
                "\tat frostbite.recipes.Loader.load(Loader.java:42)",
                "Caused by: java.lang.NullPointerException: item",
                ""));
        ModpackSnapshot snapshot = new ModpackSnapshot("2024-12-08T12:00:00Z", "1.21.1", "fabric", "0.16.9", "21",
                "fp", List.of(new ModInfo("frostbite", "Frostbite", "1.0.0", "", "", "frostbite.jar", List.of())),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of());

        RuntimeState state = new RuntimeAnalysisService().refresh(game, snapshot, 500, 168, 5, true);
        // Four stamped lines give three events, and the unstamped exception lines end up inside
        // the message of the last, ERROR event rather than in events of their own.
        assertEquals(3, state.events().size());
        RuntimeEvent error = state.events().get(2);
        assertTrue(error.message().contains("Caused by: java.lang.NullPointerException"));
        // The frostbite source in the ERROR line is matched to the one mod in the snapshot.
        assertEquals(List.of("frostbite"), error.likelyMods());

        List<Diagnostic> diagnostics = new RuntimeAnalyzer(true, snapshot).analyze(state);
        assertEquals(2, diagnostics.size());
        // The two identical warnings become one diagnostic with an occurrence count of 2 and a
        // runtime:general id, and the recipe failure becomes a runtime:recipe diagnostic.
        Diagnostic repeated = diagnostics.stream().filter(d -> d.occurrence().count() == 2).findFirst().orElseThrow();
        assertTrue(repeated.id().startsWith("runtime:general:"));
        assertTrue(diagnostics.stream().anyMatch(d -> d.id().startsWith("runtime:recipe:")));
        // A second analyzer over the same state must yield the same ids in the same order, so the
        // ids are stable.
        assertEquals(diagnostics.stream().map(Diagnostic::id).toList(),
                new RuntimeAnalyzer(true, snapshot).analyze(state).stream().map(Diagnostic::id).toList());
    }

    @Test
    void missingTagReferencesAreOptionalCompatDataOnlyWhenTheirModsAreNotLoaded() throws Exception {
        ModpackSnapshot snapshot = new ModpackSnapshot("2024-12-08T12:00:00Z", "1.21.1", "fabric", "0.16.9", "21",
                "fp", List.of(new ModInfo("frostbite", "Frostbite", "1.0.0", "", "", "frostbite.jar", List.of())),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        Files.createDirectories(game.resolve("logs"));
        // Only frostbite is in the snapshot. The create reference is expected to get the optional
        // compat evidence, while the minecraft reference is expected not to, although minecraft is
        // not among the snapshot's mods either.
        for (String reference : List.of("create:ice_gear", "minecraft:ember")) {
            // The log is overwritten on each pass, so each refresh sees exactly one tag error.
            Files.writeString(game.resolve("logs/latest.log"), "[12:00:01] [Server thread/ERROR] [minecraft/TagLoader]:"
                    + " Couldn't load tag frostbite:cold as it is missing following references: " + reference + "\n");
            RuntimeState state = new RuntimeAnalysisService().refresh(game, snapshot, 500, 168, 5, true);
            Diagnostic diagnostic = new RuntimeAnalyzer(true, snapshot).analyze(state).get(0);
            assertEquals(reference.startsWith("create:"), diagnostic.evidence().stream()
                    .anyMatch(e -> "OPTIONAL_COMPAT_TAG_REFERENCES".equals(e.code())), reference);
        }
    }

    @Test
    void logStampsBecomeSortableIsoTimestamps() {
        LocalDate day = LocalDate.of(2024, 12, 8);
        String plain = RuntimeTimestampNormalizer.normalize("09:05:07", day);
        String debug = RuntimeTimestampNormalizer.normalize("09:05:07.250", day);
        // The NeoForge-style stamp carries its own date; the plain and debug stamps take the given
        // day.
        String neoForge = RuntimeTimestampNormalizer.normalize("08Dec2024 10:00:00.001", day);
        assertEquals(LocalTime.of(9, 5, 7), OffsetDateTime.parse(plain).toLocalTime());
        assertEquals(LocalTime.of(9, 5, 7, 250_000_000), OffsetDateTime.parse(debug).toLocalTime());
        assertEquals(day, OffsetDateTime.parse(neoForge).toLocalDate());
        // 09:05:07 sorts before 09:05:07.250 on the same day, which sorts before 10:00 on that
        // day, so plain string order follows time order.
        assertTrue(plain.compareTo(debug) < 0 && debug.compareTo(neoForge) < 0);
        // Text that is not a time stamp, or a blank, normalizes to an empty string rather than
        // throwing.
        assertEquals("", RuntimeTimestampNormalizer.normalize("Render thread", day));
        assertEquals("", RuntimeTimestampNormalizer.normalize(" ", day));

        assertEquals(LocalTime.of(23, 59, 59), RuntimeTimestampNormalizer.parseTimeOnly("23:59:59"));
        // parseTimeOnly accepts only the bare time form and returns null for a dated stamp.
        assertNull(RuntimeTimestampNormalizer.parseTimeOnly("08Dec2024 10:00:00.001"));
    }
}
