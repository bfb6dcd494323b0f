// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.event;

/** A loader event: mods register listeners, the host fires it through {@link #invoker()}. */
public abstract class Event<T> {
    /** The listener that calls every registered listener in order; replaced on each registration. */
    protected volatile T invoker;

    /** host side: the launcher fires the event by calling this listener. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
