/*
 * Checks a FixPlan against a FixContext before staging and before active Apply, collecting
 * readable checks, warnings and errors instead of throwing. validate covers the plan id, whether
 * the generated, history and backup paths sit inside the game directory, whether they are kept
 * apart, and writes that could reach mod JARs. It allows staging only for error-free SAFE or
 * CONDITIONAL plans. validateForApply reruns validate and then adds stricter rules: SAFE only,
 * apply support, known concrete operations with full parameters, at least one real write, matching
 * loader paths, unchanged source hashes and a live server for reload.
 */
package com.melvavo.fixes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FixValidator {
    /**
     * Used only to re-read and hash the concrete source resources during validateForApply.
     */
    private final GeneratedPatchWriter patchWriter = new GeneratedPatchWriter();

    /**
     * A plan is valid exactly when no error was added; warnings never block. A MANUAL plan can
     * come back valid with stageAllowed false, while UNSUPPORTED always adds an error.
     */
    public FixValidationResult validate(FixPlan plan, FixContext context) {
        List<String> checks = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        if (plan == null) {
            errors.add("Fix plan is missing.");
            // Both flags are false and no other check runs when the plan is missing.
            return new FixValidationResult(false, false, checks, warnings, errors);
        }
        if (plan.id().isBlank()) {
            errors.add("Fix plan ID is empty.");
        } else {
            checks.add("Fix plan has a stable ID.");
        }
        if (plan.operations().isEmpty()) {
            warnings.add("Plan contains no operations.");
        }

        // Any missing path yields one combined error and skips the containment and overlap checks
        // below; the operation checks still run.
        if (context == null || context.generatedRoot() == null || context.gameDirectory() == null
                || context.historyFile() == null || context.backupRoot() == null) {
            errors.add("Fix storage paths are not fully configured.");
        } else {
            Path game = context.gameDirectory().toAbsolutePath().normalize();
            Path generated = context.generatedRoot().toAbsolutePath().normalize();
            Path history = context.historyFile().toAbsolutePath().normalize();
            Path backup = context.backupRoot().toAbsolutePath().normalize();
            // Each path that escapes gets its own error, so two escaping paths give two errors.
            if (!generated.startsWith(game)) {
                errors.add("Generated compatibility-layer path escapes the Minecraft working directory.");
            }
            if (!history.startsWith(game)) {
                errors.add("Fix-history path escapes the Minecraft working directory.");
            }
            if (!backup.startsWith(game)) {
                errors.add("Fix-backup path escapes the Minecraft working directory.");
            }
            // Overlap is only checked once all three paths are inside the game directory.
            if (generated.startsWith(game) && history.startsWith(game) && backup.startsWith(game)) {
                checks.add("Generated, history and backup paths are contained inside the Minecraft working directory.");
                // historyFile names a file, so its parent directory is the root compared for
                // overlap; a path without a parent is used as it is.
                Path historyRoot = history.getParent() == null ? history : history.getParent();
                // Generated data, backups and history must not share or nest
                // their storage roots.
                if (overlaps(generated, backup)) {
                    errors.add("Generated compatibility data and fix backups must use disjoint directories.");
                }
                if (overlaps(generated, historyRoot)) {
                    errors.add("Generated compatibility data and fix history must use disjoint directories.");
                }
                if (overlaps(backup, historyRoot)) {
                    errors.add("Fix backups and fix history must use disjoint directories.");
                }
                // This success check finds the overlap errors by their shared "disjoint
                // directories" wording, so those messages must keep it.
                if (errors.stream().noneMatch(value -> value.contains("disjoint directories"))) {
                    checks.add("Generated data, fix history and backups use disjoint storage roots.");
                }
            }
        }

        boolean unsafeFileOperation = false;
        for (FixOperation operation : plan.operations()) {
            // Only these three creation types must carry generatedLayerOnly; other types skip this
            // test but still face the target test below.
            boolean writesGeneratedData = operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE
                    || operation.type() == FixOperationType.CREATE_GENERATED_TAG
                    || operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH;
            if (writesGeneratedData && !operation.generatedLayerOnly()) {
                unsafeFileOperation = true;
                errors.add("Operation " + operation.type() + " is not restricted to the generated layer.");
            }
            // Lower-casing makes ".JAR" match too, and both slash styles of a mods directory are
            // caught.
            String target = operation.target().toLowerCase();
            if (target.endsWith(".jar") || target.contains("/mods/") || target.contains("\\mods\\")) {
                unsafeFileOperation = true;
                errors.add("Operation targets a mod JAR or mods directory: " + operation.target());
            }
        }
        if (!unsafeFileOperation) {
            checks.add("No operation may edit an original mod JAR.");
        }

        if (plan.safetyLevel() == FixSafetyLevel.MANUAL) {
            warnings.add("Manual fixes are informative only and cannot be staged as generated compatibility data.");
        }
        if (plan.safetyLevel() == FixSafetyLevel.UNSUPPORTED) {
            errors.add("Unsupported fixes cannot be staged.");
        }
        if (plan.requiresUserChoice()) {
            warnings.add("The staged manifest will remain REVIEW_REQUIRED until the required user choice is resolved.");
        }
        boolean valid = errors.isEmpty();
        // Example: an error-free CONDITIONAL plan is valid and stageable, while an error-free
        // MANUAL plan is valid but not stageable.
        boolean stageAllowed = valid && (plan.safetyLevel() == FixSafetyLevel.SAFE
                || plan.safetyLevel() == FixSafetyLevel.CONDITIONAL);
        return new FixValidationResult(valid, stageAllowed, checks, warnings, errors);
    }

    /**
     * Starts from validate's lists, so every staging error also blocks Apply. validate's own
     * stageAllowed is not consulted, and both returned flags equal the final valid value.
     */
    public FixApplyValidationResult validateForApply(FixPlan plan, FixContext context) {
        FixValidationResult base = validate(plan, context);
        List<String> checks = new ArrayList<>(base.checks());
        List<String> warnings = new ArrayList<>(base.warnings());
        List<String> errors = new ArrayList<>(base.errors());
        if (plan == null) {
            errors.add("Fix plan is missing.");
        } else {
            if (plan.safetyLevel() != FixSafetyLevel.SAFE) {
                errors.add("Only SAFE plans can be actively applied.");
            }
            if (!plan.applySupported()) {
                errors.add("This plan does not support active Apply.");
            }
            if (plan.requiresUserChoice()) {
                errors.add("The plan still requires an unresolved user choice.");
            }
            if (plan.operations().isEmpty()) {
                errors.add("The plan has no concrete operations.");
            }
            // Counts operations that change the generated datapack. SELECT_CANONICAL_OBJECT is
            // skipped without counting or error, and any type not handled below is an error.
            int concreteWrites = 0;
            for (FixOperation operation : plan.operations()) {
                if (operation.type() == FixOperationType.SELECT_CANONICAL_OBJECT) {
                    continue;
                }
                if (operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE) {
                    concreteWrites++;
                    if (!operation.generatedLayerOnly()) {
                        errors.add("Apply operation is not restricted to the generated layer.");
                    }
                    // A missing packType reads as "" and so fails this test.
                    String packType = operation.parameters().getOrDefault("packType", "");
                    if (!"data".equals(packType)) {
                        // Active Apply is limited to the shared datapack layer.
                        errors.add("Automatic Apply currently supports SERVER_DATA resources only; client assets remain preview/staging only.");
                    }
                    // Blank counts as missing: a parameter set to "  " is reported just like an
                    // absent one.
                    for (String key : List.of("namespace", "path", "sourceProvider", "sha256")) {
                        if (operation.parameters().getOrDefault(key, "").isBlank()) {
                            errors.add("Concrete operation is missing parameter: " + key);
                        }
                    }
                    continue;
                }
                if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                    if (!operation.generatedLayerOnly()) {
                        errors.add("Recipe Apply operation is not restricted to the generated layer.");
                    }
                    String packType = operation.parameters().getOrDefault("packType", "");
                    if (!"data".equals(packType)) {
                        errors.add("Recipe Apply must target SERVER_DATA.");
                    }
                    for (String key : List.of(
                            "namespace", "path", "recipeId", "canonicalRecipe",
                            "mode", "sourceProvider", "sha256")) {
                        if (operation.parameters().getOrDefault(key, "").isBlank()) {
                            errors.add("Concrete recipe operation is missing parameter: " + key);
                        }
                    }
                    String mode = operation.parameters().getOrDefault("mode", "");
                    // Example: mode "replace" adds this error, and a missing mode adds both this
                    // error and the missing-parameter error above.
                    if (!"keep".equals(mode) && !"disable".equals(mode)) {
                        errors.add("Concrete recipe operation has unsupported mode: " + mode);
                    }
                    // keep changes nothing; only disable counts as a write.
                    if ("disable".equals(mode)) {
                        concreteWrites++;
                    }
                    continue;
                }
                errors.add("Active Apply does not support operation: " + operation.type());
            }
            // Example: a plan of one SELECT_CANONICAL_OBJECT and one keep recipe patch counts 0
            // writes and is refused.
            if (concreteWrites <= 0) {
                // A plan containing only keep/no-op patches cannot change the
                // generated datapack.
                errors.add("The resolved SAFE plan contains no generated data changes to apply.");
            }
        }
        // With a null context these context checks are skipped, but the live-server check below
        // still adds an error.
        if (context != null && context.serverDataReloadInProgress()) {
            errors.add("A server-data reload is already in progress. Wait for it to finish before Apply.");
        }
        // When no registered root is known, this comparison is skipped and adds neither a check
        // nor an error.
        if (context != null && context.registeredGeneratedDataRoot() != null) {
            Path configuredActive = GeneratedPackLayout.activeDataPack(context.generatedRoot())
                    .toAbsolutePath().normalize();
            Path registeredActive = context.registeredGeneratedDataRoot().toAbsolutePath().normalize();
            // Compare the exact active directory against the registered one.
            if (!configuredActive.equals(registeredActive)) {
                errors.add("The configured generated fix directory changed while the server is running. Restart the server before Apply so the registered datapack root matches the configured write path.");
            } else {
                checks.add("The configured generated datapack path matches the loader-registered path.");
            }
        }
        // Source files are read only when everything else has passed so far, so a plan already
        // refused costs no I/O; the live-server check below can still fail it.
        if (plan != null && context != null && errors.isEmpty()) {
            try {
                patchWriter.verifyConcreteSources(plan, context);
                checks.add("All concrete source resources still exist and match their scanned SHA-256 hashes.");
            } catch (IOException | RuntimeException sourceFailure) {
                // An exception without a message is reported by its simple class name, for example
                // "IOException".
                String message = sourceFailure.getMessage();
                errors.add("Concrete source verification failed: "
                        + (message == null || message.isBlank()
                        ? sourceFailure.getClass().getSimpleName()
                        : message));
            }
        }
        if (context != null && context.liveServerDataReloadAvailable()) {
            checks.add("A live server is available for datapack reload after Apply.");
        } else {
            errors.add("No live local/integrated server is available for safe datapack reload.");
        }
        boolean valid = errors.isEmpty();
        return new FixApplyValidationResult(valid, valid, checks, warnings, errors);
    }

    /**
     * Paths overlap when either contains the other after normalizing: /g/fixes and
     * /g/fixes/backups overlap, but /g/fixes and /g/fixes2 do not, since Path.startsWith matches
     * whole names.
     */
    private static boolean overlaps(Path left, Path right) {
        Path a = left.toAbsolutePath().normalize();
        Path b = right.toAbsolutePath().normalize();
        return a.startsWith(b) || b.startsWith(a);
    }
}
