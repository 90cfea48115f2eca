// Stand-in for Minecraft's Language: the en_us translations of every assets/<namespace>/lang/en_us.json on the
// classpath. Translatable keys take %s / %1$s arguments; a missing key shows as itself.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                language = instance;
            }
        }
        return language;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> namespaces = loader.getResources("assets");
            while (namespaces.hasMoreElements()) {
                URL root = namespaces.nextElement();
                readAll(root, entries);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        return new Language(entries);
    }

    private static void readAll(URL assets, Map<String, String> entries) throws IOException {
        java.nio.file.Path root;
        try {
            // Only assets folders on disk are read; one inside a jar is skipped, so its keys show
            // untranslated, while vanilla reads its language file from the jar.
            if (!"file".equals(assets.getProtocol())) {
                return;
            }
            root = java.nio.file.Path.of(assets.toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        try (var dirs = java.nio.file.Files.list(root)) {
            for (java.nio.file.Path dir : (Iterable<java.nio.file.Path>) dirs::iterator) {
                java.nio.file.Path file = dir.resolve("lang/en_us.json");
                if (java.nio.file.Files.isRegularFile(file)) {
                    try (Reader reader = new InputStreamReader(java.nio.file.Files.newInputStream(file), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** The translation formatted with its arguments; the pattern itself when the arguments do not fit. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        if (args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
