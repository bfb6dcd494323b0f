/*
 * Gathers facts about the running NeoForge game and its server for the platform layer: versions,
 * the mod list, registry and worldgen entries, tags, recipes and the server data resources that
 * are loaded. Live server data is always read on the server thread; calls from other threads hand
 * the work to that thread and block until it finishes. The mod inventory is cached per instance
 * and reused by the recipe and resource readers to name the provider of each item. Data reload
 * requests are tracked in static state under one lock, so at most one tracked reload runs at a
 * time and at most one more waits in the queue. onServerStopped must be called when a server stops
 * so that state is released.
 */
package com.melvavo.platform.neoforge.v1_21_1;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.fixes.GeneratedPackLayout;
import com.melvavo.platform.ConnectorModOriginResolver;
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
import com.melvavo.platform.ResourceScanLimits;
import com.melvavo.platform.ServerDataReloadRequest;
import com.melvavo.platform.ServerDataRoots;
import com.melvavo.runtime.ServerReloadLifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

public final class NeoForgePlatformAdapter implements PlatformAdapter {
    /**
     * Per-resource read cap of 16 * 1024 * 1024 = 16,777,216 bytes; any resource larger than this
     * is never returned as bytes by the readers below.
     */
    private static final int MAX_LIVE_RESOURCE_BYTES = 16 * 1024 * 1024;
    /**
     * Guards every static reload field below; they are shared by all instances because reloads
     * belong to the server, not to one adapter object.
     */
    private static final Object RELOAD_LOCK = new Object();
    private static boolean reloadActive;
    private static boolean reloadQueued;
    /**
     * The server whose reload is being tracked; a request against a different server treats the
     * recorded state as stale.
     */
    private static MinecraftServer reloadServer;
    /**
     * Callbacks told the outcome of the reload that is running now; finishTrackedReload swaps in a
     * new list rather than clearing this one, so a list already copied for notification is never
     * changed.
     */
    private static List<Consumer<Boolean>> activeReloadCallbacks = new ArrayList<>();
    private static List<Consumer<Boolean>> queuedReloadCallbacks = new ArrayList<>();
    /**
     * Volatile so the unlocked first check in loadedMods sees a list fully built by another
     * thread.
     */
    private volatile List<PlatformMod> loadedModInventory;

    @Override
    public String minecraftVersion() {
        return SharedConstants.getCurrentVersion().getName();
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }

