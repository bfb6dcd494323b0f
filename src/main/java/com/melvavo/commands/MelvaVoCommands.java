/*
 * Registers the melvavo command tree with a Brigadier dispatcher and implements each subcommand as
 * a static handler that reads state from MelvaVoRuntime.core() and prints it through CommandUi.
 * Handlers return 1 on success and 0 on a refusal or failure. Longer work goes through
 * ServerCommandTaskRunner.submit, which takes a worker supplier, a result callback and a failure
 * callback. This covers scans, report writing, runtime refresh, fix listing and history paging.
 * For these, the command replies at once with a queued or busy notice, and the outcome is posted
 * later by the callbacks. Fix subcommands take one greedy argument, split it into a diagnostic id
 * and an optional choice, and autocomplete both parts from the latest scan.
 */
package com.melvavo.commands;

import com.melvavo.ReleaseMetadata;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.developer.DeveloperInspectorService;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.DiagnosticDelta;
import com.melvavo.diff.DiffEntry;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.diff.VersionTrackingState;
import com.melvavo.explain.WhyResult;
import com.melvavo.explain.WhyService;
import com.melvavo.fixes.FixApplyResult;
import com.melvavo.fixes.FixApplyValidationResult;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.fixes.FixHistoryView;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixSafetyLevel;
import com.melvavo.fixes.FixStageResult;
import com.melvavo.fixes.FixValidationResult;
import com.melvavo.graph.Graph;
import com.melvavo.index.ModpackIndex;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.rules.CustomRuleReloadResult;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.runtime.PerformanceSummary;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.RuntimeWindow;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.server.ServerAccessLevel;
import com.melvavo.server.ServerPermissions;
import com.melvavo.simulation.ImpactReport;
import com.melvavo.testpack.DeveloperSelfTestResult;
import com.melvavo.testpack.DeveloperSelfTestService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/**
 * Static-only holder for the command tree and its handlers; the private constructor stops
 * instances, and small private records carry results from worker suppliers to their display
 * callbacks.
 */
public final class MelvaVoCommands {
    private MelvaVoCommands() {}

    /**
     * Builds the whole tree in one register call. A Brigadier requires predicate is checked
     * against the source of each command, and a branch whose predicate fails is not available to
     * that source. Only status uses ServerPermissions::canViewOverview; every other branch except
     * help uses canMutate. Greedy string arguments consume the rest of the input, so fix validate,
     * stage, resolve and apply get the id and the choice as one string that parseFixArgs splits
     * later. IntegerArgumentType.integer(1) rejects history pages below 1 at parse time, and a
     * bare history defaults to page 1.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The root node and its help child carry no requires predicate, so any source can reach
        // showHelp, which then tailors its text to the caller's access. The developer diagnostic
        // and developer object branches both call inspectDeveloperObject with the same greedy
        // target, so they behave identically.
        dispatcher.register(class_2170.method_9247("melvavo")
                .executes(context -> showHelp(context.getSource()))
                .then(class_2170.method_9247("help")
                        .executes(context -> showHelp(context.getSource())))
                .then(class_2170.method_9247("status")
                        .requires(ServerPermissions::canViewOverview)
                        .executes(context -> showStatus(context.getSource())))
                .then(class_2170.method_9247("scan")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> runScan(context.getSource())))
                .then(class_2170.method_9247("report")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9247("html")
                                .executes(context -> writeHtmlReport(context.getSource())))
                        .then(class_2170.method_9247("json")
                                .executes(context -> writeJsonReport(context.getSource()))))
                .then(class_2170.method_9247("why")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9244("target", StringArgumentType.greedyString())
                                .executes(context -> showWhy(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "target")
                                )))
                )
                .then(class_2170.method_9247("runtime")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9247("status")
                                .executes(context -> showRuntimeStatus(context.getSource())))
                        .then(class_2170.method_9247("refresh")
                                .executes(context -> refreshRuntime(context.getSource())))
                )
                .then(class_2170.method_9247("profiler")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9247("status")
                                .executes(context -> showProfilerStatus(context.getSource())))
                )
                .then(class_2170.method_9247("integrations")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> showIntegrations(context.getSource())))

                .then(class_2170.method_9247("diff")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> showDiff(context.getSource())))
                .then(class_2170.method_9247("version-impact")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> showVersionImpact(context.getSource())))
                .then(class_2170.method_9247("rules")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> showRulesStatus(context.getSource()))
                        .then(class_2170.method_9247("status")
                                .executes(context -> showRulesStatus(context.getSource())))
                        .then(class_2170.method_9247("reload")
                                .executes(context -> reloadRules(context.getSource())))
                )
                .then(class_2170.method_9247("developer")
                        .requires(ServerPermissions::canMutate)
                        .executes(context -> showDeveloperStatus(context.getSource()))
                        .then(class_2170.method_9247("status")
                                .executes(context -> showDeveloperStatus(context.getSource())))
                        .then(class_2170.method_9247("selftest")
                                .executes(context -> runDeveloperSelfTest(context.getSource())))
                        .then(class_2170.method_9247("diagnostic")
                                .then(class_2170.method_9244("target", StringArgumentType.greedyString())
                                        .executes(context -> inspectDeveloperObject(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "target")
                                        )))
                        )
                        .then(class_2170.method_9247("object")
                                .then(class_2170.method_9244("target", StringArgumentType.greedyString())
                                        .executes(context -> inspectDeveloperObject(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "target")
                                        )))
                        )
                )
                .then(class_2170.method_9247("simulate")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("mod", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestModIds)
                                        .executes(context -> simulateRemoveMod(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mod")
                                        )))
                        )
                )
                .then(class_2170.method_9247("fix")
                        .requires(ServerPermissions::canMutate)
                        .then(class_2170.method_9247("list")
                                .executes(context -> listFixableDiagnostics(context.getSource())))
                        .then(class_2170.method_9247("preview")
                                .then(class_2170.method_9244("diagnostic", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestDiagnosticIds)
                                        .executes(context -> previewFix(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "diagnostic")
                                        ))))
                        .then(class_2170.method_9247("validate")
                                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestFixArgs)
                                        .executes(context -> validateFixArgs(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "args")
                                        ))))
                        .then(class_2170.method_9247("stage")
                                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestFixArgs)
                                        .executes(context -> stageFixArgs(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "args")
                                        ))))
                        .then(class_2170.method_9247("resolve")
                                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestFixArgs)
                                        .executes(context -> resolveFixArgs(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "args")
                                        ))))
                        .then(class_2170.method_9247("apply")
                                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestFixArgs)
                                        .executes(context -> applyFixArgs(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "args")
                                        ))))
                        .then(class_2170.method_9247("history")
                                .executes(context -> showFixHistory(context.getSource(), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(context -> showFixHistory(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "page")
                                        ))))
                        .then(class_2170.method_9247("rollback")
                                .then(class_2170.method_9244("historyId", StringArgumentType.greedyString())
                                        .suggests(MelvaVoCommands::suggestHistoryIds)
                                        .executes(context -> rollbackFix(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "historyId")
                                        ))))
                )
        );
    }

    /**
     * Prints help that follows the same permission checks register uses, so callers see only
     * commands their predicates allow. Singleplayer ownership is checked separately and shown as
     * full access instead of the access level name. Callers without canMutate stop after the
     * overview part. They still get 1, because receiving a shortened help is not a failure.
     */
    private static int showHelp(class_2168 source) {
        ServerAccessLevel access = ServerPermissions.accessFor(source);
        boolean singleplayerOwner = ServerPermissions.isSingleplayerOwner(source);
        CommandUi.header(source, "Help \u00b7 Access");
        // The label is a fixed full-access text for a singleplayer owner and otherwise the enum
        // constant name of the computed ServerAccessLevel.
        CommandUi.field(source, "Your access", singleplayerOwner ? "SINGLEPLAYER OWNER \u00b7 FULL" : access.name());
        if (singleplayerOwner) {
            CommandUi.success(source, "Singleplayer owner access is automatic; cheats/OP are not required for MelvaVo.");
        }

        // Uses the same predicate as the status branch in register, so the status hint appears
        // only when that command would actually be accepted for this source.
        if (ServerPermissions.canViewOverview(source)) {
            CommandUi.command(source, "/melvavo status", "show the latest scan summary");
        } else {
            CommandUi.warn(source, "Server overview is disabled for normal players by server config.");
        }

        // The early return keeps every mutate-gated command out of the help text for callers who
        // cannot run them; the lines below are reached only when canMutate is true.
        if (!ServerPermissions.canMutate(source)) {
            CommandUi.info(source, "Detailed analysis, scans, reports, simulation and fixes are operator-only on this server.");
            CommandUi.info(source, "The in-game Server API screen will disable request types the server does not allow.");
            return 1;
        }

        CommandUi.header(source, "Help \u00b7 Common");
        CommandUi.info(source, "Typical flow: scan -> inspect diagnostics/WHY -> fix only when needed -> scan again -> report.");
        CommandUi.command(source, "/melvavo scan", "refresh the snapshot and diagnostics (read-only)");
        CommandUi.command(source, "/melvavo status", "show the latest scan summary");
        CommandUi.command(source, "/melvavo why <target>", "explain a diagnostic, mod or object");
        CommandUi.command(source, "/melvavo report html|json", "write an offline report");
        CommandUi.info(source, "Reports are saved under the Minecraft game folder; default relative folder: melvavo/reports.");

        CommandUi.header(source, "Help \u00b7 Analysis");
        CommandUi.command(source, "/melvavo runtime status|refresh", "inspect or refresh runtime evidence");
        CommandUi.command(source, "/melvavo profiler status", "show tick/runtime profile metrics");
        CommandUi.command(source, "/melvavo diff", "show current cumulative changes since the saved baseline");
        CommandUi.command(source, "/melvavo version-impact", "show changed mods and diagnostic impact");
        CommandUi.command(source, "/melvavo simulate remove <mod>", "estimate removal impact without changing files");

        CommandUi.header(source, "Help \u00b7 Fixes");
        CommandUi.command(source, "/melvavo fix list", "list diagnostics with fix previews");
        CommandUi.command(source, "/melvavo fix preview <id>", "show a proposed fix without changing files");
        CommandUi.command(source, "/melvavo fix validate <id> [choice]", "validate the base plan or a concrete provider/canonical choice");
        CommandUi.command(source, "/melvavo fix stage <id> [choice]", "stage a concrete resolved choice when the plan requires one");
        CommandUi.command(source, "/melvavo fix resolve <id> <choice>", "preview/validate a provider, recipe or material choice without staging it");
        CommandUi.command(source, "/melvavo fix apply <id> <choice>", "apply a supported SAFE generated fix after concrete choice validation");
        // The page size of 12 quoted here matches the fixed pageSize in buildHistoryPage; the two
        // must change together or the help text will misstate paging.
        CommandUi.command(source, "/melvavo fix history [page]", "show paged fix operations (12 per page)");
        CommandUi.command(source, "/melvavo fix rollback <historyId>", "rollback an eligible staged/applied history entry with integrity verification");
        CommandUi.warn(source, "Apply is the active write path; Preview/Validate are read-only and Stage is inactive generated data.");

        CommandUi.header(source, "Help \u00b7 Advanced");
        CommandUi.command(source, "/melvavo integrations", "show optional integration status");
        CommandUi.command(source, "/melvavo rules status|reload", "show or reload custom preference rules");
        CommandUi.command(source, "/melvavo developer status|selftest", "developer tools when developer mode is enabled");
        CommandUi.info(source, "For explanations of Priority, Signal, Provider, SAFE and the GUI workflow, open ? Help inside MelvaVo.");
        return 1;
    }

