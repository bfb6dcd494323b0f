/*
 * Maps a runtime event to a diagnostic outcome by searching its lowercased message for known
 * phrases, and falls back to the event's severity when no phrase matches. classify tries the
 * private phrase groups in a fixed order: recovered, then benign observation, then degraded, then
 * failure. The first group that matches wins, even if a later group would also match. The
 * package-private matchers each take raw text, return false for null or blank input, and lowercase
 * it with the root locale themselves, so other code can call them directly. The private groups
 * instead call contains on text that classify has already lowercased. The class keeps no state.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.runtime.RuntimeEvent;
import com.melvavo.runtime.RuntimeEventSeverity;

import java.util.Locale;

// Classifies runtime events into diagnostic outcomes based on their message text.
final class RuntimeOutcomeClassifier {
    /**
     * The class holds only static matchers, so the private constructor stops anyone from creating
     * an instance.
     */
    private RuntimeOutcomeClassifier() {
    }

    /**
     * Returns one of RECOVERED, OBSERVATION, DEGRADED or FAILURE. For example, a WARN event with
     * the message "Mixin apply failed for X" is lowercased, matches none of the recovered, benign
     * or degraded phrases, matches "mixin apply failed" in the failure group, and so comes back as
     * FAILURE even though its severity is below ERROR.
     */
    static DiagnosticOutcome classify(RuntimeEvent event) {
        // A missing event is reported as a plain observation instead of raising an error.
        if (event == null) {
            return DiagnosticOutcome.OBSERVATION;
        }
        // Lowercasing once here with Locale.ROOT lets the private groups match lowercase phrases
        // with plain contains, and the root locale keeps the case mapping the same whatever the
        // machine's default locale. A null message is replaced so contains can run without a null
        // check; when no phrase matches, only the severity test at the end decides.
        String message = event.message() == null ? "" : event.message().toLowerCase(Locale.ROOT);
        // Recovery is checked first, so a message containing both "falling back" and
        // "automatically recovered" matches the recovered and degraded groups but is reported as
        // RECOVERED.
        if (isRecovered(message)) {
            return DiagnosticOutcome.RECOVERED;
        }
        // Benign phrases are tested before the degraded and failure groups, so a matching message
        // stays an observation even when the event's severity is ERROR.
        if (isBenignObservation(message)) {
            return DiagnosticOutcome.OBSERVATION;
        }
        if (isDegraded(message)) {
            return DiagnosticOutcome.DEGRADED;
        }
        if (isFailure(message)) {
            return DiagnosticOutcome.FAILURE;
        }
        // This is reached only when no phrase matched. ERROR becomes FAILURE, and any other
        // severity, including null, becomes OBSERVATION, because == on an enum constant is false
        // for null.
        return event.severity() == RuntimeEventSeverity.ERROR
            ? DiagnosticOutcome.FAILURE
            : DiagnosticOutcome.OBSERVATION;
    }

    /**
     * The data fixer phrase is tested with contains on the text exactly as given, so it matches
     * only lowercase input; the two helper checks lowercase their input themselves.
     */
    static boolean isBenignObservation(String message) {
        return message.contains("no data fixer registered for")
            || isPlatformCompatibilityGate(message)
            || isMelvaVoGeneratedDataPackLookup(message);
    }

    /**
     * The trailing space in the phrase means some text must follow "missing data pack". Any text
     * that passes the generated data pack check below also passes this one.
     */
    static boolean isMissingDataPack(String message) {
        return message != null && !message.isBlank() && message.toLowerCase(Locale.ROOT).contains("missing data pack ");
    }

    static boolean isMelvaVoGeneratedDataPackLookup(String message) {
        return message != null
            && !message.isBlank()
            && message.toLowerCase(Locale.ROOT).contains("missing data pack melvavo/generated_data");
    }

    /**
     * Either the repair-recipe phrase alone is enough, or both broken-recipe phrases must appear
     * together; "found a broken recipe" without the layout builder phrase does not match.
     * Mixed-case text such as "setRecipe with RecipeLayoutBuilder" matches because it is
     * lowercased first.
     */
    static boolean isRecipeViewerFailure(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("exception thrown registering repair recipes")
            || (lower.contains("found a broken recipe")
                && lower.contains("failed to setrecipe with recipelayoutbuilder"));
    }

    static boolean isDuplicateConfigRegistration(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("failed to register") && lower.contains("config already registered");
    }

    static boolean isSpriteFrameValidation(String message) {
        return message != null
            && !message.isBlank()
            && message.toLowerCase(Locale.ROOT).contains("invalid frame index on sprite");
    }

    /**
     * Both phrases are required, so a "force disabled" message without the OS restriction is not
     * treated as a benign compatibility gate.
     */
    static boolean isPlatformCompatibilityGate(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("force disabled") && lower.contains("because it only applies to os:");
    }

    static boolean isGroupSourceConfigValidation(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("group source") && lower.contains("missing required non-blank 'id' field");
    }

    /**
     * All three phrases must appear, but in any order, because each contains test is independent.
     */
    static boolean isMixinRedirectConflict(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("@redirect conflict")
            && lower.contains("skipping")
            && lower.contains("already redirected by");
    }

    static boolean isMixinOverwriteConflict(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("method overwrite conflict for")
            && lower.contains("previously written by")
            && lower.contains("skipping method");
    }

    /**
     * The "io exception while checking" phrase is required, and each alternative inside the
     * parentheses counts only alongside it. "remote" and "data expired" are tested separately, so
     * they may sit apart in the text.
     */
    static boolean isRemoteMetadataCheckFailure(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("io exception while checking")
            && (lower.contains("online mod data expired")
                || (lower.contains("remote") && lower.contains("data expired"))
                || lower.contains("failed to fetch")
                || lower.contains("failed to retrieve"));
    }

    /**
     * A message that passes this check is reported as RECOVERED, because the recovered group
     * includes it.
     */
    static boolean isConfigAutoCorrection(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("configuration file")
            && lower.contains("is not correct")
            && lower.contains("correcting");
    }

    static boolean isInvalidExtraRecipeMapping(String message) {
        return message != null
            && !message.isBlank()
            && message.toLowerCase(Locale.ROOT).contains("invalid extra recipe mapping:");
    }

    static boolean isInvalidModMetadata(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("the mod ")
            && lower.contains("contains invalid entries in its mod json");
    }

    static boolean isDeprecatedIntegrationAnnotation(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains(" for plugin ") && lower.contains("is using a deprecated annotation");
    }

    /**
     * Any one of the four alternatives is enough. For example, "Game took 42.1 seconds to start"
     * satisfies the first pair. Because the degraded group includes this check, timing lines are
     * classed as DEGRADED.
     */
    static boolean isStartupTiming(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return (lower.contains("game took") && lower.contains("seconds to start"))
            || lower.contains("total time to load game and open world was")
            || lower.contains("time from main menu to in-game was")
            || (lower.contains("mod '") && lower.contains(" took ") && lower.contains(" to run a deferred task"));
    }

    static boolean isIntegrationRegistrationTiming(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("registering runtime:")
            && lower.contains("is running and has taken")
            && lower.contains("seconds so far");
    }

    /**
     * Two wordings are accepted. The "limits mip level from" form also needs "texture" somewhere
     * in the text, while "dropping miplevel from" is enough alone.
     */
    static boolean isTextureMipLevelReduction(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return (lower.contains("limits mip level from") && lower.contains("texture"))
            || lower.contains("dropping miplevel from");
    }

    static boolean isRenderingVertexOptimizationUnavailable(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("does not support optimized vertex writing code paths")
            && lower.contains("reduced rendering performance");
    }

    static boolean isAnimationFileNameValidation(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("animation file with improper file name format")
            && lower.contains(".animation.json");
    }

    /**
     * The leading space in " disabled" stops words that merely end in "disabled" from satisfying
     * the last phrase, but a word such as "disabledness" still would.
     */
    static boolean isOptionalIntegrationDisabled(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("unable to find class")
            && lower.contains("integration with")
            && lower.contains(" disabled");
    }

    static boolean isUpdateCheckSkippedNoIndex(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("update check")
            && lower.contains("doesn't have an update index")
            && lower.contains("skipping");
    }

    /**
     * A message that passes this check is reported as RECOVERED, because the recovered group tests
     * it first.
     */
    static boolean isPackFormatFallback(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("declared support for versions")
            && lower.contains("declared main format is")
            && lower.contains("defaulting to");
    }

    /**
     * "pack" is a plain substring test, so words such as "datapack" or "resourcepack" in the text
     * also satisfy it.
     */
    static boolean isIgnoredPackEntry(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("invalid path in")
            && lower.contains("pack")
            && lower.contains("ignoring");
    }

    /**
     * The check has two steps. The text must first show a version-check context, and only then is
     * it searched for a failure phrase. For example, "Error checking versions: IO exception"
     * passes both steps, while "IO exception" alone fails the context gate.
     */
    static boolean isRemoteVersionCheckFailure(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        boolean versionCheckContext = lower.contains("checking versions")
            || lower.contains("check versions")
            || lower.contains("version check")
            || lower.contains("version checker");
        if (!versionCheckContext) {
            return false;
        }
        return lower.contains("io exception")
            || lower.contains("online mod data expired")
            || lower.contains("remote version data expired")
            || lower.contains("failed to fetch version")
            || lower.contains("failed to retrieve version");
    }

    /**
     * Exception class names are matched in lowercase, so "java.net.UnknownHostException" in the
     * text is found as "unknownhostexception". A network error with no update-check wording
     * returns false at the context gate.
     */
    static boolean isUpdateCheckNetworkFailure(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        boolean updateContext = lower.contains("checking for updates")
            || lower.contains("check for updates")
            || lower.contains("update checker")
            || lower.contains("update check");
        if (!updateContext) {
            return false;
        }
        return lower.contains("sslhandshakeexception")
            || lower.contains("socketexception")
            || lower.contains("connectexception")
            || lower.contains("unknownhostexception")
            || lower.contains("httptimeoutexception")
            || lower.contains("sockettimeoutexception")
            || lower.contains("connection reset")
            || lower.contains("connection refused")
            || lower.contains("read timed out")
            || lower.contains("connect timed out")
            || lower.contains("remote host terminated the handshake")
            || lower.contains("network is unreachable")
            || lower.contains("no route to host");
    }

    /**
     * This group expects text that classify has already lowercased. The pack-format and config
     * checks lowercase it again, which leaves lowercase text unchanged.
     */
    private static boolean isRecovered(String message) {
        return isPackFormatFallback(message)
            || message.contains("applied one or more workarounds to prevent crashes or other issues")
            || isConfigAutoCorrection(message)
            || message.contains("visibility will be upgraded")
            || message.contains("visibility will be promoted")
            || message.contains("automatically recovered")
            || message.contains("automatically corrected")
            || message.contains("recovered successfully");
    }

    /**
     * In Java, && binds tighter than ||, so each run of &&-joined phrases forms one alternative.
     * For example, "could not locate", "keybindings" and "may not work" must all appear together,
     * and "unable to play" needs either sound-event spelling.
     */
    private static boolean isDegraded(String message) {
        return isIgnoredPackEntry(message)
            || isUpdateCheckNetworkFailure(message)
            || isRemoteVersionCheckFailure(message)
            || isRemoteMetadataCheckFailure(message)
            || isMixinOverwriteConflict(message)
            || isInvalidExtraRecipeMapping(message)
            || isStartupTiming(message)
            || isIntegrationRegistrationTiming(message)
            || isRecipeViewerFailure(message)
            || isDuplicateConfigRegistration(message)
            || isSpriteFrameValidation(message)
            || isGroupSourceConfigValidation(message)
            || isMixinRedirectConflict(message)
            || isTextureMipLevelReduction(message)
            || isRenderingVertexOptimizationUnavailable(message)
            || isAnimationFileNameValidation(message)
            || message.contains("skipped language file:")
            || message.contains("could not locate")
            && message.contains("keybindings")
            && message.contains("may not work")
            || message.contains("dynamic item models skipped")
            || message.contains("plugin for")
            && message.contains("loaded in legacy mode")
            || message.contains("might not work well due to")
            && message.contains(" bug")
            || message.contains("initial datapack load took")
            || message.contains("initial data pack load took")
            || message.contains("optimizations may be disabled")
            || message.contains("optimization may be disabled")
            || message.contains("certain optimizations may be disabled")
            || message.contains("falling back")
            || message.contains("fallback implementation")
            || message.contains("can't keep up!")
            || message.contains("could not find sampler named")
            || message.contains("could not find uniform named")
            || message.contains("missing sound for event")
            || message.contains("unable to play")
            && (message.contains("soundevent") || message.contains("sound event"))
            || message.contains("missing textures in model")
            || message.contains("exception loading blockstate definition")
            || message.contains("unable to load model:")
            || message.contains("mob category but was added under")
            || message.contains("not all defined tags for registry")
            || message.contains("reduced functionality")
            || message.contains("feature disabled")
            || message.contains("feature has been disabled")
            || message.contains("skipping recipe") && message.contains("not a json object");
    }

    /**
     * As in the degraded group, && binds tighter than ||, so "object with id" must appear with
     * "doesn't exist". That phrase is written once with a straight apostrophe and once with a
     * curly one, so either spelling matches. Any one of the listed mixin phrases alone marks a
     * failure.
     */
    private static boolean isFailure(String message) {
        return message.contains("registry '")
            && message.contains("was empty after loading")
            || message.contains("failed to load item light source")
            || message.contains("parsing error loading recipe")
            || message.contains("error parsing recipe")
            || message.contains("couldn't parse element")
            && message.contains("loot_table")
            || message.contains("could not decode globallootmodifier")
            || message.contains("couldn't read tag list")
            || message.contains("object with id")
            && message.contains("doesn't exist")
            || message.contains("object with id")
            && message.contains("doesn’t exist")
            || message.contains("error while loading physics block properties entry")
            || message.contains("mixin apply failed")
            || message.contains("mixinapplyerror")
            || message.contains("mixin transformer error")
            || message.contains("mixintransformererror")
            || message.contains("critical injection failure")
            || message.contains("injectionerror")
            || message.contains("invalidmixinexception")
            || message.contains("failed injection check")
            || message.contains("failed to apply mixin");
    }
}
