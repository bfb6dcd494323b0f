/*
 * Computes SHA-256 fingerprints of a game directory so that cached analysis results can be tied to
 * the exact mods, content folders, settings and tool build they came from. The main
 * calculateAllWithTimings builds three digests, one each for pack, environment and analysis, then
 * a combined cache digest over their hex strings, plus a separate legacy pack digest. Each input
 * is fed token by token through update, which ends every token with a NUL byte, and every file is
 * hashed through one ContentHashCache per call, so a file that several digests cover is read once.
 * The other public methods fill in defaults and delegate to that overload.
 */
package com.melvavo.core;

import com.melvavo.ReleaseMetadata;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.platform.PlatformMod;
import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds only static methods; the private constructor below stops instances from being created.
 */
public final class ModpackFingerprint {

    /**
     * First token of the pack digest. Changing it changes every pack fingerprint, so nothing keyed
     * on an earlier value will match.
     */
    private static final String PACK_SCHEMA = "pack-source-2";
    /**
     * First token of the environment digest; like the pack schema, any change to it gives a new
     * environment fingerprint for every install.
     */
    private static final String ENVIRONMENT_SCHEMA = "environment-1";
    /** Legacy v0.3.6 byte schema, retained only as a migration signature. */
    private static final String LEGACY_PACK_SCHEMA = "pack-source-1";
    /**
     * Read chunk for file hashing: 128 * 1024 = 131072 bytes per read call.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    /**
     * Result of one calculation: the fingerprints, milliseconds per named stage, and how often the
     * content cache answered from memory (hits) or had to read a file (misses).
     */
    public record FingerprintCalculation(
            ModpackFingerprints fingerprints,
            Map<String, Long> stageDurationsMs,
            long contentHashHits,
            long contentHashMisses
    ) {
        /**
         * Normalizes inputs: a null fingerprints value becomes the three-argument form, so every
         * field is "", durations become an immutable copy or an empty map, and negative counters
         * are clamped to 0.
         */
        public FingerprintCalculation {
            fingerprints = fingerprints == null
                    ? new ModpackFingerprints("", "", "")
                    : fingerprints;
            stageDurationsMs = stageDurationsMs == null ? Map.of() : Map.copyOf(stageDurationsMs);
            contentHashHits = Math.max(0, contentHashHits);
            contentHashMisses = Math.max(0, contentHashMisses);
        }
    }

    private ModpackFingerprint() {
    }

    /**
     * Same inputs as the timed variant, but returns only the fingerprints and drops the timings
     * and cache counters.
     */
    public static ModpackFingerprints calculateAll(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan
    ) {
        return calculateAllWithTimings(mcVersion, loaderVersion, javaVersion,
                loaderMods, platformMods, gameDirectory, registryScan,
                recipeIndex, tagIndex, resourceScan, actionableLootScan,
                actionableWorldgenScan).fingerprints();
    }

    /**
     * Passes a null current world, so world datapacks and serverconfig fall back to every folder
     * under saves.
     */
    public static FingerprintCalculation calculateAllWithTimings(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan
    ) {
        return calculateAllWithTimings(mcVersion, loaderVersion, javaVersion,
                loaderMods, platformMods, gameDirectory, null, registryScan,
                recipeIndex, tagIndex, resourceScan, actionableLootScan,
                actionableWorldgenScan);
    }

    /**
     * Supplies the default generated-fix directory "melvavo/generated".
     */
    public static FingerprintCalculation calculateAllWithTimings(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            Path currentWorldDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan
    ) {
        return calculateAllWithTimings(mcVersion, loaderVersion, javaVersion,
                loaderMods, platformMods, gameDirectory, currentWorldDirectory,
                registryScan, recipeIndex, tagIndex, resourceScan,
                actionableLootScan, actionableWorldgenScan,
                "melvavo/generated");
    }