    /**
     * Shows the last completed scan. Without a snapshot it warns and still returns 1, because an
     * empty state is reported rather than treated as a failure. Index, graph and diagnostics are
     * read from the core after the snapshot check, and each field below reads its counts from
     * those objects.
     */
    private static int showStatus(class_2168 source) {
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        if (snapshot == null) {
            CommandUi.warn(source, "No scan data yet. Run /melvavo scan first.");
            return 1;
        }
        ModpackIndex index = MelvaVoRuntime.core().latestIndex();
        Graph graph = MelvaVoRuntime.core().latestGraph();
        DiagnosticStore diagnostics = MelvaVoRuntime.core().latestDiagnostics();
        CommandUi.header(source, "Status");
        CommandUi.field(source, "Minecraft", snapshot.minecraftVersion());
        CommandUi.field(source, "Loader", snapshot.loader() + " " + snapshot.loaderVersion());
        CommandUi.field(source, "Mods", snapshot.mods().size());
        CommandUi.field(source, "Recipes / Tags / Resources", snapshot.recipes().size() + " / " + snapshot.tags().size() + " / " + snapshot.resources().size());
        CommandUi.field(source, "Registry / Loot / Worldgen", snapshot.registryEntries().size() + " / " + snapshot.loot().size() + " / " + snapshot.worldgen().size());
        // The ternary evaluates graph.nodes() only when BUILD_GRAPH is true, so a disabled graph
        // is never dereferenced here; the indexed-objects line below follows the same pattern with
        // BUILD_INDEX.
        CommandUi.field(source, "Graph", MelvaVoConfig.BUILD_GRAPH.get() ? graph.nodes().size() + " nodes / " + graph.edges().size() + " edges" : "disabled (BUILD_GRAPH=false)");
        CommandUi.field(source, "Indexed objects", MelvaVoConfig.BUILD_INDEX.get() ? index.objectToSource().size() : "disabled (BUILD_INDEX=false)");
        CommandUi.field(source, "Diagnostics", diagnostics.size());
        // The fingerprint is cut to its first 12 characters by shortFingerprint, and a cache
        // marker is appended when the core reports that the last scan came from cache.
        CommandUi.field(source, "Pack", shortFingerprint(snapshot.packFingerprint()) + (MelvaVoRuntime.core().lastScanUsedCache() ? " \u00b7 cache" : ""));
        return 1;
    }

    /**
     * Hands report writing to ServerCommandTaskRunner: the supplier returns the written Path, the
     * success callback prints it and the failure callback logs and reports the error. The
     * immediate reply depends only on whether submit accepted the task. True gives the queued
     * notice and 1; false gives the busy error and 0.
     */
    private static int writeHtmlReport(class_2168 source) {
        boolean queued = ServerCommandTaskRunner.submit(source,
                () -> MelvaVoRuntime.core().writeLatestHtmlReport(),
                path -> showReportWritten(source, "HTML", path),
                exception -> showAsyncFailure(source, "HTML report generation", exception));
        return queued ? queued(source, "HTML report generation") : busy(source);
    }

    /**
     * Same submit flow as the HTML report, differing only in the core writer method and the label
     * used in messages.
     */
    private static int writeJsonReport(class_2168 source) {
        boolean queued = ServerCommandTaskRunner.submit(source,
                () -> MelvaVoRuntime.core().writeLatestJsonReport(),
                path -> showReportWritten(source, "JSON", path),
                exception -> showAsyncFailure(source, "JSON report generation", exception));
        return queued ? queued(source, "JSON report generation") : busy(source);
    }

    /**
     * The worker keeps only three counts from the refreshed RuntimeState in a
     * RuntimeRefreshResult, so the success callback prints numbers taken at refresh time and does
     * not read the core again.
     */
    private static int refreshRuntime(class_2168 source) {
        boolean queued = ServerCommandTaskRunner.submit(source,
                () -> {
                    RuntimeState state = MelvaVoRuntime.core().refreshRuntimeAnalysis();
                    return new RuntimeRefreshResult(
                            state.events().size(), state.crashes().size(), state.performance().samples());
                },
                result -> CommandUi.success(source,
                        "Runtime analysis refreshed: " + result.events() + " log event(s), "
                                + result.crashes() + " recent crash report(s), " + result.samples()
                                + " tick sample(s)."),
                exception -> showAsyncFailure(source, "Runtime analysis refresh", exception));
        return queued ? queued(source, "Runtime analysis refresh") : busy(source);
    }

    /**
     * Prints the latest runtime state in one line without refreshing it. Memory figures are
     * converted from bytes to MiB by integer division by 1048576, which truncates. For example,
     * 1,610,612,736 used bytes prints as 1536.
     */
    private static int showRuntimeStatus(class_2168 source) {
        RuntimeState state = MelvaVoRuntime.core().latestRuntimeState();
        PerformanceSummary p = state.performance();
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale, so an average
        // of 12.5 ms renders as 12.50.
        CommandUi.info(source, String.format(Locale.ROOT,
                "Runtime: %d event(s), %d crash report(s), %d tick sample(s), avg %.2f ms, p95 %.2f ms, TPS %.2f, heap %d/%d MiB",
                state.events().size(), state.crashes().size(), p.samples(), p.averageTickMs(),
                p.p95TickMs(), p.estimatedTps(), p.usedMemoryBytes() / 1048576L, p.maxMemoryBytes() / 1048576L));
        return 1;
    }

