/*
 * Runs the modpack analysis pipeline and keeps its latest published results, serving scans,
 * reports, fix workflows, runtime tracking and version history. A scan obtains a snapshot, either
 * from the cache or from a full scan. It then rebuilds derived data (ownership resolvers, index,
 * graph, custom rules, static diagnostics, integrations). Next it refreshes runtime analysis into
 * a combined diagnostic store, and finally updates version tracking. All results live in volatile
 * fields that getters read without locking. Scan, the report writers, stage, apply and rollback
 * share one lock taken with tryLock, so an overlapping call fails at once rather than waiting.
 * Every fix call builds a fresh FixContext from the currently published fields and configured
 * directories.
 */
package com.melvavo.core;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.AnalyzerEngine;
import com.melvavo.analyzer.causal.CausalRelationshipResolver;
import com.melvavo.analyzer.dependencies.DependencyAnalyzer;
import com.melvavo.analyzer.loot.LootAnalyzer;
import com.melvavo.analyzer.materials.DuplicateMaterialAnalyzer;
import com.melvavo.analyzer.modifications.PackModificationAnalyzer;
import com.melvavo.analyzer.modifications.PackModificationCorrelation;
import com.melvavo.analyzer.orphans.OrphanAnalyzer;
import com.melvavo.analyzer.recipes.RecipeAnalyzer;
import com.melvavo.analyzer.resources.ResourceAnalyzer;
import com.melvavo.analyzer.runtime.CrashAnalyzer;
import com.melvavo.analyzer.runtime.EffectiveResourceOwnerResolver;
import com.melvavo.analyzer.runtime.PerformanceAnalyzer;
import com.melvavo.analyzer.runtime.RuntimeAnalyzer;
import com.melvavo.analyzer.runtime.RuntimeCodeOwnershipResolver;
import com.melvavo.analyzer.tags.TagAnalyzer;
import com.melvavo.analyzer.worldgen.WorldgenAnalyzer;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.diff.DiagnosticAnalysisFingerprint;
import com.melvavo.diff.DiagnosticHistoryIndex;
import com.melvavo.diff.FingerprintKind;
import com.melvavo.diff.ModpackDiff;
import com.melvavo.diff.VersionImpactAnalyzer;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.diff.VersionTrackingState;
import com.melvavo.fixes.FixApplyResult;
import com.melvavo.fixes.FixApplyValidationResult;
import com.melvavo.fixes.FixCapability;
import com.melvavo.fixes.FixContext;
import com.melvavo.fixes.FixEngine;
import com.melvavo.fixes.FixExecutionService;
import com.melvavo.fixes.FixHistoryEntry;
import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.fixes.FixHistoryView;
import com.melvavo.fixes.FixOperation;
import com.melvavo.fixes.FixOperationType;
import com.melvavo.fixes.FixPlan;
import com.melvavo.fixes.FixPreviewSummary;
import com.melvavo.fixes.FixSafetyLevel;
import com.melvavo.fixes.FixStageResult;
import com.melvavo.fixes.FixValidationResult;
import com.melvavo.fixes.LiveFixSourceProof;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphBuildLimits;
import com.melvavo.graph.KnowledgeGraphBuilder;
import com.melvavo.index.IndexEngine;
import com.melvavo.index.ModpackIndex;
import com.melvavo.integration.IntegrationManager;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.platform.PlatformLoadedResource;
import com.melvavo.platform.PlatformMod;
import com.melvavo.platform.PlatformRecipe;
import com.melvavo.platform.PlatformRecipeIngredient;
import com.melvavo.platform.ServerDataReloadRequest;
import com.melvavo.report.FixStateReport;
import com.melvavo.report.FixStateReportBuilder;
import com.melvavo.report.ReportGenerator;
import com.melvavo.rules.CustomRuleEngine;
import com.melvavo.rules.CustomRuleLoader;
import com.melvavo.rules.CustomRuleReloadResult;
import com.melvavo.rules.CustomRuleSet;
import com.melvavo.runtime.RuntimeAnalysisService;
import com.melvavo.runtime.RuntimeMetrics;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.runtime.profile.RuntimeProfiler;
import com.melvavo.scanner.DependencyScanner;
import com.melvavo.scanner.ModScanner;
import com.melvavo.scanner.RecipeScanner;
import com.melvavo.scanner.RegistryScanner;
import com.melvavo.scanner.ResourceScanner;
import com.melvavo.scanner.ScanEngine;
import com.melvavo.scanner.TagScanner;
import com.melvavo.simulation.ImpactReport;
import com.melvavo.simulation.SimulationContext;
import com.melvavo.simulation.SimulationEngine;
import com.melvavo.storage.CacheStore;
import com.melvavo.storage.SnapshotHistoryStore;
import com.melvavo.storage.SnapshotStore;
import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public final class MelvaVoCore {
    private final ModpackContext context;
    private final ScanEngine scanEngine;
    private final IndexEngine indexEngine;
    private final KnowledgeGraphBuilder graphBuilder;
    private final ReportGenerator reportGenerator;
    private final CacheStore cacheStore;
    private final SimulationEngine simulationEngine;
    private final FixEngine fixEngine;
    private final FixExecutionService fixExecutionService;
    private final RuntimeAnalysisService runtimeAnalysisService;
    private final RuntimeProfiler runtimeProfiler;
    private final IntegrationManager integrationManager;
    private final SnapshotHistoryStore snapshotHistoryStore;
    private final VersionImpactAnalyzer versionImpactAnalyzer;
    private final CustomRuleLoader customRuleLoader;
    private final CustomRuleEngine customRuleEngine;
    /**
     * Only ever taken with tryLock. A caller that finds it held gets an IllegalStateException;
     * restorePersistedVersionTracking instead returns false. Holders include scan, the three
     * report writers, stageFix, stageResolvedFix, applyFix, rollbackFix, the public
     * refreshRuntimeAnalysis and restorePersistedVersionTracking.
     */
    private final ReentrantLock scanLock = new ReentrantLock();
    /**
     * Null until a scan publishes a snapshot, and null again after clearSessionStateFields. Many
     * public methods check it and throw a "No scan data" error. The other published fields start
     * at empty values rather than null, so readers can use them without null checks.
     */
    private volatile ModpackSnapshot latestSnapshot;
    private volatile ModpackIndex latestIndex = ModpackIndex.empty();
    private volatile Graph latestGraph = Graph.empty();
    private volatile DiagnosticStore latestStaticDiagnostics = DiagnosticStore.empty();
    private volatile DiagnosticStore latestDiagnostics = DiagnosticStore.empty();
    private volatile RuntimeState latestRuntimeState = RuntimeState.empty();
    private volatile RuntimeProfileSummary latestRuntimeProfile = RuntimeProfileSummary.empty();
    private volatile List<IntegrationStatus> latestIntegrationStatuses = List.of();
    private volatile ModpackDiff latestDiff = ModpackDiff.empty();
    /**
     * True only when restorePersistedVersionTracking loaded a diff from disk before any scan in
     * this session. updateVersionTracking and clearSessionStateFields set it back to false.
     */
    private volatile boolean latestDiffRestoredFromDisk;
    private volatile String changesBaselineCreatedAt = "";
    private volatile VersionImpactReport latestVersionImpact = VersionImpactReport.unavailable();
    private volatile VersionTrackingState latestVersionTrackingState = VersionTrackingState.noScan();
    /**
     * Holds the previous-generation comparison inputs from the last updateVersionTracking.
     * refreshVersionImpactAfterRuleReload can then recompute the impact report after a rules
     * reload without reading history again.
     */
    private volatile VersionImpactContext versionImpactContext = VersionImpactContext.unavailable();
    private volatile CustomRuleSet latestCustomRules = CustomRuleSet.empty();
    private volatile boolean lastScanUsedCache;
    private volatile boolean lastScanSucceeded;
    private volatile long lastScanDurationMs;
    private volatile Map<String, Long> lastScanStageDurationsMs = Map.of();
    /**
     * Stays null until simulateRemoveMod runs. Each scan resets it to null, so a simulation is
     * never reported against a snapshot other than the one it was computed from.
     */
    private volatile ImpactReport latestImpactReport;
    /**
     * Both resolvers are rebuilt on every scan in rebuildDerivedData. They are passed to
     * RuntimeAnalyzer whenever combined diagnostics are rebuilt.
     */
    private volatile RuntimeCodeOwnershipResolver runtimeCodeOwnershipResolver = RuntimeCodeOwnershipResolver.empty();
    private volatile EffectiveResourceOwnerResolver runtimeResourceOwnershipResolver = EffectiveResourceOwnerResolver.empty();
    /**
     * These flags hold the last enablement seen by syncRuntimeTrackingEnablement. A change from
     * true to false clears the matching collector.
     */
    private volatile boolean performanceTrackingEnabled;
    private volatile boolean profilerTrackingEnabled;
    /**
     * Incremented by resetSessionState. A scan records it at start and compares it at the end, so
     * results from a scan that overlapped a session reset are discarded instead of published.
     */
    private volatile long sessionEpoch;
    /**
     * Set only after recovery succeeds. A recovery that throws IOException leaves it false, so the
     * next caller of ensureFixStateRecovered tries again.
     */
    private volatile boolean fixStateRecovered;
    /**
     * The fix-preview summary cache is keyed on the identity of the snapshot and diagnostic store
     * plus the engine flag and plan limit. It counts as a hit only while all four still equal the
     * current values and the cached map is non-empty. The plan limit starts at -1 and the objects
     * at null.
     */
    private final Object fixPreviewSummaryLock = new Object();
    private volatile ModpackSnapshot fixPreviewSummarySnapshot;
    private volatile DiagnosticStore fixPreviewSummaryDiagnostics;
    private volatile Map<String, FixPreviewSummary> fixPreviewSummaryCache = Map.of();
    private volatile boolean fixPreviewSummaryEngineEnabled;
    private volatile int fixPreviewSummaryMaxPlans = -1;

    /**
     * Creates each collaborator once. Stale temporary reports under the platform's game directory
     * are removed right at construction, so the adapter must already be able to report that
     * directory.
     */
    public MelvaVoCore(PlatformAdapter platform) {
        this.context = new ModpackContext(platform);
        this.scanEngine = new ScanEngine(
                new ModScanner(),
                new DependencyScanner(),
                new RegistryScanner(),
                new RecipeScanner(),
                new TagScanner(),
                new ResourceScanner()
        );
        this.indexEngine = new IndexEngine();
        this.graphBuilder = new KnowledgeGraphBuilder();
        this.reportGenerator = new ReportGenerator();
        this.reportGenerator.cleanupStaleTemporaryReports(context.platform().gameDirectory());
        this.cacheStore = new CacheStore(new SnapshotStore());
        this.simulationEngine = new SimulationEngine();
        this.fixEngine = new FixEngine();
        this.fixExecutionService = new FixExecutionService();
        this.runtimeAnalysisService = new RuntimeAnalysisService();
        this.runtimeProfiler = new RuntimeProfiler();
        this.integrationManager = new IntegrationManager();
        this.snapshotHistoryStore = new SnapshotHistoryStore();
        this.versionImpactAnalyzer = new VersionImpactAnalyzer();
        this.customRuleLoader = new CustomRuleLoader();
        this.customRuleEngine = new CustomRuleEngine();
    }

    /**
     * Fails fast if a datapack reload is running or another locked operation holds the lock. It
     * then publishes a new generation, either from a cache hit on the preparation fingerprint or
     * from a full scan. On success it returns the published snapshot and records per-stage
     * timings. On any unchecked failure the previously published state is put back; if the session
     * changed meanwhile, all state is cleared instead.
     */
    public ModpackSnapshot scan() {
        if (context.platform().serverDataReloadInProgress()) {
            throw new IllegalStateException(
                    "Scan unavailable: Minecraft datapack reload is still running. "
                            + "Wait for reload to finish, then Scan again.");
        }
        // tryLock rather than lock: a second scan, report, stage, apply or rollback is rejected at
        // once instead of queuing behind a long scan.
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }

        // Recovery runs before the main try/finally that releases the lock is entered. Any
        // unchecked failure here must therefore release the lock itself before rethrowing, or the
        // lock would stay held forever. IOException never reaches here because
        // ensureFixStateRecovered logs it.
        try {
            ensureFixStateRecovered();
        } catch (RuntimeException | Error failure) {
            scanLock.unlock();
            throw failure;
        }
        long scanStartedNanos = System.nanoTime();
        // The epoch read here is compared by ensureSessionUnchanged and by the catch block. A
        // resetSessionState during the scan then turns the result into a discarded failure.
        long scanSessionEpoch = sessionEpoch;
        Map<String, Long> timings = new LinkedHashMap<>();
        // References to every published field are taken before anything is overwritten. A failure
        // at any later stage can then roll back to exactly this generation.
        PublishedScanState previousState = capturePublishedScanState();
        boolean scanSucceeded = false;
        try {
            latestImpactReport = null;
            long stageStarted = System.nanoTime();
            ScanEngine.ScanPreparation preparation = scanEngine.prepare(context);
            timings.put("scan.prepare", elapsedMs(stageStarted));
            // Stage durations from the engine are merged after prepare and again after complete.
            // If complete reports a key already present, LinkedHashMap.put replaces the value but
            // keeps that key's original position in the timing order.
            timings.putAll(scanEngine.stageDurationsMs());

            Path cacheDirectory = cacheDirectory();
            // When the platform reports that a live server-data reload is available, the cache is
            // neither read nor saved. Every scan in that case goes through scanEngine.complete.
            boolean cacheUsable = MelvaVoConfig.CACHE_ENABLED.get() && !context.platform().liveServerDataReloadAvailable();
            if (cacheUsable) {
                stageStarted = System.nanoTime();
                Optional<ModpackSnapshot> cached = cacheStore.find(cacheDirectory, preparation.fingerprint());
                timings.put("scan.cache_lookup", elapsedMs(stageStarted));
                if (cached.isPresent()) {
                    // Even on a cache hit, the prepared fingerprint is checked again. If modpack
                    // files changed after prepare, the cached snapshot is not published and the
                    // catch block restores the previous generation.
                    if (!scanEngine.preparationStillCurrent(context, preparation)) {
                        throw new IllegalStateException("Modpack files changed while Scan was reading the cache; no Scan generation was published. Run Scan again.");
                    }
                    // The snapshot is published into the field first because rebuildDerivedData,
                    // refreshRuntimeAnalysis and updateVersionTracking all read latestSnapshot
                    // instead of taking it as a parameter.
                    latestSnapshot = cached.get();
                    rebuildDerivedData(timings, preparation.options().graphBuildLimits());
                    refreshRuntimeAnalysis(timings);
                    stageStarted = System.nanoTime();
                    updateVersionTracking(preparation.options().changesCompatibilityFingerprint(),
                            preparation.options().changesCoverageVersion());
                    timings.put("analysis.version_tracking", elapsedMs(stageStarted));
                    lastScanUsedCache = true;
                    // Checked last, before success is marked. If a session reset happened, this
                    // clears all fields and throws; the catch block then sees a changed epoch and
                    // clears again instead of restoring.
                    ensureSessionUnchanged(scanSessionEpoch);
                    scanSucceeded = true;
                    return latestSnapshot;
                }
            }

            stageStarted = System.nanoTime();
            ModpackSnapshot scannedSnapshot = scanEngine.complete(context, preparation);
            timings.put("scan.complete", elapsedMs(stageStarted));
            timings.putAll(scanEngine.stageDurationsMs());
            stageStarted = System.nanoTime();
            // The fingerprint is checked again after the full scan so that a snapshot built while
            // files were changing is discarded. Publication happens only after this check passes.
            if (!scanEngine.preparationStillCurrent(context, preparation)) {
                throw new IllegalStateException("Modpack files changed during Scan; the partial generation was discarded. Run Scan again.");
            }
            timings.put("scan.fingerprint_revalidate", elapsedMs(stageStarted));
            latestSnapshot = scannedSnapshot;
            rebuildDerivedData(timings, preparation.options().graphBuildLimits());
            refreshRuntimeAnalysis(timings);
            stageStarted = System.nanoTime();
            updateVersionTracking(preparation.options().changesCompatibilityFingerprint(),
                    preparation.options().changesCoverageVersion());
            timings.put("analysis.version_tracking", elapsedMs(stageStarted));
            lastScanUsedCache = false;

            // The cache is written only after the generation is published. A write failure is
            // logged and does not fail the scan, and the finally block records the save timing in
            // both cases.
            if (cacheUsable) {
                stageStarted = System.nanoTime();
                try {
                    cacheStore.save(cacheDirectory, latestSnapshot);
                } catch (IOException exception) {
                    MelvaVoLog.LOGGER.warn("Failed to save MelvaVo snapshot cache", exception);
                } finally {
                    timings.put("scan.cache_save", elapsedMs(stageStarted));
                }
            }
            ensureSessionUnchanged(scanSessionEpoch);
            scanSucceeded = true;
            return latestSnapshot;
        } catch (RuntimeException | Error failure) {
            if (sessionEpoch == scanSessionEpoch) {
                restorePublishedScanState(previousState);
            } else {
                clearSessionStateFields();
            }
            throw failure;
        } finally {
            // Timing fields and lastScanSucceeded are written only on success. A failed scan
            // therefore leaves the last successful scan's figures in place. Example: 1_234_567_890
            // elapsed nanoseconds become 1234 ms under integer division.
            if (scanSucceeded) {
                lastScanDurationMs = Math.max(0L, (System.nanoTime() - scanStartedNanos) / 1_000_000L);
                timings.put("scan.total", lastScanDurationMs);
                lastScanStageDurationsMs = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
                lastScanSucceeded = true;
            }
            scanLock.unlock();
        }
    }

    /**
     * The record holds references to the current objects at call time. Fields set outside this
     * list, such as changesBaselineCreatedAt and the lastScan timing fields, are not part of the
     * rollback.
     */
    private PublishedScanState capturePublishedScanState() {
        return new PublishedScanState(latestSnapshot, latestIndex, latestGraph, latestStaticDiagnostics,
                latestDiagnostics, latestRuntimeState, latestRuntimeProfile, latestIntegrationStatuses,
                latestDiff, latestDiffRestoredFromDisk, latestVersionImpact, latestVersionTrackingState,
                versionImpactContext, latestCustomRules, latestImpactReport, runtimeCodeOwnershipResolver,
                runtimeResourceOwnershipResolver, lastScanUsedCache);
    }

    /**
     * The runtime state is also handed back to runtimeAnalysisService. latestRuntimeState()
     * reassigns the field from the service's latest(), so restoring only the field would not hold
     * past the next getter call.
     */
    private void restorePublishedScanState(PublishedScanState state) {
        latestSnapshot = state.snapshot();
        latestIndex = state.index();
        latestGraph = state.graph();
        latestStaticDiagnostics = state.staticDiagnostics();
        latestDiagnostics = state.diagnostics();
        latestRuntimeState = state.runtimeState();
        runtimeAnalysisService.restorePublishedState(state.runtimeState());
        latestRuntimeProfile = state.runtimeProfile();
        latestIntegrationStatuses = state.integrationStatuses();
        latestDiff = state.diff();
        latestDiffRestoredFromDisk = state.diffRestoredFromDisk();
        latestVersionImpact = state.versionImpact();
        latestVersionTrackingState = state.versionTrackingState();
        versionImpactContext = state.versionImpactContext();
        latestCustomRules = state.customRules();
        latestImpactReport = state.impactReport();
        runtimeCodeOwnershipResolver = state.codeOwnershipResolver();
        runtimeResourceOwnershipResolver = state.resourceOwnershipResolver();
        lastScanUsedCache = state.usedCache();
    }

    /**
     * Writes every report format under the lock from the published fields. Runtime state and
     * profile go through their getters, so current config and samples are used rather than the
     * fields as the scan left them. Fix-state and capability sections degrade to unavailable or
     * empty instead of failing the write.
     */
    public ReportGenerator.ReportPaths writeLatestReports() throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            ensureSnapshotForReport();
            return reportGenerator.writeAll(
                    context.platform().gameDirectory(),
                    latestSnapshot,
                    latestIndex,
                    latestGraph,
                    latestDiagnostics,
                    latestRuntimeState(),
                    latestRuntimeProfile(),
                    latestIntegrationStatuses,
                    latestVersionImpact,
                    lastScanUsedCache,
                    lastScanSucceeded,
                    lastScanDurationMs,
                    lastScanStageDurationsMs,
                    latestCustomRules,
                    reportFixState(),
                    reportFixCapabilities()
            );
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * Takes the same inputs as writeLatestReports, including fix capabilities, but produces only
     * the HTML output and returns its path.
     */
    public Path writeLatestHtmlReport() throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            ensureSnapshotForReport();
            return reportGenerator.writeHtml(
                    context.platform().gameDirectory(),
                    latestSnapshot,
                    latestIndex,
                    latestGraph,
                    latestDiagnostics,
                    latestRuntimeState(),
                    latestRuntimeProfile(),
                    latestIntegrationStatuses,
                    latestVersionImpact,
                    lastScanUsedCache,
                    lastScanSucceeded,
                    lastScanDurationMs,
                    lastScanStageDurationsMs,
                    latestCustomRules,
                    reportFixState(),
                    reportFixCapabilities()
            );
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * JSON output receives the fix state but no fix capability map, unlike the HTML and combined
     * writers.
     */
    public Path writeLatestJsonReport() throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            ensureSnapshotForReport();
            return reportGenerator.writeJson(
                    context.platform().gameDirectory(),
                    latestSnapshot,
                    latestIndex,
                    latestGraph,
                    latestDiagnostics,
                    latestRuntimeState(),
                    latestRuntimeProfile(),
                    latestIntegrationStatuses,
                    latestVersionImpact,
                    lastScanUsedCache,
                    lastScanSucceeded,
                    lastScanDurationMs,
                    lastScanStageDurationsMs,
                    latestCustomRules,
                    reportFixState()
            );
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * Any unchecked failure while evaluating capabilities is logged and replaced by an empty map,
     * so a report is still written without that section.
     */
    private Map<String, FixCapability> reportFixCapabilities() {
        try {
            return assessFixCapabilities(latestDiagnostics.all());
        } catch (RuntimeException failure) {
            MelvaVoLog.LOGGER.warn(
                    "MelvaVo could not evaluate live Apply eligibility for HTML report.",
                    failure);
            return Map.of();
        }
    }

    /**
     * Runs fix-state recovery first, then builds the report from the strict history view. An
     * IOException or unchecked failure becomes an unavailable report carrying a message. A blank
     * message falls back to the exception's simple class name, so a message-less
     * NullPointerException yields "NullPointerException".
     */
    private FixStateReport reportFixState() {
        ensureFixStateRecovered();
        try {
            List<FixHistoryEntry> history = fixExecutionService.historyViewStrict(fixContext()).entries();
            return FixStateReportBuilder.build(latestSnapshot, latestDiagnostics, history, latestDiff);
        } catch (IOException | RuntimeException exception) {
            String message = exception.getMessage() == null || exception.getMessage().isBlank()
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage();
            return FixStateReport.unavailable(message);
        }
    }

    private void ensureSnapshotForReport() {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run /melvavo scan first.");
        }
    }

    public ModpackSnapshot latestSnapshot() {
        return latestSnapshot;
    }

    /**
     * True only after a successful scan that produced at least one warning or graph budget
     * overflow.
     */
    public boolean lastScanPartial() {
        return lastScanSucceeded && !lastScanPartialReasons().isEmpty();
    }

    /**
     * Starts from the snapshot's own scan warnings. It adds one line for each graph budget (nodes,
     * edges, aliases) that dropped entries. Example: a graph holding 5000 nodes against a 5000
     * limit after dropping 12 adds "Knowledge Graph node budget reached: retained 5000 / limit
     * 5000, dropped 12." The list is empty when no scan has succeeded.
     */
    public List<String> lastScanPartialReasons() {
        if (!lastScanSucceeded || latestSnapshot == null) {
            return List.of();
        }
        List<String> reasons = new ArrayList<>();
        reasons.addAll(latestSnapshot.scanWarnings());
        if (latestGraph != null) {
            if (latestGraph.droppedNodes() > 0) {
                reasons.add("Knowledge Graph node budget reached: retained "
                        + latestGraph.nodes().size() + " / limit " + latestGraph.limits().maxNodes()
                        + ", dropped " + latestGraph.droppedNodes() + ".");
            }
            if (latestGraph.droppedEdges() > 0L) {
                reasons.add("Knowledge Graph edge budget reached: retained "
                        + latestGraph.edges().size() + " / limit " + latestGraph.limits().maxEdges()
                        + ", dropped " + latestGraph.droppedEdges() + ".");
            }
            if (latestGraph.droppedAliases() > 0L) {
                reasons.add("Knowledge Graph alias budget reached: limit "
                        + latestGraph.limits().maxReferenceAliases()
                        + ", dropped " + latestGraph.droppedAliases() + " aliases.");
            }
        }
        return List.copyOf(reasons);
    }

    public ModpackIndex latestIndex() {
        return latestIndex;
    }

    public Graph latestGraph() {
        return latestGraph;
    }

    public DiagnosticStore latestDiagnostics() {
        return latestDiagnostics;
    }

    /**
     * Runtime findings are recognised only by id prefix: "runtime:", "crash:" or "performance:". A
     * diagnostic with id "crash:oom" counts; "recipe:missing" does not.
     */
    public int latestRuntimeLiveFindingCount() {
        return (int) latestDiagnostics.all().stream()
                .filter(diagnostic -> diagnostic.id().startsWith("runtime:")
                || diagnostic.id().startsWith("crash:")
                || diagnostic.id().startsWith("performance:"))
                .count();
    }

    /**
     * latestDiagnostics is read twice here, once for size and once inside the runtime count. A
     * scan publishing in between can make the runtime count exceed the size, and the clamp keeps
     * the result at zero instead of negative.
     */
    public int latestStaticFindingCount() {
        return Math.max(0, latestDiagnostics.size() - latestRuntimeLiveFindingCount());
    }

    /**
     * A getter with side effects: it re-reads config, lets syncRuntimeTrackingEnablement clear
     * performance samples if tracking was just disabled, and then replaces the field with the
     * service's latest state.
     */
    public RuntimeState latestRuntimeState() {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        syncRuntimeTrackingEnablement(performanceEnabled, profilerEnabled);
        latestRuntimeState = runtimeAnalysisService.latest();
        return latestRuntimeState;
    }

    /**
     * Returns an empty summary while the profiler is disabled. Otherwise it takes a fresh profiler
     * snapshot. The severe threshold is raised to at least the slow threshold: slow 50 ms with
     * severe 40 ms uses 50 ms for both.
     */
    public RuntimeProfileSummary latestRuntimeProfile() {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        syncRuntimeTrackingEnablement(performanceEnabled, profilerEnabled);
        if (!profilerEnabled) {
            return RuntimeProfileSummary.empty();
        }
        double slowTickMs = MelvaVoConfig.RUNTIME_PROFILER_SLOW_TICK_MS.get();
        double severeTickMs = Math.max(
                slowTickMs,
                MelvaVoConfig.RUNTIME_PROFILER_SEVERE_TICK_MS.get()
        );
        latestRuntimeProfile = runtimeProfiler.snapshot(slowTickMs, severeTickMs);
        return latestRuntimeProfile;
    }

    public List<IntegrationStatus> latestIntegrationStatuses() {
        return latestIntegrationStatuses;
    }

    public ModpackDiff latestDiff() {
        return latestDiff;
    }

    public String changesBaselineCreatedAt() {
        return changesBaselineCreatedAt;
    }

    public boolean latestDiffRestoredFromDisk() {
        return latestDiffRestoredFromDisk;
    }

    public VersionImpactReport latestVersionImpact() {
        return latestVersionImpact;
    }

    public VersionTrackingState latestVersionTrackingState() {
        return latestVersionTrackingState;
    }

    public CustomRuleSet latestCustomRules() {
        return latestCustomRules;
    }

    public boolean lastScanUsedCache() {
        return lastScanUsedCache;
    }

    public ImpactReport latestImpactReport() {
        return latestImpactReport;
    }

    /**
     * Without a snapshot this throws. With the fix engine disabled it returns an empty list rather
     * than failing, and an unknown diagnostic id gives IllegalArgumentException.
     */
    public List<FixPlan> previewFixes(String diagnosticId) {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run a scan before generating fix previews.");
        }
        if (!MelvaVoConfig.FIX_ENGINE_ENABLED.get()) {
            return List.of();
        }
        Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId)
                .orElseThrow(() -> new IllegalArgumentException("Diagnostic not found: " + diagnosticId));
        return fixEngine.preview(
                diagnostic,
                fixContext(),
                MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get()
        );
    }

    /**
     * Summaries are computed for every diagnostic in the published store, not only the requested
     * ones, and then filtered to the request. One computation therefore serves later calls until a
     * scan, rule reload or config change alters a key. The first plan alone decides each summary,
     * and a preview failure makes that diagnostic unsupported.
     */
    public Map<String, FixPreviewSummary> previewFixSummaries(List<Diagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return Map.of();
        }
        ModpackSnapshot snapshot = latestSnapshot;
        DiagnosticStore store = latestDiagnostics;
        boolean engineEnabled = MelvaVoConfig.FIX_ENGINE_ENABLED.get();
        int maxPlans = MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get();
        // Unsynchronized fast path. The keys are read into locals so a concurrent scan cannot mix
        // one generation's snapshot with another's cache.
        var cached = fixPreviewSummaryCache;
        if (fixPreviewSummarySnapshot == snapshot
                && fixPreviewSummaryDiagnostics == store
                && fixPreviewSummaryEngineEnabled == engineEnabled
                && fixPreviewSummaryMaxPlans == maxPlans
                && !cached.isEmpty()) {
            return selectFixPreviewSummaries(diagnostics, cached);
        }
        // The check is repeated under the lock so that concurrent callers that all missed do not
        // each rebuild the summaries.
        synchronized (fixPreviewSummaryLock) {
            snapshot = latestSnapshot;
            store = latestDiagnostics;
            engineEnabled = MelvaVoConfig.FIX_ENGINE_ENABLED.get();
            maxPlans = MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get();
            cached = fixPreviewSummaryCache;
            if (fixPreviewSummarySnapshot == snapshot
                    && fixPreviewSummaryDiagnostics == store
                    && fixPreviewSummaryEngineEnabled == engineEnabled
                    && fixPreviewSummaryMaxPlans == maxPlans
                    && !cached.isEmpty()) {
                return selectFixPreviewSummaries(diagnostics, cached);
            }

            var result = new LinkedHashMap<String, FixPreviewSummary>();
            // With no snapshot or the engine disabled, every stored diagnostic is marked
            // unsupported without calling the engine.
            if (snapshot != null && engineEnabled) {
                // One FixContext is shared across the whole loop instead of one per diagnostic.
                FixContext sharedContext = fixContext();
                for (Diagnostic diagnostic : store.all()) {
                    FixPreviewSummary summary = FixPreviewSummary.unsupported();
                    try {
                        List<FixPlan> plans = fixEngine.preview(diagnostic, sharedContext, maxPlans);
                        if (!plans.isEmpty()) {
                            FixPlan plan = plans.get(0);
                            summary = new FixPreviewSummary(
                                    plan.safetyLevel(),
                                    plan.requiresUserChoice()
                            );
                        }
                    } catch (RuntimeException ignored) {
                        summary = FixPreviewSummary.unsupported();
                    }
                    result.put(diagnostic.id(), summary);
                }
            } else {
                for (Diagnostic diagnostic : store.all()) {
                    result.put(diagnostic.id(), FixPreviewSummary.unsupported());
                }
            }
            // If a scan published while this ran, the results belong to an older generation. They
            // still answer this caller but are not stored as the cache.
            if (snapshot == latestSnapshot && store == latestDiagnostics) {
                fixPreviewSummarySnapshot = snapshot;
                fixPreviewSummaryDiagnostics = store;
                fixPreviewSummaryEngineEnabled = engineEnabled;
                fixPreviewSummaryMaxPlans = maxPlans;
                fixPreviewSummaryCache = Map.copyOf(result);
                cached = fixPreviewSummaryCache;
            } else {
                cached = Map.copyOf(result);
            }
            return selectFixPreviewSummaries(diagnostics, cached);
        }
    }

    /**
     * Null entries are skipped, and ids missing from the available map become unsupported.
     * Duplicate ids collapse to one entry. Map.copyOf gives an unmodifiable map whose iteration
     * order is unspecified, so callers cannot rely on request order.
     */
    private static Map<String, FixPreviewSummary> selectFixPreviewSummaries(
            List<Diagnostic> diagnostics,
            Map<String, FixPreviewSummary> available) {
        var selected = new LinkedHashMap<String, FixPreviewSummary>();
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic == null) {
                continue;
            }
            selected.put(
                    diagnostic.id(),
                    available.getOrDefault(diagnostic.id(), FixPreviewSummary.unsupported())
            );
        }
        return Map.copyOf(selected);
    }

    /**
     * For each diagnostic, starts from NONE when no plan exists, or PLAN_ONLY with staging
     * possibility from validation. It then tries Apply candidates whose safety level is SAFE and
     * takes the first one assessed READY. If no candidate changes the PLAN_ONLY result but one
     * failed Apply validation, it reports that first failure. An unchecked failure for one
     * diagnostic marks just that one BLOCKED.
     */
    public Map<String, FixCapability> assessFixCapabilities(List<Diagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return Map.of();
        }
        var result = new LinkedHashMap<String, FixCapability>();
        // Without scan data or with the engine off, every diagnostic gets the same manual-review
        // capability and no previews run.
        if (latestSnapshot == null || !MelvaVoConfig.FIX_ENGINE_ENABLED.get()) {
            for (Diagnostic diagnostic : diagnostics) {
                result.put(diagnostic.id(), new FixCapability(
                        FixCapability.Kind.NONE,
                        FixSafetyLevel.UNSUPPORTED,
                        false,
                        false,
                        "No fix plan; manual review only."
                ));
            }
            return Map.copyOf(result);
        }
        FixContext shared = fixContext();
        // Both flags are read once per call, so every diagnostic in one assessment sees the same
        // settings.
        boolean stageEnabled = MelvaVoConfig.FIX_STAGING_ENABLED.get();
        boolean applyEnabled = MelvaVoConfig.FIX_APPLY_ENABLED.get();
        for (Diagnostic diagnostic : diagnostics) {
            FixCapability capability;
            try {
                List<FixPlan> plans = fixEngine.preview(
                        diagnostic,
                        shared,
                        MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get()
                );
                if (plans.isEmpty()) {
                    capability = new FixCapability(
                            FixCapability.Kind.NONE,
                            FixSafetyLevel.UNSUPPORTED,
                            false,
                            false,
                            "No fix plan; manual review only."
                    );
                } else {
                    FixPlan preview = plans.get(0);
                    // Staging counts as possible only when config allows it and validation of the
                    // first preview plan reports stageAllowed.
                    boolean stagePossible = stageEnabled
                            && fixExecutionService.validate(preview, shared).stageAllowed();
                    capability = new FixCapability(
                            FixCapability.Kind.PLAN_ONLY,
                            preview.safetyLevel(),
                            stagePossible,
                            preview.requiresUserChoice(),
                            stagePossible
                                    ? "Preview and Stage only; no verified active Apply."
                                    : "Preview or manual guidance only; no active Apply."
                    );
                    // Apply candidates: the preview itself and, for resource overrides,
                    // the plan resolved for each attributed provider.
                    var candidates = new ArrayList<FixPlan>();
                    // Plans that need a user choice cannot be applied without that choice, so only
                    // apply-supported plans without one become candidates.
                    if (preview.applySupported() && !preview.requiresUserChoice()) {
                        candidates.add(preview);
                    }
                    // For resource override diagnostics that support resolution, each attributed
                    // provider is resolved separately. A provider whose resolution throws is
                    // skipped so the others can still yield a candidate.
                    if (diagnostic.id().startsWith("resource:override:")
                            && fixExecutionService.supportsResolved(diagnostic)) {
                        for (String provider : DiagnosticAttribution.actorIds(diagnostic)) {
                            try {
                                FixPlan resolved =
                                        fixExecutionService.resolve(diagnostic, provider, shared);
                                if (resolved.applySupported() && !resolved.requiresUserChoice()) {
                                    candidates.add(resolved);
                                }
                            } catch (RuntimeException ignored) {
                                // Skip this provider and try the next one.
                            }
                        }
                    }
                    String blockedReason = "";
                    FixSafetyLevel blockedSafety = preview.safetyLevel();
                    // Candidates below SAFE never reach Apply validation and cannot set the
                    // blocked reason.
                    for (FixPlan candidate : candidates) {
                        if (candidate.safetyLevel() != FixSafetyLevel.SAFE) {
                            continue;
                        }
                            FixApplyValidationResult validation =
                                    fixExecutionService.validateApply(candidate, shared);
                            // The first non-blank sourceProvider parameter across the plan's
                            // operations names the provider in the message. The candidate's
                            // eligibility does not depend on it.
                            String provider = candidate.operations().stream()
                                    .map(operation -> operation.parameters()
                                            .getOrDefault("sourceProvider", ""))
                                    .filter(value -> !value.isBlank())
                                    .findFirst()
                                    .orElse("");
                            // Only the first failed validation is remembered, with its safety
                            // level. Example: errors ["hash mismatch", "missing file"] give "Apply
                            // blocked: hash mismatch".
                            if (!validation.applyAllowed()) {
                                if (blockedReason.isBlank()) {
                                    blockedSafety = candidate.safetyLevel();
                                    blockedReason = validation.errors().isEmpty()
                                            ? "Active Apply validation failed."
                                            : "Apply blocked: " + validation.errors().get(0);
                                }
                                continue;
                            }
                            boolean alreadyApplied =
                                    fixExecutionService.isAppliedState(candidate, shared);
                            // Message priority is: already applied, then Apply disabled in
                            // settings, then validated without a named provider, then the named
                            // provider.
                            String reason = alreadyApplied
                                    ? "This fix is already applied."
                                    : !applyEnabled
                                    ? "Active Apply is disabled in Settings."
                                    : provider.isBlank()
                                    ? "Active Apply verified by validation."
                                    : "Verified Apply provider: " + provider;
                            FixCapability checked =
                                    FixCapability.assess(candidate.safetyLevel(), stagePossible,
                                            false, true, true, applyEnabled, alreadyApplied,
                                            reason);
                            // A READY result ends the search at once, so a later provider can
                            // never replace it.
                            if (checked.kind() == FixCapability.Kind.READY) {
                                capability = checked;
                                break;
                            }
                            // Among non-READY results, only the first one assessed replaces the
                            // initial PLAN_ONLY capability.
                            if (capability.kind() == FixCapability.Kind.PLAN_ONLY) {
                                capability = checked;
                            }
                    }
                    // Reached when no candidate passed validation in a way that changed the
                    // capability. The first recorded block reason is then surfaced through a fresh
                    // assessment using the blocked candidate's safety level.
                    if (capability.kind() == FixCapability.Kind.PLAN_ONLY
                            && !blockedReason.isBlank()) {
                        capability = FixCapability.assess(
                                blockedSafety,
                                stagePossible,
                                preview.requiresUserChoice(),
                                true,
                                false,
                                applyEnabled,
                                false,
                                blockedReason
                        );
                    }
                }
            } catch (RuntimeException failure) {
                capability = new FixCapability(
                        FixCapability.Kind.BLOCKED,
                        FixSafetyLevel.UNSUPPORTED,
                        false,
                        false,
                        "Availability check failed; open Preview for details."
                );
            }
            result.put(diagnostic.id(), capability);
        }
        return Map.copyOf(result);
    }

    /**
     * Validates only the first previewed plan. previewFixes also returns an empty list when the
     * engine is disabled, so that case ends up here with "No fix plan is available."
     */
    public FixValidationResult validateFix(String diagnosticId) {
        List<FixPlan> plans = previewFixes(diagnosticId);
        if (plans.isEmpty()) {
            return new FixValidationResult(false, false, List.of(), List.of(), List.of("No fix plan is available."));
        }
        return fixExecutionService.validate(plans.get(0), fixContext());
    }

    /**
     * Under the lock, stages the first previewed plan for the diagnostic. History length is capped
     * by the configured maximum.
     */
    public FixStageResult stageFix(String diagnosticId) throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
        if (!MelvaVoConfig.FIX_STAGING_ENABLED.get()) {
            throw new IllegalStateException("Fix staging is disabled in config.");
        }
        List<FixPlan> plans = previewFixes(diagnosticId);
        if (plans.isEmpty()) {
            throw new IllegalStateException("No fix plan is available for: " + diagnosticId);
        }
        // previewFixes has already thrown for an unknown id, so this lookup only supplies the
        // Diagnostic object that stage needs.
        Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId)
                .orElseThrow(() -> new IllegalArgumentException("Diagnostic not found: " + diagnosticId));
        return fixExecutionService.stage(
                plans.get(0),
                diagnostic,
                fixContext(),
                MelvaVoConfig.MAX_FIX_HISTORY.get()
        );
        } finally {
            scanLock.unlock();
        }
    }

    public boolean supportsResolvedFix(String diagnosticId) {
        if (diagnosticId == null || diagnosticId.isBlank()) {
            return false;
        }
        return latestDiagnostics.findById(diagnosticId)
                .map(fixExecutionService::supportsResolved)
                .orElse(false);
    }

    /**
     * Resolves the plan for a user's choice, such as a provider or an object id from
     * resolvedFixChoices. It does not take the lock.
     */
    public FixPlan resolveFix(String diagnosticId, String choice) {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run a scan before resolving a fix.");
        }
        Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId)
                .orElseThrow(() -> new IllegalArgumentException("Diagnostic not found: " + diagnosticId));
        return fixExecutionService.resolve(diagnostic, choice, fixContext());
    }

    public FixApplyValidationResult validateResolvedFix(String diagnosticId, String choice) {
        FixPlan plan = resolveFix(diagnosticId, choice);
        return fixExecutionService.validateApply(plan, fixContext());
    }

    public FixValidationResult validateResolvedFixForStage(String diagnosticId, String choice) {
        FixPlan plan = resolveFix(diagnosticId, choice);
        return fixExecutionService.validate(plan, fixContext());
    }

    /**
     * There is no explicit snapshot check. Without a scan the published store is empty, so the
     * lookup fails with "Diagnostic not found".
     */
    public FixStageResult stageResolvedFix(String diagnosticId, String choice) throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            if (!MelvaVoConfig.FIX_STAGING_ENABLED.get()) {
                throw new IllegalStateException("Fix staging is disabled in config.");
            }
            Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId)
                    .orElseThrow(() -> new IllegalArgumentException("Diagnostic not found: " + diagnosticId));
            FixPlan plan = fixExecutionService.resolve(diagnostic, choice, fixContext());
            return fixExecutionService.stage(
                    plan,
                    diagnostic,
                    fixContext(),
                    MelvaVoConfig.MAX_FIX_HISTORY.get()
            );
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * Resolves the chosen plan and checks live sources and recipes against the last scan before
     * applying. If files changed, it requests a server-data reload. The reload callback later
     * confirms or fails the history entry. If no reload can be started, the change is failed
     * through failApplyReload and the call throws.
     */
    public FixApplyResult applyFix(String diagnosticId, String choice) throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            if (!MelvaVoConfig.FIX_APPLY_ENABLED.get()) {
                throw new IllegalStateException("Active SAFE Apply is disabled in config.");
            }
            Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId)
                    .orElseThrow(() -> new IllegalArgumentException("Diagnostic not found: " + diagnosticId));
            // This single FixContext is captured by the reload callback. Finalization therefore
            // uses the paths and state seen at apply time, even if a later scan publishes new
            // ones.
            FixContext fixContext = fixContext();
            FixPlan plan = fixExecutionService.resolve(diagnostic, choice, fixContext);
            assertLiveFixPreconditions(plan);
            FixApplyResult result = fixExecutionService.apply(
                    plan,
                    diagnostic,
                    fixContext,
                    MelvaVoConfig.MAX_FIX_HISTORY.get()
            );
            // An apply that changed nothing needs no reload, so the result is returned unchanged.
            if (!result.changed()) {
                return result;
            }
            String historyId = result.historyEntry().historyId();
            // The callback may run after this method has returned and released the lock. Its
            // failures are only logged, because no caller remains to receive them.
            ServerDataReloadRequest reloadRequest = context.platform().requestServerDataReload(success -> {
                try {
                    if (success) {
                        fixExecutionService.confirmApplyReload(
                                historyId,
                                fixContext,
                                MelvaVoConfig.MAX_FIX_HISTORY.get()
                        );
                    } else {
                        fixExecutionService.failApplyReload(
                                historyId,
                                fixContext,
                                MelvaVoConfig.MAX_FIX_HISTORY.get()
                        );
                    }
                } catch (IOException | RuntimeException callbackFailure) {
                    MelvaVoLog.LOGGER.error(
                            "Failed to finalize MelvaVo Apply after server-data reload",
                            callbackFailure
                    );
                }
            });
            // UNAVAILABLE means no reload will ever call back. The entry is failed here,
            // synchronously, before throwing.
            if (reloadRequest == ServerDataReloadRequest.UNAVAILABLE) {
                fixExecutionService.failApplyReload(
                        historyId,
                        fixContext,
                        MelvaVoConfig.MAX_FIX_HISTORY.get()
                );
                throw new IllegalStateException(
                        "The generated change was reverted because a live server-data reload could not be started.");
            }
            // Any non-UNAVAILABLE request counts as scheduled. QUEUED additionally marks it as
            // waiting behind another reload.
            boolean reloadScheduled = true;
            boolean reloadQueued = reloadRequest == ServerDataReloadRequest.QUEUED;
            return new FixApplyResult(
                    result.plan(),
                    result.validation(),
                    result.historyEntry(),
                    reloadScheduled,
                    reloadQueued,
                    result.changed()
            );
        } finally {
            scanLock.unlock();
        }
    }

    public boolean isResolvedFixApplied(String diagnosticId, String choice) {
        FixPlan plan = resolveFix(diagnosticId, choice);
        return fixExecutionService.isAppliedState(plan, fixContext());
    }

    public String activeStagedFixPlanId(String diagnosticId) {
        return fixExecutionService.activeStagedPlanId(diagnosticId, fixContext());
    }

    public String activeAppliedFixPlanId(String diagnosticId) {
        return fixExecutionService.activeAppliedPlanId(diagnosticId, fixContext());
    }

    public boolean serverDataReloadInProgress() {
        return context.platform().serverDataReloadInProgress();
    }

    public boolean serverDataReloadQueued() {
        return context.platform().serverDataReloadQueued();
    }

    public List<FixHistoryEntry> fixHistory() {
        return fixExecutionService.history(fixContext());
    }

    public FixHistoryView fixHistoryViewStrict() throws IOException {
        return fixExecutionService.historyViewStrict(fixContext());
    }

    public FixHistoryView fixHistoryViewStrict(int fromIndex, int limit) throws IOException {
        return fixExecutionService.historyViewStrict(fixContext(), fromIndex, limit);
    }

    /**
     * Choices depend on the diagnostic kind. Resource overrides offer their attributed actor ids.
     * Possible duplicate materials offer object ids with "item:" stripped. Others offer ids with
     * "recipe:" stripped. Example: objects ["recipe:a:b", "item:c:d", "recipe:a:b"] on a recipe
     * diagnostic yield ["a:b"]. Results are de-duplicated and sorted.
     */
    public List<String> resolvedFixChoices(String diagnosticId) {
        if (diagnosticId == null || diagnosticId.isBlank()) {
            return List.of();
        }
        Diagnostic diagnostic = latestDiagnostics.findById(diagnosticId).orElse(null);
        if (diagnostic == null || !fixExecutionService.supportsResolved(diagnostic)) {
            return List.of();
        }
        if (diagnostic.id().startsWith("resource:override:")) {
            return DiagnosticAttribution.actorIds(diagnostic).stream()
                    .distinct()
                    .sorted()
                    .toList();
        }
        String prefix = diagnostic.id().startsWith("material:possible_duplicate:") ? "item:" : "recipe:";
        return diagnostic.objects().stream()
                .filter(value -> value != null && value.startsWith(prefix))
                .map(value -> value.substring(prefix.length()))
                .distinct()
                .sorted()
                .toList();
    }

    public String rollbackBlockedReason(String historyId) {
        return fixExecutionService.rollbackBlockedReason(historyId, fixContext());
    }

    /**
     * Under the lock and only when no reload is running, rolls back a history entry. A reload is
     * requested only when an APPLIED entry moved to PENDING_ROLLBACK_RELOAD. Other rollbacks
     * return directly. If the reload cannot start, the rollback is failed and the call throws.
     */
    public FixHistoryEntry rollbackFix(String historyId) throws IOException {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            if (context.platform().serverDataReloadInProgress()) {
                throw new IllegalStateException(
                        "A server-data reload is already in progress. Wait for it to finish before rollback."
                );
            }
            FixContext fixContext = fixContext();
            // The entry's status is read before rollback changes it, because whether a reload is
            // needed depends on the status before and after.
            FixHistoryEntry before = fixExecutionService.history(fixContext).stream()
                    .filter(entry -> entry.historyId().equals(historyId))
                    .findFirst()
                    .orElse(null);
            FixHistoryEntry rolledBack;
            rolledBack = fixExecutionService.rollback(
                    historyId,
                    fixContext,
                    MelvaVoConfig.MAX_FIX_HISTORY.get()
            );

            if (before != null
                    && before.status() == FixHistoryStatus.APPLIED
                    && rolledBack.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD) {
                // As with Apply, the callback runs after the reload finishes and can only log its
                // own failures.
                ServerDataReloadRequest reloadRequest = context.platform().requestServerDataReload(success -> {
                    try {
                        if (success) {
                            fixExecutionService.confirmRollbackReload(
                                    historyId,
                                    fixContext,
                                    MelvaVoConfig.MAX_FIX_HISTORY.get()
                            );
                        } else {
                            fixExecutionService.failRollbackReload(
                                    historyId,
                                    fixContext,
                                    MelvaVoConfig.MAX_FIX_HISTORY.get()
                            );
                        }
                    } catch (IOException | RuntimeException callbackFailure) {
                        MelvaVoLog.LOGGER.error(
                                "Failed to finalize MelvaVo rollback after server-data reload",
                                callbackFailure
                        );
                    }
                });
                if (reloadRequest == ServerDataReloadRequest.UNAVAILABLE) {
                    fixExecutionService.failRollbackReload(
                            historyId,
                            fixContext,
                            MelvaVoConfig.MAX_FIX_HISTORY.get()
                    );
                    throw new IllegalStateException(
                            "Rollback was reverted because a live server-data reload could not be started.");
                }
            }
            return rolledBack;
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * Synchronized on this instance so concurrent callers do not run recovery twice. An
     * IOException is logged and the flag stays false, so the next call retries. Unchecked failures
     * propagate to the caller.
     */
    private synchronized void ensureFixStateRecovered() {
        if (fixStateRecovered) {
            return;
        }
        try {
            fixExecutionService.recoverAndReconcile(
                    fixContext(),
                    MelvaVoConfig.MAX_FIX_HISTORY.get()
            );
            fixStateRecovered = true;
        } catch (IOException recoveryFailure) {
            MelvaVoLog.LOGGER.warn(
                    "MelvaVo could not recover/reconcile persisted Fix state; no transaction data was discarded.",
                    recoveryFailure
            );
        }
    }

    /**
     * Built fresh on every call. Each configured directory goes through
     * PathSecurity.resolveInsideGame with the normalized absolute game directory as base. The
     * history file is fix-history.json inside the history root. For mods sharing a mod id, the
     * first source path wins. Resource readers are passed as method references, so they read
     * platform state when invoked rather than now.
     */
    private FixContext fixContext() {
        Path gameDirectory = context.platform().gameDirectory().toAbsolutePath().normalize();
        Path generatedRoot = PathSecurity.resolveInsideGame(
                gameDirectory,
                MelvaVoConfig.GENERATED_FIX_DIRECTORY.get(),
                "generated fix directory"
        );
        Path historyRoot = PathSecurity.resolveInsideGame(
                gameDirectory,
                MelvaVoConfig.FIX_HISTORY_DIRECTORY.get(),
                "fix history directory"
        );
        Path backupRoot = PathSecurity.resolveInsideGame(
                gameDirectory,
                MelvaVoConfig.FIX_BACKUP_DIRECTORY.get(),
                "fix backup directory"
        );
        Map<String, String> sourcePaths = context.platform().loadedMods().stream()
                .filter(mod -> mod.sourceFilePath() != null && !mod.sourceFilePath().isBlank())
                .collect(Collectors.toUnmodifiableMap(
                        PlatformMod::modId,
                        PlatformMod::sourceFilePath,
                        (left, right) -> left
                ));
        return new FixContext(
                latestSnapshot,
                latestGraph,
                latestDiagnostics,
                gameDirectory,
                generatedRoot,
                historyRoot.resolve("fix-history.json"),
                backupRoot,
                sourcePaths,
                context.platform()::readModResource,
                this::readFixSourceResource,
                context.platform()::serverDataResourceStack,
                context.platform().liveServerDataReloadAvailable(),
                context.platform().serverDataReloadInProgress(),
                context.platform().registeredGeneratedDataRoot()
        );
    }

    /**
     * Reads a fix's source bytes. Data resources come from the live server-data stack, and only
     * from an entry whose SHA-256 matches the expected digest and whose provider matches directly
     * or through its physical source pack. Other pack types are read from the mod by provider id.
     */
    private byte[] readFixSourceResource(
            String packType,
            String namespace,
            String path,
            String provider,
            String expectedSha256,
            long maxBytes
    ) throws IOException {
        // Data resources are read from the live server-data stack, and only after
        // the expected provider and digest have been verified against it.
        if ("data".equals(packType)) {
            List<PlatformLoadedResource> stack =
                    context.platform().serverDataResourceStack(namespace, path);
            // Verification against the whole stack must pass before any entry is returned. A
            // failed proof becomes an IOException carrying the proof's reason.
            LiveFixSourceProof.Result proof = LiveFixSourceProof.verify(
                    provider,
                    expectedSha256,
                    stack,
                    fixContextModSourcePaths()
            );
            if (!proof.verified()) {
                throw new IOException("Live SERVER_DATA source is not verifiable: "
                        + proof.reason());
            }
            // The digest comparison ignores case because sha256 produces lowercase hex while the
            // expected value may not be lowercase. A matching entry larger than maxBytes is
            // refused rather than truncated.
            for (PlatformLoadedResource resource : stack) {
                if (expectedSha256.equalsIgnoreCase(sha256(resource.contents()))
                        && (provider.equals(resource.providerId())
                        || matchesPhysicalSourcePack(resource, provider))) {
                    if (resource.contents().length > maxBytes) {
                        throw new IOException("SAFE Apply source exceeds size limit.");
                    }
                    return resource.contents();
                }
            }
            // Reached when the proof passed but this loop finds no entry with both the expected
            // digest and a matching provider.
            throw new IOException("Live source was lost during proof verification.");
        }
        // The resource path is joined with slashes. For example, packType "assets", namespace
        // "example" and path "models/item/gear.json" read "assets/example/models/item/gear.json"
        // from the provider.
        return context.platform().readModResource(
                provider,
                packType + "/" + namespace + "/" + path,
                maxBytes
        );
    }

    /**
     * Same filtering as the map built in fixContext: blank or null source paths are skipped and
     * the first mod per id wins. The map is built again on every call and keeps loadedMods order.
     */
    private Map<String, String> fixContextModSourcePaths() {
        Map<String, String> paths = new LinkedHashMap<>();
        for (PlatformMod mod : context.platform().loadedMods()) {
            if (mod.sourceFilePath() != null && !mod.sourceFilePath().isBlank()) {
                paths.putIfAbsent(mod.modId(), mod.sourceFilePath());
            }
        }
        return paths;
    }

    /**
     * Matches a resource from a "pack:" provider back to a mod when the file name of the mod's
     * source file equals the pack id, compared case-insensitively. Backslashes in the pack id
     * become slashes, and a leading "file/" or "file:" is removed. Example: source
     * "/mods/GearMod.jar" and pack id "file/GearMod.jar" both reduce to "gearmod.jar".
     */
    private boolean matchesPhysicalSourcePack(PlatformLoadedResource resource, String provider) {
        if (resource.providerId() == null || !resource.providerId().startsWith("pack:")) {
            return false;
        }
        Map<String, String> sourcePaths = fixContextModSourcePaths();
        String jar = sourcePaths.get(provider);
        if (jar == null || jar.isBlank()) {
            return false;
        }
        // Path.of throws InvalidPathException, a RuntimeException, for an unparsable source path.
        // That and any other unchecked failure count as no match.
        try {
            String file = Path.of(jar).getFileName().toString().toLowerCase(Locale.ROOT);
            String pack = resource.sourcePackId() == null
                    ? ""
                    : resource.sourcePackId().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (pack.startsWith("file/")) {
                pack = pack.substring("file/".length());
            } else if (pack.startsWith("file:")) {
                pack = pack.substring("file:".length());
            }
            return file.equals(pack);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only generated-resource and generated-recipe-patch operations are checked. For data pack
     * types, the live source must still prove the expected provider and digest. For recipe
     * patches, the recipe must exist both in the last scan and live, and must match field by
     * field. Any failure throws before anything is applied.
     */
    private void assertLiveFixPreconditions(FixPlan plan) {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run Scan again before Apply.");
        }
        // Live recipes are fetched lazily, at most once per call, and only when a recipe patch
        // operation is present.
        List<PlatformRecipe> liveRecipes = null;
        for (FixOperation operation : plan.operations()) {
            if (operation.type() != FixOperationType.CREATE_GENERATED_RESOURCE
                    && operation.type() != FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                continue;
            }
            String namespace = operation.parameters().getOrDefault("namespace", "");
            String path = operation.parameters().getOrDefault("path", "");
            String expectedHash = operation.parameters().getOrDefault("sha256", "");
            String expectedProvider =
                    operation.parameters().getOrDefault("sourceProvider", "");
            if ("data".equals(operation.parameters().getOrDefault("packType", ""))) {
                List<PlatformLoadedResource> liveStack =
                        context.platform().serverDataResourceStack(namespace, path);
                LiveFixSourceProof.Result proof = LiveFixSourceProof.verify(
                        expectedProvider,
                        expectedHash,
                        liveStack,
                        fixContextModSourcePaths()
                );
                if (!proof.verified()) {
                    throw new IllegalStateException("SAFE Apply source verification failed for "
                            + namespace + ":" + path + " [" + expectedProvider + "]: "
                            + proof.reason() + " Run Scan again only if resources actually changed.");
                }
            }
            if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                if (liveRecipes == null) {
                    liveRecipes = context.platform().recipes();
                }
                String recipeId = operation.parameters().getOrDefault("recipeId", "");
                RecipeInfo scanned = latestSnapshot.recipes().stream()
                        .filter(recipe -> recipe.recipeId().equals(recipeId))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "Recipe is absent from the last Scan: " + recipeId
                        ));
                PlatformRecipe liveRecipe = liveRecipes.stream()
                        .filter(recipe -> recipe.recipeId().equals(recipeId))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "Recipe disappeared after the last Scan: " + recipeId
                                        + ". Run Scan again."
                        ));
                if (!recipeMatches(scanned, liveRecipe)) {
                    throw new IllegalStateException(
                            "Recipe changed after the last Scan: " + recipeId
                                    + ". Run Scan again."
                    );
                }
            }
        }
    }

    /**
     * Every compared field must be equal. Inputs are compared position by position, so the same
     * ingredients in a different order count as a change. The size check comes first so the loop
     * cannot index past the end of live.inputs().
     */
    private static boolean recipeMatches(RecipeInfo scanned, PlatformRecipe live) {
        if (!Objects.equals(scanned.recipeTypeId(), live.recipeTypeId())
                || !Objects.equals(scanned.serializerId(), live.serializerId())
                || !Objects.equals(scanned.outputItemId(), live.outputItemId())
                || scanned.outputCount() != live.outputCount()
                || scanned.special() != live.special()
                || scanned.incomplete() != live.incomplete()
                || scanned.dynamicOutput() != live.dynamicOutput()
                || scanned.shapeWidth() != live.shapeWidth()
                || scanned.shapeHeight() != live.shapeHeight()
                || !Objects.equals(scanned.conditions(), live.conditions())
                || scanned.inputs().size() != live.inputs().size()) {
            return false;
        }
        for (int i = 0; i < scanned.inputs().size(); i++) {
            RecipeIngredientInfo a = scanned.inputs().get(i);
            PlatformRecipeIngredient b = live.inputs().get(i);
            if (a.index() != b.index()
                    || a.explicitEmpty() != b.explicitEmpty()
                    || a.unresolved() != b.unresolved()
                    || a.inspectionFailed() != b.inspectionFailed()
                    || !Objects.equals(a.acceptedItemIds(), b.acceptedItemIds())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called once per server tick. Enablement is synced before recording, so disabling a collector
     * clears it before another sample could be added. Window sizes are read from config on each
     * call.
     */
    public void recordServerTick(double tickMillis, RuntimeMetrics metrics) {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        syncRuntimeTrackingEnablement(performanceEnabled, profilerEnabled);
        if (performanceEnabled) {
            runtimeAnalysisService.recordPerformance(
                    tickMillis,
                    metrics,
                    MelvaVoConfig.PERFORMANCE_SAMPLE_WINDOW.get()
            );
        }
        if (profilerEnabled) {
            runtimeProfiler.record(
                    tickMillis,
                    metrics,
                    MelvaVoConfig.RUNTIME_PROFILER_SAMPLE_WINDOW.get()
            );
        }
    }

    /**
     * Synchronized so two threads cannot interleave flag updates. Only an enabled-to-disabled
     * transition clears data. Enabling again merely sets the flag, and sampling starts from empty.
     */
    public synchronized void syncRuntimeTrackingEnablement(boolean performanceEnabled, boolean profilerEnabled) {
        if (!performanceEnabled && performanceTrackingEnabled) {
            runtimeAnalysisService.clearPerformance();
            latestRuntimeState = runtimeAnalysisService.latest();
        }
        if (!profilerEnabled && profilerTrackingEnabled) {
            runtimeProfiler.clear();
            latestRuntimeProfile = RuntimeProfileSummary.empty();
        }
        performanceTrackingEnabled = performanceEnabled;
        profilerTrackingEnabled = profilerEnabled;
    }

    /**
     * Clears both collectors regardless of the config flags, then republishes the runtime state
     * from the service.
     */
    public void clearPerformanceSamples() {
        runtimeAnalysisService.clearPerformance();
        runtimeProfiler.clear();
        latestRuntimeProfile = RuntimeProfileSummary.empty();
        latestRuntimeState = runtimeAnalysisService.latest();
    }

    /**
     * The epoch is incremented before clearing. A scan that is running sees the change at its
     * final check or in its failure path and discards its results.
     */
    public void resetSessionState() {
        sessionEpoch++;
        clearSessionStateFields();
    }

    private void ensureSessionUnchanged(long expectedEpoch) {
        if (sessionEpoch == expectedEpoch) {
            return;
        }
        clearSessionStateFields();
        throw new IllegalStateException("MelvaVo server/world session changed while the operation was running; stale results were discarded.");
    }

    /**
     * Returns every published field to its empty value and resets both collectors. The tracking
     * flags go back to false, so the next sync starts from the disabled state.
     */
    private void clearSessionStateFields() {
        runtimeAnalysisService.reset();
        runtimeProfiler.clear();
        performanceTrackingEnabled = false;
        profilerTrackingEnabled = false;
        latestSnapshot = null;
        latestIndex = ModpackIndex.empty();
        latestGraph = Graph.empty();
        latestStaticDiagnostics = DiagnosticStore.empty();
        latestDiagnostics = DiagnosticStore.empty();
        latestRuntimeState = RuntimeState.empty();
        latestRuntimeProfile = RuntimeProfileSummary.empty();
        latestIntegrationStatuses = List.of();
        latestDiff = ModpackDiff.empty();
        changesBaselineCreatedAt = "";
        latestDiffRestoredFromDisk = false;
        latestVersionImpact = VersionImpactReport.unavailable();
        versionImpactContext = VersionImpactContext.unavailable();
        latestCustomRules = CustomRuleSet.empty();
        latestImpactReport = null;
        runtimeCodeOwnershipResolver = RuntimeCodeOwnershipResolver.empty();
        runtimeResourceOwnershipResolver = EffectiveResourceOwnerResolver.empty();
        lastScanUsedCache = false;
        lastScanSucceeded = false;
        lastScanDurationMs = 0L;
        lastScanStageDurationsMs = Map.of();
    }

    /**
     * Public, locked entry point. Passing null timings makes the private overload skip all timing
     * records.
     */
    public RuntimeState refreshRuntimeAnalysis() {
        if (!scanLock.tryLock()) {
            throw new IllegalStateException("Another MelvaVo scan/report/fix operation is already running.");
        }
        try {
            return refreshRuntimeAnalysis(null);
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * Requires a published snapshot. The runtime state is refreshed from logs and crash reports
     * under configured limits, and then combined diagnostics are rebuilt so runtime findings reach
     * latestDiagnostics.
     */
    private RuntimeState refreshRuntimeAnalysis(Map<String, Long> timings) {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run /melvavo scan first.");
        }
        long started = System.nanoTime();
        latestRuntimeState = runtimeAnalysisService.refresh(
                context.platform().gameDirectory(),
                latestSnapshot,
                MelvaVoConfig.RUNTIME_LOG_MAX_EVENTS.get(),
                MelvaVoConfig.CRASH_LOOKBACK_HOURS.get(),
                MelvaVoConfig.CRASH_MAX_REPORTS.get(),
                MelvaVoConfig.RUNTIME_FILTER_KNOWN_BENIGN_WARNINGS.get()
        );
        putTiming(timings, "analysis.runtime_log_refresh", started);
        rebuildCombinedDiagnostics(timings);
        return latestRuntimeState;
    }

    private void rebuildCombinedDiagnostics() {
        rebuildCombinedDiagnostics(null);
    }

    /**
     * Starts from the static diagnostics and appends runtime, crash and performance findings, each
     * only when its analyzer is enabled and its confidence reaches the configured minimum. For
     * example, with a minimum of 0.6 a finding scored 0.55 is dropped. Static diagnostics are not
     * filtered by confidence. Pack-modification correlation runs next, then causal resolution
     * against the graph, and custom rules are applied last to the complete list.
     */
    private void rebuildCombinedDiagnostics(Map<String, Long> timings) {
        long started = System.nanoTime();
        List<Diagnostic> combined = new ArrayList<>(latestStaticDiagnostics.all());
        double minimumConfidence = MelvaVoConfig.MIN_DIAGNOSTIC_CONFIDENCE.get();
        if (MelvaVoConfig.RUNTIME_ANALYZER_ENABLED.get()) {
                combined.addAll(new RuntimeAnalyzer(
                                MelvaVoConfig.RUNTIME_AGGREGATE_SIMILAR_EVENTS.get(),
                                latestSnapshot,
                                runtimeCodeOwnershipResolver,
                                context.platform(),
                                runtimeResourceOwnershipResolver
                        )
                        .analyze(latestRuntimeState).stream()
                        .filter(diagnostic -> diagnostic.issueConfidence().score() >= minimumConfidence)
                        .toList());
        }
        if (MelvaVoConfig.CRASH_ANALYZER_ENABLED.get()) {
                combined.addAll(new CrashAnalyzer().analyze(latestRuntimeState).stream()
                        .filter(diagnostic -> diagnostic.issueConfidence().score() >= minimumConfidence)
                        .toList());
        }
        if (MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get()) {
                combined.addAll(new PerformanceAnalyzer()
                        .analyze(
                                latestRuntimeState,
                                Math.min(MelvaVoConfig.PERFORMANCE_MIN_SAMPLES.get(), MelvaVoConfig.PERFORMANCE_SAMPLE_WINDOW.get()),
                                MelvaVoConfig.PERFORMANCE_WARN_AVG_MS.get(),
                                MelvaVoConfig.PERFORMANCE_WARN_P95_MS.get(),
                                MelvaVoConfig.PERFORMANCE_SPIKE_MS.get(),
                                MelvaVoConfig.PERFORMANCE_MEMORY_WARN_RATIO.get()
                        )
                        .stream()
                        .filter(diagnostic -> diagnostic.issueConfidence().score() >= minimumConfidence)
                        .toList());
        }
        long correlationStarted = System.nanoTime();
        combined = new ArrayList<>(
                PackModificationCorrelation.apply(combined)
        );
        putTiming(timings, "analysis.pack_correlation", correlationStarted);
        long causalStarted = System.nanoTime();
        combined = new ArrayList<>(CausalRelationshipResolver.apply(combined, latestGraph));
        putTiming(timings, "analysis.causal_relationships", causalStarted);
        latestDiagnostics = customRuleEngine.apply(
                new DiagnosticStore(combined),
                latestCustomRules
        );
        putTiming(timings, "analysis.runtime_and_combined", started);
    }

    public CustomRuleSet reloadCustomRules() {
        return reloadCustomRulesWithStatus().rules();
    }

    /**
     * On a failed load, the previously published rules stay in place and the result reports the
     * error alongside them. On success with a snapshot, static analysis runs again, combined
     * diagnostics are rebuilt so the new rules apply, and the version impact is recomputed.
     * Without a snapshot, only the rules are stored.
     */
    public CustomRuleReloadResult reloadCustomRulesWithStatus() {
        CustomRuleReloadResult load = loadCustomRulesWithStatus();
        if (!load.successful()) {
            return new CustomRuleReloadResult(latestCustomRules, false, load.error());
        }
        latestCustomRules = load.rules();
        if (latestSnapshot != null) {
            latestStaticDiagnostics = analyzeStatic(latestSnapshot, latestGraph);
            rebuildCombinedDiagnostics();
            refreshVersionImpactAfterRuleReload();
        }
        return load;
    }

    /**
     * The report is kept in latestImpactReport until the next scan resets it.
     */
    public ImpactReport simulateRemoveMod(String modId) {
        if (latestSnapshot == null) {
            throw new IllegalStateException("No scan data. Run a scan before simulation.");
        }
        latestImpactReport = simulationEngine.simulateRemoveMod(
                modId,
                new SimulationContext(latestSnapshot, latestGraph, latestDiagnostics)
        );
        return latestImpactReport;
    }

    /**
     * Order matters. The graph must exist before analyzeStatic, which takes it. Custom rules are
     * loaded here so rebuildCombinedDiagnostics later applies the set matching this snapshot. A
     * failed rule load yields a rule set carrying the error rather than failing the scan.
     */
    private void rebuildDerivedData(Map<String, Long> timings, GraphBuildLimits graphBuildLimits) {
        long started = System.nanoTime();
        runtimeCodeOwnershipResolver = RuntimeCodeOwnershipResolver.fromPlatform(context.platform());
        putTiming(timings, "analysis.runtime_code_ownership", started);
        started = System.nanoTime();
        runtimeResourceOwnershipResolver = new EffectiveResourceOwnerResolver(
                latestSnapshot.resources(), context.platform());
        putTiming(timings, "analysis.runtime_resource_ownership", started);
        started = System.nanoTime();
        latestIndex = MelvaVoConfig.BUILD_INDEX.get() ? indexEngine.build(latestSnapshot) : ModpackIndex.empty();
        putTiming(timings, "analysis.index", started);
        started = System.nanoTime();
        latestGraph = MelvaVoConfig.BUILD_GRAPH.get()
                ? graphBuilder.build(latestSnapshot, graphBuildLimits)
                : Graph.empty();
        putTiming(timings, "analysis.graph", started);
        started = System.nanoTime();
        latestCustomRules = loadCustomRules();
        putTiming(timings, "analysis.custom_rules_load", started);
        latestStaticDiagnostics = analyzeStatic(latestSnapshot, latestGraph, timings);
        latestRuntimeState = runtimeAnalysisService.latest();
        started = System.nanoTime();
        latestIntegrationStatuses = MelvaVoConfig.INTEGRATIONS_ENABLED.get()
                ? integrationManager.inspect(latestSnapshot)
                : List.of();
        putTiming(timings, "analysis.integrations", started);
    }

    private DiagnosticStore analyzeStatic(ModpackSnapshot snapshot, Graph graph) {
        return analyzeStatic(snapshot, graph, null);
    }

    /**
     * Builds the analyzer list from config flags. The pack-modification analyzer is included
     * whenever resource analysis is on, and the resource analyzer also receives the worldgen flag.
     * With timings present, each analyzer's duration is recorded under "analyzer." plus its name,
     * as reported by the engine.
     */
    private DiagnosticStore analyzeStatic(ModpackSnapshot snapshot, Graph graph, Map<String, Long> timings) {
        List<Analyzer> analyzers = new ArrayList<>();
        if (MelvaVoConfig.ANALYZE_DEPENDENCIES.get()) {
            analyzers.add(new DependencyAnalyzer());
        }
        if (MelvaVoConfig.ANALYZE_RECIPES.get()) {
            analyzers.add(new RecipeAnalyzer());
        }
        if (MelvaVoConfig.ANALYZE_MATERIALS.get()) {
            analyzers.add(new DuplicateMaterialAnalyzer());
        }
        if (MelvaVoConfig.ANALYZE_TAGS.get()) {
            analyzers.add(new TagAnalyzer(
                    MelvaVoConfig.TAG_REPORT_EMPTY.get(),
                    MelvaVoConfig.TAG_REPORT_EQUIVALENT_ALIASES.get()
            ));
        }
        if (MelvaVoConfig.ANALYZE_RESOURCES.get()) {
            analyzers.add(new ResourceAnalyzer(
                    MelvaVoConfig.RESOURCE_REPORT_PLATFORM_BASELINE_OVERRIDES.get(),
                    MelvaVoConfig.RESOURCE_REPORT_EQUIVALENT_CONTENT.get(),
                    MelvaVoConfig.ANALYZE_WORLDGEN.get()
            ));
            analyzers.add(new PackModificationAnalyzer(context.platform().gameDirectory()));
        }
        if (MelvaVoConfig.ANALYZE_LOOT.get()) {
            analyzers.add(new LootAnalyzer(
                    MelvaVoConfig.LOOT_REPORT_PLATFORM_BASELINE_OVERRIDES.get(),
                    MelvaVoConfig.LOOT_REPORT_EMPTY_TABLES.get()
            ));
        }
        if (MelvaVoConfig.ANALYZE_WORLDGEN.get()) {
            analyzers.add(new WorldgenAnalyzer());
        }
        if (MelvaVoConfig.ANALYZE_ORPHANS.get()) {
            analyzers.add(new OrphanAnalyzer());
        }
        long started = System.nanoTime();
        AnalyzerEngine engine = new AnalyzerEngine(analyzers);
        DiagnosticStore raw = engine.analyze(snapshot, graph);
        putTiming(timings, "analysis.static_total", started);
        if (timings != null) {
            engine.lastAnalyzerDurationsMs().forEach(
                    (name, duration) -> timings.put("analyzer." + name, duration)
            );
        }
        return raw;
    }

    /**
     * Integer division truncates: 2_999_999 elapsed nanoseconds count as 2 ms. The clamp keeps any
     * negative difference at zero.
     */
    private static long elapsedMs(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }

    /**
     * Null timings come from untimed callers such as the public runtime refresh and rule reload,
     * and recording is then skipped.
     */
    private static void putTiming(Map<String, Long> timings, String stage, long startedNanos) {
        if (timings != null) {
            timings.put(stage, elapsedMs(startedNanos));
        }
    }

    /**
     * Loads a persisted diff for the current world only before any scan exists in this session,
     * since a scan's own tracking takes precedence. Lock contention returns false instead of
     * throwing. An empty result resets tracking to noScan. IOException and unchecked failures set
     * an I/O failure state and return false. Version impact stays unavailable because there is no
     * current scan to compare.
     */
    public boolean restorePersistedVersionTracking() {
        ensureFixStateRecovered();
        if (!MelvaVoConfig.VERSION_TRACKING_ENABLED.get()) {
            latestVersionTrackingState = VersionTrackingState.disabled();
            return false;
        }
        if (latestSnapshot != null) {
            return false;
        }
        if (!scanLock.tryLock()) {
            return false;
        }
        try {
            String worldIdentity = context.platform().currentWorldIdentity();
            // The coverage version comes from a fresh capture of scan options. Persisted changes
            // are then restored only when they were recorded under the current coverage.
            int changesCoverageVersion =
                    ScanEngine.ScanOptions.capture().changesCoverageVersion();
            Optional<SnapshotHistoryStore.PersistedChanges> restored =
                    snapshotHistoryStore.restorePersistedChanges(
                            versionHistoryDirectory(worldIdentity),
                            changesCoverageVersion
                    );
            if (restored.isEmpty()) {
                latestDiff = ModpackDiff.empty();
                changesBaselineCreatedAt = "";
                latestDiffRestoredFromDisk = false;
                latestVersionTrackingState = VersionTrackingState.noScan();
                return false;
            }
            latestDiff = restored.get().cumulativeDiff();
            changesBaselineCreatedAt =
                    SnapshotHistoryStore.peekBaselineCreatedAt(versionHistoryDirectory(worldIdentity));
            latestDiffRestoredFromDisk = true;
            latestVersionImpact = VersionImpactReport.unavailable();
            versionImpactContext = VersionImpactContext.unavailable();
            latestVersionTrackingState = VersionTrackingState.available();
            return true;
        } catch (IOException | RuntimeException exception) {
            latestDiff = ModpackDiff.empty();
            changesBaselineCreatedAt = "";
            latestDiffRestoredFromDisk = false;
            latestVersionImpact = VersionImpactReport.unavailable();
            versionImpactContext = VersionImpactContext.unavailable();
            latestVersionTrackingState = VersionTrackingState.ioFailure(exception);
            MelvaVoLog.LOGGER.warn("Failed to restore persisted MelvaVo Changes for the active world", exception);
            return false;
        } finally {
            scanLock.unlock();
        }
    }

    /**
     * All tracking outputs are reset first, so every early return or I/O failure leaves no diff or
     * impact from an earlier generation. With tracking enabled and a snapshot present, history is
     * updated. The first stored generation yields a baseline report. Otherwise the impact is
     * analyzed against the previous generation.
     */
    private void updateVersionTracking(String changesCompatibilityFingerprint, int changesCoverageVersion) {
        latestDiff = ModpackDiff.empty();
        changesBaselineCreatedAt = "";
        latestDiffRestoredFromDisk = false;
        latestVersionImpact = VersionImpactReport.unavailable();
        versionImpactContext = VersionImpactContext.unavailable();
        if (!MelvaVoConfig.VERSION_TRACKING_ENABLED.get()) {
            latestVersionTrackingState = VersionTrackingState.disabled();
            return;
        }
        if (latestSnapshot == null) {
            latestVersionTrackingState = VersionTrackingState.noScan();
            return;
        }
        try {
            String diagnosticAnalysisFingerprint =
                    DiagnosticAnalysisFingerprint.calculate(latestSnapshot, latestCustomRules);
            SnapshotHistoryStore.HistoryPair pair = snapshotHistoryStore.update(
                    versionHistoryDirectory(latestSnapshot),
                    latestSnapshot,
                    latestDiagnostics,
                    latestRuntimeState.window(),
                    diagnosticAnalysisFingerprint,
                    changesCompatibilityFingerprint,
                    changesCoverageVersion);
            latestDiff = pair.cumulativeDiff();
            changesBaselineCreatedAt = SnapshotHistoryStore.peekBaselineCreatedAt(
                    versionHistoryDirectory(latestSnapshot));
            // These comparison inputs are kept so that a custom-rules reload can recompute impact
            // without updating history again.
            versionImpactContext = new VersionImpactContext(
                    true,
                    pair.previousAvailable(),
                    pair.previousPackFingerprint(),
                    pair.previousFingerprintKind(),
                    pair.previousDiagnosticIndex(),
                    pair.diagnosticHistoryAvailable(),
                    pair.immediateDiff());
            if (!pair.previousAvailable()) {
                latestVersionImpact = VersionImpactReport.baseline(
                        latestSnapshot.packFingerprint(),
                        FingerprintKind.PACK,
                        pair.currentDiagnosticIndex().runtimeWindow());
                latestVersionTrackingState = VersionTrackingState.baselineCreated();
                return;
            }
            latestVersionImpact = versionImpactAnalyzer.analyze(
                    pair.previousPackFingerprint(),
                    pair.previousFingerprintKind(),
                    latestSnapshot.packFingerprint(),
                    FingerprintKind.PACK,
                    pair.immediateDiff(),
                    pair.previousDiagnosticIndex(),
                    pair.currentDiagnosticIndex(),
                    pair.diagnosticHistoryAvailable());
            latestVersionTrackingState = VersionTrackingState.available();
        } catch (IOException exception) {
            versionImpactContext = VersionImpactContext.unavailable();
            latestVersionTrackingState = VersionTrackingState.ioFailure(exception);
            MelvaVoLog.LOGGER.warn("Failed to update MelvaVo version history", exception);
        }
    }

    /**
     * Reuses the comparison inputs saved by the last updateVersionTracking. If none were saved,
     * the current report is left as it is. The current diagnostic index is recomputed with the new
     * rules' fingerprint, and persisting it is best effort: a write failure is only logged. The
     * report becomes a baseline or a fresh analysis depending on whether a previous generation
     * existed.
     */
    private void refreshVersionImpactAfterRuleReload() {
        if (!MelvaVoConfig.VERSION_TRACKING_ENABLED.get() || latestSnapshot == null) {
            latestVersionImpact = VersionImpactReport.unavailable();
            return;
        }
        VersionImpactContext context = versionImpactContext;
        if (!context.initialized()) {
            return;
        }

        String diagnosticAnalysisFingerprint =
                DiagnosticAnalysisFingerprint.calculate(latestSnapshot, latestCustomRules);
        DiagnosticHistoryIndex currentIndex = DiagnosticHistoryIndex.from(
                latestDiagnostics,
                latestRuntimeState.window(),
                diagnosticAnalysisFingerprint);
        try {
            snapshotHistoryStore.refreshCurrentDiagnosticIndex(
                    versionHistoryDirectory(latestSnapshot),
                    latestDiagnostics,
                    latestRuntimeState.window(),
                    diagnosticAnalysisFingerprint);
        } catch (IOException exception) {
            MelvaVoLog.LOGGER.warn(
                    "Failed to refresh MelvaVo diagnostic history after custom-rules reload",
                    exception);
        }
        if (!context.previousAvailable()) {
            latestVersionImpact = VersionImpactReport.baseline(
                    latestSnapshot.packFingerprint(),
                    FingerprintKind.PACK,
                    currentIndex.runtimeWindow());
            return;
        }
        latestVersionImpact = versionImpactAnalyzer.analyze(
                context.previousPackFingerprint(),
                context.previousFingerprintKind(),
                latestSnapshot.packFingerprint(),
                FingerprintKind.PACK,
                context.immediateDiff(),
                context.previousDiagnosticIndex(),
                currentIndex,
                context.diagnosticHistoryAvailable());
    }

    private CustomRuleSet loadCustomRules() {
        return loadCustomRulesWithStatus().rules();
    }

    /**
     * With custom rules disabled, returns an empty rule set as success. An IOException is logged,
     * and a rule set carrying the message "Failed to load custom rules: ..." is returned inside a
     * failure result.
     */
    private CustomRuleReloadResult loadCustomRulesWithStatus() {
        if (!MelvaVoConfig.CUSTOM_RULES_ENABLED.get()) {
            return CustomRuleReloadResult.success(CustomRuleSet.empty());
        }
        try {
            return CustomRuleReloadResult.success(customRuleLoader.load(customRulesDirectory()));
        } catch (IOException exception) {
            MelvaVoLog.LOGGER.warn("Failed to load MelvaVo custom rules", exception);
            CustomRuleSet failed = new CustomRuleSet(
                    Set.of(),
                    List.of(),
                    List.of(),
                    Map.of(),
                    List.of(),
                    List.of("Failed to load custom rules: " + exception.getMessage()));
            return CustomRuleReloadResult.failure(failed, exception);
        }
    }

    private Path customRulesDirectory() {
        return PathSecurity.resolveInsideGame(
                context.platform().gameDirectory(),
                MelvaVoConfig.CUSTOM_RULES_DIRECTORY.get(),
                "custom rules directory"
        );
    }

    private Path versionHistoryDirectory(ModpackSnapshot snapshot) {
        return versionHistoryDirectory(snapshot == null ? "" : snapshot.worldIdentity());
    }

    /**
     * A null or blank world identity maps to root/global. Any other identity maps to root/worlds/
     * plus its history key, so each world keeps separate history.
     */
    private Path versionHistoryDirectory(String worldIdentity) {
        Path root = PathSecurity.resolveInsideGame(
                context.platform().gameDirectory(),
                MelvaVoConfig.VERSION_HISTORY_DIRECTORY.get(),
                "version history directory"
        );
        if (worldIdentity == null || worldIdentity.isBlank()) {
            return root.resolve("global");
        }
        return root.resolve("worlds").resolve(historyKey(worldIdentity));
    }

    /**
     * Holds every field a scan publishes so that a failed scan can put all of them back at once.
     */
    private record PublishedScanState(ModpackSnapshot snapshot, ModpackIndex index, Graph graph,
                                      DiagnosticStore staticDiagnostics, DiagnosticStore diagnostics,
                                      RuntimeState runtimeState, RuntimeProfileSummary runtimeProfile,
                                      List<IntegrationStatus> integrationStatuses, ModpackDiff diff,
                                      boolean diffRestoredFromDisk, VersionImpactReport versionImpact,
                                      VersionTrackingState versionTrackingState,
                                      VersionImpactContext versionImpactContext, CustomRuleSet customRules,
                                      ImpactReport impactReport,
                                      RuntimeCodeOwnershipResolver codeOwnershipResolver,
                                      EffectiveResourceOwnerResolver resourceOwnershipResolver,
                                      boolean usedCache) {
    }

    /**
     * The compact constructor replaces null fingerprint, kind, index and diff with empty values.
     * Consumers can then read every component without null checks.
     */
    private record VersionImpactContext(boolean initialized, boolean previousAvailable,
                                         String previousPackFingerprint, FingerprintKind previousFingerprintKind,
                                         DiagnosticHistoryIndex previousDiagnosticIndex,
                                         boolean diagnosticHistoryAvailable, ModpackDiff immediateDiff) {
        private VersionImpactContext {
            previousPackFingerprint = previousPackFingerprint == null ? "" : previousPackFingerprint;
            previousFingerprintKind = previousFingerprintKind == null
                    ? FingerprintKind.UNKNOWN : previousFingerprintKind;
            previousDiagnosticIndex = previousDiagnosticIndex == null
                    ? DiagnosticHistoryIndex.empty() : previousDiagnosticIndex;
            immediateDiff = immediateDiff == null ? ModpackDiff.empty() : immediateDiff;
        }

        /**
         * initialized is false here, which makes refreshVersionImpactAfterRuleReload leave the
         * current impact report unchanged.
         */
        static VersionImpactContext unavailable() {
            return new VersionImpactContext(false, false, "", FingerprintKind.UNKNOWN,
                    DiagnosticHistoryIndex.empty(), false, ModpackDiff.empty());
        }
    }

    /**
     * HexFormat.of() produces lowercase hex, 64 characters for SHA-256. This is why the source
     * digest comparison ignores case.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Keeps the first 24 hex characters, 96 bits of the SHA-256 digest of the UTF-8 identity. The
     * same identity always maps to the same directory name.
     */
    private static String historyKey(String worldIdentity) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(worldIdentity.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 24);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private Path cacheDirectory() {
        return PathSecurity.resolveInsideGame(
                context.platform().gameDirectory(),
                MelvaVoConfig.CACHE_DIRECTORY.get(),
                "cache directory"
        );
    }

}
