/*
 * Holds one finding and normalizes it in the compact constructor, which every overload reaches by
 * passing null for the fields it omits. Null lists become empty immutable copies. Missing actors
 * are derived from evidence and mods through DiagnosticAttribution, and confidence, category and
 * priority get defaults. Attribution is reconciled last: a status is inferred when absent,
 * ATTRIBUTED is kept only with an attribution confidence and an actor whose role counts as proof,
 * and any other status drops the attribution confidence. withId rebuilds through the same
 * constructor, so copies obey the same rules.
 */
package com.melvavo.diagnostics;

import java.util.List;

/** A user-facing finding backed by explicit evidence. */
public record Diagnostic(String id, String title, String description, DiagnosticSeverity severity, List<String> objects, List<String> mods,
						 List<DiagnosticActor> actors, String impact, List<Evidence> evidence, Confidence confidence,
						 Confidence issueConfidence, Confidence attributionConfidence, AttributionStatus attributionStatus,
						 DiagnosticOutcome outcome, String category, String sourceSeverity, DiagnosticPriority priority,
						 ImpactScope impactScope, String operationType, DiagnosticSubject subject, DiagnosticOccurrence occurrence,
						 List<String> suggestions) {
	public Diagnostic {
		// List.copyOf throws NullPointerException on a null element, so none of these lists may
		// hold nulls; the copies also stop later changes to the caller's lists from reaching the
		// record.
		objects = objects == null ? List.of() : List.copyOf(objects);
		mods = mods == null ? List.of() : List.copyOf(mods);
		evidence = evidence == null ? List.of() : List.copyOf(evidence);
		// Runs after evidence and mods are normalized, so actorsFrom never receives null; an
		// explicitly empty actor list is treated like null and derived again.
		actors = actors == null || actors.isEmpty()
				? DiagnosticAttribution.actorsFrom(evidence, mods)
				: List.copyOf(actors);
		suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
		// The default 0.5 is labelled POSSIBLE; issueConfidence falls back to this
		// already-defaulted value, so it is never null.
		confidence = confidence == null ? Confidence.of(0.5) : confidence;
		issueConfidence = issueConfidence == null ? confidence : issueConfidence;
		// Inference runs before the proof check below, so an inferred ATTRIBUTED is also checked
		// against the actors.
		attributionStatus = attributionStatus == null
				? inferStatus(evidence, attributionConfidence)
				: attributionStatus;
		// Example: ATTRIBUTED with only REPORTER and ASSOCIATED_MOD actors has no proof role, so
		// it becomes UNKNOWN and then loses its attribution confidence in the next step.
		if (attributionStatus == AttributionStatus.ATTRIBUTED
				&& (attributionConfidence == null || !hasAttributionProof(actors))) {
			attributionStatus = AttributionStatus.UNKNOWN;
		}
		// After this step attributionConfidence is non-null exactly when the status is ATTRIBUTED.
		if (attributionStatus != AttributionStatus.ATTRIBUTED) {
			attributionConfidence = null;
		}
		// The id is used only when no category is given; see normalizeCategory.
		category = normalizeCategory(category, id);
		sourceSeverity = sourceSeverity == null || sourceSeverity.isBlank() ? null : sourceSeverity;
		// Unlike sourceSeverity, a kept operation type is also trimmed.
		operationType = operationType == null || operationType.isBlank() ? null : operationType.trim();
		// A subject whose present() is false is stored as null.
		subject = subject == null || !subject.present() ? null : subject;
		// Derived from severity and outcome only when no priority is supplied; outcome may itself
		// be null here.
		priority = priority == null ? DiagnosticPriority.from(severity, outcome) : priority;
	}

	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  List<DiagnosticActor> actors,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  DiagnosticOutcome outcome,
					  List<String> suggestions) {
		// Passes core fields and outcome; category, source severity, priority, scope, operation
		// type, subject and occurrence go in as null for the canonical defaults.
		this(id, title, description, severity, objects, mods, actors, impact, evidence, confidence,
				issueConfidence, attributionConfidence, attributionStatus, outcome,
				null, null, null, null, null, null, null, suggestions);
	}

	/** Constructor with explicit actors but without operation type or subject. */
	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  List<DiagnosticActor> actors,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  DiagnosticOutcome outcome,
					  String category,
					  String sourceSeverity,
					  DiagnosticPriority priority,
					  ImpactScope impactScope,
					  DiagnosticOccurrence occurrence,
					  List<String> suggestions) {
		// Passes null for operationType and subject, and the canonical constructor keeps both as
		// null.
		this(id, title, description, severity, objects, mods, actors, impact, evidence, confidence, issueConfidence,
				attributionConfidence, attributionStatus, outcome, category, sourceSeverity, priority, impactScope,
				null, null, occurrence, suggestions);
	}

	/** Derives actor roles from evidence and mods. */
	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  DiagnosticOutcome outcome,
					  String category,
					  String sourceSeverity,
					  DiagnosticPriority priority,
					  ImpactScope impactScope,
					  String operationType,
					  DiagnosticSubject subject,
					  DiagnosticOccurrence occurrence,
					  List<String> suggestions) {
		// Null actors make the canonical constructor derive them from evidence and mods through
		// DiagnosticAttribution.actorsFrom.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence, issueConfidence,
				attributionConfidence, attributionStatus, outcome, category, sourceSeverity, priority,
				impactScope, operationType, subject, occurrence, suggestions);
	}

	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  DiagnosticOutcome outcome,
					  List<String> suggestions) {
		// Takes core fields and outcome without actors, so actors are derived and every later
		// field is null.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence,
				issueConfidence, attributionConfidence, attributionStatus, outcome,
				null, null, null, null, null, null, null, suggestions);
	}

	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  List<DiagnosticActor> actors,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  List<String> suggestions) {
		// Takes explicit actors but no outcome, so priority is derived from severity with a null
		// outcome.
		this(id, title, description, severity, objects, mods, actors, impact, evidence, confidence,
				issueConfidence, attributionConfidence, attributionStatus, null,
				null, null, null, null, null, null, null, suggestions);
	}

	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  DiagnosticOutcome outcome,
					  String category,
					  String sourceSeverity,
					  DiagnosticPriority priority,
					  ImpactScope impactScope,
					  DiagnosticOccurrence occurrence,
					  List<String> suggestions) {
		// Takes full metadata except actors, operationType and subject; actors are derived from
		// evidence and mods.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence,
				issueConfidence, attributionConfidence, attributionStatus, outcome, category,
				sourceSeverity, priority, impactScope, null, null, occurrence, suggestions);
	}

	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  AttributionStatus attributionStatus,
					  List<String> suggestions) {
		// The smallest attributed form: no actors, outcome or metadata, so priority comes from
		// severity alone and category from the id.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence,
				issueConfidence, attributionConfidence, attributionStatus, null, null, null, null, null,
				null, null, null, suggestions);
	}

	/** Infers the attribution status from the evidence. */
	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  Confidence issueConfidence,
					  Confidence attributionConfidence,
					  List<String> suggestions) {
		// The status is inferred before delegation; the canonical constructor still checks an
		// ATTRIBUTED result against the derived actors.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence,
				issueConfidence, attributionConfidence, inferStatus(evidence, attributionConfidence),
				null, null, null, null, null, null, null, null, suggestions);
	}

	/** Evidence-only diagnostic without attribution. */
	public Diagnostic(String id,
					  String title,
					  String description,
					  DiagnosticSeverity severity,
					  List<String> objects,
					  List<String> mods,
					  String impact,
					  List<Evidence> evidence,
					  Confidence confidence,
					  List<String> suggestions) {
		// issueConfidence mirrors confidence and attribution is NOT_APPLICABLE, so
		// attributionConfidence ends up null; a null confidence becomes 0.5 for both through the
		// canonical defaults.
		this(id, title, description, severity, objects, mods, null, impact, evidence, confidence,
				confidence, null, AttributionStatus.NOT_APPLICABLE, null, null, null,
				DiagnosticPriority.from(severity, null), null, null, null, null, suggestions);
	}

	/** Returns a copy with a different id. */
	public Diagnostic withId(String newId) {
		// Sends every stored component back through the canonical constructor, so the copy is
		// normalized by the same rules.
		return new Diagnostic(newId, title, description, severity, objects, mods, actors, impact, evidence,
				confidence, issueConfidence, attributionConfidence, attributionStatus, outcome,
				category, sourceSeverity, priority, impactScope, operationType, subject, occurrence, suggestions);
	}

	/**
	 * Overrides the record accessor only to mark it deprecated; DiagnosticCompatibility.legacyMods
	 * reads it.
	 */
	@Deprecated
	public List<String> mods() { return mods; }

	/**
	 * Also overridden only for the deprecation mark; issueConfidence holds the same value unless
	 * one was passed separately.
	 */
	@Deprecated
	public Confidence confidence() { return confidence; }

	private static boolean hasAttributionProof(List<DiagnosticActor> actors) {
		if (actors == null || actors.isEmpty()) {
			return false;
		}
		// The proof roles are SOURCE_PROVIDER, MIXIN_PROVIDER, CODE_OWNER, EXCEPTION_ORIGIN and
		// IMPLEMENTATION_PROVIDER; the switch has no default, so a new DiagnosticActorRole
		// constant fails compilation until it is placed in one branch.
		return actors.stream().anyMatch(actor -> switch (actor.role()) {
			case SOURCE_PROVIDER, MIXIN_PROVIDER, CODE_OWNER, EXCEPTION_ORIGIN, IMPLEMENTATION_PROVIDER -> true;
			case OBJECT_PROVIDER, HOOK_CONSUMER, EXPECTED_PROVIDER, REPORTER, FRAMEWORK,
					REFERENCED_MOD, MISSING_PROVIDER, MODIFICATION_SOURCE, ORIGINAL_PROVIDER,
					ASSOCIATED_MOD -> false;
		});
	}

	/**
	 * Applies only when no status is given: without attribution confidence the result is
	 * NOT_APPLICABLE, and otherwise only the evidence codes SOURCE_PROVIDER and MIXIN_PROVIDER
	 * give ATTRIBUTED, a narrower set than the proof roles checked on actors.
	 */
	private static AttributionStatus inferStatus(List<Evidence> evidence, Confidence attributionConfidence) {
		if (attributionConfidence == null) {
			return AttributionStatus.NOT_APPLICABLE;
		}
		if (evidence != null && evidence.stream().anyMatch(e -> "SOURCE_PROVIDER".equals(e.code())
				|| "MIXIN_PROVIDER".equals(e.code()))) {
			return AttributionStatus.ATTRIBUTED;
		}
		return AttributionStatus.UNKNOWN;
	}

	/**
	 * Examples: "load:x" gives "load", "runtime:mixin:y" keeps two segments as "runtime:mixin",
	 * "runtime:x" falls back to "runtime", and ":x" or an id without a colon gives "other".
	 */
	private static String normalizeCategory(String category, String id) {
		if (category != null && !category.isBlank()) {
			return category;
		}
		if (id == null || id.isBlank()) {
			return "other";
		}
		var separator = id.indexOf(':');
		// A colon at index 0 would leave an empty prefix, so it counts as no prefix.
		if (separator <= 0) {
			return "other";
		}
		if (id.startsWith("runtime:")) {
			var typeEnd = id.indexOf(':', separator + 1);
			if (typeEnd > separator) {
				return id.substring(0, typeEnd);
			}
		}
		return id.substring(0, separator);
	}
}
