/*
 * Builds a diagnostic's actor list from evidence codes and legacy mod ids, then answers read-only
 * queries over those actors. actorsFrom maps each evidence code to a role through actorRole, turns
 * each valid object id into an actor, and adds remaining mod ids as ASSOCIATED_MOD; Diagnostic
 * calls it when no actors are given. The query methods return ids in first-seen order, and roles
 * and summary group them under display labels from roleLabel. isActor decides which ids count,
 * both when building the list and when grouping.
 */
package com.melvavo.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Derives actor roles from evidence and projects their stable summaries. */
public final class DiagnosticAttribution {
	private DiagnosticAttribution() {}

	/**
	 * Example: evidence MIXIN_PROVIDER with objects [foo, Bad] and mods [foo, bar] yields foo as
	 * MIXIN_PROVIDER and bar as ASSOCIATED_MOD; Bad fails isActor, and foo is skipped among the
	 * mods because evidence already covered it.
	 */
	public static List<DiagnosticActor> actorsFrom(List<Evidence> evidence, List<String> legacyMods) {
		var result = new ArrayList<DiagnosticActor>();
		var seen = new LinkedHashSet<String>();
		var covered = new LinkedHashSet<String>();
		if (evidence != null) {
			for (var item : evidence) {
				// Evidence whose code maps to no role contributes nothing, including its objects.
				var role = actorRole(item.code());
				if (role == null) {
					continue;
				}
				for (var object : item.objects()) {
					if (!isActor(object)) {
						continue;
					}
					// The NUL separator keeps role and id apart in the key, so one id can appear
					// once per role but never twice in the same role.
					var key = role.name() + '\0' + object;
					if (seen.add(key)) {
						result.add(DiagnosticActor.of(object, role));
					}
					// Marked on every sighting, including duplicates, so any role from evidence
					// blocks the ASSOCIATED_MOD fallback for that id.
					covered.add(object);
				}
			}
		}
		if (legacyMods != null) {
			for (var modId : legacyMods) {
				if (isActor(modId) && !covered.contains(modId)) {
					var key = DiagnosticActorRole.ASSOCIATED_MOD.name() + '\0' + modId;
					if (seen.add(key)) {
						result.add(DiagnosticActor.of(modId, DiagnosticActorRole.ASSOCIATED_MOD));
					}
				}
			}
		}
		// Returns an immutable list ordered with evidence actors first, then mod actors.
		return List.copyOf(result);
	}

	/**
	 * Groups ids by role label in actor order; a label whose ids all fail isActor is dropped, so
	 * the map can omit roles that appear in actors().
	 */
	public static Map<String, List<String>> roles(Diagnostic diagnostic) {
		var grouped = new LinkedHashMap<String, LinkedHashSet<String>>();
		if (diagnostic == null) {
			return Map.of();
		}
		for (var actor : diagnostic.actors()) {
			var role = roleLabel(actor.role());
			var actors = grouped.computeIfAbsent(role, ignored -> new LinkedHashSet<>());
			if (isActor(actor.modId())) {
				actors.add(actor.modId());
			}
		}
		var result = new LinkedHashMap<String, List<String>>();
		grouped.forEach((role, actors) -> {
			if (!actors.isEmpty()) {
				result.put(role, List.copyOf(actors));
			}
		});
		return Collections.unmodifiableMap(result);
	}

	public static List<String> actorIds(Diagnostic diagnostic) {
		if (diagnostic == null) {
			return List.of();
		}
		// Unlike roles, ids are not filtered through isActor, so an empty id from a null modId can
		// appear here.
		return diagnostic.actors().stream().map(DiagnosticActor::modId).distinct().toList();
	}

	public static List<String> primaryActorIds(Diagnostic diagnostic) {
		if (diagnostic == null) {
			return List.of();
		}
		return diagnostic.actors().stream().filter(DiagnosticActor::primary)
				.map(DiagnosticActor::modId).distinct().toList();
	}

	public static List<String> rootCauseActorIds(Diagnostic diagnostic) {
		if (diagnostic == null) {
			return List.of();
		}
		return diagnostic.actors().stream().filter(DiagnosticActor::rootCause)
				.map(DiagnosticActor::modId).distinct().toList();
	}

	public static boolean hasActor(Diagnostic diagnostic, String modId) {
		// A null id answers false without scanning the actors.
		return modId != null && actorIds(diagnostic).contains(modId);
	}

