package com.melvavo.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;

import java.util.List;

import org.junit.jupiter.api.Test;

class InvestigationGroupBuilderTest {

    @Test
    void findingsOnTheSameTargetShareOneGroupAndUnrelatedOnesStayApart() {
        Diagnostic duplicate = diagnostic("recipe:duplicate_id:demo:gear", DiagnosticSeverity.WARNING,
                "recipe:demo:gear", "Remove one of the duplicate recipe files.");
        Diagnostic invalid = diagnostic("recipe:invalid:demo:gear", DiagnosticSeverity.ERROR,
                "demo:gear", "Inspect the recipe JSON.");
        Diagnostic unrelated = diagnostic("tag:empty:demo:rods", DiagnosticSeverity.WARNING,
                "tag:minecraft:item:demo:rods", "Fill or remove the tag.");
        Diagnostic info = diagnostic("recipe:potential_duplicate:1", DiagnosticSeverity.INFO,
                "recipe:demo:gear", "");
        Diagnostic lonelyInfo = diagnostic("recipe:potential_duplicate:2", DiagnosticSeverity.INFO,
                "recipe:demo:other", "");

        List<InvestigationGroup> groups =
                InvestigationGroupBuilder.build(List.of(unrelated, info, duplicate, lonelyInfo, invalid));

        assertEquals(2, groups.size());
        InvestigationGroup gear = groups.get(0);
        assertEquals(List.of(invalid.id(), duplicate.id()), gear.actionableDiagnosticIds());
        assertEquals(invalid.id(), gear.primaryDiagnosticId());
        assertEquals(List.of(info.id()), gear.contextDiagnosticIds());
        assertEquals(List.of("shared affected target demo:gear"), gear.relationshipReasons());
        assertEquals("Inspect the recipe JSON.", gear.actionPlan().firstCheck());
        assertEquals(List.of(unrelated.id()), groups.get(1).actionableDiagnosticIds());
        assertEquals(List.of(), groups.get(1).contextDiagnosticIds());
        assertEquals(groups, InvestigationGroupBuilder.build(List.of(invalid, lonelyInfo, duplicate, info, unrelated)));
    }

    private static Diagnostic diagnostic(String id, DiagnosticSeverity severity, String object, String suggestion) {
        return new Diagnostic(id, id, "test finding", severity, List.of(object), List.of(), "", List.of(),
                Confidence.of(1.0D), suggestion.isEmpty() ? List.of() : List.of(suggestion));
    }
}
