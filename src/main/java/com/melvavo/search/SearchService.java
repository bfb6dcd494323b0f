/*
 * Searches a loaded modpack snapshot and an optional diagnostic store for a text query, returning
 * at most a given number of results. A query is first parsed for a scope prefix such as "mod:" or
 * "#", which picks the result types to consider. Each snapshot collection is then scanned in a
 * fixed order, and every matching entry becomes a SearchResult handed to a collector. With a
 * non-empty query the collector keeps the best-scored results in a bounded heap. With an empty
 * query under a narrowed scope it instead lists entries in scan order and stops once the limit is
 * reached.
 */
package com.melvavo.search;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.GraphIds;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Stateless, so one instance can serve any number of snapshots; every call builds its own
 * collector.
 */
public final class SearchService {
    /**
     * Scopes a caller or query prefix can select, each with a display label and the set of result
     * types it admits.
     */
    public enum SearchScope {
        ALL("All"), MODS("Mods"), ITEMS("Items"), BLOCKS("Blocks"), RECIPES("Recipes"),
        TAGS("Tags"), RESOURCES("Resources"), LOOT("Loot"), WORLDGEN("Worldgen"),
        DIAGNOSTICS("Diagnostics"), REGISTRY("Registry");

        private final String label;
        SearchScope(String label) { this.label = label; }
        public String label() { return label; }
        /**
         * REGISTRY is the only scope that admits more than one type short of ALL, covering items,
         * blocks and every other registry object together.
         */
        public Set<SearchResult.Type> types() {
            return switch (this) {
                case ALL -> EnumSet.allOf(SearchResult.Type.class);
                case MODS -> EnumSet.of(SearchResult.Type.MOD);
                case ITEMS -> EnumSet.of(SearchResult.Type.ITEM);
                case BLOCKS -> EnumSet.of(SearchResult.Type.BLOCK);
                case RECIPES -> EnumSet.of(SearchResult.Type.RECIPE);
                case TAGS -> EnumSet.of(SearchResult.Type.TAG);
                case RESOURCES -> EnumSet.of(SearchResult.Type.RESOURCE);
                case LOOT -> EnumSet.of(SearchResult.Type.LOOT);
                case WORLDGEN -> EnumSet.of(SearchResult.Type.WORLDGEN);
                case DIAGNOSTICS -> EnumSet.of(SearchResult.Type.DIAGNOSTIC);
                case REGISTRY -> EnumSet.of(SearchResult.Type.ITEM, SearchResult.Type.BLOCK, SearchResult.Type.REGISTRY_OBJECT);
            };
        }
    }

    /**
     * Searches across every scope unless the query itself carries a scope prefix.
     */
    public List<SearchResult> search(ModpackSnapshot snapshot, DiagnosticStore diagnostics, String rawQuery, int limit) {
        return search(snapshot, diagnostics, rawQuery, SearchScope.ALL, limit);
    }

