// Stand-in host (not a NeoForge type): the side the stand-in NeoForge 21.1 game runs as.
package standin.neoforge;

import net.neoforged.api.distmarker.Dist;

/** The launcher runs the client with its integrated server in one process, so the side is CLIENT unless it sets another. */
public final class NeoEnvironment {
    private static volatile Dist dist = Dist.CLIENT;

    private NeoEnvironment() {
    }

    public static Dist dist() {
        return dist;
    }

    public static void setDist(Dist side) {
        dist = side;
    }
}
