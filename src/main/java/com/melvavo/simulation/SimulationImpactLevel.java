/*
 * Impact severities, declared in rising order from LOW to BLOCKING.
 */
package com.melvavo.simulation;

public enum SimulationImpactLevel { LOW, MODERATE, HIGH, BLOCKING }
