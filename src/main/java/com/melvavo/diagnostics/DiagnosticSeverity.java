/*
 * Declared from least to most severe, the reverse of priority order.
 */
package com.melvavo.diagnostics;

public enum DiagnosticSeverity {
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
