/*
 * Origin of a mod's code, with a display label for each origin. The static helper treats a null
 * origin as UNVERIFIED.
 */
package com.melvavo.model.mod;

public enum ModOrigin {
    NATIVE,
    FABRIC_VIA_CONNECTOR,
    UNVERIFIED;

    public String displayName(String loader) {
        return switch (this) {
            // Only NATIVE uses the loader argument: "Fabric" gives "Native Fabric", and null gives
            // "Native loader".
            case NATIVE -> "Native " + (loader == null ? "loader" : loader);
            case FABRIC_VIA_CONNECTOR -> "Fabric via Sinytra Connector";
            case UNVERIFIED -> "Origin unverified (Connector active)";
        };
    }

    public static String displayName(ModOrigin origin, String loader) {
        return (origin == null ? UNVERIFIED : origin).displayName(loader);
    }
}
