// Stand-in for Minecraft 1.21.1 (intermediary name class_309 = Keyboard / KeyboardHandler): only what MelvaVo calls.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    // host side: created by the client
    public class_309() {
    }

    /** setClipboard: kept, and printed as what the launcher would copy */
    public void method_1455(String text) {
        // Not copied to the system clipboard.
        clipboard = text == null ? "" : text;
        System.out.println("[clipboard] " + clipboard);
    }

    // host side: the clipboard's current text
    public String clipboard() {
        return clipboard;
    }
}
