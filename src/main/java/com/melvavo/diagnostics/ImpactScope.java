package com.melvavo.diagnostics;

/**
 * Describes the smallest reliable user-facing boundary affected by an issue.
 */
public enum ImpactScope {
    /** A single graph entry or one deterministic registry binding in a resource mod. */
    ENTRY,
    /** A stable object/reference, such as one recipe, loot table, model, or worldgen object. */
    OBJECT,
    /** A user-facing feature such as an installed dimension, world generation, or loading flow. */
    FEATURE,
    /** A major gameplay subsystem within a session. */
    SUBSYSTEM,
    /** A complete game, launcher, server, or analysis session. */
    SESSION,
    /** The available data does not prove a narrower blast radius. */
    UNKNOWN
}
