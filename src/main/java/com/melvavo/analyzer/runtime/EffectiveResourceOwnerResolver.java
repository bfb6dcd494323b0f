/*
 * Maps a typed resource id, such as a recipe, shader or texture, to the one mod that provides it.
 * It expands the id into candidate file paths and looks them up in an inventory indexed by logical
 * key. It then accepts the strongest proof available: an entry flagged effective, the provider id
 * the live server reports, a content hash matching live bytes, or finally a lone provider in the
 * inventory. Conflicting proof yields an ambiguous result. Results are memoized per instance in a
 * plain HashMap that is written without synchronization.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.platform.PlatformAdapter;
import com.melvavo.platform.PlatformLoadedResource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Resolves a resource id to the mod that provides it, preferring recorded or live proof over the inventory alone. */
public final class EffectiveResourceOwnerResolver {
    /**
     * Immutable index from each resource's logicalKey to all resources sharing it. Lookups build
     * keys of the form root:namespace:path, so only resources whose logical keys use that form can
     * match.
     */
    private final Map<String, List<ResourceInfo>> byLogicalKey;
    /**
     * May be null, as empty() passes it. When null, data resources never receive live-server
     * proof.
     */
    private final PlatformAdapter platform;
    /**
     * Never evicted, so it grows by one entry for each distinct type and id pair resolved.
     */
    private final Map<String, Resolution> cache = new HashMap<>();

    /** Creates a resolver with no resource inventory and no platform. */
    public static EffectiveResourceOwnerResolver empty() {
        return new EffectiveResourceOwnerResolver(List.of(), null);
    }

    /**
     * A null resource list and null entries are skipped. Each per-key list is copied, so later
     * changes to the caller's list do not reach the index. Map.copyOf keeps no iteration order, so
     * insertion order survives only within each key's list.
     */
    public EffectiveResourceOwnerResolver(List<ResourceInfo> resources, PlatformAdapter platform) {
        this.platform = platform;
        Map<String, List<ResourceInfo>> indexed = new LinkedHashMap<>();
        if (resources != null) for (ResourceInfo resource : resources) {
            if (resource == null) continue;
            indexed.computeIfAbsent(resource.logicalKey(), ignored -> new ArrayList<>()).add(resource);
        }
        Map<String, List<ResourceInfo>> frozen = new LinkedHashMap<>();
        indexed.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
        this.byLogicalKey = Map.copyOf(frozen);
    }

    /** Results are cached per type and lower-cased id. */
    Resolution resolve(String type, String id) {
        // A null id returns none at once and is not cached.
        if (id == null) return Resolution.none();
        // The id is lower-cased only for the key, e.g. resolve("recipe", "Foo:Bar") caches under
        // "recipe|foo:bar". resolveUncached still receives the original id, so its path keeps its
        // case.
        String cacheKey = (type == null ? "" : type) + "|" + id.toLowerCase(Locale.ROOT);
        return cache.computeIfAbsent(cacheKey, ignored -> resolveUncached(type, id));
    }

