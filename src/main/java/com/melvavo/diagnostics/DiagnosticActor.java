/*
 * Pairs a mod id with its role. The primary and rootCause flags are always copied from the role,
 * so the values passed for them are ignored. A null id becomes empty and a null role becomes
 * ASSOCIATED_MOD.
 */
package com.melvavo.diagnostics;

/**
 * Domain-specific actor involvement retained beside the compatibility
 * {@code mods()} projection.
 */
public record DiagnosticActor(String modId, DiagnosticActorRole role,
							  boolean primary, boolean rootCause) {
	public DiagnosticActor {
		modId = modId == null ? "" : modId;
		role = role == null ? DiagnosticActorRole.ASSOCIATED_MOD : role;
		primary = role.primary();
		rootCause = role.rootCause();
	}

	public static DiagnosticActor of(String modId, DiagnosticActorRole role) {
		var resolved = role == null ? DiagnosticActorRole.ASSOCIATED_MOD : role;
		return new DiagnosticActor(modId, resolved,
				resolved.primary(), resolved.rootCause());
	}
}
