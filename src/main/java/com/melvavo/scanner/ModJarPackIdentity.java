package com.melvavo.scanner;

import java.util.Locale;

/** Matches a live pack id, optionally prefixed with mod: or mod/, against a scanned JAR filename. */
final class ModJarPackIdentity {
    private ModJarPackIdentity() {}

    static boolean matches(String livePackId, String scannedJarFilename) {
        if (livePackId == null || scannedJarFilename == null) return false;
        String file = scannedJarFilename.trim();
        // The extension test ignores case. A blank name cannot end in ".jar", so it always fails
        // here.
        if (!file.toLowerCase(Locale.ROOT).endsWith(".jar") || file.isBlank()) return false;

        String live = livePackId.trim();
        // At most one prefix is stripped, ignoring case. "MOD:foo.jar" becomes "foo.jar", while
        // "mod:mod/x.jar" keeps a slash and fails.
        if (live.regionMatches(true, 0, "mod:", 0, 4)) live = live.substring(4);
        else if (live.regionMatches(true, 0, "mod/", 0, 4)) live = live.substring(4);

        // Only a bare JAR filename without path separators can match.
        return live.indexOf('/') < 0 && live.indexOf('\\') < 0 && live.equalsIgnoreCase(file);
    }
}
