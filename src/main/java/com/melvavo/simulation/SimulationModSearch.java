/*
 * Lists, filters and resolves mod IDs for choosing a removal target. orderedModIds ranks Connector
 * first, ordinary mods next and Fabric API sub-modules last, alphabetically within each rank.
 * filter and resolveExact build on that ordering, trying the ID first and then the display name or
 * Connector aliases. All matching trims and lower-cases both sides.
 */
package com.melvavo.simulation;

import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.mod.ModOrigin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Search/ordering helper for read-only mod removal simulation. */
public final class SimulationModSearch {
    private SimulationModSearch() {}

    /**
     * Accepts either ID spelling, ignoring case and surrounding spaces.
     */
    public static boolean isConnector(String value) {
        return "connector".equals(normalize(value)) || "connectormod".equals(normalize(value));
    }

    /**
     * A mod counts only when a 'fabric_api' mod is present and it is not that mod itself. Its ID
     * must start 'fabric_', its file name must start 'fabric-' and end '.jar', and it must not be
     * a Connector-translated Fabric mod.
     */
    public static boolean isFabricApiModule(ModInfo mod, List<ModInfo> mods) {
        if (mod == null || mods == null
                || mods.stream().noneMatch(value -> "fabric_api".equals(normalize(value.modId())))) {
            return false;
        }
        String id = normalize(mod.modId());
        String fileName = normalize(mod.sourceFileName());
        return !"fabric_api".equals(id)
                && id.startsWith("fabric_")
                && fileName.startsWith("fabric-")
                && fileName.endsWith(".jar")
                && mod.modOrigin() != ModOrigin.FABRIC_VIA_CONNECTOR;
    }

    /**
     * Sorts by rank 0, 1 or 2 and then by normalized ID. The LinkedHashSet keeps each ID at its
     * first position and drops blanks, and the result is an unmodifiable copy.
     */
    public static List<String> orderedModIds(List<ModInfo> mods) {
        if (mods == null) return List.of();
        List<ModInfo> ordered = new ArrayList<>(mods);
        ordered.sort(Comparator
                .comparingInt((ModInfo mod) -> isConnector(mod.modId()) ? 0
                        : isFabricApiModule(mod, mods) ? 2 : 1)
                .thenComparing(mod -> normalize(mod.modId())));
        Set<String> values = new LinkedHashSet<>();
        for (ModInfo mod : ordered) {
            if (!normalize(mod.modId()).isBlank()) values.add(mod.modId());
        }
        return List.copyOf(values);
    }

    /**
     * ID-prefix matches come first, then display-name substring matches, each in orderedModIds
     * order. The Connector alias test checks whether the alias contains the query, so 'sin' also
     * finds Connector.
     */
    public static List<String> filter(List<ModInfo> mods, String query) {
        List<String> ordered = orderedModIds(mods);
        String needle = normalize(query);
        if (needle.isBlank()) return ordered;
        List<String> idMatches = new ArrayList<>();
        List<String> nameMatches = new ArrayList<>();
        for (String modId : ordered) {
            ModInfo mod = find(mods, modId);
            if (normalize(modId).startsWith(needle)) {
                idMatches.add(modId);
            } else if (mod != null && (normalize(mod.displayName()).contains(needle)
                    || isConnector(modId) && ("sinytra".contains(needle) || "sinytra connector".contains(needle)))) {
                nameMatches.add(modId);
            }
        }
        idMatches.addAll(nameMatches);
        return List.copyOf(idMatches);
    }

    /**
     * An exact ID match wins outright. Otherwise an exact display name or Connector alias must
     * point to a single mod, and if two different mods match the result is "" rather than a guess.
     */
    public static String resolveExact(List<ModInfo> mods, String query) {
        String needle = normalize(query);
        if (needle.isBlank() || mods == null) return "";
        for (ModInfo mod : mods) {
            if (normalize(mod.modId()).equals(needle)) return mod.modId();
        }
        String candidate = "";
        for (ModInfo mod : mods) {
            boolean exactName = normalize(mod.displayName()).equals(needle);
            boolean connectorAlias = isConnector(mod.modId())
                    && ("sinytra".equals(needle) || "sinytra connector".equals(needle));
            if (exactName || connectorAlias) {
                if (!candidate.isEmpty() && !candidate.equals(mod.modId())) return "";
                candidate = mod.modId();
            }
        }
        return candidate;
    }

    /**
     * Returns the first mod whose normalized ID equals the normalized query, or null.
     */
    public static ModInfo find(List<ModInfo> mods, String modId) {
        if (mods == null) return null;
        for (ModInfo mod : mods) if (normalize(mod.modId()).equals(normalize(modId))) return mod;
        return null;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
