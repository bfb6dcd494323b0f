/*
 * Bridges the platform-neutral PlatformAdapter queries to a running Fabric server: mod metadata
 * comes from the Fabric loader, while recipes, tags, registry ids and loaded data resources are
 * read from the server that the static lifecycle hooks publish in currentServer. The hooks also
 * expose a generated datapack per server; success is recorded so later calls return at once, and
 * any failure is retried on the next call, which each reload also makes before it starts. Every
 * server-state query copies currentServer, answers empty or null when no server runs, and moves
 * its work onto the server thread through callOnServerThread. Reload requests pass through a small
 * state machine under RELOAD_LOCK that runs one reload at a time, folds later completion-less
 * requests into one queued rerun, and reports success or failure to completion callbacks, failing
 * all pending ones when the server stops.
 */
package com.melvavo.platform.fabric.v1_21_1;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.fixes.GeneratedPatchWriter;
import com.melvavo.platform.LoadedResourceProviderResolver;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.platform.PlatformDependency;
import com.melvavo.platform.PlatformLoadedResource;
import com.melvavo.platform.PlatformLoadedResourceScan;
import com.melvavo.platform.PlatformMod;
import com.melvavo.platform.PlatformRecipe;
import com.melvavo.platform.PlatformRecipeIngredient;
import com.melvavo.platform.PlatformRegistryEntry;
import com.melvavo.platform.PlatformTag;
import com.melvavo.platform.PlatformWorldgenEntry;
import com.melvavo.platform.ServerDataReloadRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1869;
import net.minecraft.class_2371;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5218;
import net.minecraft.class_5352;
import net.minecraft.class_7923;
import net.minecraft.class_8062;
import net.minecraft.class_8786;
import net.minecraft.class_9224;
import net.minecraft.class_9225;
import net.minecraft.server.MinecraftServer;

/**
 * All state is static, so any instance, including the one onServerStarted creates, sees the same
 * server, pack registrations and reload queue.
 */
public final class FabricPlatformAdapter implements PlatformAdapter {
    /**
     * Per-resource read cap of 16 × 1024 × 1024 = 16,777,216 bytes; reads ask for one byte more,
     * so a resource of exactly this size is kept and anything larger is detected without reading
     * it all.
     */
    private static final int MAX_LIVE_RESOURCE_BYTES = 16 * 1024 * 1024;
    /**
     * Guards reloadActive, reloadQueued, reloadServer and both callback lists; every read and
     * write of those fields in this class happens while holding it.
     */
    private static final Object RELOAD_LOCK = new Object();

    /**
     * Per-server registration flag; the monitor of this map also guards GENERATED_PACK_ROOT and
     * GENERATED_PACK_SOURCE. Weak keys let entries go once a server is unreachable, and
     * onServerStopped also removes them explicitly.
     */
    private static final java.util.Map<MinecraftServer, Boolean> GENERATED_PACK_REGISTERED = new java.util.WeakHashMap<>();
    /**
     * Absolute, normalized pack root, stored only after registration succeeds; onServerStarted and
     * registeredGeneratedDataRoot read it.
     */
    private static final java.util.Map<MinecraftServer, Path> GENERATED_PACK_ROOT = new java.util.WeakHashMap<>();
    /**
     * Pack source created once per server and reused across retries, so adding it to the source
     * set again finds the same instance instead of a second one.
     */
    private static final java.util.Map<MinecraftServer, class_3285> GENERATED_PACK_SOURCE = new java.util.WeakHashMap<>();
    /**
     * Written by the lifecycle hooks and read without locks; each method copies it into a local
     * once, so a concurrent stop that nulls it cannot swap the server mid-call.
     */
    private static volatile MinecraftServer currentServer;

    /**
     * True from the moment a reload is accepted until finishTrackedReload ends it without a queued
     * rerun, or the state is cleared.
     */
    private static boolean reloadActive;
    /**
     * Set when a completion-less request arrives during an active reload; finishTrackedReload
     * turns it into exactly one follow-up reload, however many such requests came in.
     */
    private static boolean reloadQueued;
    /**
     * Server the active reload belongs to, so requests, finishes and stop events for another
     * server can tell its state apart.
     */
    private static MinecraftServer reloadServer;
    /**
     * Callbacks that receive the outcome of the running reload; finishTrackedReload moves
     * queuedReloadCallbacks here when it starts a queued rerun.
     */
    private static List<Consumer<Boolean>> activeReloadCallbacks = new java.util.ArrayList<>();
    /**
     * Callbacks meant for the queued rerun; onServerStopped fails them together with the active
     * ones.
     */
    private static List<Consumer<Boolean>> queuedReloadCallbacks = new java.util.ArrayList<>();

    /**
     * Publishes the running server and registers the generated datapack.
     */
    public static void onServerStarting(MinecraftServer server) {
        currentServer = server;
        // Registering this early means a failure here is retried by onServerStarted and by every
        // later reload request.
        ensureGeneratedDataPackRegistered(server);
    }

    /**
     * Publishes the running server and, when the generated datapack already
     * contains data files, triggers one reload so they take effect.
     */
    public static void onServerStarted(MinecraftServer server) {
        currentServer = server;
        // If registration already succeeded in onServerStarting this returns true at once; a false
        // result means no pack root is recorded, so there is nothing to activate.
        if (!ensureGeneratedDataPackRegistered(server)) {
            return;
        }
        Path packRoot = registeredGeneratedDataRoot(server);
        // A pack whose data directory is missing or holds only directories is left alone, sparing
        // an unneeded reload.
        if (hasGeneratedDataPayload(packRoot)) {
            MelvaVoLog.LOGGER.info("Activating persisted MelvaVo generated datapack with one startup reload");
            // A fresh instance works because all reload state is static; the request carries no
            // completion and its returned status is ignored.
            new FabricPlatformAdapter().requestServerDataReload();
        }
    }

