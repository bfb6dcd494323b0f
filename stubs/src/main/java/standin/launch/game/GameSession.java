// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays the
// game: an integrated server with its thread, ticks, data loads and reloads, the local player, its client and the
// console.
package standin.launch.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.launch.Session;

/**
 * One run of the game. The server thread fires the loader's lifecycle events, loads the content, then ticks 20
 * times a second: tick start, the queued tasks, tick end. The local player's client (GameClient) joins once the
 * server has started. Console lines: {@code /command} (typed by the local player), {@code wait <ticks>}, {@code quit},
 * and the client's lines ({@code key}, {@code click}, {@code type}, {@code scroll}, {@code shot}, {@code text}).
 */
public final class GameSession implements Session {
    private static final Logger LOGGER = LoggerFactory.getLogger("Stand-in server");
    private static final Duration START_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration COMMAND_TIMEOUT = Duration.ofMinutes(5);
    private static final Set<String> CLIENT_LINES = Set.of("key", "click", "type", "scroll", "shot", "text");

    private final StringBuilder transcript = new StringBuilder();
    private int mark;
    private final LoaderMode mode;
    private final GamePacks packs;
    private final Set<String> modIds;
    private final Map<String, Set<String>> builtinIds;
    private final class_1132 server;
    private final ServerPlayer player;
    private final GameClient client;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final ExecutorService reloadWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Data reload");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final TickClock clock = new TickClock();
    private volatile boolean running = true;
    private boolean closed;