    @Override
    public String loaderVersion() {
        // Reports "unknown" when no mod container with id "neoforge" is present.
        return ModList.get()
                .getModContainerById("neoforge")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public String javaVersion() {
        return System.getProperty("java.version", "unknown");
    }

    @Override
    public Path gameDirectory() {
        // Taken from the process working directory, so it depends on where the game was started,
        // not on any loader setting.
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    @Override
    public Path registeredGeneratedDataRoot() {
        String configured = "melvavo/generated";
        // Reading the config can throw, for example before the config is loaded; the default
        // relative directory is kept in that case.
        try {
            configured = MelvaVoConfig.GENERATED_FIX_DIRECTORY.get();
        } catch (RuntimeException ignored) {
            // Fall back to the default directory when the config value is unavailable.
        }
        Path game = gameDirectory();
        Path root = game.resolve(configured).toAbsolutePath().normalize();
        // Keeps the generated pack inside the game directory: a value such as "../elsewhere" or an
        // absolute path outside it normalizes to a path that fails startsWith, and the default is
        // used.
        if (!root.startsWith(game)) {
            root = game.resolve("melvavo/generated").toAbsolutePath().normalize();
        }
        return GeneratedPackLayout.activeDataPack(root);
    }

    @Override
    public List<PlatformMod> loadedMods() {
        List<IModInfo> mods = ModList.get().getMods();
        List<PlatformMod> cached = loadedModInventory;
        // The cache is only checked against the current mod count, so a list of the same size is
        // reused without rebuilding.
        if (cached != null && cached.size() == mods.size()) {
            return cached;
        }
        // Second check under the lock so two threads that miss the cache at once build the
        // inventory only once.
        synchronized (this) {
            cached = loadedModInventory;
            if (cached != null && cached.size() == mods.size()) {
                return cached;
            }
            Map<String, IModInfo> byId = new HashMap<>();
            for (IModInfo mod : mods) {
                // If two entries share a mod id, the later one in the loader's list wins in this
                // lookup map.
                byId.put(mod.getModId(), mod);
            }
            ConnectorModOriginResolver.Session origins = ConnectorModOriginResolver.forLoadedMods(byId.keySet(), gameDirectory());
            // Sorted by mod id ignoring case, so "Alpha" and "alpha" sort together regardless of
            // letter case.
            List<PlatformMod> result = mods.stream()
                    .map(modInfo -> toPlatformMod(modInfo, byId, origins))
                    .sorted(Comparator.comparing(PlatformMod::modId, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // An empty result is not cached, so a call made before any mods are listed is retried
            // next time.
            if (!result.isEmpty()) {
                loadedModInventory = result;
            }
            return result;
        }
    }

    @Override
    public List<PlatformRegistryEntry> registryEntries() {
        List<PlatformRegistryEntry> entries = new ArrayList<>();
        // Registries are visited in order of their id string, and each registry's keys are
        // appended in order by appendRegistry.
        BuiltInRegistries.REGISTRY.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().location().toString()))
                .forEach(entry -> appendRegistry(entries, entry.getKey().location().toString(), entry.getValue()));
        // A final sort by registry id and then object id gives one order that does not depend on
        // how entries were gathered.
        entries.sort(Comparator.comparing(PlatformRegistryEntry::registryId).thenComparing(PlatformRegistryEntry::objectId));
        return List.copyOf(entries);
    }

    @Override
    public List<PlatformRecipe> recipes() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there are no loaded recipes to read, so an empty list is returned
        // instead of waiting.
        if (server == null) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            List<PlatformRecipe> recipes = new ArrayList<>();
            // The mod inventory is read once here and shared by every recipe so provider lookups
            // do not rebuild it per recipe.
            List<PlatformMod> mods = loadedMods();
            for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
                recipes.add(toPlatformRecipe(server, holder, mods));
            }
            recipes.sort(Comparator.comparing(PlatformRecipe::recipeId));
            return List.copyOf(recipes);
        });
    }

    @Override
    public List<PlatformTag> tags() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            List<PlatformTag> tags = new ArrayList<>();
            // Uses the server's full registry access, so tags of data-driven registries are
            // included, not only built-in ones.
            server.registryAccess().registries().forEach(entry -> appendTags(tags, entry.key().location().toString(), entry.value()));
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
        return loadedServerDataScan(ResourceScanLimits.defaults());
    }

    @Override
    public PlatformLoadedResourceScan loadedServerDataScan(ResourceScanLimits limits) {
        return loadedServerDataScan(limits, Set.of());
    }

    /**
     * Lists every resource under the chosen roots with each pack's copy, stopping when the count
     * or byte budget is used up and counting what it skips.
     */
    @Override
    public PlatformLoadedResourceScan loadedServerDataScan(ResourceScanLimits limits, Set<String> rootHints) {
        // A null limits argument is treated the same as the defaults.
        ResourceScanLimits effectiveLimits = limits == null ? ResourceScanLimits.defaults() : limits;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return PlatformLoadedResourceScan.empty();
        }
        return callOnServerThread(server, () -> {
            List<PlatformMod> mods = loadedMods();
            ResourceManager manager = server.getResourceManager();
            List<PlatformLoadedResource> result = new ArrayList<>();
            Set<String> failedRoots = new LinkedHashSet<>();
            int skippedOversize = 0;
            int skippedBudget = 0;
            long retainedBytes = 0L;
            Map<ResourceLocation, List<Resource>> stacks = new LinkedHashMap<>();
            // Caller hints are sanitized first; "neoforge" is always added so that root is scanned
            // even with no hints.
            Set<String> scanRoots = new LinkedHashSet<>(ServerDataRoots.sanitize(rootHints));
            scanRoots.add("neoforge");
            // Roots are scanned in sorted order, so when two roots return the same location the
            // later root's stack replaces the earlier one in the map.
            List<String> orderedRoots = scanRoots.stream()
                    .sorted()
                    .toList();
            for (String root : orderedRoots) {
                try {
                    stacks.putAll(manager.listResourceStacks(root, candidate -> true));
                } catch (RuntimeException ignored) {
                    failedRoots.add(root);
                }
            }
            List<Map.Entry<ResourceLocation, List<Resource>>> ordered = new ArrayList<>(stacks.entrySet());
            // Sorting by location makes the budget cut-off fall at the same place on every run
            // with the same data.
            ordered.sort(Map.Entry.comparingByKey());
            for (Map.Entry<ResourceLocation, List<Resource>> entry : ordered) {
                // On interruption the loop stops and the resources gathered so far are still
                // returned with their counts.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                ResourceLocation id = entry.getKey();
                Resource selected = null;
                try {
                    // The manager's single resolved resource for this id marks which pack's copy
                    // is the one in effect; if lookup fails, no copy in the stack is marked
                    // effective.
                    selected = manager.getResource(id).orElse(null);
                } catch (RuntimeException ignored) {
                    // Keep the stack usable if the live manager cannot resolve the current winner.
                }
                String selectedPackId = selected == null ? "" : selected.sourcePackId();
                for (Resource resource : entry.getValue()) {
                    // Once the count or byte budget is reached, every remaining resource is
                    // counted as skipped for budget instead of ending the loop, so skippedBudget
                    // covers all of them.
                    if (result.size() >= effectiveLimits.maxLiveResources()
                            || retainedBytes >= effectiveLimits.maxLiveBytes()) {
                        skippedBudget++;
                        continue;
                    }
                    try (InputStream in = resource.open()) {
                        long remaining = effectiveLimits.maxLiveBytes() - retainedBytes;
                        // The read limit is the smaller of the per-resource cap and the remaining
                        // budget; the cast is safe because the result never exceeds the int cap.
                        int maxRead = (int) Math.min(MAX_LIVE_RESOURCE_BYTES, remaining);
                        if (maxRead <= 0) {
                            skippedBudget++;
                            continue;
                        }
                        // Reading one byte past the limit shows whether the resource is larger
                        // than allowed without reading it whole. With 16 MiB of budget left, a 20
                        // MiB file yields cap + 1 bytes and is counted as oversize; with 10 bytes
                        // left, an 11-byte file reads 11 bytes, passes the cap check and is
                        // counted against the budget.
                        byte[] bytes = in.readNBytes(maxRead + 1);
                        if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                            skippedOversize++;
                            continue;
                        }
                        if (bytes.length > remaining) {
                            skippedBudget++;
                            continue;
                        }
                        String sourcePackId = resource.sourcePackId();
                        // A blank selected pack id, which includes a failed lookup, never matches,
                        // so no copy of that id is marked effective.
                        boolean effective = !selectedPackId.isBlank() && selectedPackId.equals(sourcePackId);
                        result.add(new PlatformLoadedResource(
                                id.getNamespace(),
                                id.getPath(),
                                sourcePackId,
                                inferLoadedResourceProvider(id.getNamespace(), sourcePackId, mods),
                                bytes,
                                effective
                        ));
                        // Only bytes actually kept count toward the budget; skipped and unreadable
                        // resources add nothing.
                        retainedBytes += bytes.length;
                    } catch (IOException | RuntimeException ignored) {
                        // Unreadable resources are skipped.
                    }
                }
            }
            // Final order is namespace, path, then source pack id, so the copies of one resource
            // sit next to each other.
            result.sort(Comparator.comparing(PlatformLoadedResource::namespace)
                    .thenComparing(PlatformLoadedResource::path)
                    .thenComparing(PlatformLoadedResource::sourcePackId));
            return new PlatformLoadedResourceScan(
                    result,
                    failedRoots,
                    skippedOversize,
                    skippedBudget,
                    retainedBytes);
        });
    }

    @Override
    public PlatformLoadedResource effectiveServerDataResource(String namespace, String path) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return null;
        }
        return callOnServerThread(server, () -> {
            try {
                // An id with invalid characters throws here and is reported as null by the catch
                // below.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
                Optional<Resource> selected = server.getResourceManager().getResource(id);
                if (selected.isEmpty()) {
                    return null;
                }
                Resource resource = selected.get();
                try (InputStream in = resource.open()) {
                    byte[] bytes = in.readNBytes(MAX_LIVE_RESOURCE_BYTES + 1);
                    if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                        return null;
                    }
                    String sourcePackId = resource.sourcePackId();
                    String provider = inferLoadedResourceProvider(namespace, sourcePackId, loadedMods());
                    return new PlatformLoadedResource(namespace, path, sourcePackId, provider, bytes, true);
                }
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        });
    }

    @Override
    public List<PlatformLoadedResource> serverDataResourceStack(String namespace, String path) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            try {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
                List<Resource> stack = server.getResourceManager().getResourceStack(id);
                List<PlatformLoadedResource> result = new ArrayList<>();
                for (int i = 0; i < stack.size(); i++) {
                    Resource resource = stack.get(i);
                    // A read failure on any copy leaves this loop through the outer catch, so the
                    // whole stack comes back empty rather than partly filled.
                    try (InputStream in = resource.open()) {
                        byte[] bytes = in.readNBytes(MAX_LIVE_RESOURCE_BYTES + 1);
                        if (bytes.length > MAX_LIVE_RESOURCE_BYTES) {
                            continue;
                        }
                        String sourcePackId = resource.sourcePackId();
                        String provider = inferLoadedResourceProvider(namespace, sourcePackId, loadedMods());
                        // The last element of the stack is marked effective; if that copy is over
                        // the cap it is skipped and no element of the result is marked effective.
                        result.add(new PlatformLoadedResource(namespace, path, sourcePackId, provider, bytes, i == stack.size() - 1));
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
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        return callOnServerThread(server, () -> {
            List<PlatformWorldgenEntry> result = new ArrayList<>();
            server.registryAccess().registries().forEach(entry -> {
                ResourceLocation registryId = entry.key().location();
                String registryPath = registryId.getPath();
                // Keeps only registries whose path starts with "worldgen/" plus "dimension" and
                // "dimension_type"; the stored registry type is that path without its namespace.
                if (!registryPath.startsWith("worldgen/")
                        && !registryPath.equals("dimension")
                        && !registryPath.equals("dimension_type")) {
                    return;
                }
                entry.value().keySet().stream()
                        .sorted(Comparator.comparing(ResourceLocation::toString))
                        .forEach(objectId -> result.add(new PlatformWorldgenEntry(
                                registryPath,
                                objectId.toString(),
                                objectId.getNamespace()
                        )));
            });
            result.sort(Comparator.comparing(PlatformWorldgenEntry::registryType).thenComparing(PlatformWorldgenEntry::objectId));
            return List.copyOf(result);
        });
    }

    private static String inferLoadedResourceProvider(String namespace, String sourcePackId, List<PlatformMod> mods) {
        return LoadedResourceProviderResolver.resolve(namespace, sourcePackId, mods);
    }

    private static <T> T callOnServerThread(MinecraftServer server, Supplier<T> action) {
        // Runs inline when already on the server thread, since queuing and then joining from that
        // thread would wait on itself.
        if (server.isSameThread()) {
            return action.get();
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                // Any failure is passed to the future, so join rethrows it to the caller wrapped
                // in a CompletionException instead of losing it on the server thread.
                future.complete(action.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        // The calling thread blocks here until the server thread runs the task.
        return future.join();
    }

    @Override
    public Path currentWorldDirectory() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        return callOnServerThread(server, () -> server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
    }

    @Override
    public boolean liveServerDataReloadAvailable() {
        // Only checks that a server is running; a reload already in progress does not make this
        // false.
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    @Override
    public ServerDataReloadRequest requestServerDataReload() {
        return requestServerDataReload(null);
    }

    @Override
    public ServerDataReloadRequest requestServerDataReload(Consumer<Boolean> completion) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server the callback is told false at once, so a caller waiting on it is not
        // left hanging.
        if (server == null) {
            if (completion != null) {
                completion.accept(false);
            }
            return ServerDataReloadRequest.UNAVAILABLE;
        }
        synchronized (RELOAD_LOCK) {
            // Tracked state left by a different server is reset so this server can start its own
            // reload.
            if (reloadActive && reloadServer != server) {
                reloadActive = false;
                reloadQueued = false;
                reloadServer = null;
                activeReloadCallbacks = new ArrayList<>();
                queuedReloadCallbacks = new ArrayList<>();
            }
            // While a reload runs, a request with a callback is refused, but one without a
            // callback sets the queued flag; any number of such requests merge into one extra
            // reload.
            if (reloadActive) {
                if (completion != null) {
                    return ServerDataReloadRequest.UNAVAILABLE;
                }
                reloadQueued = true;
                return ServerDataReloadRequest.QUEUED;
            }
            reloadActive = true;
            reloadServer = server;
            if (completion != null) {
                activeReloadCallbacks.add(completion);
            }
        }
        // The lock is released before scheduling, and the reload itself always starts on the
        // server thread.
        server.execute(() -> startTrackedReload(server));
        return ServerDataReloadRequest.STARTED;
    }

    @Override
    public boolean serverDataReloadInProgress() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        synchronized (RELOAD_LOCK) {
            // Also true when a reload is active per ServerReloadLifecycle, which covers reloads
            // not started through this adapter.
            return reloadActive || ServerReloadLifecycle.isActive(server);
        }
    }

    @Override
    public boolean serverDataReloadQueued() {
        synchronized (RELOAD_LOCK) {
            return reloadQueued;
        }
    }

    private static void startTrackedReload(MinecraftServer server) {
        // The server changed or stopped between scheduling and running, so the tracked state is
        // dropped instead of reloading a server that is no longer current.
        if (ServerLifecycleHooks.getCurrentServer() != server) {
            clearReloadState();
            return;
        }
        // A copy of the selected pack ids is taken so the reload uses the selection as it stood
        // when it started.
        List<String> selectedPacks = List.copyOf(server.getPackRepository().getSelectedIds());
        try {
            // The completion stage can finish off the server thread, so finishing is scheduled
            // back onto it; this keeps every finishTrackedReload call on the server thread.
            server.reloadResources(selectedPacks).whenComplete((ignored, throwable) -> server.execute(() -> finishTrackedReload(server, throwable)));
        } catch (RuntimeException exception) {
            MelvaVoLog.LOGGER.error("Failed to start MelvaVo server-data reload", exception);
            // When the reload cannot even start, it is finished right away with the failure so
            // callbacks still hear false and the active flag is released.
            finishTrackedReload(server, exception);
        }
    }

    private static void finishTrackedReload(MinecraftServer server, Throwable throwable) {
        if (throwable != null) {
            MelvaVoLog.LOGGER.error("MelvaVo server-data reload failed", throwable);
        }
        boolean runQueuedReload;
        boolean completed;
        List<Consumer<Boolean>> callbacks;
        synchronized (RELOAD_LOCK) {
            // Callbacks are taken out under the lock but invoked after it is released, so a
            // callback that asks for another reload does not block on the lock.
            callbacks = List.copyOf(activeReloadCallbacks);
            activeReloadCallbacks = new ArrayList<>();
            // A queued reload only runs if the same server is still current; otherwise the queue
            // is dropped and the tracker goes idle.
            runQueuedReload = reloadQueued && ServerLifecycleHooks.getCurrentServer() == server;
            reloadQueued = false;
            // When a queued reload follows, reloadActive and reloadServer stay set, so no other
            // request can slip in between the two reloads.
            if (runQueuedReload) {
                activeReloadCallbacks = queuedReloadCallbacks;
                queuedReloadCallbacks = new ArrayList<>();
            } else {
                queuedReloadCallbacks = new ArrayList<>();
                reloadActive = false;
                reloadServer = null;
            }
            // Success means no throwable reached this method; the callbacks receive this one
            // boolean.
            completed = throwable == null;
        }
        // Each callback runs in its own try so one failing callback does not keep the rest from
        // being told.
        for (Consumer<Boolean> callback : callbacks) {
            try {
                callback.accept(completed);
            } catch (RuntimeException callbackFailure) {
                MelvaVoLog.LOGGER.error("MelvaVo reload completion callback failed", callbackFailure);
            }
        }
        if (runQueuedReload) {
            MelvaVoLog.LOGGER.info("Running one queued MelvaVo server-data reload after the previous reload completed");
            // The follow-up reload starts directly, since this method already runs on the server
            // thread.
            startTrackedReload(server);
        }
    }

    /**
     * Must be called when a server stops: clears that server's lifecycle record and tells every
     * pending callback, active or queued, that its reload did not complete.
     */
    public static void onServerStopped(MinecraftServer server) {
        ServerReloadLifecycle.clear(server);
        List<Consumer<Boolean>> failedCallbacks = List.of();
        synchronized (RELOAD_LOCK) {
            // State that belongs to a different, still tracked server is left alone.
            if (reloadServer == null || reloadServer == server) {
                List<Consumer<Boolean>> all = new ArrayList<>(activeReloadCallbacks);
                all.addAll(queuedReloadCallbacks);
                failedCallbacks = List.copyOf(all);
                reloadActive = false;
                reloadQueued = false;
                reloadServer = null;
                activeReloadCallbacks = new ArrayList<>();
                queuedReloadCallbacks = new ArrayList<>();
            }
        }
        for (Consumer<Boolean> callback : failedCallbacks) {
            try {
                callback.accept(false);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void clearReloadState() {
        synchronized (RELOAD_LOCK) {
            reloadActive = false;
            reloadQueued = false;
            reloadServer = null;
            activeReloadCallbacks = new ArrayList<>();
            queuedReloadCallbacks = new ArrayList<>();
        }
    }

    /**
     * Turns one loaded recipe into a platform record, capturing each ingredient slot, the fixed
     * output, shape size and provider while tolerating parts that cannot be inspected.
     */
    private static PlatformRecipe toPlatformRecipe(MinecraftServer server, RecipeHolder<?> holder, List<PlatformMod> mods) {
        Recipe<?> recipe = holder.value();
        List<PlatformRecipeIngredient> inputs = new ArrayList<>();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        for (int index = 0; index < ingredients.size(); index++) {
            Ingredient ingredient = ingredients.get(index);
            Set<String> acceptedItems = new LinkedHashSet<>();
            boolean explicitEmpty = false;
            boolean unresolved = false;
            boolean inspectionFailed = false;
            try {
                // explicitEmpty marks a slot deliberately left empty; unresolved marks a slot that
                // should hold items but currently matches none, for example a tag with no members.
                explicitEmpty = ingredient.isEmpty();
                unresolved = !explicitEmpty && ingredient.hasNoItems();
            } catch (RuntimeException ignored) {
                inspectionFailed = true;
            }
            try {
                // Inspection is split into two tries so a failure in the emptiness checks does not
                // stop the item listing, and either failure sets inspectionFailed.
                for (ItemStack stack : ingredient.getItems()) {
                    ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    if (itemId != null) {
                        acceptedItems.add(itemId.toString());
                    }
                }
            } catch (RuntimeException ignored) {
                inspectionFailed = true;
            }
            // A slot that is not explicitly empty, was inspected without error and still lists no
            // items counts as unresolved even if hasNoItems said otherwise.
            if (!explicitEmpty && !inspectionFailed && acceptedItems.isEmpty()) {
                unresolved = true;
            }
            // Item ids are deduplicated by the set and then sorted, so stacks of the same item
            // listed twice appear once.
            List<String> sortedItems = acceptedItems.stream().sorted().toList();
            inputs.add(new PlatformRecipeIngredient(index, sortedItems, explicitEmpty, unresolved, inspectionFailed));
        }

        String outputItemId = "";
        int outputCount = 0;
        try {
            // An empty result stack, an unknown item or a failure leaves the output as "" with
            // count 0.
            ItemStack result = recipe.getResultItem(server.registryAccess());
            if (!result.isEmpty()) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(result.getItem());
                if (itemId != null) {
                    outputItemId = itemId.toString();
                    outputCount = result.getCount();
                }
            }
        } catch (RuntimeException ignored) {
            // Leave the output empty when it cannot be resolved.
        }

        ResourceLocation recipeTypeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        ResourceLocation serializerId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        int shapeWidth = 0;
        int shapeHeight = 0;
        // Shape dimensions are only known for shaped recipes; all others report 0 by 0.
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            shapeWidth = shapedRecipe.getWidth();
            shapeHeight = shapedRecipe.getHeight();
        }
        // Smithing trim output depends on the inputs at use time, so such recipes are flagged as
        // having a dynamic output, whether matched by class or by serializer id.
        boolean dynamicOutput = recipe instanceof SmithingTrimRecipe
                || "minecraft:smithing_trim".equals(idOrUnknown(serializerId));
        return new PlatformRecipe(
                holder.id().toString(),
                idOrUnknown(recipeTypeId),
                idOrUnknown(serializerId),
                recipeProvider(server, holder.id(), mods),
                inputs,
                outputItemId,
                outputCount,
                recipe.isSpecial(),
                recipe.isIncomplete(),
                dynamicOutput,
                shapeWidth,
                shapeHeight,
                List.of()
        );
    }

    /**
     * Finds the pack that supplied a recipe by looking up its JSON file: recipe id
     * minecraft:oak_planks is looked up as minecraft:recipe/oak_planks.json. If that file is not
     * found, or the id cannot be built, the recipe's namespace is used as the provider.
     */
    private static String recipeProvider(MinecraftServer server, ResourceLocation recipeId, List<PlatformMod> mods) {
        try {
            ResourceLocation resourceId = ResourceLocation.fromNamespaceAndPath(
                    recipeId.getNamespace(),
                    "recipe/" + recipeId.getPath() + ".json");
            Resource resource = server.getResourceManager().getResource(resourceId).orElse(null);
            if (resource != null) {
                return LoadedResourceProviderResolver.resolve(
                        recipeId.getNamespace(),
                        resource.sourcePackId(),
                        mods);
            }
        } catch (RuntimeException ignored) {
            // Fall back to the recipe namespace when no JSON resource can be resolved.
        }
        return recipeId.getNamespace();
    }

    private static String idOrUnknown(ResourceLocation id) {
        // Registry lookups can return null for unregistered objects; those are reported as
        // "unknown".
        return id == null ? "unknown" : id.toString();
    }

    private static <T> void appendRegistry(List<PlatformRegistryEntry> target, String registryId, Registry<T> registry) {
        // Keys are sorted by their full string, so namespace order comes first and then path.
        registry.keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(id -> target.add(new PlatformRegistryEntry(registryId, id.toString(), id.getNamespace())));
    }

    private static <T> void appendTags(List<PlatformTag> target, String registryId, Registry<T> registry) {
        registry.getTags().forEach(pair -> {
            ResourceLocation tagId = pair.getFirst().location();
            // Members are turned back into ids through the registry; any holder whose value has no
            // key is dropped from the tag's member list.
            List<String> members = pair.getSecond().stream()
                    .map(holder -> registry.getKey(holder.value()))
                    .filter(Objects::nonNull)
                    .map(ResourceLocation::toString)
                    .sorted()
                    .toList();
            target.add(new PlatformTag(registryId, tagId.toString(), tagId.getNamespace(), members));
        });
    }

    /**
     * Builds one platform mod record; byId supplies the other loaded mods so each dependency can
     * be checked against what is actually loaded.
     */
    private static PlatformMod toPlatformMod(
            IModInfo mod,
            Map<String, IModInfo> byId,
            ConnectorModOriginResolver.Session origins
    ) {
        String sourceFileName = "unknown";
        String sourceFilePath = "";
        // Mods with no owning file keep the name "unknown" and an empty path, and the empty path
        // is what the origin resolver then receives.
        if (mod.getOwningFile() != null && mod.getOwningFile().getFile() != null) {
            sourceFileName = mod.getOwningFile().getFile().getFileName();
            sourceFilePath = mod.getOwningFile().getFile().getFilePath()
                    .toAbsolutePath()
                    .normalize()
                    .toString();
        }

        List<PlatformDependency> dependencies = mod.getDependencies().stream()
                .map(dependency -> {
                    IModInfo target = byId.get(dependency.getModId());
                    boolean loaded = target != null;
                    // A dependency counts as satisfied only when the target mod is loaded and its
                    // version falls inside the declared range; a missing mod is neither loaded nor
                    // satisfied.
                    boolean versionSatisfied = loaded && dependency.getVersionRange().containsVersion(target.getVersion());
                    return new PlatformDependency(
                            dependency.getModId(),
                            dependency.getVersionRange().toString(),
                            dependency.getType().name(),
                            dependency.getOrdering().name(),
                            dependency.getSide().name(),
                            dependency.getSide().isCorrectSide(),
                            loaded,
                            versionSatisfied
                    );
                })
                .toList();

        // The authors entry is read raw from the mod's config and turned into a string as is; an
        // absent entry gives "".
        String authors = mod.getConfig().getConfigElement("authors").map(Object::toString).orElse("");
        return new PlatformMod(
                mod.getModId(),
                mod.getDisplayName(),
                mod.getVersion().toString(),
                mod.getDescription(),
                authors,
                sourceFileName,
                sourceFilePath,
                dependencies,
                origins.resolve(mod.getModId(), sourceFilePath)
        );
    }
}
