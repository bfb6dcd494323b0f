// Stand-in for Minecraft 1.21.1 (intermediary name class_7225 = RegistryWrapper / HolderLookup): only what MelvaVo calls.
package net.minecraft;

public interface class_7225<T> {
    /** WrapperLookup / Provider */
    interface class_7874 {
    }
}
