package com.melvavo.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loader-specific view of the running game. The defaults describe an adapter with no server-data,
 * world or reload support.
 */
public interface PlatformAdapter {
	String minecraftVersion();

	String loaderName();

	String loaderVersion();

	String javaVersion();

	Path gameDirectory();

	List<PlatformMod> loadedMods();

	List<PlatformRegistryEntry> registryEntries();

	List<PlatformRecipe> recipes();

	List<PlatformTag> tags();

	default List<String> scanCoverageWarnings() {
		return List.of();
	}

	default List<PlatformLoadedResource> loadedServerDataResources() {
		return List.of();
	}

	default PlatformLoadedResourceScan loadedServerDataScan() {
		return loadedServerDataScan(ResourceScanLimits.defaults());
	}

	/**
	 * The default ignores limits and reports no failed roots and no skipped resources.
	 */
	default PlatformLoadedResourceScan loadedServerDataScan(ResourceScanLimits limits) {
		return new PlatformLoadedResourceScan(loadedServerDataResources(), Set.of(), 0);
	}

	/** Scan with root hints; the default ignores the hints. */
	default PlatformLoadedResourceScan loadedServerDataScan(
			ResourceScanLimits limits, Set<String> rootHints) {
		return loadedServerDataScan(limits);
	}

	/** Directory of the currently open world, or null when none is known. */
	default Path currentWorldDirectory() {
		return null;
	}

	/**
	 * Identity for the current world: its path relative to the game directory, or a hash of its path when
	 * it lies elsewhere; empty when no world directory is known.
	 */
	default String currentWorldIdentity() {
		Path world = currentWorldDirectory();
		if (world == null) return "";
		try {
			Path game = gameDirectory().toAbsolutePath().normalize();
			Path normalized = world.toAbsolutePath().normalize();
			if (normalized.startsWith(game)) {
				return game.relativize(normalized).toString().replace('\\', '/');
			}
			// The identity holds only while the absolute path string stays the same, so a moved
			// world gets a new one.
			return "external-world-" + Integer.toUnsignedString(normalized.toString().hashCode(), 16);
		} catch (RuntimeException ignored) {
			// fall through to a hash of the raw path below
		}
		// Reached only when resolving the paths throws; it hashes the path exactly as given.
		return "world-" + Integer.toUnsignedString(world.toString().hashCode(), 16);
	}

	/** Returns the effective resource for one concrete server-data path, or null when unknown. */
	default PlatformLoadedResource effectiveServerDataResource(String namespace, String path) {
		return null;
	}

	/** Returns every loaded resource for one concrete server-data path. */
	default List<PlatformLoadedResource> serverDataResourceStack(String namespace, String path) {
		// Filters the whole resource list on every call. Namespace and path compare exactly,
		// including null.
		return loadedServerDataResources().stream()
				.filter(resource -> Objects.equals(namespace, resource.namespace()))
				.filter(resource -> Objects.equals(path, resource.path()))
				.toList();
	}

	default List<PlatformWorldgenEntry> worldgenRegistryEntries() {
		return List.of();
	}

	/**
	 * Reads one entry from the first loaded mod with exactly this id, whether it is a directory or
	 * a zip. Throws IOException when the mod, its path or the entry is absent, or when the entry
	 * exceeds maxBytes.
	 */
	default byte[] readModResource(String modId, String entryName, long maxBytes) throws IOException {
		PlatformMod mod = loadedMods().stream()
				.filter(candidate -> candidate.modId().equals(modId))
				.findFirst()
				.orElseThrow(() -> new IOException("Mod container is unavailable: " + modId));
		if (mod.sourceFilePath() == null || mod.sourceFilePath().isBlank()) {
			throw new IOException("Mod source path is unavailable: " + modId);
		}
		Path source = Path.of(mod.sourceFilePath()).toAbsolutePath().normalize();
		if (Files.isDirectory(source)) {
			Path resource = source.resolve(entryName).normalize();
			// Rejects entry names that leave the mod directory after normalising, such as "../x".
			if (!resource.startsWith(source) || !Files.isRegularFile(resource)) {
				throw new IOException("Resource is missing from mod directory: " + entryName);
			}
			try (InputStream stream = Files.newInputStream(resource)) {
				// Reading one byte beyond maxBytes reveals oversize, so maxBytes 1024 reads at
				// most 1025 bytes. The Integer.MAX_VALUE cap keeps toIntExact from throwing for
				// large limits.
				byte[] bytes = stream.readNBytes(Math.toIntExact(Math.min(Integer.MAX_VALUE, maxBytes + 1)));
				if (bytes.length > maxBytes) throw new IOException("Mod resource exceeds size limit: " + entryName);
				return bytes;
			}
		}
		try (ZipFile zip = new ZipFile(source.toFile())) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null || entry.isDirectory()) {
				throw new IOException("Resource is missing from mod JAR: " + entryName);
			}
			try (InputStream stream = zip.getInputStream(entry)) {
				byte[] bytes = stream.readNBytes(Math.toIntExact(Math.min(Integer.MAX_VALUE, maxBytes + 1)));
				if (bytes.length > maxBytes) throw new IOException("Mod resource exceeds size limit: " + entryName);
				return bytes;
			}
		}
	}

	/** Directory registered as the generated data root, or null when there is none. */
	default Path registeredGeneratedDataRoot() {
		return null;
	}

	/** True when a live server-data reload can be requested. */
	default boolean liveServerDataReloadAvailable() {
		return false;
	}

	/** Requests a server-data reload; the default reports it as unavailable. */
	default ServerDataReloadRequest requestServerDataReload() {
		return ServerDataReloadRequest.UNAVAILABLE;
	}

	default ServerDataReloadRequest requestServerDataReload(Consumer<Boolean> resultConsumer) {
		ServerDataReloadRequest status = requestServerDataReload();
		// The consumer hears false only for UNAVAILABLE; for any other status this default never
		// calls it.
		if (status == ServerDataReloadRequest.UNAVAILABLE && resultConsumer != null) {
			resultConsumer.accept(false);
		}
		return status;
	}

	/** True while a server-data reload is running. */
	default boolean serverDataReloadInProgress() {
		return false;
	}

	/** True while a server-data reload is waiting to run. */
	default boolean serverDataReloadQueued() {
		return false;
	}
}
