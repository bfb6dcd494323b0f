/*
 * Assigns an impact scope to a runtime log event by testing its lowercased message against an
 * ordered chain of checks, and the first match decides. Many checks call predicates on
 * RuntimeOutcomeClassifier, and the rest are inline substring tests on the same text. Because one
 * message can satisfy several checks, moving a check changes results. The outcome argument is used
 * only as the final fallback, when no text check matched.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.ImpactScope;
import com.melvavo.runtime.RuntimeEvent;

import java.util.Locale;

final class RuntimeImpactScopeClassifier {
  /**
   * Holds only static logic and is never instantiated.
   */
  private RuntimeImpactScopeClassifier() {
  }

  /**
   * A null event yields UNKNOWN without reading the outcome.
   */
  static ImpactScope classify(RuntimeEvent event, DiagnosticOutcome outcome) {
    if (event == null) {
      return ImpactScope.UNKNOWN;
    }
    // Every literal below is lowercase, so lowercasing once with the root locale makes all matches
    // case-insensitive. A null message becomes the empty string, which fails every inline
    // substring test.
    String text = event.message() == null ? "" : event.message().toLowerCase(Locale.ROOT);
    // Problems confined to a single pack entry or data pack stay at ENTRY scope.
    if (RuntimeOutcomeClassifier.isIgnoredPackEntry(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isMissingDataPack(text)) {
      return ImpactScope.ENTRY;
    }
    // Failures of update, version or metadata checks over the network affect only that feature,
    // not loading.
    if (RuntimeOutcomeClassifier.isUpdateCheckNetworkFailure(text)
      || RuntimeOutcomeClassifier.isRemoteVersionCheckFailure(text)
      || RuntimeOutcomeClassifier.isRemoteMetadataCheckFailure(text)) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("couldn't load advancements:")) {
      return ImpactScope.FEATURE;
    }
    // Either a broken implementation or a provider that failed to load from a named mod is treated
    // as losing one feature.
    if (text.contains("provides a broken implementation of")
      || (text.contains("failed to load") && text.contains("provider from mod:"))) {
      return ImpactScope.FEATURE;
    }
    if (RuntimeOutcomeClassifier.isRecipeViewerFailure(text)) {
      return ImpactScope.FEATURE;
    }
    if (RuntimeOutcomeClassifier.isDuplicateConfigRegistration(text)) {
      return ImpactScope.FEATURE;
    }
    // Sprite frame problems affect a single object, such as one texture, so they rank narrower
    // than FEATURE.
    if (RuntimeOutcomeClassifier.isSpriteFrameValidation(text)) {
      return ImpactScope.OBJECT;
    }
    if (RuntimeOutcomeClassifier.isPlatformCompatibilityGate(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isGroupSourceConfigValidation(text)) {
      return ImpactScope.ENTRY;
    }
    // Redirect conflicts are classed as ENTRY while overwrite conflicts are classed as FEATURE.
    // Both run before the generic mixin-failure check further down, so a message matching either
    // takes that scope first.
    if (RuntimeOutcomeClassifier.isMixinRedirectConflict(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isMixinOverwriteConflict(text)) {
      return ImpactScope.FEATURE;
    }
    if (RuntimeOutcomeClassifier.isConfigAutoCorrection(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isInvalidExtraRecipeMapping(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isInvalidModMetadata(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isDeprecatedIntegrationAnnotation(text)) {
      return ImpactScope.FEATURE;
    }
    if (RuntimeOutcomeClassifier.isIntegrationRegistrationTiming(text)) {
      return ImpactScope.FEATURE;
    }
    // Startup timing messages are one of the checks that return SUBSYSTEM.
    if (RuntimeOutcomeClassifier.isStartupTiming(text)) {
      return ImpactScope.SUBSYSTEM;
    }
    if (RuntimeOutcomeClassifier.isTextureMipLevelReduction(text)) {
      return ImpactScope.OBJECT;
    }
    if (RuntimeOutcomeClassifier.isRenderingVertexOptimizationUnavailable(text)) {
      return ImpactScope.FEATURE;
    }
    if (RuntimeOutcomeClassifier.isAnimationFileNameValidation(text)) {
      return ImpactScope.ENTRY;
    }
    if (RuntimeOutcomeClassifier.isOptionalIntegrationDisabled(text)
      || RuntimeOutcomeClassifier.isUpdateCheckSkippedNoIndex(text)) {
      return ImpactScope.FEATURE;
    }
    // Both substrings must appear, so a bare ClassNotFoundException without the loader prefix
    // falls through to later checks.
    if (text.contains("error loading class:") && text.contains("classnotfoundexception")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("@mixin target") && text.contains("was not found") && text.contains("from mod")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("force-disabling mixin") && text.contains("as rule")) {
      return ImpactScope.FEATURE;
    }
    // A message containing both "cancelled mixin" and "mixin apply failed" stops here as ENTRY,
    // because the broader SUBSYSTEM check comes later.
    if (text.contains("cancelled mixin")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("skipped language file:")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("could not locate") && text.contains("keybindings") && text.contains("may not work")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("dynamic item models skipped")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("plugin for") && text.contains("loaded in legacy mode")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("might not work well due to") && text.contains(" bug")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("applied one or more workarounds to prevent crashes or other issues")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("not necessarily an issue") && text.contains("graphics driver")) {
      return ImpactScope.FEATURE;
    }
    // Both the ASCII apostrophe and the typographic apostrophe (U+2019) forms of the message are
    // matched.
    if (text.contains("isn't compatible with loader's extended semantic version format")
      || text.contains("isn\u2019t compatible with loader\u2019s extended semantic version format")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("failed to parse recipe") && text.contains("falling back to vanilla")) {
      return ImpactScope.ENTRY;
    }
    // This broad pair matches any text containing "recipe " and "not found". It therefore catches
    // some messages that the later recipe-parsing checks would also match, though those return
    // ENTRY too.
    if (text.contains("recipe ") && text.contains("not found")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("skipping recipe") && text.contains("not a json object")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("exception loading blockstate definition")) {
      return ImpactScope.OBJECT;
    }
    if (text.contains("missing model for variant")) {
      return ImpactScope.OBJECT;
    }
    if (text.contains("unable to load model:")) {
      return ImpactScope.OBJECT;
    }
    if (text.contains("reference map") && text.contains("could not be read")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("unknown block") && text.contains("matchblocks")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("static binding violation") && text.contains("visibility will be upgraded")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("missing sound for event")
      || (text.contains("unable to play") && (text.contains("soundevent") || text.contains("sound event")))) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("missing textures in model")) {
      return ImpactScope.OBJECT;
    }
    // Both wordings of the bartering-table message map to FEATURE.
    if (text.contains("unable to building bartering table")
      || text.contains("unable to build bartering table")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("registry '") && text.contains("was empty after loading")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("no data fixer registered for")) {
      return ImpactScope.OBJECT;
    }
    if (text.contains("failed to load item light source")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("parsing error loading recipe") || text.contains("error parsing recipe")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("parsing error loading custom advancement")
      || text.contains("parsing error loading advancement")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("couldn't parse element") && text.contains("loot_table")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("could not decode globallootmodifier")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("couldn't read tag list")) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("error while loading physics block properties entry")) {
      return ImpactScope.ENTRY;
    }
    // As above, both apostrophe forms of "doesn't" are accepted.
    if (text.contains("object with id") && (text.contains("doesn't exist") || text.contains("doesn\u2019t exist"))) {
      return ImpactScope.ENTRY;
    }
    if (text.contains("mob category but was added under")) {
      return ImpactScope.OBJECT;
    }
    if (text.contains("not all defined tags for registry")) {
      return ImpactScope.FEATURE;
    }
    if (text.contains("could not find sampler named") || text.contains("could not find uniform named")) {
      return ImpactScope.FEATURE;
    }
    // Generic "disabled" phrasing is tested late, so the more specific checks above take
    // precedence over it.
    if (text.contains("optimizations may be disabled")
      || text.contains("feature disabled")
      || text.contains("feature has been disabled")) {
      return ImpactScope.FEATURE;
    }
    // Any of these four mixin failure phrasings widens the scope to a whole subsystem.
    if (text.contains("mixin apply failed")
      || text.contains("mixinapplyerror")
      || text.contains("critical injection failure")
      || text.contains("failed to apply mixin")) {
      return ImpactScope.SUBSYSTEM;
    }
    // The server tick-lag warning is the only check that returns SESSION.
    if (text.contains("can't keep up!")) {
      return ImpactScope.SESSION;
    }
    if (text.contains("initial datapack load took") || text.contains("initial data pack load took")) {
      return ImpactScope.SUBSYSTEM;
    }
    if (text.contains("non-unique structure_set salt:") && text.contains("potentially creating overlapping structures")) {
      return ImpactScope.FEATURE;
    }
    // A recovered event with no recognized text is assumed to have lost at most one entry. Any
    // other outcome stays UNKNOWN.
    if (outcome == DiagnosticOutcome.RECOVERED) {
      return ImpactScope.ENTRY;
    }
    return ImpactScope.UNKNOWN;
  }

}
