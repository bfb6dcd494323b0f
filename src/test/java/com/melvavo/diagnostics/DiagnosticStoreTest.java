/*
 * Checks that a DiagnosticStore built from three diagnostics sharing one id keeps one of them
 * under the bare id. Each of the others gets a distinct id made of that id, a tilde and a
 * colon-free suffix.
 */
package com.melvavo.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnosticStoreTest {
    @Test
    void collidingIdsGetDistinctStableSuffixes() {
        List<Diagnostic> input = List.of(diagnostic("recipe:duplicate_id:a", "first"),
                diagnostic("recipe:duplicate_id:a", "second"), diagnostic("recipe:duplicate_id:a", "third"));
        List<String> ids = new DiagnosticStore(input).all().stream().map(Diagnostic::id).toList();

        // Three inputs with one shared id must come out as three different ids.
        assertEquals(3, ids.stream().distinct().count());
        assertTrue(ids.contains("recipe:duplicate_id:a"));
        ids.stream().filter(id -> !id.equals("recipe:duplicate_id:a")).forEach(id -> {
            assertTrue(id.startsWith("recipe:duplicate_id:a~"));
            assertFalse(id.substring("recipe:duplicate_id:a~".length()).contains(":"));
        });
        // A second store built from the same list must give equal ids in the same order, which is
        // what makes the suffixes stable.
        assertEquals(ids, new DiagnosticStore(input).all().stream().map(Diagnostic::id).toList());
        // Pins that stableToken gives the titles first and second different tokens.
        assertNotEquals(DiagnosticIds.stableToken("first"), DiagnosticIds.stableToken("second"));
    }

    private static Diagnostic diagnostic(String id, String title) {
        return new Diagnostic(id, title, "", DiagnosticSeverity.WARNING, List.of(), List.of(), "", List.of(),
                Confidence.of(1.0D), List.of());
    }
}
