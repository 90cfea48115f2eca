// Stand-in for Minecraft's TagLoader: reads a tag's members from data/<ns>/tags/<registry>/<path>.json on the
// classpath (every data pack there), following "#tag" references; entries marked "required": false may be absent.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    private TagLoader() {
    }

    /** The ids in the tag, loaded once. */
    public static Set<ResourceLocation> members(TagKey<?> tag) {
        Set<ResourceLocation> cached = LOADED.get(tag);
        if (cached == null) {
            cached = Collections.unmodifiableSet(load(tag, new HashSet<>()));
            LOADED.put(tag, cached);
        }
        return cached;
    }

    private static Set<ResourceLocation> load(TagKey<?> tag, Set<TagKey<?>> visiting) {
        Set<ResourceLocation> ids = new HashSet<>();
        if (!visiting.add(tag)) {
            return ids;
        }
        String path = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath() + "/"
                + tag.location().getPath() + ".json";
        try {
            Enumeration<URL> files = TagLoader.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        ids.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        // The "required" field is never read, so a missing entry or tag is skipped
                        // silently; vanilla logs an error and does not build a tag whose required
                        // references are missing.
                        if (id.startsWith("#")) {
                            ids.addAll(load(new TagKey<>(tag.registry(), ResourceLocation.parse(id.substring(1))), visiting));
                        } else {
                            ids.add(ResourceLocation.parse(id));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + path, e);
        }
        return ids;
    }
}