    public static void onServerStopped(MinecraftServer server) {
        // Only clear the published server if it is the one stopping, so a stop event for another
        // server leaves the current one in place.
        if (currentServer == server) {
            currentServer = null;
        }
        com.melvavo.runtime.ServerReloadLifecycle.clear(server);
        // Dropping the flag, root and source means a later start of the same server object
        // registers the pack from scratch.
        synchronized (GENERATED_PACK_REGISTERED) {
            GENERATED_PACK_REGISTERED.remove(server);
            GENERATED_PACK_ROOT.remove(server);
            GENERATED_PACK_SOURCE.remove(server);
        }
        List<Consumer<Boolean>> failedCallbacks = List.of();
        synchronized (RELOAD_LOCK) {
            // A reload state with no owner, or owned by this server, is torn down; state owned by
            // a different server is left untouched.
            if (reloadServer == null || reloadServer == server) {
                List<Consumer<Boolean>> all = new java.util.ArrayList<>(activeReloadCallbacks);
                all.addAll(queuedReloadCallbacks);
                // Callbacks are copied out so they can be called after the lock is released.
                failedCallbacks = List.copyOf(all);
                reloadActive = false;
                reloadQueued = false;
                reloadServer = null;
                activeReloadCallbacks = new java.util.ArrayList<>();
                queuedReloadCallbacks = new java.util.ArrayList<>();
            }
        }
        // Every pending callback, active or queued, is told false; a throwing callback is ignored
        // so the rest still run.
        for (Consumer<Boolean> callback : failedCallbacks) {
            try {
                callback.accept(false);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public String minecraftVersion() {
        return class_155.method_16673().method_48019();
    }

    @Override
    public String loaderName() {
        return "Fabric";
    }

    @Override
    public String loaderVersion() {
        // Falls back to unknown when no container with id fabricloader is found.
        return FabricLoader.getInstance().getModContainer("fabricloader")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public String javaVersion() {
        return System.getProperty("java.version", "unknown");
    }

    @Override
    public Path gameDirectory() {
        // Normalized the same way generatedRoot normalizes the game directory, so paths derived
        // from either compare directly.
        return FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
    }

    @Override
    public List<PlatformMod> loadedMods() {
        List<ModContainer> mods = new java.util.ArrayList<>(FabricLoader.getInstance().getAllMods());
        // The id map holds every container, nested ones included, so sourcePath can walk from a
        // nested mod to its parent; a repeated id keeps the last container seen.
        Map<String, ModContainer> byId = new HashMap<>();
        for (ModContainer mod : mods) {
            byId.put(mod.getMetadata().getId(), mod);
        }
        // Only containers with no containing mod are reported, and the list is sorted by id
        // ignoring case, so Alpha comes before beta.
        return mods.stream()
                .filter(candidate -> candidate.getContainingMod().isEmpty())
                .map(candidate -> toPlatformMod(candidate, byId))
                .sorted(Comparator.comparing(PlatformMod::modId, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public List<PlatformRegistryEntry> registryEntries() {
        List<PlatformRegistryEntry> entries = new java.util.ArrayList<>();
        // Walks the registries in class_7923.field_41167 in order of each key's id string,
        // appending one entry per object id.
        class_7923.field_41167.method_29722().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().method_29177().toString()))
                .forEach(entry -> appendRegistry(entries, entry.getKey().method_29177().toString(), entry.getValue()));
        // The final sort by registry id, then object id, fixes the output order regardless of the
        // order registries were appended in.
        entries.sort(Comparator.comparing(PlatformRegistryEntry::registryId)
                .thenComparing(PlatformRegistryEntry::objectId));
        return List.copyOf(entries);
    }

    @Override
    public List<PlatformRecipe> recipes() {
        // Recipes come from the running server only; with no server this returns an empty list
        // rather than waiting for one.
        MinecraftServer server = currentServer;
        if (server == null) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            List<PlatformRecipe> recipes = new java.util.ArrayList<>();
            // Mods are listed once per call and shared by every recipe's provider lookup.
            List<PlatformMod> mods = loadedMods();
            // Each holder from method_8126 becomes one PlatformRecipe; toPlatformRecipe catches
            // failures while reading ingredients, output and provider, leaving defaults in those
            // fields.
            for (class_8786<?> holder : server.method_3772().method_8126()) {
                recipes.add(toPlatformRecipe(server, holder, mods));
            }
            recipes.sort(Comparator.comparing(PlatformRecipe::recipeId));
            return List.copyOf(recipes);
        });
    }

    @Override
    public List<PlatformTag> tags() {
        MinecraftServer server = currentServer;
        if (server == null) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            List<PlatformTag> tags = new java.util.ArrayList<>();
            // For each entry, the id of comp_350 names the registry and comp_351 supplies the
            // tags, added one PlatformTag per tag by appendTags.
            server.method_30611().method_40311()
                    .forEach(entry -> appendTags(tags, entry.comp_350().method_29177().toString(), entry.comp_351()));
            tags.sort(Comparator.comparing(PlatformTag::registryId).thenComparing(PlatformTag::tagId));
            return List.copyOf(tags);
        });
    }

    @Override
    public List<PlatformLoadedResource> loadedServerDataResources() {
        return loadedServerDataScan().resources();
    }

    @Override
    public PlatformLoadedResourceScan loadedServerDataScan() {
        return loadedServerDataScan(com.melvavo.platform.ResourceScanLimits.defaults());
    }

    @Override
    public PlatformLoadedResourceScan loadedServerDataScan(com.melvavo.platform.ResourceScanLimits limits) {
        return loadedServerDataScan(limits, Set.of());
    }

    @Override
    public PlatformLoadedResourceScan loadedServerDataScan(com.melvavo.platform.ResourceScanLimits limits, Set<String> rootHints) {
        // A null limits argument means the defaults, so callers may pass null.
        com.melvavo.platform.ResourceScanLimits effectiveLimits = limits == null
                ? com.melvavo.platform.ResourceScanLimits.defaults()
                : limits;
        // Without a running server the scan is empty, not an error.
        MinecraftServer server = currentServer;
        if (server == null) {
            return PlatformLoadedResourceScan.empty();
        }
        return callOnServerThread(server, () -> {
            List<PlatformMod> mods = loadedMods();
            class_3300 manager = server.method_34864();
            List<PlatformLoadedResource> result = new java.util.ArrayList<>();
            // Insertion-ordered, so failed roots are reported in the sorted order they were tried.
            Set<String> failedRoots = new java.util.LinkedHashSet<>();
            int skippedOversize = 0;
            int skippedBudget = 0;
            long retainedBytes = 0;
            // Keyed by resource id; when two roots yield the same id, putAll lets the root later
            // in sorted order replace the earlier stack.
            java.util.Map<class_2960, List<class_3298>> stacks = new java.util.LinkedHashMap<>();
            // Root hints are sanitized first; the set drops duplicates and the sort makes scan
            // order independent of the caller's set order.
            Set<String> scanRoots = new java.util.LinkedHashSet<>(com.melvavo.platform.ServerDataRoots.sanitize(rootHints));
            List<String> orderedRoots = scanRoots.stream().sorted().toList();
            for (String root : orderedRoots) {
                try {
                    // The filter accepts every id under the root; the result maps each id to a
                    // list of class_3298 entries, and a throw marks only this root as failed.
                    stacks.putAll(manager.method_41265(root, candidate -> true));
                } catch (RuntimeException ignored) {
                    // Record the failed root and keep scanning the others.
                    failedRoots.add(root);
                }
            }
            List<java.util.Map.Entry<class_2960, List<class_3298>>> ordered =
                    new java.util.ArrayList<>(stacks.entrySet());
            // Ids are visited in key order so that, when the budget runs out, which resources are
            // kept is repeatable between scans.
            ordered.sort(java.util.Map.Entry.comparingByKey());

            for (java.util.Map.Entry<class_2960, List<class_3298>> entry : ordered) {
                // An interrupted thread stops the scan between resources and the partial result is
                // still returned; later resources are neither kept nor counted as skipped.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                class_2960 id = entry.getKey();
                class_3298 selected = null;
                try {
                    // method_14486 gives the one resource selected for this id; its pack id
                    // decides which entries of the list are marked effective.
                    selected = manager.method_14486(id).orElse(null);
                } catch (RuntimeException ignored) {
                    // Without a selected resource no entry is marked effective.
                }
                // A missing selection leaves the pack id blank, and the isBlank check below then
                // marks nothing effective for this id.
                String selectedPackId = selected == null ? "" : selected.method_14480();
                for (class_3298 resource : entry.getValue()) {
                    // Once either the count or the byte budget is reached, each remaining resource
                    // is only counted in skippedBudget and never opened.
                    if (result.size() >= effectiveLimits.maxLiveResources()
                            || retainedBytes >= effectiveLimits.maxLiveBytes()) {
                        skippedBudget++;
                        continue;
                    }
                    try (var in = resource.method_14482()) {
                        // remaining is what is left of the byte budget, and maxRead is capped by
                        // both it and the per-resource limit; e.g. budget 100 and retained 90 give
                        // remaining 10 and maxRead 10, so up to 11 bytes are read.
                        long remaining = effectiveLimits.maxLiveBytes() - retainedBytes;
                        int maxRead = (int) Math.min(MAX_LIVE_RESOURCE_BYTES, remaining);
                        if (maxRead <= 0) {
                            skippedBudget++;
                            continue;
                        }
                        // Reading one byte past maxRead shows a resource is too big without
                        // reading it fully. If remaining is at least 16 MiB, maxRead is 16,777,216
                        // and a 16,777,217-byte read counts as oversize; otherwise maxRead + 1 is
                        // at most 16 MiB, the oversize test cannot fire and the budget test
                        // decides.
                        byte[] bytes = in.readNBytes(maxRead + 1);
                        if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                            skippedOversize++;
                            continue;
                        }
                        // Continuing the example, 11 bytes read against remaining 10 is skipped
                        // for budget, while exactly 10 bytes fit and bring retainedBytes to 100,
                        // which then blocks every later resource.
                        if (bytes.length > remaining) {
                            skippedBudget++;
                            continue;
                        }
                        String sourcePackId = resource.method_14480();
                        // An entry is effective only if a selection existed and came from the same
                        // pack as this entry.
                        boolean effective = !selectedPackId.isBlank() && selectedPackId.equals(sourcePackId);
                        result.add(new PlatformLoadedResource(
                                id.method_12836(),
                                id.method_12832(),
                                sourcePackId,
                                LoadedResourceProviderResolver.resolve(id.method_12836(), sourcePackId, mods),
                                bytes,
                                effective));
                        // Only bytes actually kept count toward the budget; skipped resources add
                        // nothing, and read failures caught below are counted in neither skip
                        // total.
                        retainedBytes += bytes.length;
                    } catch (IOException | RuntimeException ignored) {
                        // Unreadable resources are skipped.
                    }
                }
            }
            // Final order is namespace, path, then source pack id, so an id's entries stay grouped
            // but appear in pack-id order.
            result.sort(Comparator.comparing(PlatformLoadedResource::namespace)
                    .thenComparing(PlatformLoadedResource::path)
                    .thenComparing(PlatformLoadedResource::sourcePackId));
            return new PlatformLoadedResourceScan(
                    result, failedRoots, skippedOversize, skippedBudget, retainedBytes);
        });
    }

