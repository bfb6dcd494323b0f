/*
 * Immutable title and lines of text produced for one explained target.
 */
package com.melvavo.explain;

import java.util.List;

public record WhyResult(String targetId, String title, List<String> lines) {
    public WhyResult { lines = List.copyOf(lines); }
}
