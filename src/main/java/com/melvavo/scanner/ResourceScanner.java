package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import com.melvavo.platform.PlatformLoadedResource;
import com.melvavo.platform.PlatformLoadedResourceScan;
import com.melvavo.platform.PlatformMod;
import com.melvavo.platform.PlatformWorldgenEntry;
import com.melvavo.platform.ResourceScanLimits;
import com.melvavo.platform.ServerDataRoots;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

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
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ResourceScanner implements Scanner<ResourceScanResult> {
    private static final long MAX_JSON_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_RESOURCE_BYTES = 16 * 1024 * 1024;

    @Override
    public ResourceScanResult scan(ModpackContext context, ScanContext scanContext) {
        Map<String, List<PlatformMod>> bySource = new LinkedHashMap<>();
        for (PlatformMod mod : context.platform().loadedMods()) {
            if (mod.sourceFilePath() == null || mod.sourceFilePath().isBlank()) {
                continue;
            }
            bySource.computeIfAbsent(mod.sourceFilePath(), ignored -> new ArrayList<>()).add(mod);
        }

        List<ResourceInfo> resources = new ArrayList<>();
        List<LootInfo> loot = new ArrayList<>();
        List<WorldgenInfo> worldgen = new ArrayList<>();
        ScanStats stats = new ScanStats(scanContext.resourceScanLimits());

        for (Map.Entry<String, List<PlatformMod>> sourceEntry : bySource.entrySet()) {
            if (stats.shouldStop()) {
                break;
            }
            String source = sourceEntry.getKey();
            List<PlatformMod> mods = sourceEntry.getValue();
            List<ResourceInfo> containerResources = new ArrayList<>();
            List<LootInfo> containerLoot = new ArrayList<>();
            List<WorldgenInfo> containerWorldgen = new ArrayList<>();
            try {
                Path sourcePath = Path.of(source);
                String sourceFileName = sourcePath.getFileName() == null
                        ? source
                        : sourcePath.getFileName().toString();
                boolean complete = scanContainer(sourcePath, (entryName, bytes) -> consume(
                        entryName,
                        bytes,
                        sourceFileName,
                        provider(entryName, mods),
                        containerResources,
                        containerLoot,
                        containerWorldgen,
                        null,
                        null,
                        true
                ), large -> consumeLargeResource(
                        large,
                        sourceFileName,
                        provider(large.entryName(), mods),
                        containerResources
                ), stats);
                if (complete) {
                    resources.addAll(containerResources);
                    loot.addAll(containerLoot);
                    worldgen.addAll(containerWorldgen);
                } else {
                    stats.unreadableContainers.add(sourceFileName);
                }
            } catch (RuntimeException exception) {
                String label;
                try {
                    label = Path.of(source).getFileName().toString();
                } catch (RuntimeException ignored) {
                    label = source;
                }
                stats.unreadableContainers.add(label == null || label.isBlank()
                        ? "<unknown-container>"
                        : label);
            }
        }

        Map<String, List<Integer>> resourceMatchIndex = new LinkedHashMap<>();
        for (int i = 0; i < resources.size(); i++) {
            ResourceInfo resource = resources.get(i);
            resourceMatchIndex.computeIfAbsent(
                    resourceMatchKey(resource.logicalKey(), resource.sha256()),
                    ignored -> new ArrayList<>()
            ).add(i);
        }
        // Roots sampled from the live ResourceManager: the standard roots, roots seen in static
        // data, the registered generated pack and the current world's datapacks.
        Set<String> liveServerDataRoots = discoverLiveServerDataRoots(context, resources);
        PlatformLoadedResourceScan liveScan = context.platform().loadedServerDataScan(
                scanContext.resourceScanLimits(), liveServerDataRoots);
        List<PlatformLoadedResource> liveResources = liveScan.resources();

        // A live entry that matches a statically scanned copy marks that copy active; an
        // unmatched live entry is added as a resource of its pack.
        for (PlatformLoadedResource loaded : liveResources) {
            String key = "data:" + loaded.namespace() + ":" + loaded.path();
            String liveSha = sha256(loaded.contents());
            int matchingIndex = matchingRawResource(resources, resourceMatchIndex,
                    key, loaded.providerId(), loaded.sourcePackId(), liveSha);
            if (matchingIndex >= 0) {
                ResourceInfo previous = resources.get(matchingIndex);
                resources.set(matchingIndex, withRuntimeState(previous, true, loaded.effective()));
                continue;
            }
            consume("data/" + loaded.namespace() + "/" + loaded.path(), loaded.contents(),
                    "pack:" + loaded.sourcePackId(), loaded.providerId(), resources, loot, worldgen,
                    true, loaded.effective(), true);
        }
        resourceMatchIndex.clear();

        // Unmatched static data is marked inactive only when every requested root succeeded
        // and the live sample was exhaustive.
        boolean liveCoverageComplete = liveScan.failedRoots().isEmpty()
                && !liveScan.budgetTruncated() && liveScan.skippedOversizeResources() == 0;
        for (int i = 0; i < resources.size(); i++) {
            ResourceInfo resource = resources.get(i);
            if ("data".equals(resource.packType()) && resource.active() == null
                    && liveCoverageComplete) {
                resources.set(i, withRuntimeState(resource, false, false));
            }
        }
        resources = compactResources(resources);
        loot = compactLoot(loot);
        compactWorldgen(worldgen);
        Set<String> worldgenProviderKeys = new LinkedHashSet<>();
        Set<String> liveWorldgenKeys = new LinkedHashSet<>();
        for (WorldgenInfo entry : worldgen) {
            worldgenProviderKeys.add(worldgenKey(entry));
            liveWorldgenKeys.add(worldgenObjectKey(entry.registryType(), entry.objectId()));
        }
        // Registry entries only add objects that no scanned file already provides.
        for (PlatformWorldgenEntry entry : context.platform().worldgenRegistryEntries()) {
            if (liveWorldgenKeys.contains(worldgenObjectKey(entry.registryType(), entry.objectId()))) {
                continue;
            }
            String key = entry.providerId() + "|" + entry.registryType() + "|" + entry.objectId();
            if (worldgenProviderKeys.add(key)) {
                worldgen.add(new WorldgenInfo(entry.registryType(), entry.objectId(),
                        entry.providerId(), "registry:" + entry.registryType() + "/" + entry.objectId(), List.of()));
            }
        }
        worldgen.sort(Comparator.comparing(WorldgenInfo::registryType)
                .thenComparing(WorldgenInfo::objectId)
                .thenComparing(WorldgenInfo::providerModId));
        worldgen = List.copyOf(worldgen);
        List<String> warnings = new ArrayList<>();
        if (!liveScan.failedRoots().isEmpty()) {
            warnings.add("Live ResourceManager scan incomplete for roots: "
                    + String.join(", ", liveScan.failedRoots()));
        }
        int skippedResources = stats.skippedOversize + liveScan.skippedOversizeResources();
        if (skippedResources > 0) {
            String examples = stats.oversizeExamples.isEmpty()
                    ? ""
                    : " Examples: " + String.join(", ", stats.oversizeExamples) + ".";
            warnings.add("Resource scan skipped " + skippedResources
                    + " resource(s) larger than 16 MiB (JSON or unindexed input)." + examples);
        }
        if (stats.budgetTruncated) {
            String detail = switch (stats.budgetReason) {
                case FILES -> "Static resource file budget reached: retained "
                        + stats.acceptedFiles + " / " + stats.limits.maxStaticFiles()
                        + " files (" + stats.acceptedBytes + " bytes; "
                        + stats.traversedEntries + " traversed entries).";
                case BYTES -> "Static resource byte budget reached: retained "
                        + stats.acceptedBytes + " / " + stats.limits.maxStaticBytes()
                        + " bytes across " + stats.acceptedFiles + " files ("
                        + stats.traversedEntries + " traversed entries).";
                case TRAVERSAL -> "Static resource traversal budget reached: traversed "
                        + stats.traversedEntries + " / " + stats.limits.maxStaticTraversalEntries()
                        + " entries (" + stats.acceptedFiles + " accepted files / "
                        + stats.acceptedBytes + " bytes).";
                case UNKNOWN -> "Static resource scan stopped at its aggregate workload budget ("
                        + stats.acceptedFiles + " accepted files / " + stats.acceptedBytes
                        + " bytes / " + stats.traversedEntries + " traversed entries).";
            };
            warnings.add(detail);
        }
        if (stats.timedOut) {
            warnings.add("Static resource scan stopped after its "
                    + stats.limits.maxStaticSeconds() + " second safety budget.");
        }
        if (stats.interrupted) {
            warnings.add("Static resource scan was cancelled because the scan thread was interrupted.");
        }
        if (liveScan.budgetTruncated()) {
            warnings.add("Live ResourceManager budget reached: retained "
                    + liveScan.resources().size() + " / " + stats.limits.maxLiveResources()
                    + " resources and " + liveScan.retainedBytes() + " / "
                    + stats.limits.maxLiveBytes() + " bytes; "
                    + liveScan.skippedBudgetResources() + " additional contribution(s) were skipped.");
        }
        if (!stats.unreadableContainers.isEmpty()) {
            warnings.add("Static resource scan is incomplete: unreadable container(s) were "
                    + "excluded entirely: " + String.join(", ", stats.unreadableContainers));
        }
        return new ResourceScanResult(resources, loot, worldgen, warnings);
    }

    private static Set<String> discoverLiveServerDataRoots(ModpackContext context,
                                                           List<ResourceInfo> rawResources) {
        Set<String> roots = new LinkedHashSet<>(ServerDataRoots.standard());
        roots.add("neoforge");
        for (ResourceInfo resource : rawResources) {
            if (resource == null || !"data".equals(resource.packType())) {
                continue;
            }
            addTopLevelRoot(resource.path(), roots);
        }
        try {
            Path generatedRoot = context.platform().registeredGeneratedDataRoot();
            if (generatedRoot != null) {
                addDirectoryPackRoots(generatedRoot, roots);
            }
        } catch (RuntimeException ignored) {
            // Best-effort: a failing provider keeps the roots found so far.
        }
        try {
            Path worldDirectory = context.platform().currentWorldDirectory();
            Path datapacks = worldDirectory == null ? null : worldDirectory.resolve("datapacks");
            if (datapacks != null && Files.isDirectory(datapacks)) {
                try (Stream<Path> entries = Files.list(datapacks)) {
                    // Discovery is capped per directory so it cannot become an unbounded walk.
                    entries.limit(4096).forEach(entry -> addPackRoots(entry, roots));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Best-effort: unreadable world datapacks are skipped.
        }
        return Set.copyOf(roots);
    }

    private static void addPackRoots(Path packPath, Set<String> roots) {
        try {
            if (Files.isDirectory(packPath)) {
                addDirectoryPackRoots(packPath, roots);
                return;
            }
            if (!Files.isRegularFile(packPath)
                    || !packPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                return;
            }
            try (ZipFile zip = new ZipFile(packPath.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                int inspected = 0;
                // Corrupt/huge archives must not make discovery unbounded.
                while (entries.hasMoreElements() && inspected++ < 250_000) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    addDataEntryRoot(entry.getName(), roots);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Best-effort: an unreadable pack is skipped.
        }
    }

    private static void addDirectoryPackRoots(Path directory, Set<String> roots) {
        Path data = directory.resolve("data");
        if (!Files.isDirectory(data)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            namespaces.filter(Files::isDirectory).limit(4096).forEach(namespaceDirectory -> {
                try (Stream<Path> rootDirectories = Files.list(namespaceDirectory)) {
                    rootDirectories.limit(4096).forEach(rootDirectory ->
                            addTopLevelRoot(rootDirectory.getFileName().toString(), roots));
                } catch (IOException | RuntimeException ignored) {
                    // A single unreadable namespace must not prevent sampling every other root.
                }
            });
        } catch (IOException | RuntimeException ignored) {
            // Directory-pack discovery intentionally remains best-effort, like the archive case.
        }
    }

    private static void addDataEntryRoot(String entryName, Set<String> roots) {
        if (entryName == null || !entryName.startsWith("data/")) {
            return;
        }
        String[] parts = entryName.split("/", 4);
        if (parts.length < 4 || parts[1].isBlank()) {
            return;
        }
        addTopLevelRoot(parts[2], roots);
    }

    private static void addTopLevelRoot(String pathValue, Set<String> roots) {
        if (pathValue == null || pathValue.isBlank()) {
            return;
        }
        String normalized = pathValue.replace('\\', '/');
        int firstSlash = normalized.indexOf('/');
        String root = firstSlash < 0 ? normalized : normalized.substring(0, firstSlash);
        if (root.equals(".") || root.equals("..") || !root.matches("[a-z0-9_.-]+")) {
            return;
        }
        roots.add(root);
    }

    private record LargeResource(String entryName, long length, String sha256) {
    }

    private static LargeResource hashLargeResource(InputStream in, String entryName,
                                                   ScanStats stats) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (stats.shouldStop()) {
                    return null;
                }
                if (read > stats.remainingBytes() - total) {
                    stats.budgetTruncated = true;
                    stats.budgetReason = ScanStats.BudgetReason.BYTES;
                    return null;
                }
                digest.update(buffer, 0, read);
                total += read;
            }
            if (!stats.accept(total)) {
                return null;
            }
            return new LargeResource(entryName, total, HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void consumeLargeResource(LargeResource large, String sourceName,
                                             String providerModId, List<ResourceInfo> resources) {
        String[] parts = large.entryName().split("/", 3);
        if (parts.length != 3) {
            return;
        }
        resources.add(new ResourceInfo(parts[0], parts[1], parts[2], providerModId, sourceName,
                large.length(), large.sha256(), false, true, null, null));
    }

    private static boolean isLargeJson(String entryName) {
        return entryName.toLowerCase(Locale.ROOT).endsWith(".json");
    }

    private static boolean scanContainer(Path sourcePath, BiConsumer<String, byte[]> entryConsumer,
                                         Consumer<LargeResource> largeConsumer,
                                         ScanStats stats) {
        if (stats.shouldStop()) {
            return true;
        }
        if (Files.isDirectory(sourcePath)) {
            try (Stream<Path> paths = Files.walk(sourcePath)) {
                var iterator = paths.iterator();
                while (iterator.hasNext() && !stats.shouldStop()) {
                    Path path = iterator.next();
                    if (!stats.traverseOne()) {
                        break;
                    }
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    if (Files.isSymbolicLink(path)) {
                        return false;
                    }
                    String entryName = sourcePath.relativize(path).toString().replace('\\', '/');
                    if (!isResourcePath(entryName)) {
                        continue;
                    }
                    long knownSize = Files.size(path);
                    if (knownSize > MAX_JSON_BYTES) {
                        if (isLargeJson(entryName)) {
                            stats.recordOversize(entryName);
                        } else {
                            if (!stats.canAccept(knownSize)) {
                                break;
                            }
                            try (InputStream in = Files.newInputStream(path)) {
                                LargeResource large = hashLargeResource(in, entryName, stats);
                                if (large == null) {
                                    break;
                                }
                                largeConsumer.accept(large);
                            }
                        }
                        continue;
                    }
                    try (InputStream in = Files.newInputStream(path)) {
                        long remaining = stats.remainingBytes();
                        int readLimit = (int) Math.min((long) MAX_RESOURCE_BYTES, remaining);
                        if (readLimit <= 0) {
                            stats.budgetTruncated = true;
                            break;
                        }
                        byte[] bytes = in.readNBytes(readLimit + 1);
                        if (bytes.length > readLimit) {
                            if (readLimit < MAX_RESOURCE_BYTES) {
                                stats.budgetTruncated = true;
                            } else {
                                stats.recordOversize(entryName);
                            }
                            if (stats.budgetTruncated) {
                                break;
                            }
                            continue;
                        }
                        if (!stats.accept(bytes.length)) {
                            break;
                        }
                        entryConsumer.accept(entryName, bytes);
                    } catch (IOException exception) {
                        return false;
                    }
                }
                return true;
            } catch (IOException | RuntimeException exception) {
                return false;
            }
        }
        if (Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(sourcePath)) {
            try (ZipFile zip = new ZipFile(sourcePath.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements() && !stats.shouldStop()) {
                    ZipEntry entry = entries.nextElement();
                    if (!stats.traverseOne()) {
                        break;
                    }
                    if (entry.isDirectory() || !isResourcePath(entry.getName())) {
                        continue;
                    }
                    long declaredSize = entry.getSize();
                    if (declaredSize > MAX_JSON_BYTES) {
                        if (isLargeJson(entry.getName())) {
                            stats.recordOversize(entry.getName());
                        } else {
                            if (!stats.canAccept(declaredSize)) {
                                break;
                            }
                            try (InputStream in = zip.getInputStream(entry)) {
                                LargeResource large = hashLargeResource(in, entry.getName(), stats);
                                if (large == null) {
                                    break;
                                }
                                largeConsumer.accept(large);
                            }
                        }
                        continue;
                    }
                    if (declaredSize >= 0 && !stats.canAccept(declaredSize)) {
                        break;
                    }
                    long remaining = stats.remainingBytes();
                    int readLimit = (int) Math.min((long) MAX_RESOURCE_BYTES, remaining);
                    if (readLimit <= 0) {
                        stats.budgetTruncated = true;
                        break;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        byte[] bytes = in.readNBytes(readLimit + 1);
                        if (bytes.length > readLimit) {
                            if (readLimit < MAX_RESOURCE_BYTES) {
                                stats.budgetTruncated = true;
                            } else {
                                stats.recordOversize(entry.getName());
                            }
                            if (stats.budgetTruncated) {
                                break;
                            }
                            continue;
                        }
                        if (!stats.accept(bytes.length)) {
                            break;
                        }
                        entryConsumer.accept(entry.getName(), bytes);
                    }
                }
                return true;
            } catch (IOException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    private static boolean isResourcePath(String path) {
        return path.startsWith("assets/") || path.startsWith("data/");
    }

    private static void consume(String entryName, byte[] bytes, String providerFileName,
                                String providerModId,
                                List<ResourceInfo> resources,
                                List<LootInfo> loot, List<WorldgenInfo> worldgen,
                                Boolean active, Boolean effective, boolean indexStructured) {
        String[] parts = entryName.split("/", 3);
        if (parts.length < 3) {
            return;
        }
        String packType = parts[0];
        String namespace = parts[1];
        String relativePath = parts[2];
        boolean json = relativePath.toLowerCase(Locale.ROOT).endsWith(".json");
        JsonElement parsed = null;
        boolean validJson = true;
        if (json && bytes.length <= MAX_JSON_BYTES) {
            try {
                parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            } catch (RuntimeException ex) {
                validJson = false;
            }
        }
        resources.add(new ResourceInfo(packType, namespace, relativePath, providerModId, providerFileName,
                bytes.length, sha256(bytes), json, validJson, active, effective));

        if (!indexStructured || !"data".equals(packType) || !json) {
            return;
        }

        String lootId = LootResourcePaths.logicalPath(relativePath);
        if (lootId != null) {
            String category = lootId.contains("/") ? lootId.substring(0, lootId.indexOf('/')) : "other";
            int pools = parsed != null && parsed.isJsonObject()
                    && parsed.getAsJsonObject().has("pools")
                    && parsed.getAsJsonObject().get("pools").isJsonArray()
                    ? parsed.getAsJsonObject().getAsJsonArray("pools").size() : 0;
            loot.add(new LootInfo(namespace + ":" + lootId, providerModId, category, entryName, pools,
                    collectNamespacedStrings(parsed)));
        }

        String type = worldgenType(relativePath);
        if (type != null) {
            String sub = stripJson(relativePath.substring(type.length() + 1));
            worldgen.add(new WorldgenInfo(type, namespace + ":" + sub, providerModId, entryName,
                    collectNamespacedStrings(parsed)));
        }
    }

    private static int matchingRawResource(List<ResourceInfo> resources,
                                           Map<String, List<Integer>> resourceMatchIndex,
                                           String logicalKey,
                                           String providerModId, String sourcePackId,
                                           String sha256) {
        List<Integer> indexes = resourceMatchIndex.getOrDefault(
                resourceMatchKey(logicalKey, sha256), List.of());
        int hashOnly = -1;
        int jarOnly = -1;
        boolean ambiguousJar = false;
        for (Integer index : indexes) {
            ResourceInfo resource = resources.get(index);
            if (resource.active() != null) {
                continue;
            }
            if (providerModId != null && !providerModId.isBlank()
                    && providerModId.equals(resource.providerModId())) {
                return index;
            }
            if (ModJarPackIdentity.matches(sourcePackId, resource.sourceFileName())) {
                if (jarOnly >= 0) {
                    ambiguousJar = true;
                } else {
                    jarOnly = index;
                }
            }
            if (hashOnly < 0) {
                hashOnly = index;
            }
        }
        if (jarOnly >= 0 && !ambiguousJar) {
            return jarOnly;
        }
        // A bare hash match is accepted only when the live resource has no source pack id.
        if (sourcePackId != null && !sourcePackId.isBlank()) {
            return -1;
        }
        return hashOnly;
    }

    private static String resourceMatchKey(String logicalKey, String sha256) {
        return (logicalKey == null ? "" : logicalKey) + "\u0000"
                + (sha256 == null ? "" : sha256);
    }

    private static ResourceInfo withRuntimeState(ResourceInfo resource, Boolean active,
                                                 Boolean effective) {
        return new ResourceInfo(resource.packType(), resource.namespace(), resource.path(),
                resource.providerModId(), resource.sourceFileName(), resource.sizeBytes(), resource.sha256(),
                resource.json(), resource.validJson(), active, effective);
    }

    private static String provider(String entryName, List<PlatformMod> mods) {
        String[] parts = entryName.split("/", 3);
        String namespace = parts.length >= 2 ? parts[1] : "";
        for (PlatformMod mod : mods) {
            if (namespace.equals(mod.modId())) {
                return mod.modId();
            }
        }
        if (mods.size() == 1) {
            return mods.get(0).modId();
        }
        return mods.stream().map(PlatformMod::modId).sorted().findFirst().orElse(namespace);
    }

    private static String worldgenKey(WorldgenInfo info) {
        return info.providerModId() + "|" + info.registryType() + "|" + info.objectId();
    }

    private static String worldgenObjectKey(String registryType, String objectId) {
        return registryType + "|" + objectId;
    }

    private static String worldgenType(String path) {
        String[] prefixes = {
                "worldgen/biome", "worldgen/configured_feature", "worldgen/placed_feature",
                "worldgen/structure", "worldgen/structure_set", "worldgen/noise", "worldgen/noise_settings",
                "worldgen/density_function", "worldgen/configured_carver", "worldgen/template_pool",
                "worldgen/processor_list", "worldgen/world_preset", "worldgen/flat_level_generator_preset",
                "worldgen/multi_noise_biome_source_parameter_list", "dimension", "dimension_type"
        };
        for (String prefix : prefixes) {
            if (path.startsWith(prefix + "/") && path.endsWith(".json")) {
                return prefix;
            }
        }
        return null;
    }

    private static String stripJson(String value) {
        return value.endsWith(".json") ? value.substring(0, value.length() - 5) : value;
    }

    private static List<String> collectNamespacedStrings(JsonElement element) {
        if (element == null) {
            return List.of();
        }
        Set<String> values = new LinkedHashSet<>();
        walk(element, values);
        return values.stream().sorted().toList();
    }

    private static void walk(JsonElement element, Set<String> values) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                values.add(value);
            }
            return;
        }
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> walk(child, values));
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                walk(entry.getValue(), values);
            }
        }
    }

    private static List<ResourceInfo> compactResources(List<ResourceInfo> values) {
        if (values.isEmpty()) {
            return List.of();
        }
        values.sort(Comparator.comparing(ResourceScanner::resourceProviderKey));
        int write = 0;
        String lastKey = null;
        for (ResourceInfo value : values) {
            String key = resourceProviderKey(value);
            if (write > 0 && key.equals(lastKey)) {
                values.set(write - 1, value);
            } else {
                values.set(write++, value);
                lastKey = key;
            }
        }
        values.subList(write, values.size()).clear();
        values.sort(Comparator.comparing(ResourceInfo::logicalKey)
                .thenComparing(ResourceInfo::providerModId)
                .thenComparing(value -> value.sourceFileName() == null ? "" : value.sourceFileName()));
        return List.copyOf(values);
    }

    private static String resourceProviderKey(ResourceInfo value) {
        return value.logicalKey() + "|" + value.providerModId() + "|" + value.sourceFileName()
                + "|" + value.sha256();
    }

    private static List<LootInfo> compactLoot(List<LootInfo> values) {
        if (values.isEmpty()) {
            return List.of();
        }
        values.sort(Comparator.comparing(value -> value.providerModId() + "|" + value.lootTableId()));
        int write = 0;
        String lastKey = null;
        for (LootInfo value : values) {
            String key = value.providerModId() + "|" + value.lootTableId();
            if (write > 0 && key.equals(lastKey)) {
                values.set(write - 1, value);
            } else {
                values.set(write++, value);
                lastKey = key;
            }
        }
        values.subList(write, values.size()).clear();
        values.sort(Comparator.comparing(LootInfo::lootTableId).thenComparing(LootInfo::providerModId));
        return List.copyOf(values);
    }

    private static void compactWorldgen(List<WorldgenInfo> values) {
        if (values.isEmpty()) {
            return;
        }
        values.sort(Comparator.comparing(ResourceScanner::worldgenKey));
        int write = 0;
        String lastKey = null;
        for (WorldgenInfo value : values) {
            String key = worldgenKey(value);
            if (write > 0 && key.equals(lastKey)) {
                values.set(write - 1, value);
            } else {
                values.set(write++, value);
                lastKey = key;
            }
        }
        values.subList(write, values.size()).clear();
    }

    private static final class ScanStats {
        private enum BudgetReason {
            FILES, BYTES, TRAVERSAL, UNKNOWN
        }
        private final long startedNanos = System.nanoTime();
        private final ResourceScanLimits limits;
        private int skippedOversize;
        private final Set<String> oversizeExamples = new LinkedHashSet<>();
        private int acceptedFiles;
        private int traversedEntries;
        private long acceptedBytes;
        private boolean budgetTruncated;
        private BudgetReason budgetReason = BudgetReason.UNKNOWN;
        private boolean timedOut;
        private boolean interrupted;
        private final Set<String> unreadableContainers = new LinkedHashSet<>();

        private ScanStats(ResourceScanLimits limits) {
            this.limits = limits == null ? ResourceScanLimits.defaults() : limits;
        }

        private void recordOversize(String entryName) {
            skippedOversize++;
            if (oversizeExamples.size() < 8) {
                oversizeExamples.add(entryName);
            }
        }

        private boolean shouldStop() {
            if (Thread.currentThread().isInterrupted()) {
                interrupted = true;
                return true;
            }
            long elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L;
            if (elapsedMillis >= limits.maxStaticSeconds() * 1_000L) {
                timedOut = true;
                return true;
            }
            if (acceptedFiles >= limits.maxStaticFiles()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.FILES;
                return true;
            }
            if (acceptedBytes >= limits.maxStaticBytes()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.BYTES;
                return true;
            }
            if (traversedEntries >= limits.maxStaticTraversalEntries()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.TRAVERSAL;
                return true;
            }
            return false;
        }

        private boolean traverseOne() {
            if (shouldStop()) {
                return false;
            }
            traversedEntries++;
            if (traversedEntries > limits.maxStaticTraversalEntries()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.TRAVERSAL;
                return false;
            }
            return true;
        }

        private long remainingBytes() {
            return Math.max(0L, limits.maxStaticBytes() - acceptedBytes);
        }

        private boolean canAccept(long bytes) {
            if (shouldStop()) {
                return false;
            }
            if (bytes < 0L) {
                budgetTruncated = true;
                budgetReason = BudgetReason.UNKNOWN;
                return false;
            }
            if (acceptedFiles + 1 > limits.maxStaticFiles()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.FILES;
                return false;
            }
            if (bytes > remainingBytes()) {
                budgetTruncated = true;
                budgetReason = BudgetReason.BYTES;
                return false;
            }
            return true;
        }

        private boolean accept(long bytes) {
            if (!canAccept(bytes)) {
                return false;
            }
            acceptedFiles++;
            acceptedBytes += bytes;
            return true;
        }
    }

    private static String sha256(byte[] contents) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(contents));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
