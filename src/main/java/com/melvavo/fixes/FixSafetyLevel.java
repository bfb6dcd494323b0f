/*
 * FixValidator stages only SAFE or CONDITIONAL plans and applies only SAFE ones.
 */
package com.melvavo.fixes;

public enum FixSafetyLevel {
    SAFE,
    CONDITIONAL,
    MANUAL,
    UNSUPPORTED
}