    /**
     * Supplies an empty resource-scan budget identity. In update, that adds the same bytes as a
     * null identity would.
     */
    public static FingerprintCalculation calculateAllWithTimings(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            Path currentWorldDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan,
            String generatedFixDirectory
    ) {
        return calculateAllWithTimings(mcVersion, loaderVersion, javaVersion,
                loaderMods, platformMods, gameDirectory, currentWorldDirectory,
                registryScan, recipeIndex, tagIndex, resourceScan,
                actionableLootScan, actionableWorldgenScan,
                generatedFixDirectory, "");
    }

    public static FingerprintCalculation calculateAllWithTimings(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            Path currentWorldDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan,
            String generatedFixDirectory,
            String resourceScanBudgetIdentity
    ) {
        try {
            // A null game directory means the working directory. The root must be absolute and
            // normalized because the later startsWith checks compare normalized paths against it.
            Path gameRoot = gameDirectory == null
                    ? Path.of(".").toAbsolutePath().normalize()
                    : gameDirectory.toAbsolutePath().normalize();
            // One cache shared by the pack, environment, legacy and analysis digests. Folders
            // hashed by both the new and the legacy pack digest, such as defaultconfigs, are read
            // from disk only once.
            ContentHashCache contentHashCache = new ContentHashCache();
            // Keys are the stage names "mod_containers", "pack", "environment", "legacy_migration"
            // and "analysis"; the combining step at the end is not timed.
            Map<String, Long> stageDurations = new LinkedHashMap<>();
            long stageStart = System.nanoTime();
            // Container tokens are computed once and fed to both the new and the legacy pack
            // digest.
            SourceContainers sourceContainers =
                    sourceContainerHashes(gameRoot, platformMods, contentHashCache);
            stageDurations.put("mod_containers", elapsedMs(stageStart));

            stageStart = System.nanoTime();
            MessageDigest packSource = MessageDigest.getInstance("SHA-256");
            update(packSource, PACK_SCHEMA);
            updateOriginalModContainers(packSource, sourceContainers);
            // Each folder is resolved under the game root. A folder that does not exist adds no
            // bytes, and an empty one adds its "tree" marker and name.
            hashTree(packSource, gameRoot, gameRoot.resolve("defaultconfigs"), file -> true, contentHashCache);
            hashTree(packSource, gameRoot, gameRoot.resolve("resourcepacks"), file -> true, contentHashCache);
            hashTree(packSource, gameRoot, gameRoot.resolve("kubejs"), file -> true, contentHashCache);
            hashTree(packSource, gameRoot, gameRoot.resolve("openloader"), file -> true, contentHashCache);
            hashTree(packSource, gameRoot, gameRoot.resolve("global_packs"), file -> true, contentHashCache);
            // Uses the current world's datapacks when that world lies inside the root, otherwise
            // the datapacks of every saved world.
            hashActiveWorldDatapacks(packSource, gameRoot, currentWorldDirectory, contentHashCache);
            String packFingerprint = HexFormat.of().formatHex(packSource.digest());
            stageDurations.put("pack", elapsedMs(stageStart));

            stageStart = System.nanoTime();
            MessageDigest environmentSource = MessageDigest.getInstance("SHA-256");
            update(environmentSource, ENVIRONMENT_SCHEMA);
            update(environmentSource, mcVersion);
            update(environmentSource, loaderVersion);
            update(environmentSource, javaVersion);
            // Files under config/melvavo are left out, so changing this tool's own settings does
            // not change the environment fingerprint.
            hashTree(environmentSource, gameRoot, gameRoot.resolve("config"),
                    path -> !isMelvaVoConfig(gameRoot, path), contentHashCache);
            // A null or blank setting falls back to "melvavo/generated". The last argument is the
            // label passed to PathSecurity.resolveInsideGame.
            Path generatedDirectory = PathSecurity.resolveInsideGame(
                    gameRoot, generatedFixDirectory == null || generatedFixDirectory.isBlank()
                            ? "melvavo/generated" : generatedFixDirectory,
                    "generated fix directory");
            // The directory's relative path is hashed before its contents, so pointing the setting
            // at another folder changes the digest even when both folders hold identical files.
            update(environmentSource, "generated-fix-directory");
            update(environmentSource, safeRelative(gameRoot, generatedDirectory));
            hashTree(environmentSource, gameRoot, generatedDirectory,
                    file -> true, contentHashCache);
            // Hashed under a fixed name. If the file is absent, the token "missing" is added.
            hashPathContent(environmentSource, gameRoot.resolve("server.properties"),
                    "server.properties", contentHashCache);
            hashActiveWorldServerConfig(environmentSource, gameRoot,
                    currentWorldDirectory, contentHashCache);
            hashDedicatedWorldEnvironment(environmentSource, gameRoot, contentHashCache);
            String environmentFingerprint = HexFormat.of().formatHex(environmentSource.digest());
            stageDurations.put("environment", elapsedMs(stageStart));

            stageStart = System.nanoTime();
            // Runs after the new digests, so most of its file reads are cache hits.
            String legacyPackFingerprint = legacyPackFingerprintV036(
                    gameRoot, mcVersion, loaderVersion, sourceContainers, contentHashCache);
            stageDurations.put("legacy_migration", elapsedMs(stageStart));

            stageStart = System.nanoTime();
            MessageDigest analysisSource = MessageDigest.getInstance("SHA-256");
            update(analysisSource, ReleaseMetadata.ANALYSIS_SCHEMA);
            // The six scan flags are added as "true" or "false" in a fixed order. Swapping two of
            // them changes which switch each position stands for.
            update(analysisSource, Boolean.toString(registryScan));
            update(analysisSource, Boolean.toString(recipeIndex));
            update(analysisSource, Boolean.toString(tagIndex));
            update(analysisSource, Boolean.toString(resourceScan));
            update(analysisSource, Boolean.toString(actionableLootScan));
            update(analysisSource, Boolean.toString(actionableWorldgenScan));
            update(analysisSource, resourceScanBudgetIdentity == null ? "" : resourceScanBudgetIdentity);
            // Only the first platform mod with id "melvavo" counts. Its version and the bytes of
            // its source file go into the analysis digest, so a different build of the tool gives
            // a different analysis fingerprint.
            if (platformMods != null) {
                platformMods.stream()
                        .filter(mod -> "melvavo".equals(mod.modId()))
                        .findFirst()
                        .ifPresent(mod -> {
                            update(analysisSource, "melvavo-content");
                            update(analysisSource, mod.version());
                            hashPathContent(analysisSource, safePath(mod.sourceFilePath()),
                                    "melvavo:melvavo", contentHashCache);
                        });
            }
            String analysisFingerprint = HexFormat.of().formatHex(analysisSource.digest());
            stageDurations.put("analysis", elapsedMs(stageStart));

            // The combined digest covers the three hex strings under the "cache-3" tag. The legacy
            // digest is not part of it.
            MessageDigest combined = MessageDigest.getInstance("SHA-256");
            update(combined, "cache-3");
            update(combined, packFingerprint);
            update(combined, environmentFingerprint);
            update(combined, analysisFingerprint);
            ModpackFingerprints fingerprints = new ModpackFingerprints(
                    packFingerprint,
                    environmentFingerprint,
                    analysisFingerprint,
                    HexFormat.of().formatHex(combined.digest()),
                    legacyPackFingerprint);
            return new FingerprintCalculation(fingerprints, Map.copyOf(stageDurations),
                    contentHashCache.hits(), contentHashCache.misses());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Returns only the combined cache fingerprint.
     */
    public static String calculate(
            String mcVersion,
            String loaderVersion,
            String javaVersion,
            List<ModInfo> loaderMods,
            List<PlatformMod> platformMods,
            Path gameDirectory,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan
    ) {
        return calculateAll(mcVersion, loaderVersion, javaVersion, loaderMods,
                platformMods, gameDirectory, registryScan, recipeIndex, tagIndex,
                resourceScan, actionableLootScan, actionableWorldgenScan)
                .cacheFingerprint();
    }

    /**
     * Shortest form: the runtime's java.version (or "unknown"), no platform mods and the working
     * directory as game root. With no platform mods, containers come only from the mods folder and
     * the analysis digest has no melvavo content.
     */
    public static String calculate(
            String mcVersion,
            String loaderVersion,
            List<ModInfo> loaderMods,
            boolean registryScan,
            boolean recipeIndex,
            boolean tagIndex,
            boolean resourceScan,
            boolean actionableLootScan,
            boolean actionableWorldgenScan
    ) {
        return calculate(
                mcVersion,
                loaderVersion,
                System.getProperty("java.version", "unknown"),
                loaderMods,
                List.of(),
                Path.of("."),
                registryScan,
                recipeIndex,
                tagIndex,
                resourceScan,
                actionableLootScan,
                actionableWorldgenScan
        );
    }

    /**
     * Sorted identity tokens of the mod containers, excluding MelvaVo's
     * own jar, plus whether the mods directory could not be listed.
     */
    private record SourceContainers(List<String> hashes, boolean modsDirUnreadable) {
        /**
         * Null becomes an empty list, and any list is copied so that it cannot change later.
         */
        private SourceContainers {
            hashes = hashes == null ? List.of() : List.copyOf(hashes);
        }
    }

    /**
     * Converts nanoseconds with truncating division, so 1_999_999 ns gives 1 ms. The result is
     * clamped to 0.
     */
    private static long elapsedMs(long stageStart) {
        return Math.max(0L, (System.nanoTime() - stageStart) / 1_000_000L);
    }

    /**
     * Hashes every jar in the mods directory except MelvaVo's own. When
     * none are found, the platform mods' source files are used instead.
     * Unreadable containers are identified by file name, size, and mtime.
     */
    private static SourceContainers sourceContainerHashes(
            Path gameRoot, List<PlatformMod> mods, ContentHashCache contentHashCache) {
        Path modsDirectory = gameRoot.resolve("mods");
        // Lower-cased file names of the melvavo mod's own jar, so matching against the mods folder
        // ignores case.
        Set<String> melvavoFileNames = new HashSet<>();
        if (mods != null) {
            mods.stream()
                    .filter(mod -> "melvavo".equals(mod.modId()))
                    .map(PlatformMod::sourceFileName)
                    .filter(name -> name != null && !name.isBlank())
                    .map(String::toLowerCase)
                    .forEach(melvavoFileNames::add);
        }

        List<String> hashes = new ArrayList<>();
        boolean modsDirUnreadable = false;
        // Only the top level of the mods folder is listed, with no recursion. Files::isRegularFile
        // follows links, so a linked jar counts.
        if (Files.isDirectory(modsDirectory)) {
            try (var entries = Files.list(modsDirectory)) {
                entries.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".jar"))
                        .filter(path -> !melvavoFileNames.contains(path.getFileName().toString().toLowerCase()))
                        .forEach(path -> hashes.add(containerFingerprintToken(path, contentHashCache)));
            } catch (IOException ignored) {
                // Tokens added before the listing failed are kept; the flag records that the list
                // may be incomplete.
                modsDirUnreadable = true;
            }
        }

        // The fallback runs only when no jar token was collected, which covers a missing mods
        // folder, a folder with no jars and a listing that failed before the first jar. Paths are
        // normalized before distinct, so two mods from one file give one token.
        if (hashes.isEmpty() && mods != null) {
            mods.stream()
                    .filter(mod -> !"melvavo".equals(mod.modId()))
                    .map(mod -> safePath(mod.sourceFilePath()))
                    .filter(Objects::nonNull)
                    .distinct()
                    .forEach(path -> hashes.add(containerFingerprintToken(path, contentHashCache)));
        }
        // Sorting makes the digest independent of listing order. For readable jars only the
        // content hash is kept, so renaming a jar leaves the fingerprint unchanged, while two jars
        // with identical bytes give two equal tokens.
        hashes.sort(String::compareTo);
        return new SourceContainers(List.copyOf(hashes), modsDirUnreadable);
    }