    /**
     * Returns results best-first when the query has text, or in scan order when browsing a
     * narrowed scope with no text.
     */
    public List<SearchResult> search(ModpackSnapshot snapshot, DiagnosticStore diagnostics, String rawQuery, SearchScope scope, int limit) {
        // A null snapshot or a limit of zero or less yields an empty list before the query is even
        // parsed.
        if (snapshot == null || limit <= 0) return List.of();
        String query = rawQuery == null ? "" : rawQuery.trim();
        SearchScope usedScope = scope == null ? SearchScope.ALL : scope;
        ParsedQuery parsed = ParsedQuery.parse(query, usedScope);
        // An empty query is only meaningful with a narrowed scope, so a bare "mod:" lists mods
        // while a blank query under ALL returns nothing.
        boolean browseAll = parsed.query().isEmpty() && parsed.scope() != SearchScope.ALL;
        if (parsed.query().isEmpty() && !browseAll) return List.of();

        Set<SearchResult.Type> allowedTypes = parsed.scope().types();
        ResultCollector collector = new ResultCollector(parsed.query(), limit, browseAll);

        // Collections are scanned as mods, registry entries, recipes, tags, resources, loot,
        // worldgen, then diagnostics; in browse mode this order decides which entries fill the
        // limit first.
        if (allowedTypes.contains(SearchResult.Type.MOD)) {
            for (ModInfo mod : snapshot.mods()) {
                if (!browseAll && !matches(parsed.query(), mod.modId(), mod.displayName(), mod.version(), mod.description(), mod.authors())) continue;
                collector.add(new SearchResult(SearchResult.Type.MOD, mod.modId(), mod.displayName(), mod.modId(), "Mod " + mod.version()));
                // Only browse mode can finish early; in ranked mode every collection is scanned so
                // a later entry can still outrank earlier ones.
                if (collector.browseComplete()) return collector.finish();
            }
        }
        if (allowedTypes.contains(SearchResult.Type.ITEM) || allowedTypes.contains(SearchResult.Type.BLOCK) || allowedTypes.contains(SearchResult.Type.REGISTRY_OBJECT)) {
            for (RegistryEntry entry : snapshot.registryEntries()) {
                if (!browseAll && !matches(parsed.query(), entry.objectId(), entry.registryId(), entry.sourceModId())) continue;
                // The type is derived after the text match because one registry collection feeds
                // three result types.
                SearchResult.Type type = switch (entry.registryId()) {
                    case "minecraft:item" -> SearchResult.Type.ITEM;
                    case "minecraft:block" -> SearchResult.Type.BLOCK;
                    default -> SearchResult.Type.REGISTRY_OBJECT;
                };
                // Drops entries whose derived type the scope excludes, so ITEMS keeps only
                // "minecraft:item" entries and BLOCKS only "minecraft:block" ones.
                if (!allowedTypes.contains(type)) continue;
                String targetId = GraphIds.registryObject(entry.registryId(), entry.objectId());
                collector.add(new SearchResult(type, targetId, entry.objectId(), entry.sourceModId(), entry.registryId()));
                if (collector.browseComplete()) return collector.finish();
            }
        }
        if (allowedTypes.contains(SearchResult.Type.RECIPE)) {
            for (RecipeInfo recipe : snapshot.recipes()) {
                if (!browseAll && !matches(parsed.query(), recipe.recipeId(), recipe.recipeTypeId(), recipe.outputItemId(), recipe.sourceModId())) continue;
                collector.add(new SearchResult(SearchResult.Type.RECIPE, GraphIds.recipe(recipe.recipeId()), recipe.recipeId(), recipe.sourceModId(), "Recipe -> " + recipe.outputItemId()));
                if (collector.browseComplete()) return collector.finish();
            }
        }
        if (allowedTypes.contains(SearchResult.Type.TAG)) {
            for (TagInfo tag : snapshot.tags()) {
                // A tag also matches when any member id contains the query, so searching an item
                // id finds the tags that include it.
                if (browseAll || matches(parsed.query(), tag.tagId(), tag.registryId(), tag.namespace()) || containsAny(tag.members(), parsed.query())) {
                    collector.add(new SearchResult(SearchResult.Type.TAG, GraphIds.tag(tag.registryId(), tag.tagId()), "#" + tag.tagId(), "", tag.registryId() + " / " + tag.members().size() + " members"));
                    if (collector.browseComplete()) return collector.finish();
                }
            }
        }
        if (allowedTypes.contains(SearchResult.Type.RESOURCE)) {
            // Computed once per search rather than per resource, since the query does not change
            // inside the loop.
            boolean hasColon = parsed.query().indexOf(':') >= 0;
            for (ResourceInfo resource : snapshot.resources()) {
                boolean hit = browseAll || matches(parsed.query(), resource.namespace(), resource.path(), resource.providerModId(), resource.packType());
                // A namespaced query may still match the full logical key
                if (!hit && hasColon) hit = containsIgnoreCase(resource.logicalKey(), parsed.query());
                if (hit) {
                    String targetId = GraphIds.resourceContribution(resource);
                    collector.add(new SearchResult(SearchResult.Type.RESOURCE, targetId, resource.path(), resource.providerModId(), resource.packType() + " / " + resource.namespace(), targetId));
                    if (collector.browseComplete()) return collector.finish();
                }
            }
        }
        if (allowedTypes.contains(SearchResult.Type.LOOT)) {
            for (LootInfo loot : snapshot.loot()) {
                if (!browseAll && !matches(parsed.query(), loot.lootTableId(), loot.category(), loot.providerModId())) continue;
                String targetId = GraphIds.loot(loot.lootTableId());
                // The loot target id is suffixed with the provider mod so the same table supplied
                // by two providers yields two distinct result ids.
                collector.add(new SearchResult(SearchResult.Type.LOOT, providerScopedId(targetId, loot.providerModId()), loot.lootTableId(), loot.providerModId(), "Loot / " + loot.category(), targetId));
                if (collector.browseComplete()) return collector.finish();
            }
        }
        if (allowedTypes.contains(SearchResult.Type.WORLDGEN)) {
            for (WorldgenInfo worldgen : snapshot.worldgen()) {
                if (!browseAll && !matches(parsed.query(), worldgen.objectId(), worldgen.registryType(), worldgen.providerModId())) continue;
                String targetId = GraphIds.worldgen(worldgen.registryType(), worldgen.objectId());
                collector.add(new SearchResult(SearchResult.Type.WORLDGEN, providerScopedId(targetId, worldgen.providerModId()), worldgen.objectId(), worldgen.providerModId(), worldgen.registryType(), targetId));
                if (collector.browseComplete()) return collector.finish();
            }
        }
        // A null diagnostic store simply contributes no results, even under the DIAGNOSTICS scope.
        if (diagnostics != null && allowedTypes.contains(SearchResult.Type.DIAGNOSTIC)) {
            for (Diagnostic diagnostic : diagnostics.all()) {
                if (!browseAll && !matchesDiagnostic(diagnostic, parsed.query())) continue;
                collector.add(new SearchResult(SearchResult.Type.DIAGNOSTIC, diagnostic.id(), diagnostic.title(), DiagnosticAttribution.firstActorId(diagnostic), diagnosticDetail(diagnostic)));
                if (collector.browseComplete()) return collector.finish();
            }
        }
        return collector.finish();
    }

