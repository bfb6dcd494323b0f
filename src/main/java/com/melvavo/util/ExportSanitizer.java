/*
 * Replaces likely absolute local paths in text with a fixed marker by running five regex
 * replacements in order: quoted Windows or UNC paths, then quoted Unix paths under common
 * top-level directories, then unquoted drive-letter, UNC and Unix paths. Quoted forms run first,
 * so a whole quoted path, spaces included, becomes one marker, and the quotes go with it.
 */
package com.melvavo.util;

import java.util.regex.Pattern;

/** Redacts likely local absolute paths from strings before they are exported. */
public final class ExportSanitizer {
    private static final String REPLACEMENT = "<redacted-path>";

    private static final Pattern QUOTED_WINDOWS = Pattern
        .compile("(?i)([\\\"'])(?:[A-Z]:[\\\\/]|\\\\\\\\)[^\\r\\n\\\"']+\\1");
    private static final Pattern QUOTED_UNIX = Pattern.compile(
        "([\\\"'])/(?:home|Users|root|var|tmp|opt|srv|mnt|media|run|etc|Applications|Volumes)/[^\\r\\n\\\"']+\\1"
    );
    private static final String WIN_TOKEN = "[^\\\\/\\s\\\"'<>|,;\\]\\)}]+";
    /**
     * Directory segments may contain inner whitespace, but the last component is a single token,
     * so "C:\My Docs\a.txt next" becomes "<redacted-path> next".
     */
    private static final String WIN_SEGMENT = WIN_TOKEN + "(?:\\s+" + WIN_TOKEN + ")*";
    /**
     * The lookbehind stops a drive letter that is glued to a preceding word character, dot or dash
     * from starting a match.
     */
    private static final Pattern WINDOWS = Pattern.compile(
        "(?i)(?<![A-Za-z0-9_.-])[A-Z]:[\\\\/](?:" + WIN_SEGMENT + "[\\\\/])*" + WIN_TOKEN
    );
    private static final Pattern UNC = Pattern.compile(
        "(?<![A-Za-z0-9_.-])\\\\\\\\" + WIN_SEGMENT + "[\\\\/](?:" + WIN_SEGMENT + "[\\\\/])*" + WIN_TOKEN
    );
    private static final String UNIX_TOKEN = "[^/\\s\\\"'<>|,;\\]\\)}]+";
    private static final String UNIX_SEGMENT = UNIX_TOKEN + "(?:\\s+" + UNIX_TOKEN + ")*";
    private static final Pattern UNIX = Pattern.compile(
        "(?<![A-Za-z0-9_.-])/(?:home|Users|root|var|tmp|opt|srv|mnt|media|run|etc|Applications|Volumes)/"
            + "(?:" + UNIX_SEGMENT + "/)*" + UNIX_TOKEN
    );

    private ExportSanitizer() {
    }

    public static String sanitize(String value) {
        // Null and empty input are returned unchanged.
        if (value == null || value.isEmpty()) {
            return value;
        }
        String result = QUOTED_WINDOWS.matcher(value).replaceAll(REPLACEMENT);
        result = QUOTED_UNIX.matcher(result).replaceAll(REPLACEMENT);
        result = WINDOWS.matcher(result).replaceAll(REPLACEMENT);
        result = UNC.matcher(result).replaceAll(REPLACEMENT);
        result = UNIX.matcher(result).replaceAll(REPLACEMENT);
        return result;
    }
}
