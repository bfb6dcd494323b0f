// Stand-in for FML 4 / NeoForge 21.1 (FMLPaths): only what MelvaVo calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders. The launcher sets them; by default the working directory and its config folder. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private volatile Path path;

    /**
     * When unset, this falls back to a folder where FML returns null.
     */
    public Path get() {
        Path set = path;
        if (set != null) {
            return set;
        }
        if (this == CONFIGDIR) {
            return GAMEDIR.get().resolve("config");
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    /** host side: sets this folder (setting GAMEDIR also moves an unset CONFIGDIR to {@code <game>/config}). */
    public void set(Path folder) {
        this.path = folder.toAbsolutePath().normalize();
    }

    /** host side: whether the launcher set this folder (for CONFIGDIR: it or GAMEDIR). */
    public boolean isSet() {
        return path != null || (this == CONFIGDIR && GAMEDIR.path != null);
    }
}