    private Resolution resolveUncached(String type, String id) {
        // Client-side types (shader, blockstate, model, texture, animation) are searched under
        // "assets"; every other type is searched under "data".
        String ns = namespace(id), path = path(id);
        String root = switch (type == null ? "" : type) {
            case "shader", "blockstate", "model", "texture", "animation" -> "assets";
            default -> "data";
        };
        List<String> candidates = candidates(type, path);
        // Types with no candidate mapping produce no paths, so they resolve to none.
        if (candidates.isEmpty()) return Resolution.none();
        List<ResourceInfo> matches = new ArrayList<>();
        // For example, recipe "create:mixing/foo" looks up "data:create:recipe/mixing/foo.json"
        // and "data:create:recipes/mixing/foo.json". Matches from both spellings are combined.
        for (String candidate : candidates) matches.addAll(byLogicalKey.getOrDefault(root+":"+ns+":"+candidate, List.of()));
        // As a shader fallback, any key under assets:ns:shaders/ that ends in "/path.json" counts,
        // so shaders in deeper subfolders are still found.
        if (matches.isEmpty() && "shader".equals(type)) {
            String suffix = "/" + path + ".json";
            for (var entry : byLogicalKey.entrySet()) if (entry.getKey().startsWith("assets:" + ns + ":shaders/") && entry.getKey().endsWith(suffix)) matches.addAll(entry.getValue());
        }
        if (matches.isEmpty()) return Resolution.none();
        // Only a Boolean.TRUE effective flag counts; null is treated as not effective.
        List<ResourceInfo> effectiveMatches = matches.stream().filter(resource -> Boolean.TRUE.equals(resource.effective())).toList();
        List<String> recordedEffective = providers(effectiveMatches);
        // A single provider among effective entries wins before the platform is consulted. Several
        // such providers end the search as ambiguous.
        if (recordedEffective.size() == 1) return resolved(effectiveMatches, recordedEffective.get(0), OwnershipProof.RECORDED_EFFECTIVE);
        if (recordedEffective.size() > 1) return Resolution.ambiguous();
        List<String> providers = providers(matches);
        // Assets and resolution without a platform cannot be checked against live server data,
        // so only a unique provider in the inventory is accepted.
        if ("assets".equals(root)) return providers.size() == 1 ? resolved(matches, providers.get(0), OwnershipProof.UNIQUE_INVENTORY) : Resolution.ambiguous();
        if (platform == null) return providers.size() == 1 ? resolved(matches, providers.get(0), OwnershipProof.UNIQUE_INVENTORY) : Resolution.ambiguous();
        // Candidates are tried in order. The first one for which the platform returns a resource
        // and yields a decision ends the loop.
        for (String candidate : candidates) {
            PlatformLoadedResource effective = platform.effectiveServerDataResource(ns, candidate);
            if (effective == null) continue;
            // A provider id that is blank, prefixed "pack:", or absent from the inventory is not
            // trusted directly, so the check falls through to hashing the live contents.
            String direct = effective.providerId() == null ? "" : effective.providerId().toLowerCase(Locale.ROOT);
            if (!direct.isBlank() && !direct.startsWith("pack:") && providers.contains(direct)) {
                // Matches are narrowed to this exact path and provider. If that leaves nothing,
                // the full match list still supplies the representative entry.
                List<ResourceInfo> providerMatches = matches.stream().filter(resource -> candidate.equals(resource.path())).filter(resource -> direct.equals(normalize(resource.providerModId()))).toList();
                return resolved(providerMatches.isEmpty() ? matches : providerMatches, direct, OwnershipProof.LIVE_PACK_PROVIDER);
            }
            // HexFormat.of() produces lowercase hex, so recorded sha256 values must be lowercase
            // to compare equal. Null contents hash as an empty array.
            String hash = sha256(effective.contents());
            List<ResourceInfo> hashMatches = matches.stream().filter(resource -> candidate.equals(resource.path())).filter(resource -> hash.equals(resource.sha256())).toList();
            List<String> hashProviders = providers(hashMatches);
            if (hashProviders.size() == 1) return resolved(hashMatches, hashProviders.get(0), OwnershipProof.LIVE_CONTENT_HASH);
            // Several hash-matching providers make the result ambiguous without trying later
            // candidates. Zero moves on to the next candidate.
            if (hashProviders.size() > 1) return Resolution.ambiguous();
        }
        // With no live proof found, only a lone provider in the inventory is accepted.
        return providers.size() == 1 ? resolved(matches, providers.get(0), OwnershipProof.UNIQUE_INVENTORY) : Resolution.ambiguous();
    }

    /**
     * The representative is the provider's first matching entry, or else the first match overall,
     * and it supplies the logical key. The source file is reported only when those entries share a
     * single non-blank file name; otherwise it is "".
     */
    private static Resolution resolved(List<ResourceInfo> matches, String provider, OwnershipProof proof) {
        List<ResourceInfo> providerMatches = matches.stream().filter(resource -> normalize(provider).equals(normalize(resource.providerModId()))).toList();
        ResourceInfo representative = providerMatches.isEmpty() ? (matches.isEmpty() ? null : matches.get(0)) : providerMatches.get(0);
        String logicalKey = representative == null ? "" : representative.logicalKey();
        String sourceFile = uniqueSourceFile(providerMatches.isEmpty() ? matches : providerMatches);
        return Resolution.resolved(provider, logicalKey, sourceFile, proof);
    }

    private static List<String> providers(List<ResourceInfo> resources) {
        // Drops null and blank ids, lower-cases the rest and removes duplicates in first-seen
        // order, e.g. ["Create", "create", null] becomes ["create"].
        return resources.stream().map(ResourceInfo::providerModId).filter(provider -> provider != null && !provider.isBlank()).map(EffectiveResourceOwnerResolver::normalize).distinct().toList();
    }

