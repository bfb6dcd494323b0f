package com.melvavo.analyzer.runtime;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalizes volatile JVM details in runtime messages.
 *
 * <p>Some object identities are visible in logs but must not become part of
 * the analyzer's semantic identity.
 */
final class RuntimeDiagnosticIdentity {
  /**
   * Captures the namespaced id after a "]/" that is followed by whitespace or end of text.
   * Matching ignores case; the id is lowercased for the family key.
   */
  private static final Pattern UNKNOWN_RECIPE_CATEGORY = Pattern.compile(
    "Unknown recipe category:\\s*.*?\\]/([a-z0-9_.-]+:[a-z0-9_./-]+)(?=\\s|$)",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL
  );
  /**
   * The 6–16 hex digit hash is replaced by a fixed placeholder so otherwise identical messages
   * compare equal. The lookahead rejects longer hex runs instead of cutting them.
   */
  private static final Pattern LOGUTILS_IDENTITY = Pattern.compile(
    "(com\\.mojang\\.logging\\.LogUtils\\$1ToString)@[0-9a-fA-F]{6,16}(?![0-9a-fA-F])"
  );

  private RuntimeDiagnosticIdentity() {}

  static String unknownRecipeCategoryFamily(String rawMessage) {
    if (rawMessage == null || rawMessage.isBlank()) {
      return "";
    }
    Matcher matcher = UNKNOWN_RECIPE_CATEGORY.matcher(rawMessage);
    return matcher.find()
      ? "unknown_recipe_category|recipe=" + matcher.group(1).toLowerCase(Locale.ROOT)
      : "";
  }

  static String normalizeObjectIdentity(String rawMessage) {
    if (rawMessage == null) {
      return "";
    }
    return LOGUTILS_IDENTITY.matcher(rawMessage).replaceAll("$1@<identity>");
  }
}
