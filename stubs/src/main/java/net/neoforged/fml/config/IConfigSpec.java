// Stand-in for FML 4 / NeoForge 21.1 (IConfigSpec): only what MelvaVo calls.
package net.neoforged.fml.config;

/** A config specification a mod registers with its container. */
public interface IConfigSpec {
}