    /**
     * Prints the latest profile summary in one line. Peak entity, chunk and block-entity counts go
     * through metric, so a negative peak prints as N/A instead of a number.
     */
    private static int showProfilerStatus(class_2168 source) {
        RuntimeProfileSummary profile = MelvaVoRuntime.core().latestRuntimeProfile();
        CommandUi.info(source, String.format(Locale.ROOT,
                "Profiler: %d samples, avg %.2f ms, p95 %.2f ms, max %.2f ms, slow %d, severe %d, peaks entities/chunks/block-entities %s/%s/%s",
                profile.samples(), profile.averageTickMs(), profile.p95TickMs(), profile.maxTickMs(),
                profile.slowTicks(), profile.severeTicks(), metric(profile.peakEntities()),
                metric(profile.peakLoadedChunks()), metric(profile.peakBlockEntities())));
        return 1;
    }

    /**
     * An empty status list gets a hint and still returns 1. Otherwise each integration gets one
     * line with ACTIVE or inactive, followed by its detected mod ids in brackets only when that
     * list is not empty. An example is "Name: ACTIVE [a, b]".
     */
    private static int showIntegrations(class_2168 source) {
        List<IntegrationStatus> integrations = MelvaVoRuntime.core().latestIntegrationStatuses();
        if (integrations.isEmpty()) {
            CommandUi.info(source, "No integration status is available. Run /melvavo scan first or enable integrations.");
            return 1;
        }
        for (IntegrationStatus integration : integrations) {
            CommandUi.info(source, integration.displayName() + ": "
                    + (integration.available() ? "ACTIVE" : "inactive")
                    + (integration.detectedMods().isEmpty() ? "" : " [" + String.join(", ", integration.detectedMods()) + "]"));
        }
        return 1;
    }


    /**
     * Dispatches on the version tracking status before it touches the diff. DISABLED, NO_SCAN and
     * IO_FAILURE print a message and return 0. BASELINE_CREATED returns 1 because the current scan
     * is the baseline and there is nothing to compare yet. Any other status falls through the
     * empty default branch and prints the diff below.
     */
    private static int showDiff(class_2168 source) {
        MelvaVoCore core = MelvaVoRuntime.core();
        VersionTrackingState state = core.latestVersionTrackingState();
        switch (state.status()) {
            case DISABLED -> {
                CommandUi.warn(source, "Changes unavailable: version tracking is disabled in config.");
                return 0;
            }
            case NO_SCAN -> {
                CommandUi.info(source, "Changes unavailable: no completed Scan exists yet.");
                return 0;
            }
            case IO_FAILURE -> {
                CommandUi.error(source, state.message());
                CommandUi.warn(source, "The current in-memory scan may be valid, but persisted Changes history is not reliable until this error is fixed and Scan succeeds again.");
                return 0;
            }
            case BASELINE_CREATED -> {
                CommandUi.info(source, "Changes baseline was established by the current completed Scan. Run Scan again after a meaningful content/reload change to compare against it.");
                return 1;
            }
            default -> {
            }
        }
        // Lists at most the first 12 entries in the order the diff holds them. With 15 entries, 12
        // lines are printed followed by "... +3 more changes"; with 12 or fewer, no overflow line
        // appears.
        ModpackDiff diff = core.latestDiff();
        CommandUi.info(source, "Changes since baseline: added " + diff.added() + ", removed " + diff.removed() + ", changed " + diff.changed());
        for (DiffEntry entry : diff.entries().stream().limit(12).toList()) {
            CommandUi.info(source, entry.changeType() + " [" + entry.category() + "] " + entry.key());
        }
        if (diff.entries().size() > 12) {
            CommandUi.info(source, "... +" + (diff.entries().size() - 12) + " more changes");
        }
        return 1;
    }

    /**
     * The checks run in a fixed order: the three unavailable statuses, then a diff restored from
     * disk, then a baseline or unavailable impact, and only then the full report. Each earlier
     * branch returns before latestVersionImpact is used, so a later branch can assume the earlier
     * conditions did not hold.
     */
    private static int showVersionImpact(class_2168 source) {
        MelvaVoCore core = MelvaVoRuntime.core();
        VersionTrackingState state = core.latestVersionTrackingState();
        if (state.status() == VersionTrackingState.Status.DISABLED) {
            CommandUi.warn(source, "Version Impact unavailable: version tracking is disabled in config.");
            return 0;
        }
        if (state.status() == VersionTrackingState.Status.NO_SCAN) {
            CommandUi.info(source, "Version Impact unavailable: no completed Scan exists yet.");
            return 0;
        }
        if (state.status() == VersionTrackingState.Status.IO_FAILURE) {
            CommandUi.error(source, state.message());
            CommandUi.warn(source, "Fix the version-history persistence problem and complete another Scan before trusting Version Impact.");
            return 0;
        }
        // A diff restored from disk has counts but no fresh diagnostic delta for this session, so
        // only the added, removed and changed counts are shown with a hint to scan again.
        if (core.latestDiffRestoredFromDisk()) {
            ModpackDiff diff = core.latestDiff();
            CommandUi.info(source, "Changes restored from the last completed Scan on disk: added " + diff.added()
                    + ", removed " + diff.removed() + ", changed " + diff.changed() + ".");
            CommandUi.info(source, "Run Scan again to calculate a fresh Version Impact diagnostic delta for the current session.");
            return 1;
        }
        VersionImpactReport impact = core.latestVersionImpact();
        // Either the current scan is the baseline or the impact report says it is not available.
        // The runtime window line is printed only when that window is available.
        if (state.status() == VersionTrackingState.Status.BASELINE_CREATED || !impact.available()) {
            CommandUi.info(source, "Version Impact has no previous completed Scan yet; the current Scan is the baseline.");
            RuntimeWindow window = impact.currentRuntimeWindow();
            if (window.available()) {
                // The line reads as retained/observed events, for example "40/55 events,
                // truncated=true". Start and end times are each appended only when non-blank, with
                // an arrow before the end time.
                CommandUi.info(source, "Current runtime window: " + window.retainedEventCount()
                        + "/" + window.observedEventCount() + " events, truncated=" + window.truncated()
                        + (window.startTime().isBlank() ? "" : ", " + window.startTime())
                        + (window.endTime().isBlank() ? "" : " -> " + window.endTime()));
            }
            return 1;
        }
        // The summary suffix depends on diagnosticHistoryAvailable. It gives new and resolved
        // standalone diagnostic counts when history exists, and otherwise states that history is
        // unavailable for this comparison.
        String diagnosticSummary = impact.diagnosticHistoryAvailable()
                ? ", new standalone diagnostics " + impact.newDiagnosticIds().size()
                + ", resolved standalone diagnostics " + impact.resolvedDiagnosticIds().size()
                : ", diagnostic history unavailable for this comparison";
        CommandUi.info(source, "Version impact: changed mods " + impact.changedModIds().size() + diagnosticSummary);
        if (!impact.changedModIds().isEmpty()) {
            CommandUi.info(source, "Changed mods: " + preview(impact.changedModIds(), 10));
        }
        if (impact.diagnosticHistoryAvailable()) {
            // Each pair prints new and resolved counts by source. Static and performance counts
            // use +new/-resolved; runtime counts are split into newly observed, no longer
            // observed, aged out and window-unknown. Performance transitions are a separate count.
            DiagnosticDelta delta = impact.diagnosticDelta();
            CommandUi.info(source, "Diagnostic delta by source: static +" + delta.newStaticDiagnosticIds().size()
                    + "/-" + delta.resolvedStaticDiagnosticIds().size()
                    + ", runtime newly observed " + delta.newRuntimeDiagnosticIds().size()
                    + ", no longer observed " + delta.resolvedRuntimeDiagnosticIds().size()
                    + ", aged out " + delta.agedOutRuntimeDiagnosticIds().size()
                    + ", window-unknown " + delta.unverifiedMissingRuntimeDiagnosticIds().size()
                    + ", performance +" + delta.newPerformanceDiagnosticIds().size()
                    + "/-" + delta.resolvedPerformanceDiagnosticIds().size()
                    + ", transitions " + delta.performanceTransitions().size());
            // When the runtime window is truncated, a note states that aged-out observations are
            // not counted as resolved, which tells the reader how to read the aged-out figure
            // above.
            if (impact.currentRuntimeWindow().truncated()) {
                CommandUi.info(source, "Runtime window is truncated; aged-out observations are not counted as resolved.");
            }
            if (!impact.newDiagnosticIds().isEmpty()) {
                CommandUi.info(source, "New standalone diagnostics: " + preview(impact.newDiagnosticIds(), 8));
            }
            if (!impact.resolvedDiagnosticIds().isEmpty()) {
                CommandUi.info(source, "Resolved standalone diagnostics: " + preview(impact.resolvedDiagnosticIds(), 8));
            }
        } else {
            CommandUi.info(source, "Diagnostic history is unavailable for this specific comparison generation.");
        }
        return 1;
    }

