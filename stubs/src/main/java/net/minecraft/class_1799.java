// Stand-in for Minecraft 1.21.1 (intermediary name class_1799 = ItemStack): only what MelvaVo calls.
package net.minecraft;

public final class class_1799 {
    private final class_1792 item;
    private final int count;

    // host side: item may be null (an empty stack).
    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem */
    public class_1792 method_7909() {
        return item;
    }

    /** getCount */
    public int method_7947() {
        return count;
    }

    /** isEmpty */
    public boolean method_7960() {
        // The game checks air, not null.
        return item == null || count <= 0;
    }
}