    private static String containerFingerprintToken(
            Path container, ContentHashCache contentHashCache) {
        // Readable containers are identified only by the SHA-256 of their bytes.
        Optional<String> sha = contentHashCache.sha256(container);
        if (sha.isPresent()) {
            return sha.get();
        }
        // The container is unreadable. File name + size + mtime keeps
        // unrelated unreadable containers distinct, and the prefixed token
        // cannot equal any readable container's SHA-256 digest.
        String fileName = container != null && container.getFileName() != null
                ? container.getFileName().toString() : "unknown.jar";
        // "?" stands in when size or modification time cannot be read, e.g.
        // "unreadable-container:a.jar:?:?".
        String size = "?";
        String modified = "?";
        try {
            size = Long.toString(Files.size(container));
        } catch (IOException | RuntimeException ignored) {
            // Coarse logical-source evidence only.
        }
        try {
            modified = Long.toString(Files.getLastModifiedTime(container).toMillis());
        } catch (IOException | RuntimeException ignored) {
            // Coarse logical-source evidence only.
        }
        return "unreadable-container:" + fileName + ":" + size + ":" + modified;
    }

    /**
     * Writes an optional unreadable-folder marker, then the token count, then each token. Feeding
     * the same SourceContainers value always yields the same bytes for both the new and the legacy
     * digest.
     */
    private static void updateOriginalModContainers(
            MessageDigest digest, SourceContainers sourceContainers) {
        if (sourceContainers.modsDirUnreadable()) {
            update(digest, "mods-dir-unreadable");
        }
        update(digest, "source-containers");
        update(digest, Integer.toString(sourceContainers.hashes().size()));
        for (String hash : sourceContainers.hashes()) update(digest, hash);
    }

