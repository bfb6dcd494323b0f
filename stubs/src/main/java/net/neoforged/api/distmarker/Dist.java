// Stand-in for NeoForge 21.1 (net.neoforged:mergetool api, Dist): only what MelvaVo calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
