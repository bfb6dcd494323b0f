// Stand-in for Minecraft 1.21.1 (intermediary name class_3738 = ServerTask / TickTask): only what MelvaVo calls.
package net.minecraft;

import java.util.Objects;

public class class_3738 implements Runnable {
    private final Runnable task;

    // host side
    public class_3738(Runnable task) {
        this.task = Objects.requireNonNull(task, "task");
    }

    @Override
    public void run() {
        task.run();
    }
}
