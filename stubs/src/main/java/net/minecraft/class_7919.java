// Stand-in for Minecraft 1.21.1 (intermediary name class_7919 = Tooltip): only what MelvaVo calls.
package net.minecraft;

public final class class_7919 {
    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    /** of */
    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }

    // host side: the tooltip's text
    public class_2561 message() {
        return message;
    }
}