    /**
     * Recomputes the legacy {@code pack-source-1} digest so that entries
     * stored under the old fingerprint can still be matched.
     */
    private static String legacyPackFingerprintV036(
            Path gameRoot,
            String mcVersion,
            String loaderVersion,
            SourceContainers sourceContainers,
            ContentHashCache contentHashCache
    ) throws NoSuchAlgorithmException {
        MessageDigest packSource = MessageDigest.getInstance("SHA-256");
        // The order and contents of these tokens define the legacy value; any change here produces
        // digests that no stored legacy entry matches.
        update(packSource, LEGACY_PACK_SCHEMA);
        update(packSource, mcVersion);
        update(packSource, loaderVersion);
        updateOriginalModContainers(packSource, sourceContainers);
        // Unlike the new scheme, the legacy one puts config into the pack digest and always uses
        // the fixed "melvavo/generated" path, whatever directory is configured.
        hashTree(packSource, gameRoot, gameRoot.resolve("config"),
                path -> !isMelvaVoConfig(gameRoot, path), contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("defaultconfigs"), file -> true, contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("resourcepacks"), file -> true, contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("kubejs"), file -> true, contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("openloader"), file -> true, contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("global_packs"), file -> true, contentHashCache);
        hashTree(packSource, gameRoot, gameRoot.resolve("melvavo/generated"), file -> true, contentHashCache);
        // Always covers every saved world, whatever world is current.
        hashWorldContentV036(packSource, gameRoot, contentHashCache);
        hashDedicatedWorldContentV036(packSource, gameRoot, contentHashCache);
        return HexFormat.of().formatHex(packSource.digest());
    }