    /**
     * The enabled flag is read from config on its own, while the file, rule and warning counts
     * come from the last loaded rule set. At most 6 preferred objects' worth of preview, through
     * preview(..., 8), and at most 6 warnings are shown.
     */
    private static int showRulesStatus(class_2168 source) {
        CustomRuleSet rules = MelvaVoRuntime.core().latestCustomRules();
        CommandUi.info(source, "Custom Rules: " + (MelvaVoConfig.CUSTOM_RULES_ENABLED.get() ? "enabled" : "disabled") + ", files=" + rules.sourceFiles().size() + ", rules=" + rules.ruleCount() + ", warnings=" + rules.warnings().size());
        if (!rules.preferredObjects().isEmpty()) {
            CommandUi.info(source, "Preferred: " + preview(rules.preferredObjects(), 8));
        }
        rules.warnings().stream().limit(6).forEach(warning -> CommandUi.warn(source, "Rule warning: " + warning));
        return 1;
    }

    /**
     * Has two failure paths, both returning 0. An unsuccessful reload result prints its error and
     * up to 6 warnings from the returned rules. A RuntimeException is logged with its stack trace
     * and reported through errorMessage. A successful reload prints counts and up to 6 warnings
     * and returns 1.
     */
    private static int reloadRules(class_2168 source) {
        try {
            CustomRuleReloadResult result = MelvaVoRuntime.core().reloadCustomRulesWithStatus();
            CustomRuleSet rules = result.rules();
            if (!result.successful()) {
                CommandUi.error(source, "Custom Rules reload failed: " + result.error());
                for (String warning : rules.warnings().stream().limit(6).toList()) {
                    CommandUi.warn(source, "Rule warning: " + warning);
                }
                return 0;
            }
            CommandUi.success(source, "Custom Rules reloaded: files=" + rules.sourceFiles().size() + ", rules=" + rules.ruleCount() + ", warnings=" + rules.warnings().size());
            rules.warnings().stream().limit(6).forEach(warning -> CommandUi.warn(source, "Rule warning: " + warning));
            return 1;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Custom Rules reload failed", exception);
            CommandUi.error(source, "Custom Rules reload failed: " + errorMessage(exception));
            return 0;
        }
    }

    /**
     * The three developer handlers each check DEVELOPER_MODE_ENABLED themselves, because the
     * developer branch in register is gated only by canMutate. With the mode off, they all return
     * 0 with the same error.
     */
    private static int showDeveloperStatus(class_2168 source) {
        if (!MelvaVoConfig.DEVELOPER_MODE_ENABLED.get()) {
            CommandUi.error(source, "Developer Mode is disabled in config.");
            return 0;
        }
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        // Math.min cuts the fingerprint to at most 12 characters, so a shorter fingerprint is
        // printed whole. A missing snapshot prints "none". The graph node count is read from the
        // core in either case.
        CommandUi.info(source, "Developer Mode: enabled; version=" + ReleaseMetadata.VERSION
                + "; author=SampleDev"
                + "; snapshot=" + (snapshot == null ? "none" : snapshot.packFingerprint().substring(0, Math.min(12, snapshot.packFingerprint().length())))
                + "; graph=" + MelvaVoRuntime.core().latestGraph().nodes().size() + " nodes");
        return 1;
    }

    /**
     * Passes the target exactly as typed, without trimming, to DeveloperInspectorService together
     * with the latest snapshot, graph and diagnostics, and prints each returned line.
     */
    private static int inspectDeveloperObject(class_2168 source, String target) {
        if (!MelvaVoConfig.DEVELOPER_MODE_ENABLED.get()) {
            CommandUi.error(source, "Developer Mode is disabled in config.");
            return 0;
        }
        MelvaVoCore core = MelvaVoRuntime.core();
        for (String line : new DeveloperInspectorService().inspect(target, core.latestSnapshot(), core.latestGraph(), core.latestDiagnostics())) {
            CommandUi.info(source, line);
        }
        return 1;
    }

    /**
     * The command result mirrors the self-test: every line is printed first, then 1 is returned
     * only when the result reports passed.
     */
    private static int runDeveloperSelfTest(class_2168 source) {
        if (!MelvaVoConfig.DEVELOPER_MODE_ENABLED.get()) {
            CommandUi.error(source, "Developer Mode is disabled in config.");
            return 0;
        }
        DeveloperSelfTestResult result = new DeveloperSelfTestService().run();
        for (String line : result.lines()) {
            CommandUi.info(source, line);
        }
        return result.passed() ? 1 : 0;
    }

    /**
     * A negative value marks a metric as absent and prints "N/A"; zero and positive values print
     * as decimal numbers, so -1 gives "N/A" and 0 gives "0".
     */
    private static String metric(long value) {
        return value < 0 ? "N/A" : Long.toString(value);
    }

    /**
     * Unlike showStatus, a missing snapshot here is an error and returns 0, because
     * WhyService.explain needs the snapshot. The target is passed untrimmed, and the result title
     * is printed before each explanation line.
     */
    private static int showWhy(class_2168 source, String target) {
        MelvaVoCore core = MelvaVoRuntime.core();
        ModpackSnapshot snapshot = core.latestSnapshot();
        if (snapshot == null) {
            CommandUi.error(source, "No scan data. Use /melvavo scan first.");
            return 0;
        }
        WhyResult result = new WhyService().explain(target, snapshot, core.latestGraph(), core.latestDiagnostics());
        CommandUi.info(source, result.title());
        for (String line : result.lines()) {
            CommandUi.info(source, line);
        }
        return 1;
    }

    /**
     * Runs the removal estimate through the core and prints it. A target not present in the
     * current snapshot returns 0 after the header. Any RuntimeException is logged with its stack
     * trace, and its message is shown. The mod id is passed as typed, without trimming.
     */
    private static int simulateRemoveMod(class_2168 source, String modId) {
        try {
            ImpactReport report = MelvaVoRuntime.core().simulateRemoveMod(modId);
            CommandUi.header(source, "Simulation \u00b7 Remove Mod");
            if (!report.targetPresent()) {
                CommandUi.warn(source, "Target mod is not present in the current snapshot: " + modId);
                return 0;
            }
            CommandUi.field(source, "Target", report.simulation().target());
            CommandUi.field(source, "Estimated impact", report.impactLevel());
            CommandUi.info(source, report.impactReason());
            CommandUi.field(source, "Affected mods", report.affectedMods());
            CommandUi.field(source, "Required dependents", report.requiredDependents().size());
            CommandUi.field(source, "Optional dependents", report.optionalDependents().size());
            // Connector dependents get both a count field and a warning preview, and only when at
            // least one exists.
            if (!report.connectorDependents().isEmpty()) {
                CommandUi.field(source, "Fabric via Connector (verified)", report.connectorDependents().size());
                CommandUi.warn(source, "Bridge-required: " + preview(report.connectorDependents(), 8));
            }
            CommandUi.field(source, "External references", report.externalImpactCount());
            CommandUi.field(source, "Related diagnostics", report.impactedDiagnostics().size());
            CommandUi.field(source, "Owned content", report.removedObjects());
            if (!report.requiredDependents().isEmpty()) {
                CommandUi.warn(source, "Required: " + preview(report.requiredDependents(), 8));
            }
            if (!report.affectedNonPlatformProviders().isEmpty()) {
                CommandUi.info(source, "Affected non-platform providers: "
                        + preview(report.affectedNonPlatformProviders(), 8));
            }
            if (!report.platformGraphContext().isEmpty()) {
                CommandUi.info(source, "Framework graph context (not dependents): "
                        + preview(report.platformGraphContext(), 8));
            }
            CommandUi.info(source, "Read-only estimate: no mod, file, config or world state was changed.");
            return 1;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Remove-mod simulation failed", exception);
            CommandUi.error(source, "Simulation failed: " + exception.getMessage());
            return 0;
        }
    }


