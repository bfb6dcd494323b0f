/*
 * Immutable record of a self-test outcome with copied collections.
 */
package com.melvavo.testpack;

import java.util.List;
import java.util.Map;

public record DeveloperSelfTestResult(
    boolean passed,
    int diagnostics,
    Map<String, Integer> categories,
    List<String> missingExpectedCategories,
    List<String> lines
) {
    /**
     * copyOf yields unmodifiable copies and rejects null collections or null entries with
     * NullPointerException.
     */
    public DeveloperSelfTestResult {
        categories = Map.copyOf(categories);
        missingExpectedCategories = List.copyOf(missingExpectedCategories);
        lines = List.copyOf(lines);
    }
}
