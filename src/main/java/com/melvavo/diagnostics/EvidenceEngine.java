/*
 * Turns signals into evidence and one combined confidence. Only matched signals count: each adds
 * one Evidence entry and its clamped contribution, and ConfidenceSystem then merges the
 * contributions.
 */
package com.melvavo.diagnostics;

import java.util.ArrayList;
import java.util.List;

public final class EvidenceEngine {
    public Assessment assess(List<Signal> signals) {
        List<Evidence> evidence = new ArrayList<>();
        List<Double> contributions = new ArrayList<>();

        // Unmatched signals add neither evidence nor a contribution, so both lists stay equal in
        // length and in input order.
        for (var signal : signals) {
            if (!signal.matched()) {
                continue;
            }
            evidence.add(new Evidence(signal.code(), signal.description(), signal.objects()));
            contributions.add(signal.contribution());
        }

        return new Assessment(List.copyOf(evidence), ConfidenceSystem.fromContributions(contributions));
    }

    public record Signal(
            String code,
            String description,
            List<String> objects,
            double contribution,
            boolean matched
    ) {
        public Signal {
            objects = objects == null ? List.of() : List.copyOf(objects);
            // Clamps the contribution into -1..1, so 1.7 becomes 1.0 and -3 becomes -1.0.
            contribution = Math.max(-1.0, Math.min(1.0, contribution));
        }

        public static Signal matched(String code, String description, List<String> objects, double contribution) {
            return new Signal(code, description, objects, contribution, true);
        }

        /**
         * The caller supplies the matched flag, so a condition can always be listed and is then
         * filtered out in assess when false.
         */
        public static Signal when(boolean matched, String code, String description, List<String> objects, double contribution) {
            return new Signal(code, description, objects, contribution, matched);
        }
    }

    public record Assessment(List<Evidence> evidence, Confidence confidence) {
        public Assessment {
            evidence = List.copyOf(evidence);
        }
    }
}