    private static String uniqueSourceFile(List<ResourceInfo> resources) {
        List<String> files = resources.stream().map(ResourceInfo::sourceFileName).filter(value -> value != null && !value.isBlank()).distinct().toList();
        return files.size() == 1 ? files.get(0) : "";
    }

    /**
     * Backslashes in texture paths become slashes. For example, "block/stone" and
     * "block/stone.png" both become "textures/block/stone.png", while "textures/block/stone.png"
     * is kept as it is.
     */
    private static List<String> candidates(String type, String path) {
        return switch (type == null ? "" : type) {
            case "recipe" -> List.of("recipe/" + path+".json", "recipes/" + path+".json");
            case "advancement" -> List.of("advancement/" + path+".json", "advancements/" + path+".json");
            case "loot" -> List.of("loot_table/" + path+".json", "loot_tables/" + path+".json");
            case "global_loot_modifier" -> List.of("neoforge/loot_modifiers/" + path + ".json", "forge/loot_modifiers/" + path + ".json");
            case "shader" -> List.of("shaders/core/" + path+".json", "shaders/program/" + path+".json", "shaders/post/" + path+".json", "shaders/" + path + ".json", path + ".json");
            case "blockstate" -> List.of("blockstates/" + path + ".json");
            case "model" -> List.of("models/" + path + ".json");
            case "texture" -> { String p = path.replace('\\','/'); yield p.startsWith("textures/") && p.endsWith(".png") ? List.of(p) : p.endsWith(".png") ? List.of("textures/" + p) : List.of("textures/" + p + ".png"); }
            case "animation" -> { String p = path.replace('\\','/'); yield p.startsWith("animations/") ? List.of(p) : List.of("animations/" + p); }
            default -> List.of();
        };
    }

    /**
     * namespace falls back to "minecraft" when the id has no colon or starts with one, e.g.
     * ":foo". path returns the whole id when the colon is its last character, e.g. "foo:" stays
     * "foo:".
     */
    private static String namespace(String id) { int c = id.indexOf(':'); return c > 0 ? id.substring(0,c).toLowerCase(Locale.ROOT) : "minecraft"; }
    private static String path(String id) { int c = id.indexOf(':'); return c >= 0 && c+1 < id.length() ? id.substring(c+1) : id; }
    private static String normalize(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }

    /**
     * The checked NoSuchAlgorithmException is rethrown unchecked, so callers need no handling for
     * it.
     */
    private static String sha256(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes == null ? new byte[0] : bytes)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Only the recorded-effective and the two live-server proofs count as exact physical
     * ownership. UNIQUE_INVENTORY rests on the inventory alone.
     */
    enum OwnershipProof {
        NONE(false), AMBIGUOUS(false), UNIQUE_INVENTORY(false),
        RECORDED_EFFECTIVE(true), LIVE_PACK_PROVIDER(true), LIVE_CONTENT_HASH(true);
        private final boolean exactPhysicalOwner;
        OwnershipProof(boolean exactPhysicalOwner) { this.exactPhysicalOwner = exactPhysicalOwner; }
        boolean exactPhysicalOwner() { return exactPhysicalOwner; }
    }

    /**
     * matched is true for both ambiguous and resolved results and false only for none. provider is
     * non-null only when resolved. The compact constructor replaces null keys, file names and
     * proofs with "" and NONE.
     */
    record Resolution(String provider, boolean matched, String logicalKey, String sourceFileName, OwnershipProof proof) {
        Resolution {
            logicalKey = logicalKey == null ? "" : logicalKey;
            sourceFileName = sourceFileName == null ? "" : sourceFileName;
            proof = proof == null ? OwnershipProof.NONE : proof;
        }
        /**
         * Both a provider and an exact proof are required. An ambiguous result therefore never
         * reports an exact owner, even though matched is true.
         */
        boolean exactPhysicalOwner() { return provider != null && proof.exactPhysicalOwner(); }
        static Resolution none(){return new Resolution(null,false,"","",OwnershipProof.NONE);}static Resolution ambiguous(){return new Resolution(null,true,"","",OwnershipProof.AMBIGUOUS);}static Resolution resolved(String provider,String logicalKey,String sourceFileName,OwnershipProof proof){return new Resolution(provider,true,logicalKey,sourceFileName,proof);}
    }
}
