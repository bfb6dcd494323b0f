/*
 * Shows the candidate plans for one diagnostic and drives Validate, Stage, Apply and Rescan
 * through MelvaVoRuntime.core(). The user picks a recipe, material or provider from candidates
 * taken from the latest diagnostics. method_25426 loads the plans, derives the chooser mode from
 * supportsResolvedFix and the diagnostic id prefix, loads candidates, restores the choice and lays
 * out the buttons. refreshResolvedApplyState then resolves the current choice and sets the status
 * text and the stage and apply buttons. rebuildLines turns the displayed plans into wrapped
 * colored lines, and recalculatePagination sizes the page from the header height that method_25394
 * draws. The four actions share operationBusy, and a rescan that changes the mode combination
 * replaces the whole screen.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.fixes.FixApplyResult;
import com.melvavo.fixes.FixApplyValidationResult;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixSafetyLevel;
import com.melvavo.fixes.FixStageResult;
import com.melvavo.fixes.FixValidationResult;
import com.melvavo.model.resource.ResourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class FixPreviewScreen extends MelvaVoScreen {
    /**
     * Fixed for the screen's lifetime; the mode prefixes, the candidate lookups and most core
     * calls key off it.
     */
    private final String diagnosticId;
    /**
     * Plans returned by previewFixes; empty when none exist or when loading threw, in which case
     * error holds the message.
     */
    private List<FixPlan> plans = List.of();
    /**
     * Plan resolved for the current choice; while non-null it replaces plans in the body and in
     * the plan summary row, and every refreshResolvedApplyState call starts by resetting it to
     * null.
     */
    private FixPlan resolvedDisplayPlan;
    /**
     * Boxed so that null means no resolved choice has been validated for staging; stagePlan
     * accepts it only when TRUE, and the plan summary row falls back to stageAllowed when it is
     * null.
     */
    private Boolean resolvedStageAllowed;
    private List<Line> lines = List.of();
    /**
     * Blank when loading succeeded; otherwise rebuildLines shows only this message.
     */
    private String error = "";
    /**
     * Set while a submitted background action runs and cleared in both its success and failure
     * callbacks; every action returns early while it is set.
     */
    private boolean operationBusy;
    private String actionStatus = "";
    private int actionColor = INFO;
    /**
     * Second status block under the action status, drawn and measured only while resolvedSupported
     * is true.
     */
    private String providerStatus = "";
    private int providerStatusColor = MUTED;
    /**
     * Built only when no chooser mode is active, which happens only when resolvedSupported is
     * false, because providerChoiceMode is true whenever resolvedSupported is true and the other
     * two modes are false.
     */
    private class_342 providerChoice;
    private class_4185 choicePrevButton;
    private class_4185 choiceButton;
    private class_4185 choiceNextButton;
    /**
     * Sorted, distinct values for the active chooser; choiceIndex is -1 when nothing is selected
     * and otherwise indexes this list, and choiceValue mirrors the selection and also carries a
     * choice across rebuilds and screen replacement.
     */
    private List<String> choiceCandidates = List.of();
    private int choiceIndex = -1;
    private String choiceValue = "";
    /**
     * At most one of the three chooser modes is true, since their diagnostic id prefixes are
     * disjoint, and all are false unless resolvedSupported; recipeReviewOnlyMode implies
     * recipeChoiceMode.
     */
    private boolean recipeChoiceMode;
    private boolean recipeReviewOnlyMode;
    private boolean materialChoiceMode;
    private boolean providerChoiceMode;
    private class_4185 validateButton;
    private class_4185 stageButton;
    private class_4185 applyButton;
    private class_4185 historyButton;
    private class_4185 rescanButton;
    private class_4185 prevButton;
    private class_4185 nextButton;
    /**
     * offset is the first body line shown; pageSize is how many wrapped lines fit between the
     * header and planBodyBottom, and is 0 when not even one fits.
     */
    private int offset;
    private int pageSize;
    private int planBodyBottom;
    private boolean resolvedSupported;
    /**
     * Plan-level stage permission from validateFix; the resolved-choice counterpart is
     * resolvedStageAllowed.
     */
    private boolean stageAllowed;

    /**
     * Stores only the id; all loading waits for method_25426, which reopenAfterTopologyChange
     * relies on when it presets fields on a fresh instance.
     */
    public FixPreviewScreen(class_437 parent, String diagnosticId) {
        super(MelvaVoTranslations.component("MelvaVo / Fix Preview"), parent);
        this.diagnosticId = diagnosticId;
    }

    @Override
    protected void method_25426() {
        // Read the choice before anything is recomputed: on a repeated call it comes from the old
        // chooser index or text field, and on a replacement screen it is the choiceValue preset by
        // reopenAfterTopologyChange.
        String previousChoice = currentChoice();
        if (!previousChoice.isBlank()) {
            choiceValue = previousChoice;
        }
        loadPlan();
        resolvedSupported = MelvaVoRuntime.core().supportsResolvedFix(diagnosticId);
        // Duplicate and input-conflict recipe findings both use the recipe
        // chooser; input conflicts are review-only.
        this.recipeReviewOnlyMode = resolvedSupported && diagnosticId.startsWith("recipe:input_conflict:");
        this.recipeChoiceMode = resolvedSupported
                && (diagnosticId.startsWith("recipe:potential_duplicate:") || recipeReviewOnlyMode);
        this.materialChoiceMode = resolvedSupported && diagnosticId.startsWith("material:possible_duplicate:");
        // Provider mode is the fallback for every other diagnostic that supports resolved plans.
        this.providerChoiceMode = resolvedSupported && !recipeChoiceMode && !materialChoiceMode;
        this.choiceCandidates = recipeChoiceMode
                ? loadRecipeCandidates()
                : (materialChoiceMode ? loadMaterialCandidates() : (providerChoiceMode ? loadProviderCandidates() : List.of()));
        // Must follow the candidate load, because a stored choice not among the new candidates is
        // dropped here and a provider suggestion is looked up in choiceCandidates.
        this.choiceIndex = restoredChoiceIndex();
        this.stageAllowed = calculateStageAllowed();
        rebuildLines();
        // Five action buttons share the workspace width; the gap shrinks on
        // narrow screens so they do not overlap.
        int gap = workspaceWidth() < 360 ? 4 : 6;
        int columns = 5;
        // Example: a 400-wide workspace gives gap 6 and cell (400 - 4*6)/5 = 75, so the five
        // buttons end at 5*75 + 4*6 = 399.
        int cell = Math.max(48, (workspaceWidth() - (columns - 1) * gap) / columns);
        // The action row sits 24 above the footer buttons and the chooser row 24 above the action
        // row.
        int actionY = footerButtonY() - 24;
        int providerY = actionY - 24;
        if (choiceMode()) {
            // Example: width 400 gives arrow min(42, max(30, 50)) = 42 and choice width 400 -
            // 2*(42 + 6) = 304, so the right arrow starts at 358 and ends at 400.
            int arrow = Math.min(42, Math.max(30, workspaceWidth() / 8));
            int choiceWidth = Math.max(80, workspaceWidth() - (arrow + gap) * 2);
            // Both the middle button and the right arrow step forward; only the left arrow steps
            // back.
            choicePrevButton = addButton(workspaceLeft(), providerY, arrow, "<",
                    "Select the previous available choice.", () -> cycleChoice(-1));
            choiceButton = addButton(workspaceLeft() + arrow + gap, providerY, choiceWidth,
                    choiceModeLabel(), choiceModeTooltip(), () -> cycleChoice(1));
            choiceNextButton = addButton(workspaceLeft() + arrow + gap + choiceWidth + gap, providerY, arrow, ">",
                    "Select the next available choice.", () -> cycleChoice(1));
        } else {
            // Reached only when resolvedSupported is false, so the two flags set from it below are
            // false.
            providerChoice = new class_342(this.field_22793, workspaceLeft(), providerY, workspaceWidth(), 20,
                    MelvaVoTranslations.component("Provider mod id"));
            providerChoice.method_1880(128);
            providerChoice.method_47404(MelvaVoTranslations.component(
                    "provider mod id \u2014 only needed for resolvable resource overrides"));
            providerChoice.field_22764 = resolvedSupported;
            providerChoice.field_22763 = resolvedSupported;
            providerChoice.method_1852(choiceValue);
            // Every edit trims the text, maps null to empty and re-resolves the choice at once.
            providerChoice.method_1863(value -> {
                choiceValue = value == null ? "" : value.trim();
                refreshResolvedApplyState();
            });
            this.method_37063(providerChoice);
        }
        validateButton = addButton(workspaceLeft(), actionY, cell, "Validate",
                "Read-only validation of the current fix plan and storage/safety constraints.", this::validatePlan);
        stageButton = addButton(workspaceLeft() + (cell + gap), actionY, cell, "Stage",
                "Write an inactive staged plan/generated layer for review. It does not become active.", this::stagePlan);
        applyButton = addButton(workspaceLeft() + 2 * (cell + gap), actionY, cell, "Apply SAFE",
                "Appears only when the selected provider resolves to a supported SAFE Apply plan.", this::applyPlan);
        historyButton = addButton(workspaceLeft() + 3 * (cell + gap), actionY, cell, "History",
                "Open staged/applied fix history and rollback controls.",
                () -> this.field_22787.method_1507(new FixHistoryScreen(this)));
        rescanButton = addButton(workspaceLeft() + 4 * (cell + gap), actionY, cell, "Rescan",
                "Run a fresh scan after a reload or external change so Diagnostics and Changes reflect the current game state.", this::rescan);
        // Outside a chooser the stage button follows the plan-level permission; inside one it
        // stays disabled until refreshResolvedApplyState validates a resolved choice.
        stageButton.field_22764 = true;
        stageButton.field_22763 = stageAllowed && !choiceMode();
        stageButton.method_25355(MelvaVoTranslations.component(choiceMode()
                ? choiceShortActionLabel() : (stageAllowed ? "Stage" : "Manual only")));
        setTooltip(stageButton, stageAllowed
                ? "Write an inactive staged plan/generated layer for review. It does not become active."
                : "This plan is guidance-only and cannot be staged as generated compatibility data.");
        // Apply starts disabled in every mode; only the last step of refreshResolvedApplyState
        // enables it.
        applyButton.field_22764 = true;
        applyButton.field_22763 = false;
        applyButton.method_25355(MelvaVoTranslations.component(resolvedSupported
                ? (recipeChoiceMode || materialChoiceMode ? "No SAFE Apply" : choiceShortActionLabel())
                : "No SAFE Apply"));
        rescanButton.field_22764 = true;
        rescanButton.field_22763 = true;
        // With the chooser row above the actions, the plan body stops 7 above that row; otherwise
        // it stops 7 above the action row.
        planBodyBottom = resolvedSupported ? providerY - 7 : actionY - 7;
        // Pagination runs both before and after refreshResolvedApplyState, because that call can
        // set providerStatus and make the header taller.
        recalculatePagination();
        prevButton = addButton(workspaceLeft(), footerButtonY(), 62, "< Prev", this::previousPage);
        nextButton = addButton(workspaceLeft() + 68, footerButtonY(), 62, "Next >", this::nextPage);
        addBackButton();
        refreshResolvedApplyState();
        recalculatePagination();
        updateButtons();
    }

    /**
     * Returns the index of choiceValue among the candidates when present; otherwise it clears
     * choiceValue and falls back to suggestedChoiceIndex, which is -1 outside provider mode.
     * Example: candidates [a, b, c] with stored b give 1, while stored d is cleared and the
     * suggestion decides.
     */
    private int restoredChoiceIndex() {
        if (!choiceValue.isBlank()) {
            int restored = choiceCandidates.indexOf(choiceValue);
            if (restored >= 0) {
                return restored;
            }
            // Drop a stored choice that is no longer among the candidates.
            choiceValue = "";
        }
        // A valid suggestion becomes the stored value too; -1 is returned as is and leaves
        // choiceValue blank.
        int suggested = suggestedChoiceIndex();
        if (suggested >= 0 && suggested < choiceCandidates.size()) {
            choiceValue = choiceCandidates.get(suggested);
        }
        return suggested;
    }

    /**
     * Any runtime failure leaves an empty plan list and an error text, using the exception's
     * simple class name when its message is null or blank.
     */
    private void loadPlan() {
        try {
            plans = MelvaVoRuntime.core().previewFixes(diagnosticId);
            error = "";
        } catch (RuntimeException exception) {
            String message = exception.getMessage();
            error = message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
            plans = List.of();
        }
    }

    /**
     * No plans means nothing to stage, and a failing validateFix counts as not allowed instead of
     * surfacing an error.
     */
    private boolean calculateStageAllowed() {
        if (plans.isEmpty()) {
            return false;
        }
        try {
            return MelvaVoRuntime.core().validateFix(diagnosticId).stageAllowed();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * For each displayed plan: a header in the level's color, the description, the change, stage
     * and apply summaries, an optional choice warning, the operations with their targets, the
     * warnings, and then a blank spacer. All of it is translated with tr before wrapping.
     */
    private void rebuildLines() {
        ArrayList<Line> out = new ArrayList<>();
        if (!error.isBlank()) {
            out.add(new Line("Preview failed: " + error, ERROR));
        } else if (plans.isEmpty()) {
            out.add(new Line("No fix plan is available for this diagnostic.", INFO));
            out.add(new Line("Use WHY for evidence and manual next steps.", MUTED));
        } else {
            for (FixPlan plan : displayPlans()) {
                // The switch covers all four safety levels with no default, so a new
                // FixSafetyLevel constant stops this building until it gets a color.
                int safetyColor = switch (plan.safetyLevel()) {
                    case SAFE -> SUCCESS;
                    case CONDITIONAL -> WARNING;
                    case MANUAL -> INFO;
                    case UNSUPPORTED -> MUTED;
                };
                out.add(new Line("[" + plan.safetyLevel() + "] " + tr(plan.title()), safetyColor));
                out.add(new Line(tr(plan.description()), TEXT));
                out.add(new Line("What changes: " + tr(changeSummary(plan)), MUTED));
                out.add(new Line("Stage: " + tr(stageSummary(plan)) + " \u00b7 Active Apply: " + tr(applySummary(plan)), plan.safetyLevel() == FixSafetyLevel.MANUAL ? MUTED : INFO));
                if (plan.requiresUserChoice()) {
                    out.add(new Line("Choice required: this plan is not concrete until you select the required provider/canonical option.", WARNING));
                }
                if (!plan.operations().isEmpty()) {
                    out.add(new Line("Operations", ACCENT));
                }
                for (FixOperation operation : plan.operations()) {
                    String target = operation.target().isBlank() ? "" : " -> " + tr(operation.target());
                    out.add(new Line("  " + tr(operation.type().name()) + target, TEXT));
                    out.add(new Line("    " + tr(operation.description()), MUTED));
                }
                for (String warning : plan.warnings()) {
                    out.add(new Line("Warning: " + tr(warning), WARNING));
                }
                out.add(new Line("", MUTED));
            }
        }
        // Wrap width tracks the content width but never drops below 80.
        int wrapWidth = Math.max(80, contentWidth() - 4);
        ArrayList<Line> wrapped = new ArrayList<>();
        for (Line line : out) {
            // Blank spacers are added as they are instead of going through wrapText, so each one
            // stays exactly one line.
            if (line.text().isBlank()) {
                wrapped.add(line);
                continue;
            }
            for (String piece : wrapText(line.text(), wrapWidth)) {
                wrapped.add(new Line(piece, line.color()));
            }
        }
        lines = List.copyOf(wrapped);
    }

    /**
     * A resolved plan replaces the whole list, so only one plan is shown once a choice resolves.
     */
    private List<FixPlan> displayPlans() {
        return resolvedDisplayPlan == null ? plans : List.of(resolvedDisplayPlan);
    }

    /**
     * First displayed plan, or null when there are none; it drives the plan summary row in
     * method_25394.
     */
    private FixPlan primaryDisplayPlan() {
        List<FixPlan> display = displayPlans();
        return display.isEmpty() ? null : display.getFirst();
    }

    /**
     * Mirrors the header layout of method_25394: 13 per diagnostic line, 15 for the plan summary
     * row, and 13 per line of action status and of provider status. Example: contentTop 40, one
     * diagnostic line, two action status lines and planBodyBottom 200 give y = 40 + 13 + 15 + 26 =
     * 94, available 106 and pageSize 8.
     */
    private void recalculatePagination() {
        int y = contentTop();
        y += wrapText("Diagnostic: " + diagnosticId, workspaceWidth()).size() * 13;
        y += 15;
        if (!actionStatus.isBlank()) {
            y += wrapText(actionStatus, workspaceWidth()).size() * 13;
        }
        if (resolvedSupported && !providerStatus.isBlank()) {
            y += wrapText(providerStatus, workspaceWidth()).size() * 13;
        }
        int available = Math.max(0, planBodyBottom - y);
        // Only count lines that fully fit above the action/provider strip.
        pageSize = available < 13 ? 0 : available / 13;
        // Clamp again, because a taller header or fewer lines can leave the old offset past the
        // end.
        offset = clampOffset(offset, lines.size(), pageSize);
    }

    /**
     * MANUAL and UNSUPPORTED plans are guidance only. For other levels the result depends on
     * operations whose type name starts with CREATE_GENERATED: none means metadata only, all
     * flagged generatedLayerOnly means generated data only, and a mix points the user at the
     * listed operations.
     */
    private static String changeSummary(FixPlan plan) {
        if (plan.safetyLevel() == FixSafetyLevel.MANUAL || plan.safetyLevel() == FixSafetyLevel.UNSUPPORTED) {
            return "guidance only; MelvaVo will not change the pack automatically";
        }
        List<FixOperation> generated = plan.operations().stream().filter(operation -> operation.type().name().startsWith("CREATE_GENERATED")).toList();
        if (generated.isEmpty()) {
            return "review/staging metadata only; no gameplay data becomes active";
        }
        boolean generatedOnly = generated.stream().allMatch(FixOperation::generatedLayerOnly);
        return generatedOnly ? "only MelvaVo generated compatibility data; original mod JARs stay untouched" : "review the listed operations before staging";
    }

    private static String stageSummary(FixPlan plan) {
        return switch (plan.safetyLevel()) {
            case SAFE, CONDITIONAL -> "available after validation";
            case MANUAL -> "not available (manual guidance)";
            case UNSUPPORTED -> "not available";
        };
    }

    /**
     * A supported SAFE plan wins in every mode. The choice messages appear only when resolved
     * plans are supported and the plan still needs a choice, checked in the same mode order as
     * choiceModeLabel.
     */
    private String applySummary(FixPlan plan) {
        if (plan.applySupported() && plan.safetyLevel() == FixSafetyLevel.SAFE) {
            return "supported SAFE path";
        }
        if (resolvedSupported && plan.requiresUserChoice()) {
            if (recipeReviewOnlyMode) {
                return "choose a recipe for review/staging; active Apply remains intentionally unavailable";
            }
            if (recipeChoiceMode) {
                return "choose a canonical recipe for reviewed staging; active Apply remains intentionally unavailable";
            }
            if (materialChoiceMode) {
                return "choose a canonical material for review; active Apply remains intentionally unavailable";
            }
            return "choose a provider; SERVER_DATA overrides may resolve to SAFE after source verification";
        }
        return "not supported for this preview";
    }

    private String choiceModeLabel() {
        // recipeReviewOnlyMode is checked first because it implies recipeChoiceMode.
        return recipeReviewOnlyMode
                ? "Choose recipe for review"
                : (recipeChoiceMode ? "Choose canonical recipe" : (materialChoiceMode
                ? "Choose canonical material" : "Choose provider"));
    }

    private String choiceModeTooltip() {
        if (recipeReviewOnlyMode) {
            return "Cycle through the conflicting recipe candidates and choose which recipe/output should be treated as the reviewed canonical preference. No recipe will be disabled automatically.";
        }
        if (recipeChoiceMode) {
            return "Cycle through the duplicate recipe candidates and choose which recipe should remain active.";
        }
        return materialChoiceMode
                ? "Cycle through the material candidates and record which item should be treated as canonical for review."
                : "Cycle through the available provider candidates. MelvaVo preselects the most likely provider suggestion, but you can change it.";
    }

    private String choiceShortActionLabel() {
        // recipeChoiceMode also covers recipeReviewOnlyMode, so both get the recipe label.
        return recipeChoiceMode ? "Choose recipe" : (materialChoiceMode ? "Choose material" : "Choose provider");
    }

    private String selectedChoiceLabel() {
        return recipeReviewOnlyMode ? "Reviewed recipe"
                : (recipeChoiceMode ? "Canonical recipe" : (materialChoiceMode ? "Canonical material" : "Provider"));
    }

    /**
     * Recomputes everything derived from the current choice; it runs after every choice change and
     * after every action. It first resets to the unresolved state. For a non-blank choice it then
     * calls resolveFix and the validators directly on the calling thread and stops at the first
     * case that settles the apply button: stage-only level, blocked, disabled in config, already
     * applied, or enabled.
     */
    private void refreshResolvedApplyState() {
        // Covers calls made before method_25426 has created the apply button, whose label this
        // method sets.
        if (applyButton == null) {
            return;
        }
        // Clear the old resolution first so an early return never shows a plan resolved for an
        // earlier choice.
        resolvedDisplayPlan = null;
        resolvedStageAllowed = null;
        // Rebuild immediately so the drawn plan matches the current choice.
        rebuildLines();
        applyButton.field_22764 = true;
        applyButton.field_22763 = false;
        applyButton.method_25355(MelvaVoTranslations.component(resolvedSupported
                ? (recipeChoiceMode || materialChoiceMode ? "No SAFE Apply" : choiceShortActionLabel())
                : "No SAFE Apply"));
        providerStatus = "";
        providerStatusColor = MUTED;
        if (providerChoice != null) {
            // The text field and the chooser buttons are mutually exclusive; the field is shown
            // only outside a chooser.
            providerChoice.field_22764 = resolvedSupported && !choiceMode();
            providerChoice.field_22763 = providerChoice.field_22764;
        }
        if (choicePrevButton != null) {
            choicePrevButton.field_22764 = choiceMode();
        }
        if (choiceButton != null) {
            choiceButton.field_22764 = choiceMode();
        }
        if (choiceNextButton != null) {
            choiceNextButton.field_22764 = choiceMode();
        }
        updateChoiceControls();
        // Without resolved-plan support the reset state above is final.
        if (!resolvedSupported) {
            return;
        }
        String choice = currentChoice();
        if (choice.isBlank()) {
            providerStatus = recipeReviewOnlyMode
                    ? "Choose which conflicting recipe/output should be treated as the reviewed canonical preference. Stage records the choice only; Active SAFE Apply is intentionally unavailable."
                    : (recipeChoiceMode
                    ? "Choose which equivalent recipe should be treated as canonical for reviewed staging. MelvaVo can stage duplicate-disable files for review, but Active SAFE Apply remains unavailable because external systems may reference the recipe IDs."
                    : (materialChoiceMode
                    ? "Choose the canonical material for review. MelvaVo can stage that preference, but this finding alone is not sufficient for a SAFE gameplay rewrite."
                    : "Choose which provider should win this override. MelvaVo preselects a suggested provider when it has enough evidence."));
            providerStatusColor = MUTED;
            applyButton.method_25355(MelvaVoTranslations.component(recipeChoiceMode || materialChoiceMode
                    ? "No SAFE Apply" : choiceShortActionLabel()));
            // In a chooser a blank choice cannot be staged, so the stage button is disabled and
            // relabeled with the choose prompt.
            if (choiceMode() && stageButton != null) {
                stageButton.field_22763 = false;
                stageButton.method_25355(MelvaVoTranslations.component(choiceShortActionLabel()));
            }
            setTooltip(applyButton, recipeReviewOnlyMode
                    ? "This recipe input conflict supports reviewed staging only. Different outputs/conditions cannot be disabled safely from this signal alone."
                    : (recipeChoiceMode
                    ? "Select a canonical recipe above. MelvaVo will verify the candidates for reviewed staging, but recipe-ID references prevent automatic SAFE Apply."
                    : (materialChoiceMode
                    ? "Material canonicalization is a semantic modpack choice. MelvaVo records the reviewed preference but does not automatically rewrite arbitrary recipes or machine rules."
                    : "Choose a provider above. MelvaVo will validate whether it resolves to a supported SAFE Apply plan.")));
            return;
        }
        try {
            // The resolved plan is displayed at once; if a later call in this block throws, the
            // catch clears it again.
            FixPlan resolved = MelvaVoRuntime.core().resolveFix(diagnosticId, choice);
            resolvedDisplayPlan = resolved;
            rebuildLines();
            FixValidationResult stageValidation = MelvaVoRuntime.core().validateResolvedFixForStage(diagnosticId, choice);
            resolvedStageAllowed = stageValidation.stageAllowed();
            // The diagnostic's active staged plan id decides the stage button: equal to the
            // resolved id means this choice is already staged and the button is disabled, a
            // different id means staging replaces it, and blank means nothing is staged yet.
            String activeStagePlanId = MelvaVoRuntime.core().activeStagedFixPlanId(diagnosticId);
            boolean sameStageAlreadyActive = !activeStagePlanId.isBlank() && activeStagePlanId.equals(resolved.id());
            boolean replacingStage = !activeStagePlanId.isBlank() && !activeStagePlanId.equals(resolved.id());
            if (stageButton != null) {
                stageButton.field_22763 = stageValidation.stageAllowed() && !sameStageAlreadyActive;
                stageButton.method_25355(MelvaVoTranslations.component(!stageValidation.stageAllowed()
                        ? "Stage blocked"
                        : (sameStageAlreadyActive ? "Already staged" : (replacingStage ? "Replace Stage" : "Stage"))));
                setTooltip(stageButton, !stageValidation.stageAllowed()
                        ? firstError(stageValidation.errors())
                        : (sameStageAlreadyActive
                        ? "This exact resolved choice is already the active staged preview for this diagnostic."
                        : (replacingStage
                        ? "Replace the previous staged choice for this diagnostic. Only the newest staged alternative remains active in staging history."
                        : (materialChoiceMode
                        ? "Stage the reviewed canonical-material preference. This remains inactive metadata and does not rewrite gameplay data."
                        : (recipeReviewOnlyMode
                        ? "Stage the reviewed recipe preference as inactive metadata. No recipe is disabled or rewritten."
                        : (recipeChoiceMode
                        ? "Stage the SHA-verified duplicate-disable patch for review only. It remains inactive and is not eligible for Active SAFE Apply because external systems may reference the recipe IDs."
                        : "Stage the concrete resolved patch for review. The staged data remains inactive."))))));
            }

            String subject = tr(selectedChoiceLabel()) + " " + choice;
            // Every level other than SAFE ends here with apply left disabled; the status reports
            // only whether staging validated.
            if (resolved.safetyLevel() != FixSafetyLevel.SAFE) {
                if (stageValidation.valid() && stageValidation.stageAllowed()) {
                    providerStatus = subject + tr(" validated for staging as ") + tr(resolved.safetyLevel().name())
                            + tr(". Active Apply is intentionally unavailable for this fix type.");
                    providerStatusColor = INFO;
                } else {
                    providerStatus = subject + tr(" could not be validated for staging: ")
                            + tr(firstError(stageValidation.errors()));
                    providerStatusColor = ERROR;
                }
                applyButton.method_25355(MelvaVoTranslations.component("No SAFE Apply"));
                setTooltip(applyButton, materialChoiceMode
                        ? "This canonical-material choice is valid for review/staging, but automatic gameplay rewriting is intentionally unsupported."
                        : (recipeReviewOnlyMode
                        ? "This reviewed recipe choice is valid for staging, but automatic disabling is intentionally unsupported for input conflicts."
                        : (recipeChoiceMode
                        ? "This equivalent-recipe choice is valid for reviewed staging, but automatic disabling is intentionally unsupported because external systems may reference the recipe IDs."
                        : "This resolved choice is valid for review/staging, but it does not meet the requirements for SAFE active Apply.")));
                return;
            }
            // A SAFE plan still needs apply validation and then the config switch before the
            // button is enabled, checked in that order.
            FixApplyValidationResult validation = MelvaVoRuntime.core().validateResolvedFix(diagnosticId, choice);
            if (!validation.applyAllowed()) {
                providerStatus = tr("SAFE plan found, but Apply is blocked: ") + tr(firstError(validation.errors()));
                providerStatusColor = WARNING;
                applyButton.method_25355(MelvaVoTranslations.component("Apply blocked"));
                setTooltip(applyButton, firstError(validation.errors()));
                return;
            }
            if (!MelvaVoConfig.FIX_APPLY_ENABLED.get()) {
                providerStatus = "SAFE plan found, but fixes.applyEnabled=false. Enable SAFE Apply in Settings > Fixes before active Apply.";
                providerStatusColor = WARNING;
                applyButton.method_25355(MelvaVoTranslations.component("Apply disabled"));
                setTooltip(applyButton, "A SAFE plan exists, but SAFE Apply is disabled in Settings > Fixes.");
                return;
            }
            // Already applied needs both matching generated data and this plan's id as the active
            // applied history entry; either alone falls through to the enabled case.
            boolean alreadyAppliedState = MelvaVoRuntime.core().isResolvedFixApplied(diagnosticId, choice);
            String activeApplyPlanId = MelvaVoRuntime.core().activeAppliedFixPlanId(diagnosticId);
            boolean sameAppliedHistory = !activeApplyPlanId.isBlank() && activeApplyPlanId.equals(resolved.id());
            boolean replacingAppliedChoice = !activeApplyPlanId.isBlank() && !activeApplyPlanId.equals(resolved.id());
            if (alreadyAppliedState && sameAppliedHistory) {
                providerStatus = subject + tr(" is already the active generated fix for this diagnostic. Only one canonical/provider choice can be active at a time.");
                providerStatusColor = SUCCESS;
                applyButton.field_22763 = false;
                applyButton.method_25355(MelvaVoTranslations.component("Already applied"));
                setTooltip(applyButton, "Generated data already matches this SAFE choice. No second active fix is created.");
                return;
            }
            // A different active applied id turns the button into Replace SAFE with the warning
            // color, and the tooltip says the earlier alternative becomes SUPERSEDED.
            providerStatus = replacingAppliedChoice
                    ? subject + tr(" validated. Another choice for this diagnostic is active; Replace SAFE will supersede it instead of keeping both fixes active. After Apply, wait for Minecraft's datapack reload to finish, then Rescan.")
                    : subject + tr(" validated. SAFE Apply is available; original mod JARs stay untouched. After Apply, wait for Minecraft's datapack reload to finish, then Rescan.");
            providerStatusColor = replacingAppliedChoice ? WARNING : SUCCESS;
            applyButton.field_22763 = true;
            applyButton.method_25355(MelvaVoTranslations.component(replacingAppliedChoice ? "Replace SAFE" : "Apply SAFE"));
            setTooltip(applyButton, replacingAppliedChoice
                    ? "Switch this diagnostic to the selected SAFE choice. The previous alternative becomes SUPERSEDED in Fix History."
                    : "Apply the validated generated datapack override. Original mod JARs are not edited.");
        } catch (RuntimeException exception) {
            // Any runtime failure from resolution or validation drops the resolved plan and, in a
            // chooser, blocks staging; the apply button is still disabled from the reset above.
            resolvedDisplayPlan = null;
            resolvedStageAllowed = null;
            rebuildLines();
            providerStatus = tr("Choice cannot resolve a SAFE Apply plan: ") + tr(safeMessage(exception));
            providerStatusColor = WARNING;
            applyButton.method_25355(MelvaVoTranslations.component("No SAFE Apply"));
            setTooltip(applyButton, "The current choice cannot be resolved into a supported SAFE active fix.");
            if (choiceMode() && stageButton != null) {
                stageButton.field_22763 = false;
                stageButton.method_25355(MelvaVoTranslations.component("Stage blocked"));
            }
        }
    }

    /**
     * Candidates are the diagnostic's object strings that carry the recipe: prefix, with that
     * prefix removed, then deduplicated and sorted; null entries are skipped, and a diagnostic
     * missing from the latest results gives an empty list. Example: [recipe:b, item:x, recipe:a,
     * recipe:b] gives [a, b].
     */
    private List<String> loadRecipeCandidates() {
        return MelvaVoRuntime.core().latestDiagnostics().findById(diagnosticId).map(diagnostic -> diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("recipe:"))
                .map(value -> value.substring("recipe:".length()))
                .distinct().sorted().toList()).orElse(List.of());
    }

    /**
     * Same pattern as the recipe list, but for objects with the item: prefix.
     */
    private List<String> loadMaterialCandidates() {
        return MelvaVoRuntime.core().latestDiagnostics().findById(diagnosticId).map(diagnostic -> diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("item:"))
                .map(value -> value.substring("item:".length()))
                .distinct().sorted().toList()).orElse(List.of());
    }

    /**
     * Actor ids from DiagnosticAttribution, deduplicated and sorted so that a candidate keeps its
     * index while the list stays the same.
     */
    private List<String> loadProviderCandidates() {
        return MelvaVoRuntime.core().latestDiagnostics().findById(diagnosticId)
                .map(diagnostic -> DiagnosticAttribution.actorIds(diagnostic).stream()
                        .distinct().sorted().toList()).orElse(List.of());
    }

    /**
     * Only provider mode gets a preselection, so recipe and material choosers start with nothing
     * selected. A suggestion that is not among the candidates yields -1, and a found one also sets
     * actionStatus.
     */
    private int suggestedChoiceIndex() {
        if (choiceCandidates.isEmpty()) {
            return -1;
        }
        if (!providerChoiceMode) {
            return -1;
        }
        String suggestion = MelvaVoRuntime.core().latestDiagnostics().findById(diagnosticId)
                .map(this::suggestProviderCandidate)
                .orElse("");
        if (suggestion.isBlank()) {
            return -1;
        }
        int index = choiceCandidates.indexOf(suggestion);
        if (index >= 0) {
            actionStatus = "Suggested provider selected: " + suggestion;
            actionColor = INFO;
        }
        return index;
    }

    /**
     * Picks a provider in this order: the only candidate; the single effective provider of the
     * diagnostic's first resource object in the latest snapshot; the other candidate when there
     * are exactly two and one equals the resource namespace; the first primary actor that is a
     * candidate; otherwise blank. It reads choiceCandidates, so it must run after they are loaded.
     */
    private String suggestProviderCandidate(Diagnostic diagnostic) {
        if (diagnostic == null) {
            return "";
        }
        List<String> candidates = choiceCandidates;
        if (candidates.isEmpty()) {
            return "";
        }
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }

        // Prefer the single effective provider for a concrete resource override.
        String resourceObject = diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith("resource:"))
                .findFirst()
                .orElse("");
        String logicalKey = resourceObject.startsWith("resource:")
                ? resourceObject.substring("resource:".length())
                : "";
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        if (!logicalKey.isBlank() && snapshot != null) {
            // Boolean.TRUE.equals treats a null effective flag as not effective; providers outside
            // the candidates are ignored, and more than one effective provider falls through to
            // the next rule.
            List<String> effectiveProviders = snapshot.resources().stream()
                    .filter(resource -> logicalKey.equals(resource.logicalKey()))
                    .filter(resource -> Boolean.TRUE.equals(resource.effective()))
                    .map(ResourceInfo::providerModId)
                    .filter(candidates::contains)
                    .distinct()
                    .toList();
            if (effectiveProviders.size() == 1) {
                return effectiveProviders.getFirst();
            }
        }

        // With the resource owner and exactly one other candidate, suggest the other one.
        String namespace = extractResourceNamespace(resourceObject);
        boolean ownerPresent = !namespace.isBlank() && candidates.contains(namespace);
        if (ownerPresent && candidates.size() == 2) {
            for (String candidate : candidates) {
                if (!candidate.equals(namespace)) {
                    return candidate;
                }
            }
        }

        // Primary actors are tried in the order DiagnosticAttribution returns them.
        List<String> primaryActors = DiagnosticAttribution.primaryActorIds(diagnostic);
        for (String actor : primaryActors) {
            if (candidates.contains(actor)) {
                return actor;
            }
        }
        return "";
    }

    /**
     * Takes the second colon-separated field after the resource: prefix, splitting at most three
     * ways. Example: resource:a:b:c/d gives b, resource:a gives blank, and text without the prefix
     * gives blank.
     */
    private String extractResourceNamespace(String object) {
        String value = object == null ? "" : object.trim();
        if (!value.startsWith("resource:")) {
            return "";
        }
        String[] parts = value.substring("resource:".length()).split(":", 3);
        return parts.length >= 2 ? parts[1] : "";
    }

    /**
     * True whenever resolvedSupported is true, because providerChoiceMode covers every case the
     * other two modes do not.
     */
    private boolean choiceMode() {
        return recipeChoiceMode || materialChoiceMode || providerChoiceMode;
    }

    /**
     * With nothing selected, back jumps to the last candidate and forward to the first; otherwise
     * the index wraps. Example: three candidates at index 0 with delta -1 give floorMod(-1, 3) =
     * 2. Pagination is recalculated afterwards because the new status text changes the header
     * height.
     */
    private void cycleChoice(int delta) {
        if (choiceCandidates.isEmpty()) {
            return;
        }
        if (choiceIndex < 0) {
            choiceIndex = delta < 0 ? choiceCandidates.size() - 1 : 0;
        } else {
            choiceIndex = Math.floorMod(choiceIndex + delta, choiceCandidates.size());
        }
        choiceValue = choiceCandidates.get(choiceIndex);
        actionStatus = tr(selectedChoiceLabel()) + tr(" selected: ") + choiceValue;
        actionColor = INFO;
        refreshResolvedApplyState();
        recalculatePagination();
    }

    /**
     * In a chooser a valid index wins and is copied into choiceValue, and an out-of-range index
     * falls back to the stored value. Outside a chooser the trimmed text of the field is copied in
     * when the field exists.
     */
    private String currentChoice() {
        if (choiceMode()) {
            if (choiceIndex >= 0 && choiceIndex < choiceCandidates.size()) {
                choiceValue = choiceCandidates.get(choiceIndex);
                return choiceValue;
            }
            return choiceValue;
        }
        if (providerChoice != null) {
            choiceValue = providerChoice.method_1882().trim();
        }
        return choiceValue;
    }

    /**
     * Updates only the middle button's label and tooltip; with no candidates all three chooser
     * buttons are disabled.
     */
    private void updateChoiceControls() {
        if (!choiceMode() || choiceButton == null) {
            return;
        }
        if (choiceCandidates.isEmpty()) {
            String none = recipeChoiceMode ? "No recipe candidates"
                    : (materialChoiceMode ? "No material candidates" : "No provider candidates");
            choiceButton.method_25355(MelvaVoTranslations.component(none));
            choiceButton.field_22763 = false;
            if (choicePrevButton != null) {
                choicePrevButton.field_22763 = false;
            }
            if (choiceNextButton != null) {
                choiceNextButton.field_22763 = false;
            }
            return;
        }
        String choice = currentChoice();
        if (choice.isBlank()) {
            choiceButton.method_25355(MelvaVoTranslations.component(choiceModeLabel() + " (" + choiceCandidates.size() + ")"));
            setTooltip(choiceButton, choiceModeTooltip());
        } else {
            // Shows the 1-based position and the choice shortened by fit to the button width minus
            // 28, but to no less than 40. Example: index 1 of four candidates with choice x shows
            // 2/4 · x.
            choiceButton.method_25355(MelvaVoTranslations.component((choiceIndex + 1) + "/" + choiceCandidates.size() + " \u00b7 "
                    + fit(choice, Math.max(40, choiceButton.method_25368() - 28))));
            setTooltip(choiceButton, selectedChoiceLabel() + ": " + choice);
        }
    }

    /**
     * Only the first error is shown; a null or empty list gets a generic message.
     */
    private static String firstError(List<String> errors) {
        return errors == null || errors.isEmpty() ? tr("validation did not allow Apply") : tr(errors.getFirst());
    }

    /**
     * Falls back to the simple class name when the message is null or blank.
     */
    private static String safeMessage(Throwable exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : tr(message);
    }

    /**
     * Read-only check whose result goes only to actionStatus; the core calls run through
     * ClientCoreTaskRunner and both callbacks end with refreshResolvedApplyState. The choice is
     * read once into a local before submitting, so changes to the chooser during the run do not
     * affect it.
     */
    private void validatePlan() {
        if (operationBusy) {
            return;
        }
        String choice = currentChoice();
        // A chooser with nothing selected is not validated; no task is submitted and operationBusy
        // stays false.
        if (resolvedSupported && choiceMode() && choice.isBlank()) {
            actionStatus = recipeReviewOnlyMode
                    ? "Validation pending: choose a recipe for review first."
                    : (recipeChoiceMode ? "Validation pending: choose a canonical recipe first."
                    : (materialChoiceMode ? "Validation pending: choose a canonical material first."
                    : "Validation pending: choose a provider first."));
            actionColor = WARNING;
            return;
        }
        operationBusy = true;
        actionStatus = "Validating...";
        actionColor = INFO;
        ClientCoreTaskRunner.submit(field_22787, () -> {
            // Resolved path: stage validation must pass first. Only a SAFE, apply-supported plan
            // also runs apply validation, and a blocked apply is reported in WARNING instead of as
            // a failure.
            if (resolvedSupported && !choice.isBlank()) {
                FixPlan resolved = MelvaVoRuntime.core().resolveFix(diagnosticId, choice);
                FixValidationResult stageResult = MelvaVoRuntime.core().validateResolvedFixForStage(diagnosticId, choice);
                if (!stageResult.valid() || !stageResult.stageAllowed()) {
                    return new ValidationOutcome("Validation FAIL: " + firstError(stageResult.errors()), ERROR);
                }
                if (resolved.safetyLevel() == FixSafetyLevel.SAFE && resolved.applySupported()) {
                    FixApplyValidationResult applyResult = MelvaVoRuntime.core().validateResolvedFix(diagnosticId, choice);
                    return new ValidationOutcome("Validated SAFE \u00b7 Stage available \u00b7 Active Apply "
                            + (applyResult.applyAllowed() ? "available" : "blocked: " + firstError(applyResult.errors())),
                            applyResult.applyAllowed() ? SUCCESS : WARNING);
                }
                return new ValidationOutcome("Validated " + resolved.safetyLevel()
                        + " \u00b7 Stage available \u00b7 Active Apply unavailable by design", SUCCESS);
            }
            // Reached only when resolvedSupported is false, because with it true a blank choice
            // has already returned above.
            FixValidationResult result = MelvaVoRuntime.core().validateFix(diagnosticId);
            return new ValidationOutcome(result.valid()
                    ? "Validation PASS \u00b7 Stage " + (result.stageAllowed() ? "available" : "not available")
                    : "Validation FAIL: " + firstError(result.errors()),
                    result.valid() ? INFO : ERROR);
        }, outcome -> {
            // Each callback clears operationBusy before refreshing; otherwise every action on this
            // screen would stay locked.
            operationBusy = false;
            actionStatus = outcome.status();
            actionColor = outcome.color();
            refreshResolvedApplyState();
        }, throwable -> {
            operationBusy = false;
            actionStatus = "Validation failed: " + safeMessage(throwable);
            actionColor = ERROR;
            refreshResolvedApplyState();
        });
    }

    private void stagePlan() {
        // Either the plan-level permission or a TRUE resolved-stage result allows staging, and a
        // null resolvedStageAllowed counts as not allowed. This check runs before the busy check,
        // so it reports even while another action runs.
        if (!stageAllowed && !Boolean.TRUE.equals(resolvedStageAllowed)) {
            actionStatus = "Stage is not available for this manual/unsupported plan.";
            actionColor = WARNING;
            return;
        }
        if (operationBusy) {
            return;
        }
        String choice = currentChoice();
        if (choiceMode() && choice.isBlank()) {
            actionStatus = recipeChoiceMode
                    ? "Choose a canonical recipe before staging this recipe fix."
                    : (materialChoiceMode ? "Choose a canonical material before staging this reviewed preference."
                    : "Choose a provider before staging this generated override.");
            actionColor = WARNING;
            return;
        }
        operationBusy = true;
        actionStatus = "Staging...";
        actionColor = INFO;
        ClientCoreTaskRunner.submit(field_22787, () -> {
            // The active staged id is read before staging so the callback can tell a first stage
            // from a replacement.
            String previousStagedPlanId = MelvaVoRuntime.core().activeStagedFixPlanId(diagnosticId);
            try {
                // A non-blank choice with resolved support stages the resolved plan; otherwise the
                // plan-level stageFix runs.
                FixStageResult result = resolvedSupported && !choice.isBlank()
                        ? MelvaVoRuntime.core().stageResolvedFix(diagnosticId, choice)
                        : MelvaVoRuntime.core().stageFix(diagnosticId);
                return new StageOutcome(result, previousStagedPlanId);
            } catch (IOException exception) {
                // The checked IOException is wrapped in CompletionException so it can leave the
                // lambda as an unchecked exception.
                throw new CompletionException(exception);
            }
        }, outcome -> {
            operationBusy = false;
            var result = outcome.result();
            // A replacement needs a newly written entry and a different plan id staged before it.
            boolean replacedStage = result.changed()
                    && !outcome.previousPlanId().isBlank()
                    && !outcome.previousPlanId().equals(result.plan().id());
            // Label precedence: a plan that still needs a choice, then material mode, then a SAFE
            // plan with apply support, and otherwise a conditional plan.
            String stagedKind = tr(result.plan().requiresUserChoice() ? "REVIEW_REQUIRED"
                    : (materialChoiceMode ? "reviewed canonical-material preference"
                    : (result.plan().safetyLevel() == FixSafetyLevel.SAFE && result.plan().applySupported()
                    ? "concrete patch preview" : "reviewed conditional plan")));
            actionStatus = result.changed()
                    ? tr(replacedStage ? "Replaced previous staged choice: " : "Staged inactive plan: ")
                    + result.historyEntry().historyId() + " \u00b7 " + stagedKind
                    : tr("Already staged: ") + result.historyEntry().historyId()
                    + tr(" \u00b7 no duplicate history entry was created");
            // An unchanged result means the same plan was already staged and no history entry was
            // added, which is shown in the success color.
            actionColor = result.changed() ? INFO : SUCCESS;
            refreshResolvedApplyState();
            recalculatePagination();
        }, throwable -> {
            operationBusy = false;
            actionStatus = "Staging blocked: " + safeMessage(throwable);
            actionColor = ERROR;
            refreshResolvedApplyState();
            recalculatePagination();
        });
    }

    /**
     * Only a non-blank choice is checked here; the apply button itself is enabled only after
     * refreshResolvedApplyState found a SAFE plan whose apply validation passed with apply enabled
     * in config.
     */
    private void applyPlan() {
        if (operationBusy) {
            return;
        }
        String choice = currentChoice();
        if (choice.isBlank()) {
            actionStatus = recipeChoiceMode
                    ? "This duplicate-recipe finding does not support active SAFE Apply; choose a canonical recipe and Stage the reviewed plan instead."
                    : (materialChoiceMode ? "This material finding does not support active SAFE Apply; choose a canonical material and Stage it for review instead."
                    : "Choose a provider before SAFE Apply.");
            actionColor = WARNING;
            return;
        }
        operationBusy = true;
        actionStatus = "Applying SAFE fix...";
        actionColor = INFO;
        ClientCoreTaskRunner.submit(field_22787, () -> {
            String previousActivePlanId = MelvaVoRuntime.core().activeAppliedFixPlanId(diagnosticId);
            try {
                return new ApplyOutcome(MelvaVoRuntime.core().applyFix(diagnosticId, choice), previousActivePlanId);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, outcome -> {
            operationBusy = false;
            var result = outcome.result();
            boolean replacedAlternative = result.changed()
                    && !outcome.previousPlanId().isBlank()
                    && !outcome.previousPlanId().equals(result.plan().id());
            // changed separates newly written data from data that already matched; both cases use
            // SUCCESS.
            actionStatus = result.changed()
                    ? "Generated data written; reload confirmation pending: " + result.historyEntry().historyId()
                    + " \u00b7 History becomes APPLIED only after Minecraft finishes the reload successfully. If reload fails, MelvaVo restores the previous generated state."
                    : "Already applied: " + result.historyEntry().historyId()
                    + " \u00b7 generated data already matches this SAFE plan; no duplicate history entry was created";
            actionColor = SUCCESS;
            refreshResolvedApplyState();
        }, throwable -> {
            operationBusy = false;
            actionStatus = "Apply blocked: " + safeMessage(throwable);
            actionColor = ERROR;
            refreshResolvedApplyState();
        });
    }

    /**
     * Runs scan in the background, then repeats the state derivation of method_25426 against the
     * new results. The choice is saved into choiceValue first, so restoredChoiceIndex can find it
     * again among the reloaded candidates or drop it.
     */
    private void rescan() {
        if (operationBusy) {
            return;
        }
        String preservedChoice = currentChoice();
        if (!preservedChoice.isBlank()) {
            choiceValue = preservedChoice;
        }
        // Taken before the scan, to decide afterwards whether the existing widgets still fit the
        // mode.
        String previousTopology = topologyKey();
        operationBusy = true;
        actionStatus = "Scanning...";
        actionColor = INFO;
        ClientCoreTaskRunner.submit(field_22787, () -> {
            MelvaVoRuntime.core().scan();
            return true;
        }, ignored -> {
            operationBusy = false;
            boolean partial = MelvaVoRuntime.core().lastScanPartial();
            actionStatus = partial
                    ? "Fresh Scan PARTIAL. Coverage limits were reached; review the explicit coverage reasons in Overview/Report before applying fixes."
                    : "Fresh Scan COMPLETE. Diagnostics now reflect the current game state; Changes compares this result with the previous meaningfully different Scan.";
            actionColor = partial ? WARNING : SUCCESS;
            loadPlan();
            // Same derivation and order as method_25426; the two must stay in step, since
            // topologyKey compares their results.
            resolvedSupported = MelvaVoRuntime.core().supportsResolvedFix(diagnosticId);
            recipeReviewOnlyMode = resolvedSupported && diagnosticId.startsWith("recipe:input_conflict:");
            recipeChoiceMode = resolvedSupported
                    && (diagnosticId.startsWith("recipe:potential_duplicate:") || recipeReviewOnlyMode);
            materialChoiceMode = resolvedSupported && diagnosticId.startsWith("material:possible_duplicate:");
            providerChoiceMode = resolvedSupported && !recipeChoiceMode && !materialChoiceMode;
            choiceCandidates = recipeChoiceMode ? loadRecipeCandidates()
                    : (materialChoiceMode ? loadMaterialCandidates() : (providerChoiceMode ? loadProviderCandidates() : List.of()));
            choiceIndex = restoredChoiceIndex();
            stageAllowed = calculateStageAllowed();
            rebuildLines();
            // A different chooser layout needs freshly built widgets.
            if (!previousTopology.equals(topologyKey())) {
                reopenAfterTopologyChange();
                return;
            }
            // The layout is unchanged, so the widgets are reused and only their state is reset:
            // the stage button as in method_25426, the apply state re-resolved, and the body
            // scrolled back to the top.
            if (stageButton != null) {
                stageButton.field_22764 = true;
                stageButton.field_22763 = stageAllowed && !choiceMode();
                stageButton.method_25355(MelvaVoTranslations.component(choiceMode()
                        ? choiceShortActionLabel() : (stageAllowed ? "Stage" : "Manual only")));
            }
            refreshResolvedApplyState();
            offset = 0;
            recalculatePagination();
            updateButtons();
        }, throwable -> {
            // On failure the old plans, candidates and choice stay in place; only the status
            // changes.
            operationBusy = false;
            actionStatus = "Rescan failed: " + safeMessage(throwable);
            actionColor = ERROR;
            recalculatePagination();
        });
    }


    /**
     * Encodes the five flags that decide which widgets method_25426 builds. Example: a
     * provider-choice diagnostic gives true:false:false:false:true.
     */
    private String topologyKey() {
        return resolvedSupported + ":" + recipeChoiceMode + ":" + recipeReviewOnlyMode + ":"
                + materialChoiceMode + ":" + providerChoiceMode;
    }

    /**
     * Builds a new instance for the same parent and id, carries over choiceValue and the status
     * text, and opens it with the same field_22787.method_1507 call the History button uses. The
     * replacement's method_25426 then restores the choice from choiceValue.
     */
    private void reopenAfterTopologyChange() {
        FixPreviewScreen replacement = new FixPreviewScreen(parent, diagnosticId);
        replacement.choiceValue = choiceValue;
        replacement.actionStatus = actionStatus;
        replacement.actionColor = actionColor;
        field_22787.method_1507(replacement);
    }

    /**
     * Disables Rescan while the core reports a server data reload; the queued label is used only
     * while a reload is in progress. It is called at the start of method_25394, so the button
     * follows the reload state without a callback.
     */
    private void refreshReloadStateUi() {
        if (rescanButton == null) {
            return;
        }
        boolean reloading = MelvaVoRuntime.core().serverDataReloadInProgress();
        boolean queued = MelvaVoRuntime.core().serverDataReloadQueued();
        if (reloading) {
            rescanButton.field_22763 = false;
            rescanButton.method_25355(MelvaVoTranslations.component(queued ? "Reload queued" : "Reloading..."));
            setTooltip(rescanButton, queued
                    ? "A reload is running and one follow-up reload is queued. Wait until both finish before scanning or verifying."
                    : "Minecraft is reloading datapacks. Wait until it finishes before scanning or verifying.");
            return;
        }
        rescanButton.field_22763 = true;
        rescanButton.method_25355(MelvaVoTranslations.component("Rescan"));
        setTooltip(rescanButton, "Run a fresh scan so Diagnostics and Changes reflect the current live game state.");
    }

    /**
     * Going back stops at 0; with no room for even one line, paging does nothing.
     */
    private void previousPage() {
        if (pageSize <= 0) {
            return;
        }
        offset = Math.max(0, offset - pageSize);
        updateButtons();
    }

    private void nextPage() {
        if (pageSize <= 0) {
            return;
        }
        // clampOffset keeps the new offset within the line count.
        offset = clampOffset(offset + pageSize, lines.size(), pageSize);
        updateButtons();
    }


    @Override
    protected boolean scrollContent(int direction) {
        if (pageSize <= 0) {
            return false;
        }
        int previous = offset;
        offset = scrollOffset(offset, lines.size(), pageSize, direction);
        updateButtons();
        return previous != offset;
    }

    /**
     * Previous is enabled only away from the top, and next only while lines remain below the page.
     * Example: 20 lines with page 8: offset 8 enables next (16 < 20), and offset 16 disables it
     * (24 is not below 20).
     */
    private void updateButtons() {
        offset = clampOffset(offset, lines.size(), pageSize);
        if (prevButton != null) {
            prevButton.field_22763 = pageSize > 0 && offset > 0;
        }
        if (nextButton != null) {
            nextButton.field_22763 = pageSize > 0 && offset + pageSize < lines.size();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Reload state and layout are refreshed before drawing, because status text and reload
        // state can change between calls.
        refreshReloadStateUi();
        recalculatePagination();
        updateButtons();
        drawBackground(graphics);
        drawFooter(graphics);
        int x = workspaceLeft();
        int y = contentTop();
        // Each header block stops before a line whose bottom, y + 9, would reach planBodyBottom.
        for (String line : wrapText("Diagnostic: " + diagnosticId, workspaceWidth())) {
            if (y + 9 >= planBodyBottom) {
                break;
            }
            graphics.method_51433(this.field_22793, tr(line), x, y, MUTED, false);
            y += 13;
        }
        FixPlan primary = primaryDisplayPlan();
        if (primary != null && y + 9 < planBodyBottom) {
            int safetyColor = switch (primary.safetyLevel()) {
                case SAFE -> SUCCESS;
                case CONDITIONAL -> WARNING;
                case MANUAL -> INFO;
                case UNSUPPORTED -> MUTED;
            };
            // A validated resolved choice overrides the plan-level stage permission in the summary
            // row.
            boolean displayStageAllowed = resolvedStageAllowed != null ? resolvedStageAllowed : stageAllowed;
            graphics.method_51433(this.field_22793, tr("Plan: " + primary.safetyLevel() + " \u00b7 "
                    + (displayStageAllowed ? "Stage available" : "guidance only")), x, y, safetyColor, false);
        }
        // The 15 step is taken even when no plan row is drawn, matching the fixed 15 in
        // recalculatePagination.
        y += 15;
        if (!actionStatus.isBlank()) {
            for (String line : wrapText(actionStatus, workspaceWidth())) {
                if (y + 9 >= planBodyBottom) {
                    break;
                }
                graphics.method_51433(this.field_22793, tr(line), x, y, actionColor, false);
                y += 13;
            }
        }
        if (resolvedSupported && !providerStatus.isBlank()) {
            for (String line : wrapText(providerStatus, workspaceWidth())) {
                if (y + 9 >= planBodyBottom) {
                    break;
                }
                graphics.method_51433(this.field_22793, tr(line), x, y, providerStatusColor, false);
                y += 13;
            }
        }
        int end = Math.min(lines.size(), offset + pageSize);
        // Blank lines are not drawn but still advance y, so the spacing matches the pageSize
        // count.
        for (int lineIndex = offset; lineIndex < end && y + 9 < planBodyBottom; lineIndex++, y += 13) {
            Line line = lines.get(lineIndex);
            if (!line.text().isBlank()) {
                graphics.method_51433(this.field_22793, tr(line.text()), x, y, line.color(), false);
            }
        }
        // The page label appears only when there are lines and at least one fits.
        if (!lines.isEmpty() && pageSize > 0) {
            drawFooterInfo(graphics, "Plan " + pageLabel(offset, lines.size(), pageSize));
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * One wrapped body line with its color.
     */
    private record Line(String text, int color) {
    }

    /**
     * Text and color that the validation work hands to its success callback for actionStatus.
     */
    private record ValidationOutcome(String status, int color) {
    }

    /**
     * previousPlanId is the active staged id read before staging, blank when none was active.
     */
    private record StageOutcome(FixStageResult result, String previousPlanId) {
    }

    private record ApplyOutcome(FixApplyResult result, String previousPlanId) {
    }
}
