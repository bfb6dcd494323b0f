/*
 * Enumerates three fingerprint kinds: PACK, LEGACY, and UNKNOWN.
 */
package com.melvavo.diff;

public enum FingerprintKind {
    PACK,
    LEGACY,
    UNKNOWN
}
