/*
 * Tells loader and game ids apart from content mods. isFrameworkModId checks any loader's ids,
 * while isFrameworkForLoader accepts only the ids of the named loader. isPlatformBaseline and
 * isMinecraftFrameworkProvider both build on the loader-aware check.
 */
package com.melvavo.platform;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Recognises loader runtimes and their first-party framework mod ids.
 */
public final class PlatformFrameworks {
	private static final Set<String> FIXED_FRAMEWORK_IDS = Set.of(
			"minecraft",
			"neoforge",
			"forge",
			"fabricloader",
			"fabric",
			"fabric-api",
			"quilt_loader",
			"quilted_fabric_api");

	private PlatformFrameworks() {
	}

	public static boolean isFrameworkModId(String modId) {
		if (modId == null || modId.isBlank()) return false;
		String id = modId.toLowerCase(Locale.ROOT);
		if (FIXED_FRAMEWORK_IDS.contains(id)) return true;
		// A fabric- module qualifies only with a -v0 to -v3 suffix. For example,
		// fabric-networking-api-v1 matches, while a -v4 module does not.
		return id.startsWith("fabric-") && (id.endsWith("-v0")
				|| id.endsWith("-v1")
				|| id.endsWith("-v2")
				|| id.endsWith("-v3"));
	}

	/**
	 * minecraft always counts. The loader name is lowercased and matched by substring, and neo is
	 * tested before forge, so a NeoForge loader accepts only neoforge. An unknown, empty or null
	 * loader falls back to the fixed list.
	 */
	public static boolean isFrameworkForLoader(String loaderName, String modId) {
		if (modId == null || modId.isBlank()) return false;
		String loader = loaderName == null ? "" : loaderName.toLowerCase(Locale.ROOT);
		String id = modId.toLowerCase(Locale.ROOT);
		if ("minecraft".equals(id)) return true;
		if (loader.contains("fabric")) {
			return "fabricloader".equals(id)
					|| "fabric".equals(id)
					|| "fabric-api".equals(id)
					|| isFabricApiModule(id);
		}
		if (loader.contains("neo")) return "neoforge".equals(id);
		if (loader.equals("forge") || loader.contains("minecraftforge")) return "forge".equals(id);
		if (loader.contains("quilt")) return "quilt_loader".equals(id) || "quilted_fabric_api".equals(id);
		return FIXED_FRAMEWORK_IDS.contains(id);
	}

	/**
	 * Needs at least two providers, all frameworks for this loader, e.g. [minecraft, neoforge]
	 * under NeoForge. An empty list or a single provider is never a baseline.
	 */
	public static boolean isPlatformBaseline(String loaderName, List<String> providerIds) {
		return providerIds != null
				&& providerIds.size() > 1
				&& providerIds.stream().allMatch(id -> isFrameworkForLoader(loaderName, id));
	}

	/**
	 * Accepts framework providers other than minecraft itself. For example, fabric-api under a
	 * Fabric loader is true, and minecraft is false.
	 */
	public static boolean isMinecraftFrameworkProvider(String loaderName, String providerId) {
		return providerId != null
				&& !"minecraft".equals(providerId)
				&& isFrameworkForLoader(loaderName, providerId);
	}

	private static boolean isFabricApiModule(String id) {
		return id.startsWith("fabric-") && (id.endsWith("-v0")
				|| id.endsWith("-v1")
				|| id.endsWith("-v2")
				|| id.endsWith("-v3"));
	}
}
