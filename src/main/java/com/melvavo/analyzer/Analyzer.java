/*
 * Contract for one pass turning a modpack snapshot and graph into diagnostics.
 */
package com.melvavo.analyzer;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.graph.Graph;

import java.util.List;

public interface Analyzer {
    List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph);
}