    /**
     * Counts every entry in every collection regardless of scope, plus the stored diagnostics when
     * a store is given.
     */
    public int indexedCount(ModpackSnapshot snapshot, DiagnosticStore diagnostics) {
        if (snapshot == null) return 0;
        return snapshot.mods().size() + snapshot.registryEntries().size() + snapshot.recipes().size() + snapshot.tags().size()
                + snapshot.resources().size() + snapshot.loot().size() + snapshot.worldgen().size() + (diagnostics == null ? 0 : diagnostics.size());
    }

    /**
     * Checks the diagnostic's own text fields first, then its object and actor lists, affected
     * targets, and finally each evidence entry; null operation type or subject become empty
     * strings, which never match a non-empty query.
     */
    private static boolean matchesDiagnostic(Diagnostic d, String query) {
        if (matches(query, d.id(), d.title(), d.description(), d.category(),
                d.operationType() == null ? "" : d.operationType(),
                d.subject() == null ? "" : d.subject().type(),
                d.subject() == null ? "" : d.subject().id())) return true;
        if (containsAny(d.objects(), query) || containsAny(DiagnosticAttribution.actorIds(d), query)) return true;
        if (d.occurrence() != null && containsAny(d.occurrence().affectedTargets(), query)) return true;
        return d.evidence().stream().anyMatch(e -> matches(query, e.code(), e.description()) || containsAny(e.objects(), query));
    }

    /**
     * A null or empty query matches anything; null values are skipped because containsIgnoreCase
     * returns false for them.
     */
    private static boolean matches(String query, String... values) {
        if (query == null || query.isEmpty()) return true;
        for (String value : values) if (containsIgnoreCase(value, query)) return true;
        return false;
    }

    /**
     * A null or empty list never matches, even for an empty query, unlike matches.
     */
    private static boolean containsAny(List<String> values, String query) {
        if (values == null || values.isEmpty()) return false;
        for (String value : values) if (containsIgnoreCase(value, query)) return true;
        return false;
    }

    /**
     * Slides a case-insensitive region comparison along the value instead of lower-casing copies.
     * For value "minecraft:stone" and query "STONE", last is 15 - 5 = 10 and the match succeeds at
     * start 10. When the query is longer than the value, last is negative and the loop never runs.
     */
    private static boolean containsIgnoreCase(String value, String query) {
        if (value == null || query == null) return false;
        int queryLength = query.length();
        if (queryLength == 0) return true;
        int valueLength = value.length();
        int last = valueLength - queryLength;
        for (int start = 0; start <= last; start++) if (value.regionMatches(true, start, query, 0, queryLength)) return true;
        return false;
    }

