/*
 * Roles carry two fixed flags that DiagnosticActor copies: primary, which primaryActorIds filters
 * on, and rootCause, which rootCauseActorIds filters on.
 */
package com.melvavo.diagnostics;

/** Why an actor is involved in a diagnostic. */
public enum DiagnosticActorRole {
	/**
	 * The arguments are (primary, rootCause); only this role and the next are root causes.
	 */
	SOURCE_PROVIDER(true, true),
	MIXIN_PROVIDER(true, true),
	OBJECT_PROVIDER(true, false),
	/**
	 * Not primary, yet Diagnostic accepts it as attribution proof.
	 */
	CODE_OWNER(false, false),
	EXCEPTION_ORIGIN(true, false),
	IMPLEMENTATION_PROVIDER(true, false),
	HOOK_CONSUMER(false, false),
	EXPECTED_PROVIDER(false, false),
	REPORTER(false, false),
	FRAMEWORK(false, false),
	REFERENCED_MOD(false, false),
	MISSING_PROVIDER(false, false),
	MODIFICATION_SOURCE(true, false),
	ORIGINAL_PROVIDER(false, false),
	ASSOCIATED_MOD(false, false);

	private final boolean primary;
	private final boolean rootCause;

	DiagnosticActorRole(boolean primary, boolean rootCause) {
		this.primary = primary;
		this.rootCause = rootCause;
	}

	public boolean primary() {
		return primary;
	}

	public boolean rootCause() {
		return rootCause;
	}
}
