// Stand-in for Minecraft 1.21.1 (intermediary name class_6880 = RegistryEntry / Holder): only what MelvaVo calls.
package net.minecraft;

/** A reference to a registry value; the host may create one as a lambda {@code () -> value}. */
public interface class_6880<T> {
    /** value */
    T comp_349();
}
