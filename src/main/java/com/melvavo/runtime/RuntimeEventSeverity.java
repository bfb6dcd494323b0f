/*
 * Three levels of runtime event severity, from INFO up to ERROR.
 */
package com.melvavo.runtime;

public enum RuntimeEventSeverity { INFO, WARNING, ERROR }
