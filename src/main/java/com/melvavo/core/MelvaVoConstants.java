/*
 * Holds fixed string identifiers used by the code; the class cannot be instantiated.
 */
package com.melvavo.core;

public final class MelvaVoConstants {
    public static final String MOD_ID = "melvavo";
    public static final String AUTHOR = "ExampleAuthor";

    private MelvaVoConstants() {
    }
}
