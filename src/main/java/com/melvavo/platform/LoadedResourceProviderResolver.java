/*
 * Decides whom to credit for a loaded resource by trying rules in a fixed order. A pack id
 * recognised by GeneratedPackLayout goes to melvavo. Next come a mod/ or mod: prefix naming a
 * loaded mod, vanilla packs, and a pack id equal to a mod id. After that, a mod id found as a
 * whole token inside a mod/ or mod: pack is tried, and otherwise the pack: plus original id form
 * is used. Only a blank pack id falls back to the namespace. Mod ids compare case-insensitively
 * but are returned in their loaded spelling.
 */
package com.melvavo.platform;

import com.melvavo.fixes.GeneratedPackLayout;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class LoadedResourceProviderResolver {
	private LoadedResourceProviderResolver() {
	}

	public static String resolve(String namespace, String sourcePackId, List<PlatformMod> mods) {
		String safeNamespace = namespace == null ? "" : namespace;
		String pack = sourcePackId == null ? "" : sourcePackId.trim().toLowerCase(Locale.ROOT);
		List<PlatformMod> safeMods = mods == null ? List.of() : mods;
		if (GeneratedPackLayout.isMelvaVoGeneratedPackId(sourcePackId)) return "melvavo";

		String explicitMod = explicitModPackId(pack);
		if (!explicitMod.isBlank()) {
			for (PlatformMod mod : safeMods) {
				if (explicitMod.equals(mod.modId().toLowerCase(Locale.ROOT))) return mod.modId();
			}
		}

		// Any pack id containing vanilla, e.g. vanilla_extras, is credited to minecraft before mod
		// ids are compared.
		if (pack.contains("vanilla") || pack.equals("minecraft")) return "minecraft";

		for (PlatformMod mod : safeMods) {
			if (pack.equals(mod.modId().toLowerCase(Locale.ROOT))) return mod.modId();
		}

		if (!pack.isBlank()) {
			// Longest ids are tried first. With mods foo and foo.bar, pack mod:foo.bar matches
			// both as tokens, and foo.bar wins. Framework ids such as fabric-api are never
			// candidates.
			String dependencyClaim = safeMods.stream()
					.filter(mod -> !PlatformFrameworks.isFrameworkModId(mod.modId()))
					.sorted(Comparator.<PlatformMod>comparingInt(mod -> mod.modId().length()).reversed())
					.filter(mod -> packContainsModToken(pack, mod.modId().toLowerCase(Locale.ROOT)))
					.map(PlatformMod::modId)
					.findFirst()
					.orElse("");
			// Only `mod/` or `mod:` packs may be claimed by the longest non-framework mod id found as a token;
			// every other pack is reported by its own id.
			if ((pack.startsWith("mod/") || pack.startsWith("mod:")) && !dependencyClaim.isBlank()) {
				return dependencyClaim;
			}

			// Uses the untrimmed original id, e.g. pack:file/extra.zip.
			return "pack:" + sourcePackId;
		}

		// Without a pack id, fall back to the namespace.
		for (PlatformMod mod : safeMods) {
			if (safeNamespace.equals(mod.modId())) return mod.modId();
		}
		if (safeNamespace.equals("minecraft")) return "minecraft";
		return safeNamespace;
	}

	/**
	 * Expects the trimmed, lowercased pack id. Both mod/foo and mod:foo yield foo.
	 */
	static String explicitModPackId(String pack) {
		if (pack.startsWith("mod/")) return pack.substring("mod/".length());
		if (pack.startsWith("mod:")) return pack.substring("mod:".length());
		return "";
	}

	/**
	 * Finds modId bounded on each side by a string edge or a character outside a-z, 0-9, '_' and
	 * '-'. Restarting one past each hit reaches later occurrences. In mod/create_x/create, the
	 * first create fails because '_' follows it, and the second one succeeds.
	 */
	static boolean packContainsModToken(String pack, String modId) {
		if (pack.isBlank() || modId.isBlank()) return false;
		int from = 0;
		while (true) {
			int index = pack.indexOf(modId, from);
			if (index < 0) return false;
			int before = index - 1;
			int after = index + modId.length();
			boolean leftBoundary = before < 0 || !isModIdChar(pack.charAt(before));
			boolean rightBoundary = after >= pack.length() || !isModIdChar(pack.charAt(after));
			if (leftBoundary && rightBoundary) return true;
			from = index + 1;
		}
	}

	private static boolean isModIdChar(char value) {
		return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9') || value == '_' || value == '-';
	}
}
