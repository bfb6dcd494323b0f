/*
 * Runs command work off the server thread on a single daemon worker with a bounded queue, then
 * hands the outcome back through server.execute. submit returns false when the pool refuses the
 * task, and in that case no callback runs, so callers must report the refusal themselves.
 */
package com.melvavo.commands;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

/** Runs command work on a background worker thread away from the server thread. */
final class ServerCommandTaskRunner {
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * One thread at most and eight queued slots: with one task running and eight waiting, the next
     * submission is refused by AbortPolicy.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8),
            runnable -> {
                Thread thread = new Thread(runnable, "MelvaVo-Command-Worker-" + THREAD_IDS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    static {
        // The only thread exits after 30 idle seconds; the next task starts a new one, which
        // THREAD_IDS numbers afresh.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private ServerCommandTaskRunner() {
    }

    /**
     * @return whether the task was queued. Success and failure callbacks are delivered back on the
     * server executor.
     */
    static <T> boolean submit(
            class_2168 source,
            ThrowingSupplier<T> work,
            Consumer<T> success,
            Consumer<Throwable> failure
    ) {
        // The server is taken from the source before handing off, so the worker thread never
        // touches the source.
        MinecraftServer server = source.method_9211();
        try {
            EXECUTOR.execute(() -> {
                try {
                    T result = work.get();
                    server.execute(() -> success.accept(result));
                } catch (Throwable throwable) {
                    // Throwable is caught, so errors as well as exceptions from work reach the
                    // failure callback on the server thread.
                    server.execute(() -> failure.accept(throwable));
                }
            });
            return true;
        } catch (RuntimeException rejected) {
            // The rejection from AbortPolicy is a RuntimeException, so a full queue ends up here
            // and the caller gets false.
            return false;
        }
    }

    @FunctionalInterface
    interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
