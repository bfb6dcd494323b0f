// Stand-in for Minecraft 1.21.1 (intermediary name class_1255 = ThreadExecutor / BlockableEventLoop): only what MelvaVo calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task queue owned by one thread. A task handed over on the owning thread runs at once; a task
 * handed over on any other thread waits until the owning thread runs the queue.
 */
public abstract class class_1255<R extends Runnable> implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(class_1255.class);

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread owner;

    protected class_1255() {
    }

    @Override
    public void execute(Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** isOnThread */
    public boolean method_18854() {
        return Thread.currentThread() == owner;
    }

    // host side: the thread that owns this executor (the server or client thread).
    public void setOwnerThread(Thread thread) {
        this.owner = thread;
    }

    // host side: runs the queued tasks in order, including tasks queued meanwhile; returns how many ran.
    // A failing task is logged and the next one still runs.
    public int runQueuedTasks() {
        int ran = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            ran++;
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Queued task failed", exception);
            }
        }
        return ran;
    }
}
