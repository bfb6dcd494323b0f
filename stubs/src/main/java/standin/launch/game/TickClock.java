// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. The pace of a game
// thread (the server's or the client's): 20 ticks a second, counted so that console lines can wait for ticks.
package standin.launch.game;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class TickClock {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Object lock = new Object();
    private long ticks;
    private long nextTick;

    /** Called by the ticking thread before its first tick. */
    void start() {
        nextTick = System.nanoTime();
    }

    /**
     * Counts a finished tick and sleeps until the next one is due. Returns how many milliseconds the thread ran behind
     * when it skips ahead (more than two seconds late), 0 otherwise, and -1 when the thread was interrupted.
     */
    long finishTick() {
        synchronized (lock) {
            ticks++;
            lock.notifyAll();
        }
        nextTick += TICK_NANOS;
        long waitNanos = nextTick - System.nanoTime();
        if (waitNanos > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(waitNanos);
            } catch (InterruptedException exception) {
                return -1;
            }
        } else if (waitNanos < -TimeUnit.SECONDS.toNanos(2)) {
            nextTick = System.nanoTime();
            return -waitNanos / 1_000_000;
        }
        return 0;
    }

    long ticks() {
        synchronized (lock) {
            return ticks;
        }
    }

    /** Waits until {@code target} ticks have been counted, while {@code alive} holds. */
    void awaitTicks(long target, BooleanSupplier alive) {
        synchronized (lock) {
            while (ticks < target && alive.getAsBoolean()) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Wakes every waiter, e.g. when the thread stops. */
    void wakeAll() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
