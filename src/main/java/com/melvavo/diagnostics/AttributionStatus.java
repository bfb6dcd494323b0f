/*
 * Attribution states for a Diagnostic; its constructor turns an ATTRIBUTED status that has no
 * proof into UNKNOWN.
 */
package com.melvavo.diagnostics;

public enum AttributionStatus { ATTRIBUTED, UNKNOWN, NOT_APPLICABLE }