    /**
     * Ranks by how closely the result id or title matches. For query "iron" a mod with id "iron"
     * scores 100, id "ironchest" scores 80, and an entry matched only through a description or
     * member list falls through to 40.
     */
    private static int score(SearchResult result, String query) {
        if (equalsIgnoreCase(result.id(), query)) return 100;
        if (equalsIgnoreCase(result.title(), query)) return 95;
        if (startsWithIgnoreCase(result.id(), query)) return 80;
        if (startsWithIgnoreCase(result.title(), query)) return 70;
        if (containsIgnoreCase(result.id(), query)) return 60;
        return 40;
    }

    private static boolean equalsIgnoreCase(String value, String query) {
        return value != null && value.equalsIgnoreCase(query);
    }

    private static boolean startsWithIgnoreCase(String value, String query) {
        // The length check keeps a query longer than the value from being compared past the
        // value's end.
        return value != null && query != null && query.length() <= value.length() && value.regionMatches(true, 0, query, 0, query.length());
    }

    /**
     * Appends the provider so ids stay distinct; a null or blank provider becomes "unknown",
     * giving targetId + "|provider=unknown".
     */
    private static String providerScopedId(String targetId, String providerModId) {
        String provider = providerModId == null || providerModId.isBlank() ? "unknown" : providerModId;
        return targetId + "|provider=" + provider;
    }

