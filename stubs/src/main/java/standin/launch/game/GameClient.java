// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays the
// game's client: the client thread with its ticks, the open screen drawn headless each tick, and the console's
// client lines (keys, clicks, typing, scrolling, screenshots, the frame's text).
package standin.launch.game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.class_1074;
import net.minecraft.class_1132;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of one run. Its thread ticks 20 times a second: the queued tasks (Minecraft.execute, and the console's
 * input), the open screen's tick, the loader's end-of-tick event, then a frame of the open screen at the fixed gui
 * size. Input reaches the screen through the methods the game calls (mouseClicked, keyPressed, charTyped,
 * mouseScrolled); a key pressed with no screen open goes to the key bindings.
 */
final class GameClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Stand-in client");
    private static final long INPUT_TIMEOUT_SECONDS = 60;
    /**
     * The gui scale is fixed here, while the game picks it from the window size and the gui scale
     * option.
     */
    private static final int GUI_SCALE = 2;
    private static final Color WORLD = new Color(0x6E8FB8); // the world behind the screens: plain sky
    /** GLFW's key and modifier constants, read from the real lwjgl-glfw class file (without loading GLFW). */
    private static final Map<String, Integer> KEYS = glfwConstants("GLFW_KEY_");
    private static final Map<String, Integer> MODIFIERS = glfwConstants("GLFW_MOD_");

    private final Minecraft minecraft;
    private final LoaderMode.ClientSide loader;
    private final Consumer<String> console;
    private final Thread thread = new Thread(this::run, "Render thread");
    private final TickClock clock = new TickClock();
    private volatile boolean running = true;
    // Owned by the client thread:
    private final BufferedImage frame = new BufferedImage(class_310.GUI_WIDTH * GUI_SCALE,
            class_310.GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
    private List<class_332.DrawnText> drawnText = List.of();
    private int mouseX;
    private int mouseY;
    private class_437 shownScreen;
    private class_437 failedScreen;

    /** Creates the client and runs the client entry points; it ticks once it has joined the server. */
    GameClient(Path gameDir, LoaderMode.ClientSide loader, Consumer<String> console) {
        this.loader = loader;
        this.console = console;
        minecraft = new Minecraft(gameDir.toFile());
        class_1074.load(GameClient.class.getClassLoader());
        loader.initialize(minecraft);
        for (class_304 binding : loader.keyBindings()) {
            console.accept("Key binding: " + class_1074.method_4662(binding.name()) + " = " + keyName(binding.keyCode())
                    + " (" + class_1074.method_4662(binding.category()) + ")");
        }
    }

    /** The local player's client joins the integrated server; the client thread starts. */
    void join(class_1132 server, ServerPlayer player) {
        minecraft.setServer(server);
        minecraft.setConnection(new class_634());
        loader.connect(minecraft, server, player);
        thread.start();
    }

    /** Leaves the server (the disconnect event) and stops the client thread. */
    void stop() {
        running = false;
        if (thread.isAlive() && Thread.currentThread() != thread) {
            try {
                thread.join(TimeUnit.MINUTES.toMillis(1));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- client thread ----

    private void run() {
        minecraft.setOwnerThread(Thread.currentThread());
        clock.start();
        while (running) {
            try {
                minecraft.runQueuedTasks();
                class_437 screen = minecraft.field_1755;
                if (screen != null) {
                    screen.method_25393();
                }
                loader.tickEnd(minecraft);
            } catch (RuntimeException exception) {
                LOGGER.error("Exception in client tick", exception);
            }
            render();
            reportScreen();
            if (clock.finishTick() < 0) {
                break;
            }
        }
        try {
            loader.disconnect(minecraft);
        } catch (RuntimeException exception) {
            LOGGER.error("Exception while disconnecting", exception);
        }
        minecraft.setConnection(null);
        minecraft.method_1507(null);
        minecraft.runQueuedTasks();
        minecraft.setServer(null);
        clock.wakeAll();
    }

    /** Draws the open screen as the game does each frame: render with the mouse position. */
    private void render() {
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(WORLD);
        graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        graphics.dispose();
        class_332 context = new class_332(frame, GUI_SCALE);
        class_437 screen = minecraft.field_1755;
        if (screen != null) {
            try {
                // The partial tick is always 0, and one frame is drawn per tick; the game draws
                // frames at its own rate and passes the fraction of a tick since the last one.
                screen.method_25394(context, mouseX, mouseY, 0f);
            } catch (RuntimeException exception) {
                if (failedScreen != screen) {
                    failedScreen = screen;
                    LOGGER.error("Rendering screen {} failed", title(screen), exception);
                    console.accept("Rendering the screen failed: " + exception);
                }
            }
        }
        drawnText = context.drawnText();
    }

    private void reportScreen() {
        class_437 screen = minecraft.field_1755;
        if (screen != shownScreen) {
            shownScreen = screen;
            console.accept(screen == null ? "[screen] closed (in the world)" : "[screen] " + title(screen));
        }
    }

    private static String title(class_437 screen) {
        return screen.method_25440() == null ? screen.getClass().getSimpleName() : screen.method_25440().getString();
    }

    // ---- console (called on the console thread; the input runs on the client thread) ----

    /**
     * Runs a client console line: {@code key <NAME>} (e.g. F8, ESCAPE, CTRL+F), {@code click <label>},
     * {@code click <x> <y>}, {@code type <text>}, {@code scroll <x> <y> <amount>}, {@code shot <file.png>},
     * {@code text}. Returns when the client tick that handled it has ended.
     */
    void command(String word, String argument) {
        switch (word) {
            case "key" -> onClientThread(() -> key(argument));
            case "click" -> onClientThread(() -> click(argument));
            case "type" -> onClientThread(() -> type(argument));
            case "scroll" -> onClientThread(() -> scroll(argument));
            case "shot" -> shot(argument);
            case "text" -> console.accept(frameText());
            default -> throw new IllegalArgumentException("Not a client line: " + word);
        }
    }

    /** The text of a frame drawn now, one line per text row (top to bottom), pieces of a row left to right. */
    String frameText() {
        String[] text = {""};
        onClientThread(() -> {
            render();
            text[0] = frameLines();
        });
        return text[0];
    }

    private void onClientThread(Runnable input) {
        if (!running || !thread.isAlive()) {
            console.accept("The client is not running.");
            return;
        }
        CompletableFuture<Long> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            long tick = clock.ticks();
            try {
                input.run();
                done.complete(tick);
            } catch (RuntimeException | Error failure) {
                done.completeExceptionally(failure);
            }
        });
        long tick;
        try {
            tick = done.get(INPUT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException exception) {
            LOGGER.error("Client input failed", exception.getCause());
            console.accept("The input failed: " + exception.getCause());
            return;
        } catch (TimeoutException exception) {
            console.accept("The client did not take the input in time.");
            return;
        }
        clock.awaitTicks(tick + 1, thread::isAlive);
    }

    private class_437 screenOrSay() {
        class_437 screen = minecraft.field_1755;
        if (screen == null) {
            console.accept("No screen is open (press a key binding, e.g. key F8).");
        }
        return screen;
    }

    private void key(String argument) {
        String[] parts = argument.toUpperCase(Locale.ROOT).split("\\+", -1);
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            Integer modifier = MODIFIERS.get(parts[i].equals("CTRL") ? "CONTROL" : parts[i]);
            if (modifier == null) {
                console.accept("Unknown modifier: " + parts[i] + " (CTRL, SHIFT, ALT)");
                return;
            }
            modifiers |= modifier;
        }
        String name = parts[parts.length - 1];
        Integer code = KEYS.get(name);
        if (code == null) {
            console.accept("Unknown key: " + argument + " (GLFW key names: F8, ESCAPE, ENTER, TAB, UP, DOWN, A...)");
            return;
        }
        class_437 screen = minecraft.field_1755;
        if (screen != null) {
            // Only keyPressed is sent, with scancode 0; the game also sends keyReleased when the
            // key goes up.
            if (!screen.method_25404(code, 0, modifiers)) {
                console.accept("The screen did not take " + argument);
            }
        } else {
            // A key pressed in the world: a click for each key binding on that key.
            List<? extends class_304> bound = loader.keyBindings().stream().filter(binding -> binding.keyCode() == code)
                    .toList();
            bound.forEach(class_304::press);
            if (bound.isEmpty()) {
                console.accept("No key binding on " + name);
            }
        }
    }

    private void type(String text) {
        class_437 screen = screenOrSay();
        if (screen == null) {
            return;
        }
        boolean taken = false;
        for (char character : text.toCharArray()) {
            taken |= screen.method_25400(character, 0);
        }
        if (!taken) {
            console.accept("No focused text field took the text (click the field first).");
        }
    }

    private void click(String argument) {
        class_437 screen = screenOrSay();
        if (screen == null) {
            return;
        }
        int[] point = point(argument);
        String what = "";
        if (point == null) {
            Target target = find(screen, argument.strip());
            if (target == null) {
                return;
            }
            point = new int[] {target.x(), target.y()};
            what = (target.widget() ? "button \"" : "text \"") + target.label() + "\" "
                    + (target.active() ? "" : "(inactive) ");
        }
        mouseX = point[0];
        mouseY = point[1];
        render(); // the frame under the moved mouse, as the game draws it before the click arrives
        // Only the press is sent; the game also sends mouseReleased when the button goes up and
        // mouseMoved as the pointer moves, which this host never does.
        boolean taken = screen.method_25402(point[0], point[1], 0);
        console.accept("Clicked " + what + "at " + point[0] + "," + point[1] + (taken ? "" : " (nothing took the click)"));
    }

    private void scroll(String argument) {
        class_437 screen = screenOrSay();
        String[] parts = argument.strip().split("\\s+");
        int[] point = parts.length == 3 ? point(parts[0] + " " + parts[1]) : null;
        double amount;
        try {
            amount = parts.length == 3 ? Double.parseDouble(parts[2]) : Double.NaN;
        } catch (NumberFormatException exception) {
            amount = Double.NaN;
        }
        if (screen == null) {
            return;
        }
        if (point == null || Double.isNaN(amount)) {
            console.accept("Usage: scroll <x> <y> <amount> (positive scrolls up)");
            return;
        }
        mouseX = point[0];
        mouseY = point[1];
        if (!screen.method_25401(point[0], point[1], 0, amount)) {
            console.accept("Nothing took the scroll.");
        }
    }

    private void shot(String file) {
        if (file.isBlank()) {
            console.accept("Usage: shot <file.png>");
            return;
        }
        BufferedImage[] copy = new BufferedImage[1];
        onClientThread(() -> {
            render();
            copy[0] = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = copy[0].createGraphics();
            graphics.drawImage(frame, 0, 0, null);
            graphics.dispose();
        });
        if (copy[0] == null) {
            return;
        }
        Path path = Path.of(file.strip()).toAbsolutePath().normalize();
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            ImageIO.write(copy[0], "png", path.toFile());
            console.accept("Saved screenshot " + path);
        } catch (IOException exception) {
            console.accept("Cannot write " + path + ": " + exception.getMessage());
        }
    }

    private String frameLines() {
        if (minecraft.field_1755 == null) {
            return "No screen is open (in the world).";
        }
        Map<Integer, List<class_332.DrawnText>> rows = drawnText.stream()
                .filter(text -> !text.text().isBlank())
                .collect(Collectors.groupingBy(class_332.DrawnText::y, TreeMap::new, Collectors.toList()));
        StringBuilder lines = new StringBuilder();
        for (List<class_332.DrawnText> row : rows.values()) {
            lines.append(row.stream().sorted(Comparator.comparingInt(class_332.DrawnText::x))
                    .map(class_332.DrawnText::text).collect(Collectors.joining("  "))).append('\n');
        }
        return lines.toString().stripTrailing();
    }

    private static int[] point(String argument) {
        String[] parts = argument.strip().split("\\s+");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** Something to click: a visible widget by its message, else text drawn in the last frame. */
    private record Target(String label, int x, int y, boolean widget, boolean active) {
    }

    /**
     * The visible widget whose message is the label, else drawn text that is; then a case-insensitive match, a
     * unique prefix, a unique part starting a word. Prints the choices when the label fits several different ones.
     */
    private Target find(class_437 screen, String label) {
        List<Target> widgets = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget && widget.field_22764 && widget.method_46427() < class_310.GUI_HEIGHT
                    && widget.method_46426() < class_310.GUI_WIDTH && widget.method_25369() != null) {
                widgets.add(new Target(widget.method_25369().getString(), widget.method_46426() + widget.method_25368() / 2,
                        widget.method_46427() + widget.method_25364() / 2, true, widget.field_22763));
            }
        }
        List<Target> texts = new ArrayList<>();
        for (class_332.DrawnText text : drawnText) {
            String shown = text.text().strip();
            if (!shown.isEmpty()) {
                texts.add(new Target(shown, text.x() + minecraft.field_1772.method_1727(text.text()) / 2, text.y() + 4,
                        false, true));
            }
        }
        String wanted = label.toLowerCase(Locale.ROOT);
        Pattern wordStart = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(wanted));
        List<BiPredicate<String, String>> tiers = List.of(
                (shown, lower) -> shown.equals(label),
                (shown, lower) -> lower.equals(wanted),
                (shown, lower) -> lower.startsWith(wanted),
                (shown, lower) -> wordStart.matcher(lower).find());
        for (BiPredicate<String, String> tier : tiers) {
            for (List<Target> candidates : List.of(widgets, texts)) {
                List<Target> matches = candidates.stream()
                        .filter(target -> tier.test(target.label(), target.label().toLowerCase(Locale.ROOT))).toList();
                long labels = matches.stream().map(Target::label).distinct().count();
                if (labels == 1) {
                    return matches.get(0);
                }
                if (labels > 1) {
                    console.accept("\"" + label + "\" fits several: " + matches.stream().map(Target::label).distinct()
                            .map(shown -> "\"" + shown + "\"").collect(Collectors.joining(", ")));
                    return null;
                }
            }
        }
        console.accept("Nothing on the screen reads \"" + label + "\".");
        return null;
    }

    // ---- helpers shared by the loader modes ----

    /** A payload through its registered codec into bytes, as the sending side's connection writes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static byte[] encode(class_9139<?, ?> codec, class_8710 payload) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            class_9129 wrapper = new class_9129(buffer);
            ((class_9139) codec).encode(wrapper, payload);
            return ByteBufUtil.getBytes(wrapper); // the wrapper keeps its own reader and writer index
        } finally {
            buffer.release();
        }
    }

    /** The payload read back from the bytes through the same codec, as the receiving side's connection reads it. */
    @SuppressWarnings("unchecked")
    static class_8710 decode(class_9139<?, ?> codec, byte[] bytes) {
        class_9129 buffer = new class_9129(Unpooled.wrappedBuffer(bytes));
        class_8710 payload = (class_8710) ((class_9139<class_9129, ?>) codec).decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.method_56479().id() + " was larger than its codec read ("
                    + buffer.readableBytes() + " bytes left)");
        }
        return payload;
    }

    static String keyName(int keyCode) {
        return KEYS.entrySet().stream().filter(key -> key.getValue() == keyCode && !key.getKey().equals("LAST"))
                .map(Map.Entry::getKey).findFirst().orElse("key " + keyCode);
    }

    private static Map<String, Integer> glfwConstants(String prefix) {
        Map<String, Integer> constants = new LinkedHashMap<>();
        try (InputStream in = GameClient.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            if (in == null) {
                throw new IllegalStateException("lwjgl-glfw is not on the class path");
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            for (FieldNode field : node.fields) {
                if (field.name.startsWith(prefix) && field.value instanceof Integer value) {
                    constants.putIfAbsent(field.name.substring(prefix.length()), value);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read GLFW's key constants", exception);
        }
        return Collections.unmodifiableMap(constants);
    }
}
