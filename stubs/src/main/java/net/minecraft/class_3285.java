// Stand-in for Minecraft 1.21.1 (intermediary name class_3285 = ResourcePackProvider / RepositorySource): only what MelvaVo calls.
package net.minecraft;

import java.util.function.Consumer;

@FunctionalInterface
public interface class_3285 {
    /** register: hands every pack of this source to the consumer. */
    void method_14453(Consumer<class_3288> consumer);
}
