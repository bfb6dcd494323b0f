// Stand-in for Minecraft 1.21.1 (intermediary name class_2248 = Block): only what the stand-in host needs.
package net.minecraft;

/** A block: only its identity (its id is its key in class_7923.field_41175). */
public class class_2248 {
    // host side
    public class_2248() {
    }
}
