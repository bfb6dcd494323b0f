// Stand-in for Minecraft 1.21.1 (intermediary name class_2561 = Text / Component): only what MelvaVo calls.
package net.minecraft;

public interface class_2561 extends class_5348 {
    @Override
    String getString();

    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("");
    }
}
