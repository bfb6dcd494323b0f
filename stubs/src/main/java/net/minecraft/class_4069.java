// Stand-in for Minecraft 1.21.1 (intermediary name class_4069 = ParentElement / ContainerEventHandler): only what MelvaVo calls.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    /** setFocused(element): the child that gets keys and typed characters */
    void method_25395(class_364 element);

    /** getFocused (read by the host to see where input goes) */
    class_364 method_25399();

    /** children (read by the host to list the screen's widgets) */
    List<? extends class_364> method_25396();
}