	/**
	 * Prefers the first primary actor, then any actor, and returns an empty string when there are
	 * none.
	 */
	public static String firstActorId(Diagnostic diagnostic) {
		var primary = primaryActorIds(diagnostic);
		if (!primary.isEmpty()) {
			return primary.get(0);
		}
		var actors = actorIds(diagnostic);
		return actors.isEmpty() ? "" : actors.get(0);
	}

	/**
	 * Example output: "Mixin provider: foo; Associated: bar, baz"; a dash character is returned
	 * when roles is empty, including for a null diagnostic.
	 */
	public static String summary(Diagnostic diagnostic) {
		var roles = roles(diagnostic);
		if (roles.isEmpty()) {
			return "—";
		}
		var parts = new ArrayList<String>();
		roles.forEach((role, actors) -> parts.add(role + ": " + String.join(", ", actors)));
		return String.join("; ", parts);
	}

	/**
	 * Counts actors even when roles() would drop all of them for invalid ids, so this can be true
	 * while summary returns the dash.
	 */
	public static boolean hasRoles(Diagnostic diagnostic) {
		return diagnostic != null && !diagnostic.actors().isEmpty();
	}

	public static boolean isRoleCode(String code) {
		return actorRole(code) != null;
	}

	/**
	 * Maps evidence codes to roles: EMITTING_MOD and FRAMEWORK_EMITTER differ from their role
	 * names, unknown codes give null, and no code yields ASSOCIATED_MOD, which only the legacy
	 * mods path assigns.
	 */
	public static DiagnosticActorRole actorRole(String code) {
		if (code == null) {
			return null;
		}
		return switch (code) {
			case "SOURCE_PROVIDER" -> DiagnosticActorRole.SOURCE_PROVIDER;
			case "MIXIN_PROVIDER" -> DiagnosticActorRole.MIXIN_PROVIDER;
			case "OBJECT_PROVIDER" -> DiagnosticActorRole.OBJECT_PROVIDER;
			case "CODE_OWNER" -> DiagnosticActorRole.CODE_OWNER;
			case "EXCEPTION_ORIGIN" -> DiagnosticActorRole.EXCEPTION_ORIGIN;
			case "IMPLEMENTATION_PROVIDER" -> DiagnosticActorRole.IMPLEMENTATION_PROVIDER;
			case "HOOK_CONSUMER" -> DiagnosticActorRole.HOOK_CONSUMER;
			case "EXPECTED_PROVIDER" -> DiagnosticActorRole.EXPECTED_PROVIDER;
			case "EMITTING_MOD" -> DiagnosticActorRole.REPORTER;
			case "FRAMEWORK_EMITTER" -> DiagnosticActorRole.FRAMEWORK;
			case "REFERENCED_MOD" -> DiagnosticActorRole.REFERENCED_MOD;
			case "MISSING_PROVIDER" -> DiagnosticActorRole.MISSING_PROVIDER;
			case "MODIFICATION_SOURCE" -> DiagnosticActorRole.MODIFICATION_SOURCE;
			case "ORIGINAL_PROVIDER" -> DiagnosticActorRole.ORIGINAL_PROVIDER;
			default -> null;
		};
	}

	private static String roleLabel(DiagnosticActorRole role) {
		// There is no default branch, so a new role fails compilation until it has a label.
		return switch (role) {
			case SOURCE_PROVIDER -> "Source provider";
			case MIXIN_PROVIDER -> "Mixin provider";
			case OBJECT_PROVIDER -> "Object provider";
			case CODE_OWNER -> "Code owner";
			case EXCEPTION_ORIGIN -> "Exception origin";
			case IMPLEMENTATION_PROVIDER -> "Implementation provider";
			case HOOK_CONSUMER -> "Hook consumer";
			case EXPECTED_PROVIDER -> "Expected provider";
			case REPORTER -> "Reporter";
			case FRAMEWORK -> "Framework";
			case REFERENCED_MOD -> "Referenced";
			case MISSING_PROVIDER -> "Missing provider";
			case MODIFICATION_SOURCE -> "Modification source";
			case ORIGINAL_PROVIDER -> "Original provider";
			case ASSOCIATED_MOD -> "Associated";
		};
	}

	/**
	 * Accepts ids made only of lowercase letters, digits, underscore, dot and hyphen, or any
	 * "pack:" value of up to 256 characters without control characters; "Foo" fails and "pack:My
	 * Pack" passes.
	 */
	private static boolean isActor(String value) {
		return value != null && !value.isBlank()
				&& (value.matches("[a-z0-9_.-]+")
				|| (value.startsWith("pack:") && value.length() <= 256
				&& value.chars().noneMatch(Character::isISOControl)));
	}
}
