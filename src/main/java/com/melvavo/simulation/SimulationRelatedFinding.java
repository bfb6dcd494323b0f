/*
 * One diagnostic tied to a simulated removal, with its kind and relation text.
 */
package com.melvavo.simulation;

public record SimulationRelatedFinding(String id, String title, String priority, Kind kind, String relation) {
    public enum Kind { CURRENT, OBSERVATION, HISTORICAL }
}