    /**
     * Joins at most limit values and appends the count left out. With ten ids and a limit of 8, it
     * returns the first eight joined by ", " plus " ... +2"; with five ids, it returns all five
     * and no suffix. Callers pass limits of 8 or 10.
     */
    private static String preview(List<String> values, int limit) {
        int end = Math.min(limit, values.size());
        String joined = String.join(", ", values.subList(0, end));
        return values.size() > end ? joined + " ... +" + (values.size() - end) : joined;
    }

    /**
     * Builds the fixable list through the task runner. buildFixListResult calls previewFixes once
     * for every diagnostic in the latest scan, and showFixListResult prints the outcome later.
     */
    private static int listFixableDiagnostics(class_2168 source) {
        boolean queued = ServerCommandTaskRunner.submit(source,
                MelvaVoCommands::buildFixListResult,
                result -> showFixListResult(source, result),
                exception -> showAsyncFailure(source, "Fix list", exception));
        return queued ? queued(source, "Fix list analysis") : busy(source);
    }

    /**
     * The id is trimmed for the lookup but echoed untrimmed in the no-preview message. That case
     * returns 1, since having no preview is a normal answer. For each plan, operations print with
     * "-> target" only when the target is non-blank, followed by the plan's warnings.
     */
    private static int previewFix(class_2168 source, String diagnosticId) {
        try {
            List<FixPlan> plans = MelvaVoRuntime.core().previewFixes(diagnosticId.trim());
            if (plans.isEmpty()) {
                CommandUi.info(source, "No fix preview is available for: " + diagnosticId);
                return 1;
            }
            CommandUi.info(source, "Fix preview only - no files will be changed.");
            for (FixPlan plan : plans) {
                CommandUi.info(source, "[" + plan.safetyLevel() + "] " + plan.title());
                CommandUi.info(source, plan.description());
                for (FixOperation operation : plan.operations()) {
                    String target = operation.target().isBlank() ? "" : " -> " + operation.target();
                    CommandUi.info(source, "  - " + operation.type() + target + ": " + operation.description());
                }
                for (String warning : plan.warnings()) {
                    CommandUi.info(source, "  Warning: " + warning);
                }
            }
            return 1;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix preview failed", exception);
            CommandUi.error(source, "Fix preview failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * A non-blank choice sends the request to validateResolvedFix, and a blank one to validateFix
     * for the base plan. A blank diagnostic id, including empty input, prints usage and returns 0.
     */
    private static int validateFixArgs(class_2168 source, String rawArgs) {
        FixCliArgs args = parseFixArgs(rawArgs);
        if (args.diagnosticId().isBlank()) {
            CommandUi.error(source, "Usage: /melvavo fix validate <diagnostic> [choice]");
            return 0;
        }
        return args.choice().isBlank()
                ? validateFix(source, args.diagnosticId())
                : validateResolvedFix(source, args.diagnosticId(), args.choice());
    }

    /**
     * Same split as validateFixArgs: with a choice it stages the resolved plan, and without one it
     * stages the base plan.
     */
    private static int stageFixArgs(class_2168 source, String rawArgs) {
        FixCliArgs args = parseFixArgs(rawArgs);
        if (args.diagnosticId().isBlank()) {
            CommandUi.error(source, "Usage: /melvavo fix stage <diagnostic> [choice]");
            return 0;
        }
        return args.choice().isBlank()
                ? stageFix(source, args.diagnosticId())
                : stageResolvedFix(source, args.diagnosticId(), args.choice());
    }

    /**
     * Resolve needs both parts, so "abc" alone prints usage and returns 0 while "abc stone"
     * proceeds.
     */
    private static int resolveFixArgs(class_2168 source, String rawArgs) {
        FixCliArgs args = parseFixArgs(rawArgs);
        if (args.diagnosticId().isBlank() || args.choice().isBlank()) {
            CommandUi.error(source, "Usage: /melvavo fix resolve <diagnostic> <choice>");
            return 0;
        }
        return resolveFix(source, args.diagnosticId(), args.choice());
    }

    /**
     * Apply also needs both the id and a choice; there is no choice-less apply path.
     */
    private static int applyFixArgs(class_2168 source, String rawArgs) {
        FixCliArgs args = parseFixArgs(rawArgs);
        if (args.diagnosticId().isBlank() || args.choice().isBlank()) {
            CommandUi.error(source, "Usage: /melvavo fix apply <diagnostic> <choice>");
            return 0;
        }
        return applyFix(source, args.diagnosticId(), args.choice());
    }

    /**
     * Splits at the first whitespace after trimming. The part before becomes the diagnostic id and
     * the trimmed remainder becomes the choice, which may itself contain spaces. For "  abc  foo
     * bar ", value is "abc  foo bar", split is 3, and the result is ("abc", "foo bar"). A null or
     * blank input yields two empty strings.
     */
    private static FixCliArgs parseFixArgs(String rawArgs) {
        String value = rawArgs == null ? "" : rawArgs.trim();
        if (value.isBlank()) {
            return new FixCliArgs("", "");
        }
        int split = firstWhitespace(value);
        if (split < 0) {
            return new FixCliArgs(value, "");
        }
        String diagnostic = value.substring(0, split).trim();
        String choice = value.substring(split).trim();
        return new FixCliArgs(diagnostic, choice);
    }

    /**
     * Returns the index of the first character Character.isWhitespace accepts, or -1 when there is
     * none. parseFixArgs and suggestFixArgs both use it, so execution and autocomplete split the
     * argument at the same place.
     */
    private static int firstWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first previewed plan is checked for requiresUserChoice. It stops with 0 only when
     * that plan needs a choice and the core also supports a resolved fix for the id; otherwise
     * base validation runs. The return value follows result.valid().
     */
    private static int validateFix(class_2168 source, String diagnosticId) {
        String id = diagnosticId.trim();
        try {
            List<FixPlan> plans = MelvaVoRuntime.core().previewFixes(id);
            if (!plans.isEmpty()
                    && plans.getFirst().requiresUserChoice()
                    && MelvaVoRuntime.core().supportsResolvedFix(id)) {
                CommandUi.warn(source, "Validation pending: this plan requires a concrete choice first.");
                CommandUi.info(source, "Use /melvavo fix validate " + id + " <choice> or select a candidate in Fix Preview.");
                return 0;
            }
            FixValidationResult result = MelvaVoRuntime.core().validateFix(id);
            for (String line : result.summaryLines()) {
                CommandUi.info(source, line);
            }
            return result.valid() ? 1 : 0;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix validation failed", exception);
            CommandUi.error(source, "Fix validation failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Resolves the chosen plan, then always runs stage validation and prints its lines. Failing
     * either valid or stageAllowed returns 0. A plan that is not SAFE or does not support apply
     * returns 1 as valid for inactive staging. Only a SAFE, apply-supported plan goes on to apply
     * validation.
     */
    private static int validateResolvedFix(class_2168 source, String diagnosticId, String choice) {
        String id = diagnosticId.trim();
        String selected = choice.trim();
        try {
            FixPlan plan = MelvaVoRuntime.core().resolveFix(id, selected);
            FixValidationResult stageValidation = MelvaVoRuntime.core()
                    .validateResolvedFixForStage(id, selected);
            CommandUi.info(source, "Resolved validation: [" + plan.safetyLevel() + "] " + plan.title());
            for (String line : stageValidation.summaryLines()) {
                CommandUi.info(source, line);
            }
            if (!stageValidation.valid() || !stageValidation.stageAllowed()) {
                return 0;
            }
            if (plan.safetyLevel() != FixSafetyLevel.SAFE || !plan.applySupported()) {
                CommandUi.success(source, "Choice is valid for inactive staging.");
                CommandUi.warn(source, "Active SAFE Apply is unavailable by design for this resolved plan.");
                return 1;
            }
            FixApplyValidationResult applyValidation = MelvaVoRuntime.core()
                    .validateResolvedFix(id, selected);
            for (String line : applyValidation.summaryLines()) {
                CommandUi.info(source, line);
            }
            // Returns 1 whether or not apply is allowed, because stage validity already passed.
            // The warning marks the blocked case, unlike resolveFix, which returns applyAllowed
            // itself.
            if (applyValidation.applyAllowed()) {
                CommandUi.success(source, "Resolved SAFE plan is valid for Stage and Active Apply.");
            } else {
                CommandUi.warn(source, "Resolved SAFE plan is valid for Stage, but Active Apply is currently blocked.");
            }
            return 1;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Resolved fix validation failed", exception);
            CommandUi.error(source, "Resolved fix validation failed: " + exception.getMessage());
            return 0;
        }
    }


    /**
     * Uses the same pending gate as validateFix, based on the first plan's requiresUserChoice
     * together with supportsResolvedFix, before staging the base plan. IOException from stageFix
     * is caught with RuntimeException, logged, and turned into a 0 result.
     */
    private static int stageFix(class_2168 source, String diagnosticId) {
        String id = diagnosticId.trim();
        try {
            List<FixPlan> plans = MelvaVoRuntime.core().previewFixes(id);
            if (!plans.isEmpty()
                    && plans.getFirst().requiresUserChoice()
                    && MelvaVoRuntime.core().supportsResolvedFix(id)) {
                CommandUi.warn(source, "Stage pending: this plan requires a concrete choice first.");
                CommandUi.info(source, "Use /melvavo fix stage " + id + " <choice> or select a candidate in Fix Preview.");
                return 0;
            }
            FixStageResult result = MelvaVoRuntime.core().stageFix(id);
            return showStageResult(source, result);
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix staging failed", exception);
            CommandUi.error(source, "Fix staging failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * The active staged plan id is read before staging, because staging replaces it. The supersede
     * warning appears only when staging changed something, a previous id existed and that id
     * differs from the new plan's id.
     */
    private static int stageResolvedFix(class_2168 source, String diagnosticId, String choice) {
        try {
            String id = diagnosticId.trim();
            String previousPlanId = MelvaVoRuntime.core().activeStagedFixPlanId(id);
            FixStageResult result = MelvaVoRuntime.core().stageResolvedFix(id, choice.trim());
            if (result.changed() && !previousPlanId.isBlank()
                    && !previousPlanId.equals(result.plan().id())) {
                CommandUi.warn(source, "Previous staged choice for this diagnostic was superseded by the new selection.");
            }
            return showStageResult(source, result);
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Resolved fix staging failed", exception);
            CommandUi.error(source, "Resolved fix staging failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * changed false means this exact plan was already staged and no history entry was added; both
     * cases return 1. The before and after hashes are shortened to 12 characters by shortHash, and
     * a null or blank hash prints as "-".
     */
    private static int showStageResult(class_2168 source, FixStageResult result) {
        FixHistoryEntry entry = result.historyEntry();
        if (result.changed()) {
            CommandUi.success(source, "Inactive staging complete. No datapack/resource pack was activated.");
        } else {
            CommandUi.success(source, "This exact plan is already staged; no duplicate history entry was created.");
        }
        CommandUi.info(source, "Plan: [" + result.plan().safetyLevel() + "] " + result.plan().title());
        CommandUi.info(source, "History ID: " + entry.historyId());
        CommandUi.info(source, "Target: " + entry.targetDirectory());
        CommandUi.info(source, "Hash before: " + shortHash(entry.hashBefore())
                + " / after: " + shortHash(entry.hashAfter()));
        return 1;
    }

    /**
     * Differs from validateResolvedFix in three ways. It gates on stageAllowed alone, prints stage
     * summary lines only when staging fails, and returns the apply validation's applyAllowed for
     * SAFE, apply-supported plans. The id and choice are trimmed again for each core call.
     */
    private static int resolveFix(class_2168 source, String diagnosticId, String choice) {
        try {
            FixPlan plan = MelvaVoRuntime.core().resolveFix(diagnosticId.trim(), choice.trim());
            CommandUi.info(source, "Resolved plan: [" + plan.safetyLevel() + "] " + plan.title());
            FixValidationResult stageValidation = MelvaVoRuntime.core()
                    .validateResolvedFixForStage(diagnosticId.trim(), choice.trim());
            CommandUi.info(source, "Stage validation: " + (stageValidation.stageAllowed() ? "PASS" : "FAIL"));
            if (!stageValidation.stageAllowed()) {
                for (String line : stageValidation.summaryLines()) {
                    CommandUi.info(source, line);
                }
                return 0;
            }
            if (plan.safetyLevel() != FixSafetyLevel.SAFE || !plan.applySupported()) {
                CommandUi.success(source, "Choice validated for staging.");
                CommandUi.warn(source, "Active SAFE Apply is unavailable by design for this resolved plan.");
                return 1;
            }
            FixApplyValidationResult validation = MelvaVoRuntime.core()
                    .validateResolvedFix(diagnosticId.trim(), choice.trim());
            for (String line : validation.summaryLines()) {
                CommandUi.info(source, line);
            }
            return validation.applyAllowed() ? 1 : 0;
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix resolution failed", exception);
            CommandUi.error(source, "Fix resolution failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * The previous active applied plan id is read before applying so a replaced choice can be
     * detected afterwards. changed false means the generated data already matches the plan, and no
     * reload or new history entry happens. Both outcomes return 1, while exceptions return 0.
     */
    private static int applyFix(class_2168 source, String diagnosticId, String choice) {
        try {
            String id = diagnosticId.trim();
            String previousPlanId = MelvaVoRuntime.core().activeAppliedFixPlanId(id);
            FixApplyResult result = MelvaVoRuntime.core().applyFix(id, choice.trim());
            // True only for a real change away from a different earlier plan. A previous "p1" with
            // a new plan "p2" and changed true gives true; a blank previous id or the same id
            // gives false.
            boolean replacedAlternative = result.changed()
                    && !previousPlanId.isBlank()
                    && !previousPlanId.equals(result.plan().id());
            if (result.changed()) {
                CommandUi.success(source, "Generated compatibility data written; reload confirmation pending: " + result.historyEntry().historyId());
                if (replacedAlternative) {
                    CommandUi.info(source, "The previous active choice remains authoritative until this reload succeeds; it is superseded only after confirmation.");
                }
                CommandUi.info(source, "Original mod JARs were not modified.");
                CommandUi.info(source, "Server datapack reload started. History becomes APPLIED only after the reload completes successfully; a failed reload restores the previous generated state.");
                CommandUi.warn(source, "Run /melvavo scan again before judging whether the finding is resolved.");
            } else {
                CommandUi.success(source, "This SAFE plan is already applied: " + result.historyEntry().historyId());
                CommandUi.info(source, "Generated data already matches the requested plan; no duplicate history entry or reload was created.");
            }
            return 1;
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix apply failed", exception);
            CommandUi.error(source, "Fix apply failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Math.max keeps the page at least 1 for any direct caller, even though the parser already
     * enforces this. The effectively final page variable is what the worker lambda captures.
     */
    private static int showFixHistory(class_2168 source, int requestedPage) {
        int page = Math.max(1, requestedPage);
        boolean queued = ServerCommandTaskRunner.submit(source,
                () -> buildHistoryPage(page),
                result -> showHistoryPage(source, result),
                exception -> showAsyncFailure(source, "Fix history", exception));
        return queued ? queued(source, "Fix history page " + page) : busy(source);
    }

    /**
     * Asks the core for a blocking reason first; a non-blank reason stops with 0 before any file
     * is touched. A PENDING_ROLLBACK_RELOAD status means the files are restored but the reload is
     * not yet confirmed. Any other returned status is reported as a completed rollback.
     */
    private static int rollbackFix(class_2168 source, String historyId) {
        try {
            String id = historyId.trim();
            String blocked = MelvaVoRuntime.core().rollbackBlockedReason(id);
            if (!blocked.isBlank()) {
                CommandUi.error(source, "Rollback blocked: " + blocked);
                return 0;
            }
            FixHistoryEntry entry = MelvaVoRuntime.core().rollbackFix(id);
            if (entry.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD) {
                CommandUi.info(source, "Rollback files restored and hash-verified; Minecraft reload confirmation is pending: " + entry.historyId());
                CommandUi.info(source, "History becomes ROLLED_BACK only after reload succeeds. A failed reload restores the pre-rollback generated state.");
            } else {
                CommandUi.success(source, "Rollback complete and hash-verified: " + entry.historyId());
                CommandUi.info(source, "Generated data was restored exactly to its recorded pre-fix hash.");
            }
            CommandUi.info(source, "Original mod JARs were not touched.");
            CommandUi.warn(source, "Then run /melvavo scan. Static findings should reflect the restored data; runtime/live uses a rolling window and may differ from the earlier total.");
            return 1;
        } catch (IOException | RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Fix rollback failed", exception);
            CommandUi.error(source, "Fix rollback failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Null or blank prints "-". Hashes of up to 12 characters print whole, and longer ones are cut
     * to their first 12.
     */
    private static String shortHash(String hash) {
        if (hash == null || hash.isBlank()) {
            return "-";
        }
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }


    /**
     * Queues the scan through the task runner; performScanForCommand runs as the worker and
     * showScanResult prints its record.
     */
    private static int runScan(class_2168 source) {
        boolean queued = ServerCommandTaskRunner.submit(source,
                MelvaVoCommands::performScanForCommand,
                result -> showScanResult(source, result),
                exception -> showAsyncFailure(source, "MelvaVo scan", exception));
        return queued ? queued(source, "MelvaVo scan") : busy(source);
    }

    /**
     * Returns 1 because accepting the task is the command's result; the task's own success or
     * failure reaches the source later through its callbacks.
     */
    private static int queued(class_2168 source, String label) {
        CommandUi.info(source, label + " queued on the MelvaVo worker; the result will be posted here when complete.");
        return 1;
    }

    /**
     * Returns 0 when submit refused the task, so nothing was queued.
     */
    private static int busy(class_2168 source) {
        CommandUi.error(source, "MelvaVo command worker is busy; try again after the queued operation finishes.");
        return 0;
    }

    /**
     * Logs the full throwable and shows a short message from errorMessage, which unwraps future
     * wrappers first.
     */
    private static void showAsyncFailure(class_2168 source, String label, Throwable exception) {
        MelvaVoLog.LOGGER.error(label + " failed", exception);
        CommandUi.error(source, label + " failed: " + errorMessage(exception));
    }

    /**
     * Unwraps nested CompletionException and ExecutionException layers while each has a cause,
     * then uses the innermost message. A CompletionException wrapping an IOException("disk full")
     * yields "disk full". A null or blank message falls back to the class simple name, for example
     * "NullPointerException", and a null input gives "unknown error".
     */
    private static String errorMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null
                && (current instanceof CompletionException
                || current instanceof ExecutionException)) {
            current = current.getCause();
        }
        if (current == null) {
            return "unknown error";
        }
        String message = current.getMessage();
        return message != null && !message.isBlank() ? message : current.getClass().getSimpleName();
    }

    /**
     * Prints the file name, then the parent folder and full path, both from the absolute,
     * normalized path, so relative segments such as "./" or "../" are resolved before display.
     */
    private static void showReportWritten(class_2168 source, String kind, Path path) {
        CommandUi.success(source, kind + " report written: " + path.getFileName());
        CommandUi.field(source, "Folder", path.toAbsolutePath().normalize().getParent());
        CommandUi.field(source, "Full path", path.toAbsolutePath().normalize());
    }

    /**
     * Runs the scan, then reads every count, flag and state from the core right away into one
     * record. showScanResult works only from this record and does not query the core itself.
     */
    private static ScanCommandResult performScanForCommand() {
        MelvaVoCore core = MelvaVoRuntime.core();
        ModpackSnapshot snapshot = core.scan();
        return new ScanCommandResult(
                snapshot,
                core.latestStaticFindingCount(),
                core.latestRuntimeLiveFindingCount(),
                core.latestDiagnostics().size(),
                core.latestGraph().nodes().size(),
                core.lastScanUsedCache(),
                core.lastScanPartial(),
                core.lastScanPartialReasons(),
                MelvaVoConfig.BUILD_GRAPH.get(),
                core.latestVersionTrackingState()
        );
    }

    /**
     * An IO_FAILURE in version tracking takes priority: the scan is reported with a warning and
     * the persistence error, and the partial, complete and baseline messages are skipped.
     * Otherwise the result is labelled PARTIAL or COMPLETE, followed by an optional note about
     * disabled tracking or a newly created baseline.
     */
    private static void showScanResult(class_2168 source, ScanCommandResult result) {
        ModpackSnapshot snapshot = result.snapshot();
        String graphSummary = result.graphEnabled()
                ? result.graphNodes() + " graph nodes"
                : "graph disabled";
        String summary = snapshot.mods().size() + " mods, "
                + snapshot.recipes().size() + " recipes, "
                + snapshot.tags().size() + " tags, "
                + snapshot.resources().size() + " resources, "
                + snapshot.loot().size() + " loot tables, "
                + snapshot.worldgen().size() + " worldgen objects, "
                + graphSummary
                + ", Static " + result.staticFindings()
                + " \u00b7 Runtime/live " + result.runtimeFindings()
                + " \u00b7 Total " + result.totalFindings()
                + (result.usedCache() ? " [cache]" : " [fresh]");
        if (result.versionTrackingState().status() == VersionTrackingState.Status.IO_FAILURE) {
            CommandUi.warn(source, "Scan analysis completed, but Version History persistence failed; this Scan is not reported as fully successful.");
            CommandUi.info(source, summary);
            CommandUi.error(source, result.versionTrackingState().message());
        } else {
            // At most 8 coverage reasons are printed, in the order the core recorded them.
            if (result.partial()) {
                CommandUi.warn(source, "Scan PARTIAL: " + summary);
                result.partialReasons().stream().limit(8).forEach(reason -> CommandUi.warn(source, "Coverage: " + reason));
            } else {
                CommandUi.success(source, "Scan COMPLETE: " + summary);
            }
            if (result.versionTrackingState().status() == VersionTrackingState.Status.DISABLED) {
                CommandUi.info(source, "Version tracking is disabled by config; /diff and /version-impact will remain unavailable by design.");
            } else if (result.versionTrackingState().status() == VersionTrackingState.Status.BASELINE_CREATED) {
                CommandUi.info(source, "Version History baseline created; the next completed Scan can be compared against it.");
            }
        }
        CommandUi.info(source, "Runtime/live findings come from the rolling recent-log/crash/performance window and can change between scans even when static content is unchanged.");
        CommandUi.info(source, "Use /melvavo report html|json only when you want to export the current completed scan.");
    }

    /**
     * Classifies every diagnostic in the latest scan by its previewed plans. Each diagnostic
     * increments exactly one counter, so activeApply + reviewOnly + unsupported always equals the
     * number of entries. The entry list is copied into an immutable list before being returned.
     */
    private static FixListResult buildFixListResult() {
        MelvaVoCore core = MelvaVoRuntime.core();
        List<Diagnostic> diagnostics = core.latestDiagnostics().all();
        List<FixListEntry> entries = new ArrayList<>();
        int activeApply = 0;
        int reviewOnly = 0;
        int unsupported = 0;
        for (Diagnostic diagnostic : diagnostics) {
            List<FixPlan> plans = core.previewFixes(diagnostic.id());
            // Picks the first apply-supported plan, else the first plan, else null. For plans [A,
            // B] where only B supports apply, B is chosen; for [A] with no support, A is chosen;
            // for no plans, the result is null and safety is UNSUPPORTED.
            FixPlan representative = plans.stream()
                    .filter(FixPlan::applySupported)
                    .findFirst()
                    .orElse(plans.isEmpty() ? null : plans.getFirst());
            boolean applySupported = representative != null && representative.applySupported();
            String safety = representative == null ? "UNSUPPORTED" : representative.safetyLevel().name();
            String mode;
            if (applySupported) {
                activeApply++;
                mode = "ACTIVE_APPLY";
            } else if (!plans.isEmpty()) {
                reviewOnly++;
                mode = "REVIEW/STAGE_ONLY";
            } else {
                unsupported++;
                mode = "UNSUPPORTED";
            }
            entries.add(new FixListEntry(diagnostic.id(), diagnostic.title(), safety, mode));
        }
        return new FixListResult(List.copyOf(entries), activeApply, reviewOnly, unsupported);
    }

    /**
     * Lists only the first 12 entries, but the three counters cover every diagnostic. With 20
     * diagnostics, 12 lines, the counters and "... +8 more" are shown.
     */
    private static void showFixListResult(class_2168 source, FixListResult result) {
        if (result.entries().isEmpty()) {
            CommandUi.info(source, "No diagnostics in the current scan.");
            return;
        }

        CommandUi.header(source, "Fixes \u00b7 Preview availability");
        int shown = Math.min(12, result.entries().size());
        for (FixListEntry entry : result.entries().subList(0, shown)) {
            CommandUi.info(source, "[" + entry.safety() + " \u00b7 " + entry.mode() + "] "
                    + entry.diagnosticId() + " - " + entry.title());
        }
        CommandUi.field(source, "Active Apply supported", result.activeApply());
        CommandUi.field(source, "Review / inactive Stage only", result.reviewOnly());
        CommandUi.field(source, "Unsupported / guidance only", result.unsupported());
        if (result.entries().size() > shown) {
            CommandUi.info(source, "... +" + (result.entries().size() - shown) + " more");
        }
    }

    /**
     * Turns a 1-based page into a 12-entry slice of the history view. Page 3 gives from = 24. The
     * view's entries are treated as the whole history: its size sets the total, and this method
     * slices it. IOException from the strict view read goes to the task runner's failure callback.
     */
    private static HistoryPageResult buildHistoryPage(int page) throws IOException {
        int pageSize = 12;
        long fromLong = (Math.max(1, page) - 1L) * pageSize;
        // Very large page numbers saturate the offset instead of overflowing.
        int from = fromLong > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) fromLong;
        FixHistoryView view = MelvaVoRuntime.core().fixHistoryViewStrict(from, pageSize);
        List<FixHistoryEntry> all = view.entries();
        // Ceiling division with a minimum of 1. 25 entries give (25 + 11) / 12 = 3 pages, and an
        // empty history still counts as one page.
        int totalPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        // Returns an empty out-of-range result for pages past the end. With 25 entries, page 4 is
        // out of range. An empty history on page 1 passes through and yields an empty visible
        // list.
        if (page > totalPages || (from >= all.size() && !all.isEmpty())) {
            return new HistoryPageResult(List.of(), Map.of(), page, totalPages, all.size(), true);
        }
        int to = Math.min(all.size(), from + pageSize);
        // subList(from, to) is copied with List.copyOf, so the result does not depend on later
        // changes to the view's list.
        List<FixHistoryEntry> visible = all.isEmpty() ? List.of() : List.copyOf(all.subList(from, to));
        return new HistoryPageResult(
                visible, view.rollbackBlockedReasons(), page, totalPages, all.size(), false);
    }

    /**
     * The empty check comes before the range check. An empty history therefore prints "Fix history
     * is empty." even for a page number flagged as out of range.
     */
    private static void showHistoryPage(class_2168 source, HistoryPageResult result) {
        if (result.totalEntries() == 0) {
            CommandUi.info(source, "Fix history is empty.");
            return;
        }
        if (result.outOfRange()) {
            CommandUi.error(source,
                    "Fix history page " + result.page() + " does not exist. Valid pages: 1-"
                            + result.totalPages() + ".");
            return;
        }

        CommandUi.header(source, "Fix History \u00b7 page " + result.page() + "/" + result.totalPages());
        for (FixHistoryEntry entry : result.entries()) {
            // Entries without a recorded reason get an empty string, which adds no
            // rollback-blocked suffix to their line.
            String blocked = result.rollbackBlockedReasons().getOrDefault(entry.historyId(), "");
            CommandUi.info(source, entry.historyId() + " [" + entry.status() + "] "
                    + entry.title() + " (" + entry.safetyLevel() + ")"
                    + (blocked.isBlank() ? "" : " \u00b7 rollback blocked: " + blocked));
        }
        // The browsing hint appears only when more than one page exists.
        if (result.totalPages() > 1) {
            CommandUi.info(source, "Use /melvavo fix history <page> to browse older entries.");
        }
    }

    /**
     * Before the first scan there is no snapshot, so no suggestions are offered. Otherwise mod ids
     * are sorted and filtered by suggest.
     */
    private static CompletableFuture<Suggestions> suggestModIds(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        ModpackSnapshot snapshot = MelvaVoRuntime.core().latestSnapshot();
        if (snapshot == null) {
            return builder.buildFuture();
        }
        return suggest(builder, snapshot.mods().stream()
                .map(mod -> mod.modId())
                .sorted()
                .toList());
    }

    /**
     * Suggests every diagnostic id from the latest diagnostics, sorted and filtered by suggest.
     */
    private static CompletableFuture<Suggestions> suggestDiagnosticIds(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        return suggest(builder, MelvaVoRuntime.core().latestDiagnostics().all().stream()
                .map(diagnostic -> diagnostic.id())
                .sorted()
                .toList());
    }

    /**
     * Autocompletes the two-part fix argument. Until the first whitespace it suggests diagnostic
     * ids. After that, it skips the run of whitespace and suggests choices for the typed id. For
     * "diag_x  st", split is 6 and choiceStart is 8, so only "st" is matched and replaced. Any
     * RuntimeException from the choice lookup gives no suggestions.
     */
    private static CompletableFuture<Suggestions> suggestFixArgs(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        String remaining = builder.getRemaining();
        int split = firstWhitespace(remaining);
        if (split < 0) {
            return suggest(builder, MelvaVoRuntime.core().latestDiagnostics().all().stream()
                    .map(diagnostic -> diagnostic.id())
                    .sorted()
                    .toList());
        }
        String diagnosticId = remaining.substring(0, split).trim();
        int choiceStart = split;
        while (choiceStart < remaining.length() && Character.isWhitespace(remaining.charAt(choiceStart))) {
            choiceStart++;
        }
        // createOffset moves the builder's start past the id and spaces, so the suggested choice
        // replaces only the choice text and leaves the diagnostic id in place.
        SuggestionsBuilder choiceBuilder = builder.createOffset(builder.getStart() + choiceStart);
        try {
            return suggest(choiceBuilder, MelvaVoRuntime.core().resolvedFixChoices(diagnosticId));
        } catch (RuntimeException ignored) {
            return choiceBuilder.buildFuture();
        }
    }

    /**
     * History ids are suggested in the order fixHistory returns them, without sorting; any
     * RuntimeException from reading history gives no suggestions.
     */
    private static CompletableFuture<Suggestions> suggestHistoryIds(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        try {
            return suggest(builder, MelvaVoRuntime.core().fixHistory().stream()
                    .map(FixHistoryEntry::historyId)
                    .toList());
        } catch (RuntimeException ignored) {
            return builder.buildFuture();
        }
    }

    /**
     * Matches values by case-insensitive prefix, using Locale.ROOT lowercasing on both sides. An
     * empty remaining text matches every value, and null values are skipped.
     */
    private static CompletableFuture<Suggestions> suggest(
            SuggestionsBuilder builder,
            List<String> values
    ) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }


    /**
     * Result of parseFixArgs; either field may be empty, and an empty diagnosticId marks missing
     * input.
     */
    private record FixCliArgs(String diagnosticId, String choice) {}

    /**
     * Counts copied from a refreshed RuntimeState for the refresh success message.
     */
    private record RuntimeRefreshResult(int events, int crashes, int samples) {}

    /**
     * Snapshot, finding counts, graph size, cache and partial flags, and tracking state, all
     * captured right after one scan for showScanResult.
     */
    private record ScanCommandResult(
            ModpackSnapshot snapshot,
            int staticFindings,
            int runtimeFindings,
            int totalFindings,
            int graphNodes,
            boolean usedCache,
            boolean partial,
            List<String> partialReasons,
            boolean graphEnabled,
            VersionTrackingState versionTrackingState
    ) {}

    /**
     * One line of the fix list, with safety set to a safety level name or UNSUPPORTED and mode set
     * to ACTIVE_APPLY, REVIEW/STAGE_ONLY or UNSUPPORTED.
     */
    private record FixListEntry(
            String diagnosticId,
            String title,
            String safety,
            String mode
    ) {}

    /**
     * All fix list entries plus the three counters, which sum to the entry count.
     */
    private record FixListResult(
            List<FixListEntry> entries,
            int activeApply,
            int reviewOnly,
            int unsupported
    ) {}

    /**
     * One history page. outOfRange marks a page past the end, and totalEntries is the size of the
     * full history, not of this page.
     */
    private record HistoryPageResult(
            List<FixHistoryEntry> entries,
            Map<String, String> rollbackBlockedReasons,
            int page,
            int totalPages,
            int totalEntries,
            boolean outOfRange
    ) {}

    /**
     * Null or blank gives "unavailable". Values of up to 12 characters are returned whole, and
     * longer ones are cut to their first 12.
     */
    private static String shortFingerprint(String value) {
        return value == null || value.isBlank() ? "unavailable" : value.length() <= 12 ? value : value.substring(0, 12);
    }
}