    @Override
    public PlatformLoadedResource effectiveServerDataResource(String namespace, String path) {
        MinecraftServer server = currentServer;
        // A null or blank namespace or path, or no server, gives null without touching the server
        // thread.
        if (server == null || namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return null;
        }
        return callOnServerThread(server, () -> {
            try {
                // If method_60655 throws for these parts, the catch below turns it into null like
                // any other failure.
                class_2960 id = class_2960.method_60655(namespace, path);
                Optional<class_3298> selected = server.method_34864().method_14486(id);
                if (selected.isEmpty()) {
                    return null;
                }
                class_3298 resource = selected.get();
                try (var in = resource.method_14482()) {
                    // Same one-byte-over read as the scan: a resource over 16,777,216 bytes yields
                    // null rather than a truncated copy, and no overall byte budget applies here.
                    byte[] bytes = in.readNBytes(MAX_LIVE_RESOURCE_BYTES + 1);
                    if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                        return null;
                    }
                    String sourcePackId = resource.method_14480();
                    String provider = LoadedResourceProviderResolver.resolve(namespace, sourcePackId, loadedMods());
                    // Always flagged effective because it is the selected resource itself.
                    return new PlatformLoadedResource(namespace, path, sourcePackId, provider, bytes, true);
                }
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        });
    }

