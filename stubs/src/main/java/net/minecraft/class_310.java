// Stand-in for Minecraft 1.21.1 (intermediary name class_310 = MinecraftClient / Minecraft): only what MelvaVo calls.
package net.minecraft;

import java.io.File;

/**
 * The client: the open screen (laid out at a fixed gui size), the text renderer, the keyboard and the game
 * directory. execute(Runnable) queues a task for the client thread (class_1255; the launcher runs the queue
 * each client tick).
 */
public class class_310 extends class_4093<Runnable> {
    // host side: the fixed gui size every screen is laid out at
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static class_310 instance;

    /** runDirectory: the game directory */
    public final File field_1697;
    /** currentScreen */
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    private class_634 connection;
    private class_1132 server;

    // host side: the launcher creates the one client (it becomes method_1551())
    public class_310(File gameDirectory) {
        this.field_1697 = gameDirectory;
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: opens the screen (null closes it) and lays it out */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            // Fixed gui size here; the game uses the scaled window size.
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** getNetworkHandler: the connection to a server, or null when not connected */
    public class_634 method_1562() {
        return connection;
    }

    /** getServer: the integrated server, or null when none runs in this client */
    public class_1132 method_1576() {
        return server;
    }

    // host side: the launcher sets the connection once the local player joins (null after leaving)
    public void setConnection(class_634 connection) {
        this.connection = connection;
    }

    // host side: the launcher sets the integrated server it started (null when stopped)
    public void setServer(class_1132 server) {
        this.server = server;
    }
}
