// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, boot side (loaded by the
// application class loader). It plays the loader's launcher: options, Mixin, the game class loader.
package standin.launch;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Starts the game: {@code --loader fabric|neoforge} (default fabric), {@code --game <dir>} (default: the current
 * directory), {@code --permission <0-4>} (default: the local player owns the integrated server and has level 0;
 * with the option the player is not the owner and has that level). {@link #main} reads console lines from stdin.
 */
public final class Launcher {
    static final String USAGE = "Usage: launch [--loader fabric|neoforge] [--game <dir>] [--permission <0-4>]";

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        Session session;
        try {
            session = start(args);
        } catch (IllegalArgumentException exception) {
            System.err.println(exception.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        try (session; BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println("> " + line);
                session.run(line);
                if (line.trim().equals("quit")) {
                    break;
                }
            }
        }
    }

    /** Starts a game in this JVM (a new game class loader each time) and returns its console. */
    public static Session start(String... args) {
        Options options = Options.parse(args);
        // The loader's boot part: the mixin configs its metadata names (the game part is LoaderMode).
        List<String> mixinConfigs = switch (options.loader()) {
            case "fabric" -> fabricMixinConfigs();
            case "neoforge" -> neoforgeMixinConfigs();
            default -> throw new IllegalArgumentException("Unknown loader: " + options.loader());
        };
        MixinHost.bootstrap();
        MixinHost.addConfigurations(mixinConfigs);
        GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader());
        MixinHost.useGameLoader(loader);
        try {
            Class<?> game = Class.forName("standin.launch.game.GameSession", true, loader);
            return (Session) game.getMethod("start", String.class, Path.class, Integer.class)
                    .invoke(null, options.loader(), options.gameDir(), options.permissionLevel());
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("The game failed to start", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("The launcher's game part is missing", exception);
        }
    }

    /**
     * The mixin configs that the class path mods name in their fabric.mod.json ("mixins"). They are registered before
     * the first game class loads: the JVM may load a mixin's target while it links any class that uses it.
     */
    static List<String> fabricMixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                    if (mixins != null && mixins.isJsonArray()) {
                        for (JsonElement mixin : mixins.getAsJsonArray()) {
                            // Fabric also lets an object entry carry an "environment" (client or
                            // server) that limits where the config applies; this stub ignores it
                            // and registers every named config on every side.
                            configs.add(mixin.isJsonObject()
                                    ? mixin.getAsJsonObject().get("config").getAsString() : mixin.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot read the mods' metadata on the class path", exception);
        }
        return configs;
    }

    /** The mixin configs that the class path mods name in their META-INF/neoforge.mods.toml ([[mixins]] config=). */
    static List<String> neoforgeMixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    Object mixins = new TomlParser().parse(reader).get("mixins");
                    if (mixins instanceof List<?> entries) {
                        for (Object entry : entries) {
                            if (entry instanceof UnmodifiableConfig table && table.get("config") instanceof String config) {
                                configs.add(config);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot read the mods' metadata on the class path", exception);
        }
        return configs;
    }

    /** The command-line options; permissionLevel is null for the default (the player owns the server). */
    record Options(String loader, Path gameDir, Integer permissionLevel) {
        static Options parse(String... args) {
            String loader = "fabric";
            Path gameDir = Path.of("");
            Integer permission = null;
            for (int i = 0; i < args.length; i++) {
                String option = args[i];
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing value after " + option);
                }
                String value = args[++i];
                switch (option) {
                    case "--loader" -> {
                        if (!value.equals("fabric") && !value.equals("neoforge")) {
                            throw new IllegalArgumentException("Unknown loader: " + value);
                        }
                        loader = value;
                    }
                    case "--game" -> gameDir = Path.of(value);
                    case "--permission" -> {
                        try {
                            permission = Integer.parseInt(value);
                        } catch (NumberFormatException exception) {
                            permission = -1;
                        }
                        if (permission < 0 || permission > 4) {
                            throw new IllegalArgumentException("The permission level must be 0 to 4: " + value);
                        }
                    }
                    default -> throw new IllegalArgumentException("Unknown option: " + option);
                }
            }
            return new Options(loader, gameDir.toAbsolutePath().normalize(), permission);
        }
    }
}
