package com.melvavo.diagnostics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Stable, bounded id tokens: the same input gives the same token on every run and machine. */
public final class DiagnosticIds {
    private static final int TOKEN_LENGTH = 16;

    private DiagnosticIds() {
    }

    /** Lowercase hex digest prefix of {@code value}; free of ':' and '~'. */
    public static String stableToken(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            // Sixteen hex digits are the first 8 of the 32 digest bytes, so every token has
            // exactly that length.
            return HexFormat.of().formatHex(digest).substring(0, TOKEN_LENGTH);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Returns exactly what stableToken returns for the same value.
     */
    public static String stableSuffix(String value) {
        return stableToken(value);
    }
}
