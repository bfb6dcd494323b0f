/*
 * Groups a ModpackSnapshot, a Graph and a DiagnosticStore into one record with no behavior of its
 * own.
 */
package com.melvavo.simulation;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;

public record SimulationContext(
        ModpackSnapshot snapshot,
        Graph graph,
        DiagnosticStore diagnostics
) {
}
