package com.melvavo.diagnostics;

import java.util.List;

/** Legacy consumers use these explicit adapters instead of direct field reads. */
public final class DiagnosticCompatibility {
	private DiagnosticCompatibility() {}

	public static List<String> legacyMods(Diagnostic diagnostic) {
		// A null diagnostic gives an empty list rather than null.
		return diagnostic == null ? List.of() : diagnostic.mods();
	}

	public static Confidence legacyConfidence(Diagnostic diagnostic) {
		// A null diagnostic gets 0.5, the same default Diagnostic applies to a missing confidence.
		return diagnostic == null ? Confidence.of(.5) : diagnostic.confidence();
	}
}