    @Override
    public List<PlatformLoadedResource> serverDataResourceStack(String namespace, String path) {
        MinecraftServer server = currentServer;
        if (server == null || namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            // Any read failure or rejected id abandons the whole list and returns an empty one,
            // not the entries read so far.
            try {
                class_2960 id = class_2960.method_60655(namespace, path);
                // method_14489 returns this id's list of class_3298 entries; the last position is
                // treated as the effective one.
                List<class_3298> stack = server.method_34864().method_14489(id);
                List<PlatformLoadedResource> result = new java.util.ArrayList<>();
                // Index-based so each entry's position can be compared with the last index.
                for (int i = 0; i < stack.size(); i++) {
                    class_3298 resource = stack.get(i);
                    try (var in = resource.method_14482()) {
                        byte[] bytes = in.readNBytes(MAX_LIVE_RESOURCE_BYTES + 1);
                        // An oversize entry is dropped but indexes still refer to the original
                        // list, so if the last entry is oversize no returned entry is effective.
                        if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                            continue;
                        }
                        String sourcePackId = resource.method_14480();
                        // loadedMods is listed again for each entry.
                        String provider = LoadedResourceProviderResolver.resolve(namespace, sourcePackId, loadedMods());
                        result.add(new PlatformLoadedResource(
                                namespace, path, sourcePackId, provider, bytes, i == stack.size() - 1));
                    }
                }
                return List.copyOf(result);
            } catch (IOException | RuntimeException ignored) {
                return List.of();
            }
        });
    }

    @Override
    public List<PlatformWorldgenEntry> worldgenRegistryEntries() {
        MinecraftServer server = currentServer;
        // No server means an empty list.
        if (server == null) return List.of();
        return callOnServerThread(server, () -> {
            List<PlatformWorldgenEntry> result = new java.util.ArrayList<>();
            server.method_30611().method_40311().forEach(entry -> {
                class_2960 registryId = entry.comp_350().method_29177();
                String registryPath = registryId.method_12832();
                // Keeps registries whose path starts with worldgen/ or is exactly dimension or
                // dimension_type; e.g. path worldgen/biome passes and path item does not, whatever
                // the registry namespace.
                if (!(registryPath.startsWith("worldgen/") || registryPath.equals("dimension")
                        || registryPath.equals("dimension_type"))) {
                    return;
                }
                // Each object id yields an entry typed by the registry path alone, with the
                // object's namespace recorded separately.
                entry.comp_351().method_10235().stream()
                        .sorted(Comparator.comparing(class_2960::toString))
                        .forEach(objectId -> result.add(new PlatformWorldgenEntry(
                                registryPath, objectId.toString(), objectId.method_12836())));
            });
            result.sort(Comparator.comparing(PlatformWorldgenEntry::registryType)
                    .thenComparing(PlatformWorldgenEntry::objectId));
            return List.copyOf(result);
        });
    }

    /**
     * Runs the action on the server thread and waits for its result.
     */
    private static <T> T callOnServerThread(MinecraftServer server, Supplier<T> action) {
        // When method_18854 is true the action runs directly on the calling thread instead of
        // being queued; otherwise the caller blocks in join until the server thread has run it.
        if (server.method_18854()) {
            return action.get();
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        // Any Throwable, errors included, goes to the future so the waiting caller is released
        // instead of blocking forever.
        server.execute(() -> {
            try {
                future.complete(action.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        // join rethrows a failure from the action wrapped in CompletionException, so callers see
        // an unchecked exception.
        return future.join();
    }

    @Override
    public Path currentWorldDirectory() {
        MinecraftServer server = currentServer;
        if (server == null) {
            return null;
        }
        // Reads, on the server thread, the path the server returns for class_5218.field_24188,
        // made absolute and normalized; null when no server runs.
        return callOnServerThread(server, () -> server.method_27050(class_5218.field_24188)
                .toAbsolutePath().normalize());
    }

    @Override
    public boolean liveServerDataReloadAvailable() {
        // Only checks that a server is published; registration problems surface later as
        // UNAVAILABLE from requestServerDataReload.
        return currentServer != null;
    }

    @Override
    public ServerDataReloadRequest requestServerDataReload() {
        // Completion-less, so while a reload runs this request is queued rather than refused.
        return requestServerDataReload(null);
    }

    @Override
    public ServerDataReloadRequest requestServerDataReload(Consumer<Boolean> completion) {
        MinecraftServer server = currentServer;
        // With no server the completion is told false at once and nothing is scheduled.
        if (server == null) {
            if (completion != null) {
                completion.accept(false);
            }
            return ServerDataReloadRequest.UNAVAILABLE;
        }
        // Registration is rechecked, and retried if it failed before, ahead of any reload state
        // change; on failure the completion gets false.
        if (!ensureGeneratedDataPackRegistered(server)) {
            if (completion != null) {
                completion.accept(false);
            }
            return ServerDataReloadRequest.UNAVAILABLE;
        }
        synchronized (RELOAD_LOCK) {
            // State left by a different server is stale and is reset before this request is
            // judged; its callbacks are discarded.
            if (reloadActive && reloadServer != server) {
                reloadActive = false;
                reloadQueued = false;
                reloadServer = null;
                activeReloadCallbacks = new java.util.ArrayList<>();
                queuedReloadCallbacks = new java.util.ArrayList<>();
            }
            // A reload is already running for this server. Requests with a completion are refused,
            // while completion-less ones set the queued flag and share one rerun; e.g. three such
            // requests during a reload still give one follow-up.
            if (reloadActive) {
                if (completion != null) {
                    return ServerDataReloadRequest.UNAVAILABLE;
                }
                reloadQueued = true;
                return ServerDataReloadRequest.QUEUED;
            }
            // Claiming the reload under the lock makes a concurrent request see it active; the
            // completion will be told the outcome by finishTrackedReload.
            reloadActive = true;
            reloadServer = server;
            if (completion != null) {
                activeReloadCallbacks.add(completion);
            }
        }
        // The reload starts on the server thread; STARTED only means it was accepted, not that it
        // succeeded.
        server.execute(() -> startTrackedReload(server));
        return ServerDataReloadRequest.STARTED;
    }

    @Override
    public boolean serverDataReloadInProgress() {
        MinecraftServer server = currentServer;
        synchronized (RELOAD_LOCK) {
            // Also true when ServerReloadLifecycle.isActive reports the current server active, not
            // only for reloads this class tracks.
            return reloadActive || com.melvavo.runtime.ServerReloadLifecycle.isActive(server);
        }
    }

    @Override
    public boolean serverDataReloadQueued() {
        synchronized (RELOAD_LOCK) {
            // Read under the lock because reloadQueued is not volatile.
            return reloadQueued;
        }
    }

    /**
     * Runs on the server thread, either from the task requestServerDataReload queues or directly
     * from finishTrackedReload for a queued rerun.
     */
    private static void startTrackedReload(MinecraftServer server) {
        // The server stopped or changed after the request, so all reload state is dropped and any
        // callbacks left in the lists are discarded without being called.
        if (currentServer != server) {
            clearReloadState();
            return;
        }
        // This failure still goes through finishTrackedReload, so callbacks get false and a queued
        // rerun may still be attempted.
        if (!ensureGeneratedDataPackRegistered(server)) {
            MelvaVoLog.LOGGER.error("MelvaVo Fabric server-data reload aborted because generated datapack registration is unavailable");
            finishTrackedReload(server, new IllegalStateException("Generated MelvaVo datapack is unavailable"));
            return;
        }
        // Copies the list method_29210 returns, the same list registration checks for the
        // generated pack id, and hands it to method_29439.
        List<String> selectedPacks = List.copyOf(server.method_3836().method_29210());
        try {
            // whenComplete may fire on another thread, so finishing is posted back onto the server
            // thread with execute; a failure arrives as a non-null throwable.
            server.method_29439(selectedPacks).whenComplete((ignored, throwable) -> server.execute(() -> {
                finishTrackedReload(server, throwable);
            }));
        } catch (RuntimeException exception) {
            // A synchronous throw while starting is handled like an asynchronous failure.
            MelvaVoLog.LOGGER.error("Failed to start MelvaVo Fabric server-data reload", exception);
            finishTrackedReload(server, exception);
        }
    }

    /**
     * Ends the current reload: hands the outcome to its callbacks and either starts the queued
     * rerun or marks reloading finished.
     */
    private static void finishTrackedReload(MinecraftServer server, Throwable throwable) {
        if (throwable != null) {
            MelvaVoLog.LOGGER.error("MelvaVo Fabric server-data reload failed", throwable);
        }
        List<Consumer<Boolean>> callbacks;
        boolean runQueuedReload;
        boolean success;
        synchronized (RELOAD_LOCK) {
            // Callbacks are taken out under the lock and invoked only after it is released.
            callbacks = List.copyOf(activeReloadCallbacks);
            activeReloadCallbacks = new java.util.ArrayList<>();
            // A rerun happens only if one was queued and the same server is still current;
            // otherwise the queued callbacks are dropped and reloading stops.
            runQueuedReload = reloadQueued && currentServer == server;
            reloadQueued = false;
            if (runQueuedReload) {
                // The queued callbacks become the active ones for the rerun, and reloadActive
                // stays true so no new request can start a parallel reload in between.
                activeReloadCallbacks = queuedReloadCallbacks;
                queuedReloadCallbacks = new java.util.ArrayList<>();
            } else {
                queuedReloadCallbacks = new java.util.ArrayList<>();
                reloadActive = false;
                reloadServer = null;
            }
            // success describes this reload only; a rerun reports its own outcome to its own
            // callbacks.
            success = throwable == null;
        }
        // A throwing callback is logged and does not stop the others.
        for (Consumer<Boolean> callback : callbacks) {
            try {
                callback.accept(success);
            } catch (RuntimeException callbackFailure) {
                MelvaVoLog.LOGGER.error("MelvaVo reload completion callback failed", callbackFailure);
            }
        }
        if (runQueuedReload) {
            // Called directly because this already runs on the server thread; the rerun copies the
            // selected pack list afresh.
            startTrackedReload(server);
        }
    }

    /**
     * Resets every reload field without calling any callback.
     */
    private static void clearReloadState() {
        synchronized (RELOAD_LOCK) {
            reloadActive = false;
            reloadQueued = false;
            reloadServer = null;
            activeReloadCallbacks = new java.util.ArrayList<>();
            queuedReloadCallbacks = new java.util.ArrayList<>();
        }
    }

    /**
     * Adds the generated-fix pack as a source of the server's pack repository
     * and selects it. Returns false when the pack could not be listed or
     * selected, so registration is retried on the next call.
     */
    private static boolean ensureGeneratedDataPackRegistered(MinecraftServer server) {
        // The map's monitor serializes registration, so two threads never change the source set or
        // the selection at once.
        synchronized (GENERATED_PACK_REGISTERED) {
            // A stored true returns at once; every failure below removes the flag, so the next
            // call repeats all steps.
            if (Boolean.TRUE.equals(GENERATED_PACK_REGISTERED.get(server))) {
                return true;
            }
            try {
                Path generatedRoot = generatedRoot();
                // The active pack directory under the generated root has its skeleton ensured
                // before the pack is listed.
                Path packRoot = com.melvavo.fixes.GeneratedPackLayout.activeDataPack(generatedRoot);
                new GeneratedPatchWriter().ensureDataPackSkeleton(packRoot);
                class_3283 repository = server.method_3836();
                // computeIfAbsent keeps one source per server; each time it is asked for packs it
                // builds the pack melvavo/generated_data from the packRoot captured when it was
                // first created, and passes it on only when method_45275 returns non-null.
                class_3285 generatedSource = GENERATED_PACK_SOURCE.computeIfAbsent(server, ignored -> consumer -> {
                    class_3288 pack = class_3288.method_45275(
                            new class_9224(
                                    "melvavo/generated_data", net.minecraft.class_2561.method_43470("MelvaVo Generated Data"),
                                    class_5352.field_25348, Optional.empty()),
                            new class_3259.class_8619(packRoot),
                            class_3264.field_14190,
                            new class_9225(true, class_3288.class_3289.field_14280, false));
                    if (pack != null) {
                        consumer.accept(pack);
                    }
                });
                // Casting through Object lets the accessor interface be applied to the repository
                // object.
                com.melvavo.mixin.fabric.PackRepositoryAccessor accessor =
                        (com.melvavo.mixin.fabric.PackRepositoryAccessor) (Object) repository;
                // The sources are copied into a LinkedHashSet, the generated source added and the
                // set written back; the reused instance keeps repeated attempts from adding it
                // twice.
                Set<class_3285> sources = new java.util.LinkedHashSet<>(accessor.melvavo$getSources());
                sources.add(generatedSource);
                accessor.melvavo$setSources(sources);
                // After method_14445, the id list from method_29206 is checked for the generated
                // pack; a missing id means the pack was not accepted.
                repository.method_14445();
                if (!repository.method_29206().contains("melvavo/generated_data")) {
                    MelvaVoLog.LOGGER.error("MelvaVo generated datapack metadata was rejected on Fabric; registration will be retried later");
                    GENERATED_PACK_REGISTERED.remove(server);
                    GENERATED_PACK_ROOT.remove(server);
                    return false;
                }
                // method_49427 is asked to select the pack, and method_29210 is read back to
                // confirm it was.
                repository.method_49427("melvavo/generated_data");
                if (!repository.method_29210().contains("melvavo/generated_data")) {
                    MelvaVoLog.LOGGER.error("MelvaVo generated datapack could not be selected on Fabric; registration will be retried later");
                    GENERATED_PACK_REGISTERED.remove(server);
                    GENERATED_PACK_ROOT.remove(server);
                    return false;
                }
                // Only after both checks pass are the flag and absolute root stored.
                GENERATED_PACK_REGISTERED.put(server, true);
                GENERATED_PACK_ROOT.put(server, packRoot.toAbsolutePath().normalize());
                return true;
            } catch (Exception exception) {
                // Any exception, such as a failed skeleton write, clears the flag and root so the
                // next call retries; the cached source is kept.
                GENERATED_PACK_REGISTERED.remove(server);
                GENERATED_PACK_ROOT.remove(server);
                MelvaVoLog.LOGGER.error("Failed to expose MelvaVo generated datapack on Fabric", exception);
                return false;
            }
        }
    }

    private static Path registeredGeneratedDataRoot(MinecraftServer server) {
        synchronized (GENERATED_PACK_REGISTERED) {
            // Null when registration has not succeeded for this server.
            return GENERATED_PACK_ROOT.get(server);
        }
    }

    private static boolean hasGeneratedDataPayload(Path packRoot) {
        // True only if data is a directory holding at least one regular file at any depth; e.g.
        // data/x/y.json counts, empty subdirectories do not.
        if (packRoot == null) return false;
        Path data = packRoot.resolve("data");
        if (!Files.isDirectory(data)) return false;
        // The walk stream is closed by try-with-resources; an IOException is logged and treated as
        // no payload.
        try (java.util.stream.Stream<Path> stream = Files.walk(data)) {
            return stream.anyMatch(Files::isRegularFile);
        } catch (IOException exception) {
            MelvaVoLog.LOGGER.warn("Could not inspect MelvaVo generated datapack before startup activation", exception);
            return false;
        }
    }

    @Override
    public Path registeredGeneratedDataRoot() {
        MinecraftServer server = currentServer;
        // Null with no server or before registration succeeds for it.
        return server == null ? null : registeredGeneratedDataRoot(server);
    }

    @Override
    public byte[] readModResource(String modId, String entryName, long maxBytes) throws IOException {
        // A missing container, a missing entry or a path that is not a regular file each raise
        // IOException naming the mod or entry.
        ModContainer container = FabricLoader.getInstance().getModContainer(modId)
                .orElseThrow(() -> new IOException("Fabric mod container is unavailable: " + modId));
        Path file = container.findPath(entryName)
                .orElseThrow(() -> new IOException("Resource is missing from Fabric mod container: " + entryName));
        if (!Files.isRegularFile(file)) {
            throw new IOException("Resource is not a regular file in Fabric mod container: " + entryName);
        }
        try (var in = Files.newInputStream(file)) {
            // Reads at most maxBytes + 1 bytes, capped at Integer.MAX_VALUE; e.g. maxBytes 1024
            // reads up to 1025, and getting 1025 throws while exactly 1024 is returned.
            int limit = Math.toIntExact(Math.min(Integer.MAX_VALUE, maxBytes + 1));
            byte[] bytes = in.readNBytes(limit);
            if (bytes.length > maxBytes) {
                throw new IOException("Mod resource exceeds size limit: " + entryName);
            }
            return bytes;
        }
    }

    private static Path generatedRoot() {
        // Default used when the config value cannot be read.
        String configured = "melvavo/generated";
        try {
            configured = MelvaVoConfig.GENERATED_FIX_DIRECTORY.get();
        } catch (RuntimeException ignored) {
            // Falls back to the default directory.
        }
        Path game = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        Path root = game.resolve(configured).toAbsolutePath().normalize();
        // A configured path that resolves outside the game directory, such as an absolute path
        // elsewhere or ../outside, is replaced by melvavo/generated under the game directory.
        if (!root.startsWith(game)) {
            return game.resolve("melvavo/generated").toAbsolutePath().normalize();
        }
        return root;
    }

    private static PlatformRecipe toPlatformRecipe(
            MinecraftServer server,
            class_8786<?> holder,
            List<PlatformMod> mods
    ) {
        class_1860<?> recipe = holder.comp_1933();
        List<PlatformRecipeIngredient> inputs = new java.util.ArrayList<>();
        class_2371<class_1856> ingredients = recipe.method_8117();
        // One PlatformRecipeIngredient per ingredient slot, keeping its index.
        for (int index = 0; index < ingredients.size(); index++) {
            class_1856 ingredient = ingredients.get(index);
            java.util.Set<String> acceptedItems = new java.util.LinkedHashSet<>();
            boolean explicitEmpty = false;
            boolean unresolved = false;
            boolean inspectionFailed = false;
            try {
                // method_8103 and method_8105 are inspected separately; a throw from either sets
                // inspectionFailed but keeps whatever was gathered.
                explicitEmpty = ingredient.method_8103();
            } catch (RuntimeException ignored) {
                inspectionFailed = true;
            }
            try {
                for (class_1799 stack : ingredient.method_8105()) {
                    // Each stack's item is mapped back to its id through class_7923.field_41178; a
                    // null id is skipped and duplicates collapse in the set.
                    class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
                    if (itemId != null) {
                        acceptedItems.add(itemId.toString());
                    }
                }
            } catch (RuntimeException ignored) {
                inspectionFailed = true;
            }
            // e.g. method_8103 false, no throw and no item ids gives unresolved true; any
            // inspection failure or explicit emptiness leaves it false.
            if (!explicitEmpty && !inspectionFailed && acceptedItems.isEmpty()) {
                unresolved = true;
            }
            // Accepted items are sorted so the order does not depend on the order stacks were
            // listed.
            inputs.add(new PlatformRecipeIngredient(
                    index,
                    acceptedItems.stream().sorted().toList(),
                    explicitEmpty,
                    unresolved,
                    inspectionFailed));
        }

        String outputItemId = "";
        int outputCount = 0;
        try {
            // The output is computed with server.method_30611(); an empty stack, a null item id or
            // a throw leaves outputItemId blank and outputCount 0.
            class_1799 result = recipe.method_8110(server.method_30611());
            if (!result.method_7960()) {
                class_2960 itemId = class_7923.field_41178.method_10221(result.method_7909());
                if (itemId != null) {
                    outputItemId = itemId.toString();
                    outputCount = result.method_7947();
                }
            }
        } catch (RuntimeException ignored) {
            // An output that cannot be computed is left empty.
        }

        // Type and serializer ids may be null; idOrUnknown reports those as unknown.
        class_2960 recipeTypeId = class_7923.field_41188.method_10221(recipe.method_17716());
        class_2960 serializerId = class_7923.field_41189.method_10221(recipe.method_8119());
        int shapeWidth = 0;
        int shapeHeight = 0;
        // Width and height are only filled for class_1869 recipes and stay 0 otherwise.
        if (recipe instanceof class_1869 shapedRecipe) {
            shapeWidth = shapedRecipe.method_8150();
            shapeHeight = shapedRecipe.method_8158();
        }
        // dynamicOutput is set for class_8062 recipes and for the serializer id
        // minecraft:smithing_trim.
        boolean dynamicOutput = recipe instanceof class_8062
                || "minecraft:smithing_trim".equals(idOrUnknown(serializerId));

        return new PlatformRecipe(
                holder.comp_1932().toString(),
                idOrUnknown(recipeTypeId),
                idOrUnknown(serializerId),
                recipeProvider(server, holder.comp_1932(), mods),
                inputs,
                outputItemId,
                outputCount,
                recipe.method_8118(),
                recipe.method_31584(),
                dynamicOutput,
                shapeWidth,
                shapeHeight,
                List.of());
    }

    private static String recipeProvider(
            MinecraftServer server,
            class_2960 recipeId,
            List<PlatformMod> mods
    ) {
        try {
            // Looks up the recipe's file under recipe/ in the same namespace; e.g. recipe
            // foo:bar/baz maps to foo:recipe/bar/baz.json.
            class_2960 resourceId = class_2960.method_60655(
                    recipeId.method_12836(),
                    "recipe/" + recipeId.method_12832() + ".json");
            // The selected resource's pack id decides the provider through
            // LoadedResourceProviderResolver.
            class_3298 resource = server.method_34864().method_14486(resourceId).orElse(null);
            if (resource != null) {
                return LoadedResourceProviderResolver.resolve(
                        recipeId.method_12836(), resource.method_14480(), mods);
            }
        } catch (RuntimeException ignored) {
            // Falls back to the recipe namespace.
        }
        // No resource, or any failure, falls back to the recipe's namespace.
        return recipeId.method_12836();
    }

    private static String idOrUnknown(class_2960 id) {
        return id == null ? "unknown" : id.toString();
    }

    private static <T> void appendRegistry(
            List<PlatformRegistryEntry> target,
            String registryId,
            class_2378<T> registry
    ) {
        // Adds one entry per object id in string order, recording the id's namespace alongside.
        registry.method_10235().stream()
                .sorted(Comparator.comparing(class_2960::toString))
                .forEach(id -> target.add(new PlatformRegistryEntry(registryId, id.toString(), id.method_12836())));
    }

    private static <T> void appendTags(
            List<PlatformTag> target,
            String registryId,
            class_2378<T> registry
    ) {
        // method_40272 yields pairs of tag key and member set; comp_327 on the key gives the tag
        // id.
        registry.method_40272().forEach(pair -> {
            class_2960 tagId = pair.getFirst().comp_327();
            // Members are mapped back to ids through the registry, nulls dropped, then sorted so
            // membership order is stable.
            List<String> members = pair.getSecond().method_40239()
                    .map(holder -> registry.method_10221(holder.comp_349()))
                    .filter(Objects::nonNull)
                    .map(class_2960::toString)
                    .sorted()
                    .toList();
            target.add(new PlatformTag(registryId, tagId.toString(), tagId.method_12836(), members));
        });
    }

    private static PlatformMod toPlatformMod(ModContainer mod, Map<String, ModContainer> byId) {
        ModMetadata metadata = mod.getMetadata();
        Path sourcePath = sourcePath(mod, byId);
        // A missing source path or file name gives unknown for the name and an empty string for
        // the full path.
        String sourceFileName = sourcePath == null || sourcePath.getFileName() == null
                ? "unknown"
                : sourcePath.getFileName().toString();
        String sourceFilePath = sourcePath == null
                ? ""
                : sourcePath.toAbsolutePath().normalize().toString();

        // Each declared dependency is checked against the containers loaded right now.
        List<PlatformDependency> dependencies = metadata.getDependencies().stream()
                .map(dependency -> {
                    ModContainer target = FabricLoader.getInstance()
                            .getModContainer(dependency.getModId())
                            .orElse(null);
                    boolean loaded = target != null;
                    // versionSatisfied can only be true for a loaded dependency; a missing mod
                    // gives loaded false and versionSatisfied false.
                    boolean versionSatisfied = loaded && dependency.matches(target.getMetadata().getVersion());
                    // Kinds map to REQUIRED, OPTIONAL for both RECOMMENDS and SUGGESTS,
                    // INCOMPATIBLE and DISCOURAGED, with no default branch.
                    String kind = switch (dependency.getKind()) {
                        case DEPENDS -> "REQUIRED";
                        case RECOMMENDS, SUGGESTS -> "OPTIONAL";
                        case BREAKS -> "INCOMPATIBLE";
                        case CONFLICTS -> "DISCOURAGED";
                    };
                    // Requirement strings are sorted and joined with ||, or * when there are none;
                    // e.g. >=1.0 and <2.0 become <2.0 || >=1.0 because < sorts before >.
                    String versionRange = dependency.getVersionRequirements().stream()
                            .map(Object::toString)
                            .sorted()
                            .reduce((left, right) -> left + " || " + right)
                            .orElse("*");
                    // The NONE, BOTH and true arguments are the same for every Fabric dependency.
                    return new PlatformDependency(
                            dependency.getModId(),
                            versionRange,
                            kind,
                            "NONE",
                            "BOTH",
                            true,
                            loaded,
                            versionSatisfied);
                })
                .toList();

        // Author names are sorted and joined with a comma and space; no authors gives an empty
        // string.
        String authors = metadata.getAuthors().stream()
                .map(Person::getName)
                .sorted()
                .reduce((left, right) -> left + ", " + right)
                .orElse("");

        return new PlatformMod(
                metadata.getId(),
                metadata.getName(),
                metadata.getVersion().getFriendlyString(),
                metadata.getDescription(),
                authors,
                sourceFileName,
                sourceFilePath,
                dependencies);
    }

    /**
     * A PATH origin with paths gives its first path, a NESTED origin defers to its parent, and any
     * other origin or a runtime failure gives null.
     */
    private static Path sourcePath(ModContainer mod, Map<String, ModContainer> byId) {
        try {
            ModOrigin origin = mod.getOrigin();
            if (origin.getKind() == ModOrigin.Kind.PATH && !origin.getPaths().isEmpty()) {
                return origin.getPaths().getFirst();
            }
            if (origin.getKind() != ModOrigin.Kind.NESTED) {
                return null;
            }
            // The parent is looked up in the full id map; a missing parent, or one equal to the
            // mod itself, ends with null.
            ModContainer parent = byId.get(origin.getParentModId());
            if (parent == null || parent == mod) {
                return null;
            }
            return sourcePath(parent, byId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