    private GameSession(LoaderMode mode, Path gameDir, Integer permissionLevel) throws IOException {
        Files.createDirectories(gameDir);
        this.mode = mode;
        List<LoaderMode.GameMod> mods = mode.loadMods(gameDir);
        modIds = mods.stream().map(LoaderMode.GameMod::id).collect(Collectors.toUnmodifiableSet());
        builtinIds = mode.registerBuiltins(ContentReader.builtinEntries(
                mods.stream().flatMap(mod -> mod.roots().stream()).toList()));
        mode.initialize();
        LoaderMode.ClientSide clientSide = mode.client();
        client = clientSide == null ? null : new GameClient(gameDir, clientSide, this::print);

        server = new class_1132();
        Path world = gameDir.resolve("saves").resolve("world");
        Files.createDirectories(world);
        server.setWorldDirectory(world);
        server.levels().add(new class_3218());
        server.setPlayerFeedbackSink(text -> print(text.getString()));
        packs = new GamePacks(mods, world.resolve("datapacks"));
        mode.installPacks(server, packs);
        server.setReloadHandler(this::reload);

        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, profile, permissionLevel == null ? 0 : permissionLevel);
        if (permissionLevel == null) {
            server.setHostProfile(profile);
        }
        mode.registerCommands(dispatcher);
    }

    /** Called by the launcher's boot part (standin.launch.Launcher) through reflection. */
    public static Session start(String loader, Path gameDir, Integer permissionLevel) {
        GameSession session;
        LoaderMode mode = LoaderMode.named(loader);
        try {
            session = new GameSession(mode, gameDir, permissionLevel);
        } catch (IOException exception) {
            mode.close();
            throw new UncheckedIOException(exception);
        } catch (RuntimeException | Error exception) {
            mode.close();
            throw exception;
        }
        session.serverThread.start();
        try {
            session.started.get(START_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException exception) {
            session.close();
            Throwable cause = exception instanceof ExecutionException ? exception.getCause() : exception;
            throw new IllegalStateException("The server failed to start: " + cause, cause);
        }
        if (session.client != null) {
            session.client.join(session.server, session.player);
        }
        return session;
    }

    // ---- server thread ----

    private void runServer() {
        try {
            server.setOwnerThread(Thread.currentThread());
            mode.serverStarting(server);
            mode.applyContent(server, ContentReader.read(mode.selectPacks(server, null), builtinIds, modIds));
            mode.serverStarted(server);
            server.players().add(player);
            server.levels().get(0).entities().add(player);
            LOGGER.info("Server started; {} joined the game", player.method_7334().getName());
            started.complete(null);
        } catch (Throwable failure) {
            started.completeExceptionally(failure);
            return;
        }
        clock.start();
        while (running) {
            try {
                mode.tickStart(server);
                server.runQueuedTasks();
                mode.tickEnd(server);
            } catch (RuntimeException exception) {
                LOGGER.error("Exception in server tick", exception);
            }
            long behind = clock.finishTick();
            if (behind < 0) {
                break;
            }
            // Any lag above zero is logged here, on every tick that ends behind; the real
            // Minecraft server warns of falling behind only once the lag passes a set threshold,
            // and at most once per interval.
            if (behind > 0) {
                LOGGER.warn("Can't keep up! Running {} ms behind", behind);
            }
        }
        server.players().remove(player);
        server.levels().get(0).entities().remove(player);
        mode.serverStopped(server);
        server.runQueuedTasks();
    }

    /**
     * The data reload behind MinecraftServer.method_29439: scans the repository again, selects the given packs, reads
     * their content off the server thread and puts it on the server on the server thread; then the future completes.
     */
    private CompletableFuture<Void> reload(Collection<String> selectedIds) {
        List<ContentReader.Pack> selected = mode.selectPacks(server, selectedIds);
        CompletableFuture<Void> done = new CompletableFuture<>();
        reloadWorker.execute(() -> {
            try {
                ContentReader.Content content = ContentReader.read(selected, builtinIds, modIds);
                server.execute(() -> {
                    try {
                        mode.applyContent(server, content);
                        LOGGER.info("Reloaded data: {} packs, {} recipes", selected.size(), content.recipes().size());
                        done.complete(null);
                    } catch (RuntimeException exception) {
                        done.completeExceptionally(exception);
                    }
                });
            } catch (RuntimeException exception) {
                LOGGER.error("Data reload failed; the previous data stays", exception);
                done.completeExceptionally(exception);
            }
        });
        return done;
    }

    // ---- console ----

    @Override
    public String run(String consoleLine) {
        String line = consoleLine == null ? "" : consoleLine.strip();
        int from;
        synchronized (transcript) {
            mark = transcript.length();
            from = mark;
        }
        String word = line.split("\\s+", 2)[0];
        if (line.isEmpty()) {
            return "";
        } else if (closedOrStopped()) {
            print("The server is stopped.");
        } else if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (word.equals("wait")) {
            waitTicks(line.substring(word.length()).strip());
        } else if (word.equals("quit")) {
            close();
        } else if (CLIENT_LINES.contains(word) && client != null) {
            client.command(word, line.substring(word.length()).strip());
        } else if (CLIENT_LINES.contains(word)) {
            print("client not running");
        } else {
            print("Unknown console line: " + line + " (type /<command>, wait <ticks>, quit, key <NAME>, "
                    + "click <label>|<x> <y>, type <text>, scroll <x> <y> <amount>, shot <file.png> or text)");
        }
        synchronized (transcript) {
            return transcript.substring(from);
        }
    }

    @Override
    public String awaitOutput(String text, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        waitForText(text, timeout, deadline);
        waitTicks("1"); // the server task that printed the text also prints its following lines in this tick
        synchronized (transcript) {
            return transcript.substring(mark);
        }
    }

    private void waitForText(String text, Duration timeout, long deadline) {
        synchronized (transcript) {
            while (!transcript.substring(mark).contains(text)) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new IllegalStateException("Timed out after " + timeout + " waiting for \"" + text
                            + "\"; output since the last line:\n" + transcript.substring(mark));
                }
                try {
                    transcript.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for output", exception);
                }
            }
        }
    }

    @Override
    public String frameText() {
        return client == null || closedOrStopped() ? "" : client.frameText();
    }

    @Override
    public String output() {
        synchronized (transcript) {
            return transcript.toString();
        }
    }

    /** Runs the command as the local player on the server thread and waits until it returns. */
    private void command(String command) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                dispatcher.execute(command, player.method_5671());
            } catch (CommandSyntaxException exception) {
                print(exception.getMessage());
            } catch (RuntimeException exception) {
                LOGGER.error("Command failed: /{}", command, exception);
                print("An unexpected error occurred trying to execute that command");
            } finally {
                done.complete(null);
            }
        });
        try {
            done.get(COMMAND_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException exception) {
            print("The server did not run the command in time.");
        }
    }

    private void waitTicks(String argument) {
        long count;
        try {
            count = Long.parseLong(argument);
        } catch (NumberFormatException exception) {
            print("Usage: wait <ticks>");
            return;
        }
        clock.awaitTicks(clock.ticks() + count, () -> running && serverThread.isAlive());
    }

    private synchronized boolean closedOrStopped() {
        return closed || !serverThread.isAlive();
    }

    private void print(String text) {
        synchronized (transcript) {
            transcript.append(text).append('\n');
            transcript.notifyAll();
        }
        System.out.println(text);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (client != null) {
            client.stop(); // the client leaves before the integrated server stops
        }
        running = false;
        if (serverThread.isAlive()) {
            print("Stopping the server");
            try {
                serverThread.join(TimeUnit.MINUTES.toMillis(1));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        clock.wakeAll();
        reloadWorker.shutdownNow();
        packs.close();
        mode.close();
    }
}
