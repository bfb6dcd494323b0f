package com.melvavo.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.launch.Launcher;
import standin.launch.Session;

/** Writes the files of a test game directory and starts the stand-in host's launcher on it. */
public final class TestGame {
    /**
     * Upper bound for every wait in this class, both output waits and frame polling.
     */
    public static final Duration TIMEOUT = Duration.ofSeconds(90);

    private TestGame() {
    }

    public static Path write(Path root, String relative, String content) throws IOException {
        Path file = root.resolve(relative);
        // Creates any missing folders, so nested paths need no setup; an existing file is
        // overwritten.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /** A mod folder mods/<id> with its fabric.mod.json; depends holds "modId", "version range" pairs. */
    public static Path mod(Path game, String id, String version, String... depends) throws IOException {
        StringBuilder dependencies = new StringBuilder();
        // depends must have an even length, or the last pair reads past the array. Values go in
        // unescaped, so they must not hold quotes or backslashes. Example: ("a", ">=1", "b", "*")
        // gives "a": ">=1", "b": "*".
        for (int i = 0; i < depends.length; i += 2) {
            dependencies.append(i == 0 ? "" : ", ").append('"').append(depends[i]).append("\": \"").append(depends[i + 1]).append('"');
        }
        Path mod = game.resolve("mods").resolve(id);
        write(mod, "fabric.mod.json", "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version
                + "\", \"depends\": {" + dependencies + "}}");
        return mod;
    }

    /**
     * A NeoForge mod folder mods/<id> with its META-INF/neoforge.mods.toml; depends holds "modId", "version range"
     * pairs (Maven ranges, e.g. "[1.0,)"), each a required dependency.
     */
    public static Path neoForgeMod(Path game, String id, String version, String... depends) throws IOException {
        StringBuilder toml = new StringBuilder("modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\nlicense = \"MIT\"\n\n"
                + "[[mods]]\nmodId = \"" + id + "\"\nversion = \"" + version + "\"\n");
        for (int i = 0; i < depends.length; i += 2) {
            // Each dependency is its own [[dependencies.<id>]] table under this mod's id.
            toml.append("\n[[dependencies.").append(id).append("]]\nmodId = \"").append(depends[i])
                    .append("\"\ntype = \"required\"\nversionRange = \"").append(depends[i + 1]).append("\"\n");
        }
        Path mod = game.resolve("mods").resolve(id);
        write(mod, "META-INF/neoforge.mods.toml", toml.toString());
        return mod;
    }

    /** Item models, which make the items exist (the stand-in's registration rule). */
    public static void items(Path mod, String namespace, String... names) throws IOException {
        for (String name : names) {
            write(mod, "assets/" + namespace + "/models/item/" + name + ".json", "{}");
        }
    }

    /** A shaped recipe: a 2x2 square of the input makes the output. */
    public static void squareRecipe(Path mod, String id, String input, String output) throws IOException {
        // id must be namespace:path. For example, "ns:block" is written to
        // data/ns/recipe/block.json. An id without a colon throws.
        String[] parts = id.split(":");
        write(mod, "data/" + parts[0] + "/recipe/" + parts[1] + ".json", "{\"type\": \"minecraft:crafting_shaped\","
                + " \"pattern\": [\"##\", \"##\"], \"key\": {\"#\": {\"item\": \"" + input + "\"}},"
                + " \"result\": {\"id\": \"" + output + "\", \"count\": 1}}");
    }

    public static void config(Path game, String json) throws IOException {
        write(game, "config/melvavo/common.json", json);
    }

    public static Session start(Path game, String... options) {
        // The launcher gets --game <path> first and the options after it, in their given order.
        String[] args = new String[options.length + 2];
        args[0] = "--game";
        args[1] = game.toString();
        System.arraycopy(options, 0, args, 2, options.length);
        return Launcher.start(args);
    }

    /** Types the line and waits until its output (also from a worker thread) contains the text. */
    public static String runUntil(Session session, String line, String text) {
        session.run(line);
        return session.awaitOutput(text, TIMEOUT);
    }

    /** Waits (in ticks) until the client's frame shows the text, e.g. a screen's result from a worker thread. */
    public static String awaitFrame(Session session, String text) {
        // nanoTime is monotonic, so clock changes do not shorten or stretch the deadline.
        long deadline = System.nanoTime() + TIMEOUT.toNanos();
        String frame = session.frameText();
        while (!frame.contains(text)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("The frame never showed \"" + text + "\"; it shows:\n" + frame);
            }
            // Advances two ticks between reads so a result from a worker thread can reach the
            // frame.
            session.run("wait 2");
            frame = session.frameText();
        }
        return frame;
    }

    public static String find(String output, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(output);
        if (!matcher.find()) {
            throw new AssertionError("No match for " + regex + " in:\n" + output);
        }
        // Returns the whole first match, not a capture group.
        return matcher.group();
    }
}
