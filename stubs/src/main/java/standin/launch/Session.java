// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, boot side (loaded by the
// application class loader, so that callers outside the game, e.g. tests, can use it).
package standin.launch;

import java.time.Duration;

/** A running game started by {@link Launcher#start}: console lines in, console output out. */
public interface Session extends AutoCloseable {
    /** Types one console line; returns the output that line produced (printed feedback, errors, answers). */
    String run(String consoleLine);

    /**
     * Waits until the output since the last typed line contains {@code text} (e.g. the result of a command that
     * finishes on a worker thread), lets the server finish its current tick, and returns that output; throws
     * IllegalStateException after the timeout.
     */
    String awaitOutput(String text, Duration timeout);

    /**
     * The text of the client's frame drawn now (as the console line "text" prints it): one line per row of drawn
     * text, top to bottom; empty when no client runs.
     */
    String frameText();

    /** Everything the session printed so far. */
    String output();

    /** Stops the server (as the console line "quit" does) and releases the session's files. */
    @Override
    void close();
}
