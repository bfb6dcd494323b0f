/*
 * Checks how InvestigationGroupBuilder.build turns a flat list of diagnostics into investigation
 * groups. The tests cover findings that share an affected target, including prefixed forms such as
 * recipe:demo:gear and plain demo:gear; INFO findings that attach only as context; runtime family
 * evidence; root-cause actors that keep findings apart; and placeholder subjects that must not
 * join anything. Two helpers build Diagnostic values. One is a full builder that can add a
 * SOURCE_PROVIDER actor, runtime_group_family evidence and a subject. The other is a short builder
 * with one object and an optional suggestion.
 */
package com.melvavo.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticActorRole;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.diagnostics.Evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

        // duplicate, invalid and info all point at demo:gear, once prefixed and once plain.
        // lonelyInfo is INFO on demo:other with no actionable partner. The tag finding shares
        // nothing with the others.
        List<InvestigationGroup> groups =
                InvestigationGroupBuilder.build(List.of(unrelated, info, duplicate, lonelyInfo, invalid));

        // Only two groups come out: the demo:gear group and the tag group. The lone INFO finding
        // forms no group of its own.
        assertEquals(2, groups.size());
        InvestigationGroup gear = groups.get(0);
        // The ERROR finding is ordered before the WARNING finding and becomes the primary, even
        // though the input lists duplicate first.
        assertEquals(List.of(invalid.id(), duplicate.id()), gear.actionableDiagnosticIds());
        assertEquals(invalid.id(), gear.primaryDiagnosticId());
        assertEquals(List.of(info.id()), gear.contextDiagnosticIds());
        assertEquals(List.of("shared affected target demo:gear"), gear.relationshipReasons());
        // The first check of the plan is taken from the primary finding's suggestion, not from the
        // WARNING finding's.
        assertEquals("Inspect the recipe JSON.", gear.actionPlan().firstCheck());
        assertEquals(List.of(unrelated.id()), groups.get(1).actionableDiagnosticIds());
        assertEquals(List.of(), groups.get(1).contextDiagnosticIds());
        // A shuffled input must give an equal result, so both group order and member order are
        // independent of the input order.
        assertEquals(groups, InvestigationGroupBuilder.build(List.of(invalid, lonelyInfo, duplicate, info, unrelated)));
    }

    @Test
    void aFindingJoinsOnlyAGroupItIsItselfRelatedToAndPlaceholderSubjectsAreNoKeys() {
        // The tag finding names both beta:bronze_plate, which it shares with loot, and
        // alpha:bronze_gear, which it shares with recipe. Still, only tag and loot end up
        // together, and recipe stays alone.
        Diagnostic tag = finding("tag:material:bronze", DiagnosticSeverity.ERROR,
                List.of("alpha:bronze_gear", "beta:bronze_plate"), "", "", "");
        Diagnostic loot = finding("loot:override:beta:bronze_plate", DiagnosticSeverity.WARNING,
                List.of("loot:beta:bronze_plate"), "", "", "");
        Diagnostic recipe = finding("recipe:unresolved_input:alpha:bronze_gear", DiagnosticSeverity.WARNING,
                List.of("item:alpha:bronze_gear"), "", "", "");
        // Both runtime findings carry the subject id "unknown" under the same subject type; the
        // expected result keeps them in separate groups.
        Diagnostic first = finding("runtime:optional:1", DiagnosticSeverity.WARNING, List.of("x:one"), "", "",
                "unknown");
        Diagnostic second = finding("runtime:optional:2", DiagnosticSeverity.WARNING, List.of("x:two"), "", "",
                "unknown");

        // Comparing a set of id lists ignores the order of the groups but still checks the order
        // of ids within each group.
        assertEquals(Set.of(List.of(tag.id(), loot.id()), List.of(recipe.id()), List.of(first.id()),
                List.of(second.id())), ids(InvestigationGroupBuilder.build(List.of(recipe, second, loot, first, tag))));
    }

    @Test
    void oneRuntimeFamilyIsOneGroupAndDoesNotFollowAMemberIntoAnotherGroup() {
        // invalid targets alpha:a, and the parse finding for "a" targets recipe:alpha:a. The
        // expected result nevertheless keeps invalid in its own group and all three parse findings
        // together.
        Diagnostic invalid = finding("recipe:invalid:alpha:a", DiagnosticSeverity.ERROR, List.of("alpha:a"), "", "",
                "");
        List<Diagnostic> parses = new ArrayList<>();
        for (String name : List.of("a", "b", "c")) {
            parses.add(finding("runtime:recipe_parse:" + name, DiagnosticSeverity.WARNING,
                    List.of("recipe:alpha:" + name), "alpha", "recipe_parse:alpha", ""));
        }
        List<Diagnostic> all = new ArrayList<>(parses);
        all.add(invalid);

        List<InvestigationGroup> groups = InvestigationGroupBuilder.build(all);

        assertEquals(Set.of(List.of(invalid.id()), parses.stream().map(Diagnostic::id).toList()), ids(groups));
        assertTrue(groups.stream().anyMatch(group -> group.relationshipReasons()
                .contains("same runtime semantic family recipe_parse:alpha")));
    }

    @Test
    void findingsWithDisjointRootCausesStayApartEvenInOneFamily() {
        // Same target and same family data_parse, but different source providers, alpha and
        // epsilon; the test expects two separate groups.
        Diagnostic alpha = finding("runtime:parse:alpha", DiagnosticSeverity.ERROR, List.of("minecraft:story"),
                "alpha", "data_parse", "");
        Diagnostic epsilon = finding("runtime:parse:epsilon", DiagnosticSeverity.ERROR, List.of("minecraft:story"),
                "epsilon", "data_parse", "");

        assertEquals(Set.of(List.of(alpha.id()), List.of(epsilon.id())),
                ids(InvestigationGroupBuilder.build(List.of(alpha, epsilon))));
    }

    @Test
    void eachAffectedObjectIsListedAndCountedOnce() {
        // The five target strings across the two findings name only two objects, bronze_gear and
        // wheel, each written with or without a type prefix.
        Diagnostic gear = finding("recipe:invalid:alpha:bronze_gear", DiagnosticSeverity.ERROR,
                List.of("item:alpha:bronze_gear", "recipe:alpha:bronze_gear", "recipe:alpha:wheel"), "", "", "");
        Diagnostic wheel = finding("recipe:duplicate_id:alpha:wheel", DiagnosticSeverity.WARNING,
                List.of("alpha:wheel", "alpha:bronze_gear"), "", "", "");

        InvestigationGroup group = InvestigationGroupBuilder.build(List.of(gear, wheel)).get(0);

        // Each object is listed once, in one spelling, and the count matches the list.
        assertEquals(List.of("item:alpha:bronze_gear", "recipe:alpha:wheel"), group.affectedTargets());
        assertEquals(2, group.affectedTargetCount());
    }

    /**
     * Reduces groups to their actionable id lists in a set, for order-free comparison of group
     * contents.
     */
    private static Set<List<String>> ids(List<InvestigationGroup> groups) {
        return groups.stream().map(InvestigationGroup::actionableDiagnosticIds).collect(Collectors.toSet());
    }

    /**
     * Each empty string leaves its part out: no actors, no family evidence, or a null subject. A
     * non-empty rootCause becomes a SOURCE_PROVIDER actor, a family becomes runtime_group_family
     * evidence, and a subjectId becomes an optional_integration subject.
     */
    private static Diagnostic finding(String id, DiagnosticSeverity severity, List<String> objects, String rootCause,
                                      String family, String subjectId) {
        List<DiagnosticActor> actors = rootCause.isEmpty() ? List.of()
                : List.of(DiagnosticActor.of(rootCause, DiagnosticActorRole.SOURCE_PROVIDER));
        List<Evidence> evidence = family.isEmpty() ? List.of()
                : List.of(new Evidence("runtime_group_family", "family", List.of(family)));
        return new Diagnostic(id, id, "test finding", severity, objects, List.of(), actors, "", evidence,
                Confidence.of(1.0D), null, null, null, null, null, null, null, null, null,
                subjectId.isEmpty() ? null : new DiagnosticSubject("optional_integration", subjectId), null, List.of());
    }

    /**
     * Uses the shorter Diagnostic constructor with one affected object; an empty suggestion gives
     * an empty suggestion list, as for the INFO findings above.
     */
    private static Diagnostic diagnostic(String id, DiagnosticSeverity severity, String object, String suggestion) {
        return new Diagnostic(id, id, "test finding", severity, List.of(object), List.of(), "", List.of(),
                Confidence.of(1.0D), suggestion.isEmpty() ? List.of() : List.of(suggestion));
    }
}
