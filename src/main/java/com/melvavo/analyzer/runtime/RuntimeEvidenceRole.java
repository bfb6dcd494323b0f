package com.melvavo.analyzer.runtime;

/**
 * Semantic role of a mod identifier discovered in runtime evidence.
 *
 * <p>Only roles flagged with {@code includeInDiagnosticMods} are listed as
 * diagnostic mods; the other roles remain context only.
 */
enum RuntimeEvidenceRole {
  /**
   * The flag decides whether mods found in this role are listed as diagnostic mods. Roles marked
   * false are kept only as context for the finding.
   */
  SOURCE_PROVIDER(true),
  MIXIN_PROVIDER(true),
  OBJECT_PROVIDER(true),
  CODE_OWNER(false),
  EXCEPTION_ORIGIN(true),
  IMPLEMENTATION_PROVIDER(true),
  HOOK_CONSUMER(false),
  EXPECTED_PROVIDER(false),
  EMITTING_MOD(false),
  FRAMEWORK_EMITTER(false),
  REFERENCED_MOD(false),
  MISSING_PROVIDER(false);

  private final boolean includeInDiagnosticMods;

  RuntimeEvidenceRole(boolean includeInDiagnosticMods) {
    this.includeInDiagnosticMods = includeInDiagnosticMods;
  }

  boolean includeInDiagnosticMods() {
    return includeInDiagnosticMods;
  }
}
