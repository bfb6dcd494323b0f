/*
 * Runs blocking work away from the client thread on one shared daemon worker, then hands the
 * outcome back through minecraft.execute so callbacks run on the client's own thread. Tasks run
 * one at a time in submission order. Each submission ends in the success callback with the result
 * or in the failure callback with the unwrapped cause.
 */
package com.melvavo.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_310;

public final class ClientCoreTaskRunner {
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "MelvaVo-Client-Worker-" + THREAD_IDS.incrementAndGet());
        // Daemon threads let the game exit even while a task is still running.
        thread.setDaemon(true);
        return thread;
    };
    /**
     * A single thread means a slow task delays every task queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

    private ClientCoreTaskRunner() {
    }

    public static <T> void submit(
            class_310 minecraft,
            Supplier<T> work,
            Consumer<T> success,
            Consumer<Throwable> failure) {
        CompletableFuture.supplyAsync(work, EXECUTOR).whenComplete((result, throwable) -> minecraft.execute(() -> {
            if (throwable == null) {
                success.accept(result);
                return;
            }
            // Unwrap the future's wrapper exceptions to report the original failure
            Throwable cause = throwable;
            // The loop stops at a wrapper with no cause, so it never reports null. For example, a
            // CompletionException holding an ExecutionException holding an IOException yields the
            // IOException.
            while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException)) {
                cause = cause.getCause();
            }
            failure.accept(cause);
        }));
    }
}
