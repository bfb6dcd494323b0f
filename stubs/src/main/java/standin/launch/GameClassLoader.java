// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, boot side. The class loader
// of the game, as the loader's own class loader is in a real run.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the game's classes (the stand-in Minecraft and loader classes, the mods, gson, the launcher's game part)
 * child-first from the class path and passes each class's bytes through Mixin's transformer. The JDK, Mixin, ASM,
 * guava, slf4j, log4j-api, JUnit and this boot package come from the parent. The transformed bytes are kept for the JVM's
 * life, so that a later game in the same JVM (tests) gets the same classes: Mixin's own state is JVM-wide and
 * applies each mixin once.
 */
final class GameClassLoader extends ClassLoader {
    private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.common.", "com.google.errorprone.",
            "com.google.j2objc.", "org.checkerframework.", "org.slf4j.", "org.apache.logging.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.");
    private static final String BOOT_PACKAGE = "standin.launch";
    private static final Map<String, byte[]> TRANSFORMED = new ConcurrentHashMap<>();

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(ClassLoader parent) {
        super("standin-game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (fromParent(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    static boolean fromParent(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && name.substring(0, dot).equals(BOOT_PACKAGE)) {
            return true;
        }
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private byte[] classBytes(String name) throws ClassNotFoundException {
        byte[] cached = TRANSFORMED.get(name);
        if (cached != null) {
            return cached;
        }
        byte[] raw;
        try {
            raw = rawBytes(getParent(), name);
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
        if (raw == null) {
            return null;
        }
        byte[] transformed = MixinHost.transform(name, raw);
        TRANSFORMED.put(name, transformed);
        return transformed;
    }

    /** The class file as the class path holds it, or null. */
    static byte[] rawBytes(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