    /**
     * Builds a pipe-separated one-line summary. Severity, priority, category, issue confidence and
     * attribution status are always written; outcome, scope, operation, subject, occurrences,
     * attribution confidence and actor roles are appended only when present.
     */
    private static String diagnosticDetail(Diagnostic d) {
        StringBuilder detail = new StringBuilder(192);
        detail.append(d.severity().name()).append(" | priority ").append(d.priority().name())
                .append(" | category ").append(d.category())
                .append(" | issue ").append(d.issueConfidence().label()).append(' ').append(format(d.issueConfidence().score()))
                .append(" | attributionStatus ").append(d.attributionStatus().name());
        if (d.outcome() != null) detail.append(" | outcome ").append(d.outcome().name());
        if (d.impactScope() != null) detail.append(" | scope ").append(d.impactScope().name());
        if (d.operationType() != null) detail.append(" | operation ").append(d.operationType());
        if (d.subject() != null) {
            detail.append(" | subject ").append(d.subject().type()).append(':').append(d.subject().id());
        }
        if (d.occurrence() != null) {
            detail.append(" | occurrences ").append(d.occurrence().count());
            // A known occurrence with no affected-target count is written as "unknown" rather than
            // omitted, so readers can tell it apart from a diagnostic without occurrences.
            detail.append(d.occurrence().affectedTargetCount() == null
                    ? " | affectedTargets unknown"
                    : " | affectedTargets " + d.occurrence().affectedTargetCount());
        }
        if (d.attributionConfidence() != null) {
            detail.append(" | attribution ").append(d.attributionConfidence().label()).append(' ').append(format(d.attributionConfidence().score()));
        }
        if (DiagnosticAttribution.hasRoles(d)) {
            detail.append(" | ").append(DiagnosticAttribution.summary(d));
            List<String> primary = DiagnosticAttribution.primaryActorIds(d);
            List<String> rootCause = DiagnosticAttribution.rootCauseActorIds(d);
            if (!primary.isEmpty()) detail.append(" | primary=").append(String.join(",", primary));
            if (!rootCause.isEmpty()) detail.append(" | rootCause=").append(String.join(",", rootCause));
        }
        return detail.toString();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale, so 0.5 is always
     * written "0.50".
     */
    private static String format(double value) { return String.format(Locale.ROOT, "%.2f", value); }

    private record ParsedQuery(String query, SearchScope scope) {
        /**
         * Prefixes are detected on a lower-cased copy, so "MOD:jei" works, but stripped from the
         * original text. A prefix overrides the caller's scope, and only the first matching prefix
         * is removed. "mod: jei" ends up as scope MODS with query "jei" after the final trim.
         */
        private static ParsedQuery parse(String raw, SearchScope fallback) {
            // A blank query keeps the fallback scope so the caller can still browse it.
            if (raw == null || raw.isBlank()) return new ParsedQuery("", fallback == null ? SearchScope.ALL : fallback);
            SearchScope scope = fallback == null ? SearchScope.ALL : fallback;
            String query = raw.trim();
            String lower = query.toLowerCase(Locale.ROOT);
            if (lower.startsWith("#")) { scope = SearchScope.TAGS; query = query.substring(1); }
            else if (lower.startsWith("mod:")) { scope = SearchScope.MODS; query = query.substring(4); }
            else if (lower.startsWith("item:")) { scope = SearchScope.ITEMS; query = query.substring(5); }
            else if (lower.startsWith("block:")) { scope = SearchScope.BLOCKS; query = query.substring(6); }
            else if (lower.startsWith("recipe:")) { scope = SearchScope.RECIPES; query = query.substring(7); }
            else if (lower.startsWith("tag:")) { scope = SearchScope.TAGS; query = query.substring(4); }
            else if (lower.startsWith("resource:")) { scope = SearchScope.RESOURCES; query = query.substring(9); }
            else if (lower.startsWith("loot:")) { scope = SearchScope.LOOT; query = query.substring(5); }
            else if (lower.startsWith("worldgen:")) { scope = SearchScope.WORLDGEN; query = query.substring(9); }
            else if (lower.startsWith("registry:")) { scope = SearchScope.REGISTRY; query = query.substring(9); }
            else if (lower.startsWith("diag:") || lower.startsWith("diagnostic:")) { scope = SearchScope.DIAGNOSTICS; query = query.substring(query.indexOf(':') + 1); }
            return new ParsedQuery(query.trim(), scope);
        }
    }

    /**
     * Gathers results in one of two modes fixed at construction: an insertion-ordered list for
     * browsing, or a bounded heap of scored results for ranked search.
     */
    private static final class ResultCollector {
        private final String query;
        private final int limit;
        private final boolean browseAll;
        private final ArrayList<SearchResult> browseResults;
        private final PriorityQueue<ScoredResult> top;
        /**
         * Higher score first, then result type in enum order, then id, so equal scores still come
         * out in a repeatable order.
         */
        private final Comparator<ScoredResult> bestOrder;

        private ResultCollector(String query, int limit, boolean browseAll) {
            this.query = query;
            this.limit = limit;
            this.browseAll = browseAll;
            // Initial capacity is capped at 128 so a very large limit does not preallocate a huge
            // list.
            this.browseResults = browseAll ? new ArrayList<>(Math.min(limit, 128)) : null;
            this.bestOrder = Comparator.comparingInt(ScoredResult::score).reversed()
                    .thenComparingInt(value -> value.result().type().ordinal())
                    .thenComparing(value -> value.result().id());
            // The heap uses the reverse of bestOrder, so its head is the worst result kept and can
            // be evicted cheaply.
            this.top = browseAll ? null : new PriorityQueue<>(Math.min(limit, 512), bestOrder.reversed());
        }

        private void add(SearchResult result) {
            if (browseAll) {
                // Browse mode keeps the scope traversal order. Once the limit is reached,
                // the remaining snapshot collections need not be traversed.
                if (browseResults.size() < limit) browseResults.add(result);
                return;
            }
            ScoredResult scored = new ScoredResult(result, score(result, query));
            // Once full, a newcomer replaces the head only if it ranks strictly better; one that
            // ties with the current worst is discarded.
            if (top.size() < limit) top.add(scored);
            else if (bestOrder.compare(scored, top.peek()) < 0) { top.poll(); top.add(scored); }
        }

        /**
         * Always false in ranked mode, which is why ranked searches scan every collection.
         */
        private boolean browseComplete() { return browseAll && browseResults.size() >= limit; }

        private List<SearchResult> finish() {
            if (browseAll) return List.copyOf(browseResults);
            // A PriorityQueue does not iterate in sorted order, so the kept results are copied and
            // sorted best-first.
            ArrayList<ScoredResult> scored = new ArrayList<>(top);
            scored.sort(bestOrder);
            return scored.stream().map(ScoredResult::result).toList();
        }
    }

    /**
     * Pairs a result with its score so the score is computed once per result rather than on every
     * heap comparison.
     */
    private record ScoredResult(SearchResult result, int score) { }
}
