package com.melvavo.scanner;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackContext;
import com.melvavo.core.ModpackFingerprint;
import com.melvavo.core.ModpackFingerprints;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.core.ScanContext;
import com.melvavo.graph.GraphBuildLimits;
import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.platform.ResourceScanLimits;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-phase scan: prepare() scans mods and dependencies and fingerprints the pack, then complete()
 * runs the optional scans. Timings live in one unsynchronized map on the instance, so runs on the
 * same engine must not overlap.
 */
public final class ScanEngine {

    private final ModScanner modScanner;
    private final DependencyScanner dependencyScanner;
    private final RegistryScanner registryScanner;
    private final RecipeScanner recipeScanner;
    private final TagScanner tagScanner;
    private final ResourceScanner resourceScanner;
    /**
     * Insertion order is kept, so stageDurationsMs() lists stages in the order they ran.
     */
    private final Map<String, Long> stageDurationsMs = new LinkedHashMap<>();

    public ScanEngine(ModScanner modScanner,
                      DependencyScanner dependencyScanner,
                      RegistryScanner registryScanner,
                      RecipeScanner recipeScanner,
                      TagScanner tagScanner,
                      ResourceScanner resourceScanner) {
        this.modScanner = modScanner;
        this.dependencyScanner = dependencyScanner;
        this.registryScanner = registryScanner;
        this.recipeScanner = recipeScanner;
        this.tagScanner = tagScanner;
        this.resourceScanner = resourceScanner;
    }

    /**
     * Scans mods and dependencies and computes the fingerprints. The remaining
     * scans happen later in {@link #complete(ModpackContext, ScanPreparation)}.
     */
    public ScanPreparation prepare(ModpackContext context) {
        // Each prepare starts a fresh timing run; complete() then adds its stages to the same map.
        stageDurationsMs.clear();
        // Options are captured once and carried in the preparation, so complete() uses these
        // toggles even if the config changes between the phases.
        ScanOptions options = ScanOptions.capture();
        // This scan context is shared by every later scanner of the run, including those in
        // complete().
        ScanContext scanContext = ScanContext.begin(options.resourceScanLimits());

        long started = System.nanoTime();
        List<ModInfo> mods = modScanner.scan(context, scanContext);
        record("scan.mods", started);

        started = System.nanoTime();
        List<DependencyIssue> dependencyIssues = dependencyScanner.scan(context, scanContext);
        record("scan.dependencies", started);

        String mc = context.platform().minecraftVersion();
        String loaderVersion = context.platform().loaderVersion();
        String javaVersion = context.platform().javaVersion();

        started = System.nanoTime();
        Path currentWorldDirectory = context.platform().currentWorldDirectory();
        String worldIdentity = context.platform().currentWorldIdentity();
        ModpackFingerprint.FingerprintCalculation fingerprintCalculation =
                ModpackFingerprint.calculateAllWithTimings(
                mc, loaderVersion, javaVersion, mods, context.platform().loadedMods(),
                context.platform().gameDirectory(), currentWorldDirectory,
                options.scanRegistries(), options.scanRecipes(), options.scanTags(),
                options.scanResources(), options.scanLoot(), options.scanWorldgen(),
                options.generatedFixDirectory(), options.resourceScanLimits().fingerprintIdentity());
        ModpackFingerprints fingerprints = fingerprintCalculation.fingerprints();
        // Sub-stage timings get the prefix "scan.fingerprint.", so a stage "mods" is stored as
        // "scan.fingerprint.mods"; negative durations are clamped to 0.
        fingerprintCalculation.stageDurationsMs().forEach((stage, duration) ->
                stageDurationsMs.put("scan.fingerprint." + stage, Math.max(0L, duration)));
        // The whole fingerprint stage is recorded after its sub-stages, so it follows them in the
        // map.
        record("scan.fingerprints", started);

        return new ScanPreparation(
                scanContext,
                mc,
                context.platform().loaderName(),
                loaderVersion,
                javaVersion,
                fingerprints.cacheFingerprint(),
                fingerprints.packFingerprint(),
                fingerprints.environmentFingerprint(),
                fingerprints.analysisFingerprint(),
                fingerprints.legacyPackFingerprint(),
                worldIdentity,
                options,
                mods,
                dependencyIssues);
    }

