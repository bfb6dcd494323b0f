/*
 * Classifies a loaded mod as NATIVE, FABRIC_VIA_CONNECTOR or UNVERIFIED by inspecting the file it
 * came from. present checks once whether either connector id is loaded, and forLoadedMods stores
 * that answer with the game directory in a Session. Session.resolve gets each source's
 * fabric.mod.json id and the presence of mods.toml or neoforge.mods.toml through inspect, caching
 * the result per normalized path. Jars renamed with a _mapped_ suffix are traced back to their
 * original file in the mods folder. Unreadable, oversized or malformed files give empty evidence
 * rather than an exception.
 */
package com.melvavo.platform;

import com.melvavo.model.mod.ModOrigin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ConnectorModOriginResolver {
	private static final String FABRIC_METADATA = "fabric.mod.json";
	/**
	 * Upper bound on a fabric.mod.json read. inspect enforces it on the known size, and parseModId
	 * enforces it again while reading.
	 */
	private static final int MAX_FABRIC_METADATA_BYTES = 64 * 1024;

	private ConnectorModOriginResolver() {
	}

	/**
	 * A null set counts as absent, and either connector id is enough.
	 */
	public static boolean present(Set<String> loadedModIds) {
		return loadedModIds != null
				&& (loadedModIds.contains("connector") || loadedModIds.contains("connectormod"));
	}

	public static Session forLoadedMods(Set<String> loadedModIds, Path gameDirectory) {
		return new Session(present(loadedModIds), gameDirectory);
	}

	/**
	 * Holds one evidence cache so each source path is inspected at most once per session. The
	 * cache is a plain HashMap, so one Session should be used from one thread.
	 */
	public static final class Session {
		private final boolean connectorPresent;
		private final Path gameDirectory;
		private final Map<Path, JarEvidence> evidenceCache = new HashMap<>();

		private Session(boolean connectorPresent, Path gameDirectory) {
			this.connectorPresent = connectorPresent;
			this.gameDirectory = gameDirectory;
		}

		/**
		 * Checks run in order. Without a connector, every mod is NATIVE. A blank id or path cannot
		 * be verified, and the connector itself is NATIVE. Example: a jar whose fabric.mod.json id
		 * is foo and that also has META-INF/mods.toml resolves to NATIVE for foo. The same jar
		 * named foo_mapped_srg_1.0.jar resolves to FABRIC_VIA_CONNECTOR.
		 */
		public ModOrigin resolve(String modId, String sourceFilePath) {
			if (!connectorPresent) return ModOrigin.NATIVE;
			if (modId == null || modId.isBlank()) return ModOrigin.UNVERIFIED;
			if (modId.equals("connector") || modId.equals("connectormod")) return ModOrigin.NATIVE;
			if (sourceFilePath == null || sourceFilePath.isBlank()) return ModOrigin.UNVERIFIED;

			Path source;
			try {
				// A malformed path string throws InvalidPathException, a RuntimeException, and
				// this is reported as UNVERIFIED instead of propagating.
				source = Path.of(sourceFilePath).toAbsolutePath().normalize();
			} catch (RuntimeException ignored) {
				return ModOrigin.UNVERIFIED;
			}

			// The absolute normalized path is the cache key, so different spellings of one file
			// share one inspection.
			JarEvidence evidence = evidenceCache.computeIfAbsent(source, ConnectorModOriginResolver::inspect);
			boolean connectorMapped = mappedName(source);

			// The jar's own fabric.mod.json names this mod: native only if it also has native metadata
			// and is not a Connector-mapped jar.
			if (evidence.fabricId().equals(modId)) {
				return evidence.nativeMetadata() && !connectorMapped
						? ModOrigin.NATIVE
						: ModOrigin.FABRIC_VIA_CONNECTOR;
			}

			// A mapped jar without the id is checked against its original jar in the mods folder.
			if (connectorMapped) {
				// Example: for a source .../foo_mapped_moj_1.2.jar, the candidate is
				// gameDirectory/mods/foo.jar. It counts only if that file exists and its own
				// fabric id equals modId.
				Path original = originalModJar(source, gameDirectory);
				if (original != null && evidenceCache.computeIfAbsent(original,
						ConnectorModOriginResolver::inspect).fabricId().equals(modId)) {
					return ModOrigin.FABRIC_VIA_CONNECTOR;
				}
				return ModOrigin.UNVERIFIED;
			}

			// An unmapped source whose fabric id is absent or different is NATIVE only if it
			// carries mods.toml or neoforge.mods.toml.
			return evidence.nativeMetadata() ? ModOrigin.NATIVE : ModOrigin.UNVERIFIED;
		}
	}

	/**
	 * Handles both exploded directories and jar files. A path that is neither a directory nor a
	 * regular file, or any exception while reading, yields UNKNOWN, meaning an empty id and no
	 * native metadata.
	 */
	private static JarEvidence inspect(Path source) {
		try {
			if (Files.isDirectory(source)) {
				boolean nativeMetadata = Files.isRegularFile(source.resolve("META-INF/mods.toml"))
						|| Files.isRegularFile(source.resolve("META-INF/neoforge.mods.toml"));
				Path metadataPath = source.resolve(FABRIC_METADATA);
				if (!Files.isRegularFile(metadataPath) || Files.size(metadataPath) > MAX_FABRIC_METADATA_BYTES) {
					return new JarEvidence("", nativeMetadata);
				}
				try (InputStream stream = Files.newInputStream(metadataPath)) {
					return new JarEvidence(parseModId(stream), nativeMetadata);
				}
			}
			if (!Files.isRegularFile(source)) return JarEvidence.UNKNOWN;
			try (ZipFile zip = new ZipFile(source.toFile())) {
				boolean nativeMetadata = zip.getEntry("META-INF/mods.toml") != null
						|| zip.getEntry("META-INF/neoforge.mods.toml") != null;
				ZipEntry metadata = zip.getEntry(FABRIC_METADATA);
				// getSize returns -1 when the zip does not record the size, which passes this
				// check. In that case the bounded read in parseModId enforces the cap.
				if (metadata == null || metadata.isDirectory() || metadata.getSize() > MAX_FABRIC_METADATA_BYTES) {
					return new JarEvidence("", nativeMetadata);
				}
				try (InputStream stream = zip.getInputStream(metadata)) {
					return new JarEvidence(parseModId(stream), nativeMetadata);
				}
			}
		} catch (Exception ignored) {
			return JarEvidence.UNKNOWN;
		}
	}

	private static String parseModId(InputStream stream) throws IOException {
		// Reads one byte past the cap so an over-long stream can be told apart from one exactly at
		// the limit. Such input gives an empty id.
		byte[] bytes = stream.readNBytes(MAX_FABRIC_METADATA_BYTES + 1);
		if (bytes.length > MAX_FABRIC_METADATA_BYTES) return "";
		try {
			JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (!root.isJsonObject()) return "";
			JsonObject object = root.getAsJsonObject();
			JsonElement id = object.get("id");
			if (id == null || !id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) return "";
			String value = id.getAsString();
			// An id must start with a lowercase letter and have at most 128 characters drawn from
			// lowercase letters, digits, '_', '.' and '-'. Anything else, such as "Foo", becomes
			// empty, and an empty id never equals the non-blank modId that resolve requires.
			return value.matches("[a-z][a-z0-9_.-]{0,127}") ? value : "";
		} catch (RuntimeException ignored) {
			return "";
		}
	}

	private static boolean mappedName(Path source) {
		if (source.getFileName() == null) return false;
		String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
		// Lowercasing first lets any case of the suffix match. For example,
		// Foo_MAPPED_MOJ_1.20.jar counts as mapped.
		return name.matches(".+_mapped_(moj|srg|intermediary)_[a-z0-9._+\\-]+\\.jar");
	}

	private static Path originalModJar(Path mapped, Path gameDirectory) {
		if (gameDirectory == null || mapped.getFileName() == null) return null;
		String name = mapped.getFileName().toString();
		// (?i) matches the same suffixes mappedName accepts while keeping the rest of the name's
		// case. The lookahead leaves .jar in place, so Foo_mapped_srg_1.0.jar becomes Foo.jar.
		String original = name.replaceFirst(
				"(?i)_mapped_(moj|srg|intermediary)_[a-z0-9._+\\-]+(?=\\.jar$)", "");
		// No suffix was removed, so there is no original to look for.
		if (original.equals(name)) return null;
		try {
			Path mods = gameDirectory.toAbsolutePath().normalize().resolve("mods").normalize();
			Path candidate = mods.resolve(original).normalize();
			// The normalized candidate must stay inside the mods folder and be an existing regular
			// file; otherwise the result is null.
			return candidate.startsWith(mods) && Files.isRegularFile(candidate) ? candidate : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * fabricId is empty whenever no valid id was found.
	 */
	private record JarEvidence(String fabricId, boolean nativeMetadata) {
		static final JarEvidence UNKNOWN = new JarEvidence("", false);
	}
}
