/*
 * Outcome values a Diagnostic carries; DiagnosticPriority.from combines one with severity to
 * derive the default priority.
 */
package com.melvavo.diagnostics;

public enum DiagnosticOutcome { FAILURE, DEGRADED, RECOVERED, OBSERVATION }
