/*
 * Resolves a runtime class name to one lowercase mod id by finding which mod sources contain the
 * matching ".class" entry. The three factories build different sources. fromClassOwners gives a
 * fixed name-to-id map. fromPlatformMods gives jar or directory paths that are inspected directly.
 * fromPlatform gives per-mod-id resource reads through the platform adapter. resolveClassOwner
 * checks the fixed map first, then a synchronized, access-ordered cache capped at 4,096 entries,
 * and only then scans the sources. It answers only when exactly one mod matches, and it caches
 * empty answers as well, so a repeated miss is not rescanned.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.platform.PlatformAdapter;
import com.melvavo.platform.PlatformMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

/**
 * Resolves a runtime class name to the mod that owns its bytecode.
 *
 * <p>This resolver inspects mod containers by exact class entry only.
 */
public final class RuntimeCodeOwnershipResolver {
  /**
   * Once the cache holds this many entries, the least recently used one is evicted before each new
   * insert, so the size never exceeds this bound.
   */
  private static final int MAX_CACHE_ENTRIES = 4_096;

  private final List<SourceGroup> sources;
  /**
   * The access-order flag makes each get move its entry to the end, so the iterator's first entry
   * is always the least recently used one. The map is not thread-safe, so every access
   * synchronizes on it.
   */
  private final LinkedHashMap<String, Optional<String>> cache = new LinkedHashMap<>(256, 0.75f, true);
  private final Map<String, String> fixedOwners;
  private final PlatformAdapter platform;

  private RuntimeCodeOwnershipResolver(
    List<SourceGroup> sources,
    Map<String, String> fixedOwners,
    PlatformAdapter platform
  ) {
    // Null inputs become empty immutable collections, so later code never null-checks these
    // fields.
    this.sources = sources == null ? List.of() : List.copyOf(sources);
    this.fixedOwners = fixedOwners == null ? Map.of() : Map.copyOf(fixedOwners);
    this.platform = platform;
  }

  /** A resolver that never finds an owner. */
  public static RuntimeCodeOwnershipResolver empty() {
    return new RuntimeCodeOwnershipResolver(List.of(), Map.of(), null);
  }

  /** Builds a resolver from the source files of the given mods. */
  public static RuntimeCodeOwnershipResolver fromPlatformMods(List<PlatformMod> mods) {
    if (mods == null || mods.isEmpty()) {
      return empty();
    }

    Map<String, LinkedHashSet<String>> idsByPath = new LinkedHashMap<>();
    for (PlatformMod mod : mods) {
      if (mod == null || mod.modId() == null || mod.modId().isBlank()
        || mod.sourceFilePath() == null || mod.sourceFilePath().isBlank()) {
        continue;
      }
      try {
        Path path = Path.of(mod.sourceFilePath()).toAbsolutePath().normalize();
        // Mods loaded from the same file are grouped under one normalized absolute path, with
        // lowercased ids kept in first-seen order. For example, two mods shipped in one jar
        // produce a single group with both ids.
        idsByPath.computeIfAbsent(path.toString(), ignored -> new LinkedHashSet<>()).add(mod.modId().toLowerCase(Locale.ROOT));
      } catch (RuntimeException ignored) {
        // Malformed paths must not break analysis.
      }
    }

    List<SourceGroup> groups = new ArrayList<>();
    idsByPath.forEach((path, ids) -> groups.add(new SourceGroup(Path.of(path), List.copyOf(ids))));
    return new RuntimeCodeOwnershipResolver(groups, Map.of(), null);
  }

  /**
   * Builds a resolver over the mods loaded in the current runtime.
   *
   * <p>Class lookups go through the platform's mod resources.
   */
  public static RuntimeCodeOwnershipResolver fromPlatform(PlatformAdapter platform) {
    if (platform == null) {
      return empty();
    }
    List<PlatformMod> mods = platform.loadedMods();
    if (mods == null || mods.isEmpty()) {
      return empty();
    }

    Map<String, LinkedHashSet<String>> idsByPath = new LinkedHashMap<>();
    for (PlatformMod mod : mods) {
      if (mod == null || mod.modId() == null || mod.modId().isBlank()) {
        continue;
      }
      // A mod with no source path gets the synthetic key "mod:<id>", so it still forms its own
      // group. Its lookups then go through the platform by mod id, not by file.
      String key = mod.sourceFilePath() == null || mod.sourceFilePath().isBlank()
        ? "mod:" + mod.modId().toLowerCase(Locale.ROOT)
        : mod.sourceFilePath();
      idsByPath.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(mod.modId().toLowerCase(Locale.ROOT));
    }
    List<SourceGroup> groups = new ArrayList<>();
    idsByPath.forEach((path, ids) -> {
      // The path stays null for synthetic keys and for paths that fail to parse. In platform mode,
      // resolveUncached never reads the path.
      Path resolved = null;
      try {
        if (!path.startsWith("mod:")) {
          resolved = Path.of(path).toAbsolutePath().normalize();
        }
      } catch (RuntimeException ignored) {
        resolved = null;
      }
      groups.add(new SourceGroup(resolved, List.copyOf(ids)));
    });
    return new RuntimeCodeOwnershipResolver(groups, Map.of(), platform);
  }

