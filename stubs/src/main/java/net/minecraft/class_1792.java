// Stand-in for Minecraft 1.21.1 (intermediary name class_1792 = Item): only what MelvaVo calls.
package net.minecraft;

/** An item: only its identity (its id is its key in class_7923.field_41178). */
public class class_1792 {
    // host side
    public class_1792() {
    }
}