    /**
     * Path.startsWith compares whole name elements, so config/melvavo/x.toml is excluded but
     * config/melvavo-extra/x.toml is not. If path conversion throws, the file is kept in the
     * digest.
     */
    private static boolean isMelvaVoConfig(Path gameRoot, Path path) {
        try {
            Path melvavoDirectory = gameRoot.resolve("config/melvavo")
                    .toAbsolutePath().normalize();
            return path.toAbsolutePath().normalize().startsWith(melvavoDirectory);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void hashActiveWorldDatapacks(
            MessageDigest digest, Path gameRoot, Path currentWorldDirectory,
            ContentHashCache contentHashCache) {
        // A current world outside the game root is treated the same as no current world.
        Path activeWorld = normalizeInsideRoot(gameRoot, currentWorldDirectory);
        if (activeWorld != null) {
            update(digest, "active-world");
            // The world's relative path is hashed, so switching to another world changes the
            // digest even when both have identical datapacks.
            update(digest, safeRelative(gameRoot, activeWorld));
            hashTree(digest, gameRoot, activeWorld.resolve("datapacks"), file -> true, contentHashCache);
            return;
        }
        // No active world inside the game root: fall back to the datapacks
        // of every saved world.
        hashSavedWorldDatapacks(digest, gameRoot, contentHashCache);
    }

    /**
     * Mirrors the datapack choice for serverconfig, but adds no world-name token before the tree.
     */
    private static void hashActiveWorldServerConfig(
            MessageDigest digest, Path gameRoot, Path currentWorldDirectory,
            ContentHashCache contentHashCache) {
        Path activeWorld = normalizeInsideRoot(gameRoot, currentWorldDirectory);
        if (activeWorld != null) {
            hashTree(digest, gameRoot, activeWorld.resolve("serverconfig"), file -> true, contentHashCache);
            return;
        }
        hashWorldServerConfigs(digest, gameRoot, contentHashCache);
    }

    /**
     * The game root is already absolute and normalized. For example, root /g and candidate
     * /g/saves/../../x normalize to /x, so this returns null.
     */
    private static Path normalizeInsideRoot(Path gameRoot, Path candidate) {
        if (candidate == null) {
            return null;
        }
        try {
            Path normalized = candidate.toAbsolutePath().normalize();
            return normalized.startsWith(gameRoot) ? normalized : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Worlds are visited in path-string order so the digest is stable. Plain files under saves are
     * ignored, and a failed listing adds a marker instead of throwing.
     */
    private static void hashSavedWorldDatapacks(MessageDigest digest, Path gameRoot, ContentHashCache contentHashCache) {
        Path savesDirectory = gameRoot.resolve("saves");
        if (!Files.isDirectory(savesDirectory)) return;
        try (var worlds = Files.list(savesDirectory)) {
            worlds.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(world -> hashTree(digest, gameRoot, world.resolve("datapacks"), file -> true, contentHashCache));
        } catch (IOException ignored) {
            update(digest, "saved-datapacks-unreadable");
        }
    }

    /**
     * Same traversal as the saved-datapack walk, but hashing each world's serverconfig folder.
     */
    private static void hashWorldServerConfigs(MessageDigest digest, Path gameRoot, ContentHashCache contentHashCache) {
        Path savesDirectory = gameRoot.resolve("saves");
        if (!Files.isDirectory(savesDirectory)) return;
        try (var worlds = Files.list(savesDirectory)) {
            worlds.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(world -> hashTree(digest, gameRoot, world.resolve("serverconfig"), file -> true, contentHashCache));
        } catch (IOException ignored) {
            update(digest, "saved-serverconfig-unreadable");
        }
    }

    /**
     * The level name is always hashed, even when it leads outside the root. For example,
     * "../other" normalizes to a path outside the game root, so its folders are skipped while the
     * name still counts.
     */
    private static void hashDedicatedWorldEnvironment(MessageDigest digest, Path gameRoot, ContentHashCache contentHashCache) {
        String levelName = readLevelName(gameRoot, digest);
        update(digest, "dedicated-level-name");
        update(digest, levelName);
        Path world = gameRoot.resolve(levelName).normalize();
        if (world.startsWith(gameRoot)) {
            hashTree(digest, gameRoot, world.resolve("datapacks"), file -> true, contentHashCache);
            hashTree(digest, gameRoot, world.resolve("serverconfig"), file -> true, contentHashCache);
        }
    }

    /**
     * Defaults to "world" when the file is absent or has no non-blank level-name. A read failure
     * writes its marker into the digest passed in, so both the environment and the legacy digest
     * record it.
     */
    private static String readLevelName(Path gameRoot, MessageDigest digest) {
        String levelName = "world";
        Path properties = gameRoot.resolve("server.properties");
        if (Files.isRegularFile(properties)) {
            Properties values = new Properties();
            try (InputStream stream = Files.newInputStream(properties)) {
                values.load(stream);
                String configured = values.getProperty("level-name");
                if (configured != null && !configured.isBlank()) levelName = configured.trim();
            } catch (IOException ignored) {
                update(digest, "server-properties-unreadable");
            }
        }
        return levelName;
    }

    /**
     * Interleaves each world's datapacks and serverconfig, unlike the new scheme, which splits
     * them between the pack and environment digests.
     */
    private static void hashWorldContentV036(MessageDigest digest, Path gameRoot, ContentHashCache contentHashCache) {
        Path savesDirectory = gameRoot.resolve("saves");
        if (!Files.isDirectory(savesDirectory)) return;
        try (var worlds = Files.list(savesDirectory)) {
            worlds.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(world -> {
                        hashTree(digest, gameRoot, world.resolve("datapacks"), file -> true, contentHashCache);
                        hashTree(digest, gameRoot, world.resolve("serverconfig"), file -> true, contentHashCache);
                    });
        } catch (IOException ignored) {
            update(digest, "world-content-unreadable");
        }
    }

    /**
     * Same steps as hashDedicatedWorldEnvironment, kept as a separate method so that edits to the
     * environment version leave the legacy byte sequence alone.
     */
    private static void hashDedicatedWorldContentV036(MessageDigest digest, Path gameRoot, ContentHashCache contentHashCache) {
        String levelName = readLevelName(gameRoot, digest);
        update(digest, "dedicated-level-name");
        update(digest, levelName);
        Path world = gameRoot.resolve(levelName).normalize();
        if (world.startsWith(gameRoot)) {
            hashTree(digest, gameRoot, world.resolve("datapacks"), file -> true, contentHashCache);
            hashTree(digest, gameRoot, world.resolve("serverconfig"), file -> true, contentHashCache);
        }
    }

    private static void hashTree(
            MessageDigest digest,
            Path root,
            Path target,
            Predicate<Path> accepts,
            ContentHashCache contentHashCache
    ) {
        // A missing target adds nothing, while an existing empty directory still adds "tree" and
        // its name, so the two give different digests.
        if (!Files.exists(target)) return;
        update(digest, "tree");
        update(digest, safeRelative(root, target));
        if (Files.isRegularFile(target)) {
            // For a single file the "tree" marker and name are written first; the predicate only
            // decides whether its content follows.
            if (accepts.test(target)) hashPathContent(digest, target, safeRelative(root, target), contentHashCache);
            return;
        }
        // A top-level symlinked tree is followed and hashed under its logical
        // name; links inside the tree are skipped.
        if (!hashTreeDirectory(digest, root, target, accepts, contentHashCache)) {
            update(digest, "unreadable-tree");
        }
    }

    /**
     * Returns false only when this directory itself cannot be listed. Failures in subdirectories
     * are marked inline and the walk carries on.
     */
    private static boolean hashTreeDirectory(
            MessageDigest digest, Path root, Path directory,
            Predicate<Path> accepts, ContentHashCache contentHashCache) {
        // Children are sorted by relative path so the digest is stable.
        List<Path> children;
        try (var entries = Files.list(directory)) {
            // If a listing fails, the try-with-resources closes the stream before returning false.
            children = entries.sorted(Comparator.comparing(path -> safeRelative(root, path))).toList();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
        for (Path child : children) {
            // NOFOLLOW_LINKS here means symbolic links to directories or files inside the tree are
            // neither entered nor hashed.
            if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                if (!hashTreeDirectory(digest, root, child, accepts, contentHashCache)) {
                    update(digest, "unreadable-tree-entry");
                }
                continue;
            }
            // The predicate is tested only on files, so excluded folders such as config/melvavo
            // are still walked but their files are skipped.
            if (!Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) || !accepts.test(child)) continue;
            hashPathContent(digest, child, safeRelative(root, child), contentHashCache);
        }
        return true;
    }

    /**
     * Adds the logical name, then either "missing" or the byte size followed by the content hash
     * ("unreadable" if hashing failed). Using the logical name keeps tokens the same across
     * machines with different absolute paths.
     */
    private static void hashPathContent(
            MessageDigest digest, Path file, String logicalName, ContentHashCache contentHashCache) {
        update(digest, logicalName);
        if (file == null || !Files.isRegularFile(file)) {
            update(digest, "missing");
            return;
        }
        try {
            update(digest, Long.toString(Files.size(file)));
            Optional<String> sha = contentHashCache.sha256(file);
            update(digest, sha.orElse("unreadable"));
        } catch (IOException exception) {
            update(digest, "unreadable");
        }
    }

    /**
     * Keyed by absolute normalized path and scoped to a single calculation, so files changed after
     * being read are not seen again in that run.
     */
    private static final class ContentHashCache {
        private final Map<Path, Optional<String>> hashes = new HashMap<>();
        private long hits;
        private long misses;

        Optional<String> sha256(Path file) {
            // Non-regular paths return empty without counting as a hit or a miss.
            if (file == null || !Files.isRegularFile(file)) return Optional.empty();
            Path key = file.toAbsolutePath().normalize();
            // A null result means the path has not been seen, because every stored value is a
            // non-null Optional, including the empty one stored after a failure.
            Optional<String> cached = hashes.get(key);
            if (cached != null) {
                hits++;
                return cached;
            }
            misses++;
            Optional<String> value;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream stream = Files.newInputStream(key)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = stream.read(buffer)) >= 0) {
                        // The loop ends only at -1 (end of stream). Zero-byte reads add nothing to
                        // the digest.
                        if (read > 0) digest.update(buffer, 0, read);
                    }
                }
                value = Optional.of(HexFormat.of().formatHex(digest.digest()));
            } catch (IOException | NoSuchAlgorithmException ignored) {
                value = Optional.empty();
            }
            // Failures are cached too, so an unreadable file is tried once per calculation.
            hashes.put(key, value);
            return value;
        }

        long hits() { return hits; }
        long misses() { return misses; }
    }

    /**
     * Null, blank or unparseable text (InvalidPathException is a RuntimeException) gives null,
     * which callers filter out or hash as "missing".
     */
    private static Path safePath(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return Path.of(value).toAbsolutePath().normalize();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Under root /g, the target /g/config/a.toml gives "config/a.toml", with backslashes turned
     * into slashes so Windows paths give the same tokens. Paths outside the root fall back to
     * their file name, and a path with no file name gives "unknown".
     */
    private static String safeRelative(Path root, Path target) {
        try {
            Path normalized = target.toAbsolutePath().normalize();
            if (normalized.startsWith(root)) {
                return root.relativize(normalized).toString().replace('\\', '/');
            }
            return target.getFileName().toString();
        } catch (RuntimeException ignored) {
            return target.getFileName() == null ? "unknown" : target.getFileName().toString();
        }
    }

    /**
     * The trailing NUL separates tokens, so ("ab", "c") and ("a", "bc") hash differently. A null
     * value writes only the NUL, which is the same as an empty string.
     */
    private static void update(MessageDigest digest, String value) {
        if (value != null) digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