    /** Runs the enabled registry, recipe, tag and resource scans and builds the snapshot. */
    public ModpackSnapshot complete(ModpackContext context, ScanPreparation preparation) {
        // Every stage is timed even when its toggle is off, so all four keys are always present.
        long started = System.nanoTime();
        ScanOptions options = preparation.options();
        List<RegistryEntry> registries = options.scanRegistries()
                ? registryScanner.scan(context, preparation.scanContext())
                : List.of();
        record("scan.registries", started);

        started = System.nanoTime();
        List<RecipeInfo> recipes = options.scanRecipes()
                ? recipeScanner.scan(context, preparation.scanContext())
                : List.of();
        record("scan.recipes", started);

        started = System.nanoTime();
        List<TagInfo> tags = options.scanTags()
                ? tagScanner.scan(context, preparation.scanContext())
                : List.of();
        record("scan.tags", started);

        started = System.nanoTime();
        ResourceScanResult resourceScan = options.scanResources()
                ? resourceScanner.scan(context, preparation.scanContext())
                : ResourceScanResult.empty();
        record("scan.resources", started);

        // Copied into a mutable list because coverage warnings may be appended.
        List<String> warnings = new ArrayList<>(resourceScan.warnings());
        // Coverage warnings are added only when recipes or tags were scanned.
        if (options.scanRecipes() || options.scanTags()) {
            warnings.addAll(context.platform().scanCoverageWarnings());
        }

        // The timestamp is Instant's ISO-8601 form in UTC.
        return new ModpackSnapshot(
                Instant.now().toString(),
                preparation.minecraftVersion(),
                preparation.loader(),
                preparation.loaderVersion(),
                preparation.javaVersion(),
                preparation.fingerprint(),
                preparation.packFingerprint(),
                preparation.environmentFingerprint(),
                preparation.analysisFingerprint(),
                preparation.legacyPackFingerprint(),
                preparation.mods(),
                preparation.dependencyIssues(),
                registries,
                recipes,
                tags,
                resourceScan.resources(),
                options.scanLoot() ? resourceScan.loot() : List.of(),
                options.scanWorldgen() ? resourceScan.worldgen() : List.of(),
                preparation.worldIdentity(),
                warnings);
    }

    /**
     * Checks that the options are unchanged and recomputes the fingerprints,
     * comparing them with the ones stored in the preparation.
     */
    public boolean preparationStillCurrent(ModpackContext context, ScanPreparation preparation) {
        // Any change in the captured config makes the preparation stale without recomputing.
        // Record equality covers every component, graph build limits included, although they are
        // not fingerprinted.
        if (!preparation.options().equals(ScanOptions.capture())) {
            return false;
        }
        // Versions and mods come from the preparation, so only inputs read fresh from the platform
        // can change the result.
        Path currentWorldDirectory = context.platform().currentWorldDirectory();
        ScanOptions options = preparation.options();
        ModpackFingerprint.FingerprintCalculation current = ModpackFingerprint.calculateAllWithTimings(
                preparation.minecraftVersion(),
                preparation.loaderVersion(),
                preparation.javaVersion(),
                preparation.mods(),
                context.platform().loadedMods(),
                context.platform().gameDirectory(),
                currentWorldDirectory,
                options.scanRegistries(),
                options.scanRecipes(),
                options.scanTags(),
                options.scanResources(),
                options.scanLoot(),
                options.scanWorldgen(),
                options.generatedFixDirectory(),
                options.resourceScanLimits().fingerprintIdentity());
        ModpackFingerprints now = current.fingerprints();
        // The legacy pack fingerprint is not compared.
        return preparation.fingerprint().equals(now.cacheFingerprint())
                && preparation.packFingerprint().equals(now.packFingerprint())
                && preparation.environmentFingerprint().equals(now.environmentFingerprint())
                && preparation.analysisFingerprint().equals(now.analysisFingerprint());
    }

    /** Timing snapshot of the stages recorded since the most recent {@link #prepare(ModpackContext)} call. */
    public Map<String, Long> stageDurationsMs() {
        // The copy means later runs do not change a map already handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(stageDurationsMs));
    }