  /** Builds a resolver from already known class ownership. */
  public static RuntimeCodeOwnershipResolver fromClassOwners(Map<String, String> owners) {
    Map<String, String> normalized = new LinkedHashMap<>();
    if (owners != null) {
      owners.forEach((className, modId) -> {
        String cls = normalizeClassName(className);
        if (!cls.isBlank() && modId != null && !modId.isBlank()) {
          normalized.put(cls, modId.toLowerCase(Locale.ROOT));
        }
      });
    }
    return new RuntimeCodeOwnershipResolver(List.of(), normalized, null);
  }

  public Optional<String> resolveClassOwner(String className) {
    String normalized = normalizeClassName(className);
    if (normalized.isBlank()) {
      return Optional.empty();
    }
    String fixed = fixedOwners.get(normalized);
    if (fixed != null) {
      return Optional.of(fixed);
    }
    // The lock is released before resolveUncached, so slow jar or resource I/O does not block
    // other callers.
    synchronized (cache) {
      Optional<String> cached = cache.get(normalized);
      if (cached != null) {
        return cached;
      }
    }
    Optional<String> resolved = resolveUncached(normalized);
    synchronized (cache) {
      // Another thread may have resolved the same name while this one was scanning. The first
      // stored result wins, so every caller sees the same answer.
      Optional<String> raced = cache.get(normalized);
      if (raced != null) {
        return raced;
      }
      // Removes the least recently used entry to make room. For example, at 4,096 entries one is
      // dropped, and the size returns to 4,096 after the put.
      if (cache.size() >= MAX_CACHE_ENTRIES) {
        var iterator = cache.entrySet().iterator();
        if (iterator.hasNext()) {
          iterator.next();
          iterator.remove();
        }
      }
      cache.put(normalized, resolved);
      return resolved;
    }
  }

  int cachedEntryCount() {
    synchronized (cache) {
      return cache.size();
    }
  }

  private Optional<String> resolveUncached(String className) {
    // Converts the dotted name to a zip entry path, for example "com.example.Foo" becomes
    // "com/example/Foo.class".
    String entryName = className.replace('.', '/') + ".class";
    LinkedHashSet<String> owners = new LinkedHashSet<>();
    for (SourceGroup source : sources) {
      // In platform mode each mod id in a group is tested on its own, so the shared-source
      // disambiguation below is never used here.
      if (platform != null) {
        for (String modId : source.modIds()) {
          if (containsClass(platform, modId, entryName)) {
            owners.add(modId);
          }
        }
        continue;
      }
      if (source.path() == null || !containsClass(source.path(), entryName)) {
        continue;
      }
      String owner = disambiguateSharedSource(className, source.modIds());
      if (owner != null) {
        owners.add(owner);
      }
    }
    // No match, or more than one distinct owner, yields empty rather than a guess.
    return owners.size() == 1 ? Optional.of(owners.iterator().next()) : Optional.empty();
  }

  private static boolean containsClass(PlatformAdapter platform, String modId, String entryName) {
    try {
      // The resource counts as present if the read of up to 16 MiB succeeds. Any I/O or runtime
      // failure counts as absent.
      platform.readModResource(modId, entryName, 16L * 1024L * 1024L);
      return true;
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  private static boolean containsClass(Path source, String entryName) {
    try {
      // Directory sources are checked by file lookup, and regular files are opened as zip
      // archives. Anything else, such as a missing path, reports no class.
      if (Files.isDirectory(source)) {
        return Files.isRegularFile(source.resolve(entryName));
      }
      if (!Files.isRegularFile(source)) {
        return false;
      }
      try (ZipFile zip = new ZipFile(source.toFile())) {
        return zip.getEntry(entryName) != null;
      }
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  private static String disambiguateSharedSource(String className, List<String> modIds) {
    if (modIds == null || modIds.isEmpty()) {
      return null;
    }
    if (modIds.size() == 1) {
      return modIds.get(0);
    }
    // Case and non-alphanumeric characters are dropped from both sides before matching. For
    // example, with ids "my_mod" and "other", class "com.mymod.Foo" becomes "commymodfoo", which
    // contains "mymod" only, so "my_mod" is chosen. Zero or several matches return null.
    String normalizedClass = className.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    List<String> matches = modIds.stream()
      .filter(id -> normalizedClass.contains(id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")))
      .toList();
    return matches.size() == 1 ? matches.get(0) : null;
  }

  private static String normalizeClassName(String value) {
    if (value == null) {
      return "";
    }
    String normalized = value.trim();
    // Trailing commas and closing brackets or parentheses, as left over from stack or list text,
    // are stripped repeatedly. For example, "com/a/B)]," becomes "com.a.B".
    while (normalized.endsWith(",") || normalized.endsWith("]") || normalized.endsWith(")")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized.replace('/', '.');
  }

  private record SourceGroup(Path path, List<String> modIds) {
    private SourceGroup {
      // Null becomes an empty list, and a given list is copied into an immutable one.
      modIds = modIds == null ? List.of() : List.copyOf(modIds);
    }
  }
}
