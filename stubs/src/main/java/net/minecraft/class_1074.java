// Stand-in for Minecraft 1.21.1 (intermediary name class_1074 = I18n): only what MelvaVo calls.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

/** The en_us language: every assets/<namespace>/lang/en_us.json on the class path. */
public final class class_1074 {
    private static volatile Map<String, String> language;

    private class_1074() {
    }

    /** translate: the key's text with the arguments filled in (%s, %d...), or the key itself when unknown */
    public static String method_4662(String key, Object... args) {
        Map<String, String> map = language;
        if (map == null) {
            // This stub loads only the en_us files it finds through the context class loader, on
            // first use. The game instead sets the language from the chosen language when
            // resources reload.
            load(Thread.currentThread().getContextClassLoader());
            map = language;
        }
        String value = map.get(key);
        if (value == null) {
            return key;
        }
        try {
            return String.format(Locale.ROOT, value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }

    // host side: (re)loads the language from every namespace's en_us.json that the class loader sees
    public static synchronized void load(ClassLoader loader) {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<URL> roots = (loader != null ? loader : class_1074.class.getClassLoader()).getResources("assets/");
            while (roots.hasMoreElements()) {
                for (URL file : languageFiles(roots.nextElement())) {
                    read(file, map);
                }
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("[i18n] could not read the language files: " + e);
        }
        language = map;
    }

    /** The <namespace>/lang/en_us.json files under one class path root's assets/ folder. */
    private static List<URL> languageFiles(URL assets) throws IOException, URISyntaxException {
        List<String> namespaces = new ArrayList<>();
        if ("file".equals(assets.getProtocol())) {
            File[] dirs = new File(assets.toURI()).listFiles(dir -> new File(dir, "lang/en_us.json").isFile());
            for (File dir : dirs == null ? new File[0] : dirs) {
                namespaces.add(dir.getName());
            }
        } else if (assets.openConnection() instanceof JarURLConnection jar) {
            jar.setUseCaches(false);
            try (JarFile file = jar.getJarFile()) {
                file.stream().map(e -> e.getName().split("/"))
                        .filter(p -> p.length == 4 && p[0].equals("assets") && p[2].equals("lang") && p[3].equals("en_us.json"))
                        .forEach(p -> namespaces.add(p[1]));
            }
        }
        String base = assets.toString().endsWith("/") ? assets.toString() : assets + "/";
        List<URL> files = new ArrayList<>();
        for (String namespace : namespaces) {
            files.add(URI.create(base + namespace + "/lang/en_us.json").toURL());
        }
        return files;
    }

    private static void read(URL file, Map<String, String> into) throws IOException {
        try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (json instanceof JsonObject object) {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        into.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
    }
}