    private void record(String stage, long startedNanos) {
        // Integer division truncates, so 2,999,999 ns is recorded as 2 ms.
        stageDurationsMs.put(stage, Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L));
    }

    public record ScanOptions(
            boolean scanRegistries,
            boolean scanRecipes,
            boolean scanTags,
            boolean scanResources,
            boolean scanLoot,
            boolean scanWorldgen,
            String generatedFixDirectory,
            ResourceScanLimits resourceScanLimits,
            GraphBuildLimits graphBuildLimits) {

        /** Version of the coverage contract mixed into the changes fingerprint. */
        private static final int CHANGES_COVERAGE_VERSION = 2;

        /**
         * Normalizing here makes a blank configured directory and the default compare equal. For
         * example, "  fixes " becomes "fixes", and null limits become the defaults.
         */
        public ScanOptions {
            generatedFixDirectory = generatedFixDirectory == null || generatedFixDirectory.isBlank()
                    ? "melvavo/generated" : generatedFixDirectory.trim();
            resourceScanLimits = resourceScanLimits == null
                    ? ResourceScanLimits.defaults() : resourceScanLimits;
            graphBuildLimits = graphBuildLimits == null
                    ? GraphBuildLimits.defaults() : graphBuildLimits;
        }

        /**
         * Reads the live config on every call; two captures are equal only if every value matches.
         */
        public static ScanOptions capture() {
            return new ScanOptions(
                    MelvaVoConfig.SCAN_REGISTRIES.get(),
                    MelvaVoConfig.SCAN_RECIPES.get(),
                    MelvaVoConfig.SCAN_TAGS.get(),
                    MelvaVoConfig.SCAN_RESOURCES.get(),
                    MelvaVoConfig.SCAN_LOOT.get(),
                    MelvaVoConfig.SCAN_WORLDGEN.get(),
                    MelvaVoConfig.GENERATED_FIX_DIRECTORY.get(),
                    new ResourceScanLimits(
                            MelvaVoConfig.RESOURCE_SCAN_MAX_FILES.get(),
                            MelvaVoConfig.RESOURCE_SCAN_MAX_TRAVERSAL_ENTRIES.get(),
                            MelvaVoConfig.RESOURCE_SCAN_MAX_TOTAL_MIB.get(),
                            MelvaVoConfig.RESOURCE_SCAN_MAX_SECONDS.get(),
                            MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_RESOURCES.get(),
                            MelvaVoConfig.LIVE_RESOURCE_SCAN_MAX_TOTAL_MIB.get()),
                    GraphBuildLimits.capture());
        }

        public int changesCoverageVersion() {
            return CHANGES_COVERAGE_VERSION;
        }

        /**
         * Hashes the scan toggles, the generated fix directory and the resource
         * scan limits. Graph build limits are not part of this fingerprint.
         */
        public String changesCompatibilityFingerprint() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The version goes first, so changing CHANGES_COVERAGE_VERSION changes every
                // fingerprint.
                updateChangesDigest(digest, "changes-coverage-" + CHANGES_COVERAGE_VERSION);
                updateChangesDigest(digest, Boolean.toString(scanRegistries));
                updateChangesDigest(digest, Boolean.toString(scanRecipes));
                updateChangesDigest(digest, Boolean.toString(scanTags));
                updateChangesDigest(digest, Boolean.toString(scanResources));
                updateChangesDigest(digest, Boolean.toString(scanLoot));
                updateChangesDigest(digest, Boolean.toString(scanWorldgen));
                updateChangesDigest(digest, generatedFixDirectory);
                updateChangesDigest(digest, resourceScanLimits.fingerprintIdentity());
                // SHA-256 gives 32 bytes, which HexFormat.of() renders as 64 lower-case hex
                // characters.
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException exception) {
                // Every Java platform is required to provide SHA-256, so this is not expected to
                // happen.
                throw new IllegalStateException("SHA-256 is not available", exception);
            }
        }

        private static void updateChangesDigest(MessageDigest digest, String value) {
            // A null value hashes the same as an empty string.
            String safe = value == null ? "" : value;
            // The length prefix, ':' and '\n' keep field boundaries unambiguous. "ab","c" feeds
            // "2:ab\n1:c\n" while "a","bc" feeds "1:a\n2:bc\n". The length counts UTF-16 chars,
            // not bytes.
            digest.update(Integer.toString(safe.length()).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) ':');
            digest.update(safe.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
    }

    public record ScanPreparation(
            ScanContext scanContext,
            String minecraftVersion,
            String loader,
            String loaderVersion,
            String javaVersion,
            String fingerprint,
            String packFingerprint,
            String environmentFingerprint,
            String analysisFingerprint,
            String legacyPackFingerprint,
            String worldIdentity,
            ScanOptions options,
            List<ModInfo> mods,
            List<DependencyIssue> dependencyIssues) {
        /**
         * A null world identity becomes "", and null options fall back to the live config at
         * construction time.
         */
        public ScanPreparation {
            worldIdentity = worldIdentity == null ? "" : worldIdentity;
            options = options == null ? ScanOptions.capture() : options;
            // Immutable copies; List.copyOf throws NullPointerException for a null list or a null
            // element.
            mods = List.copyOf(mods);
            dependencyIssues = List.copyOf(dependencyIssues);
        }
    }
}
