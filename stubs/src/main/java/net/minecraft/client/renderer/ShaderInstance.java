// Stand-in for Minecraft's ShaderInstance: reads shaders/core/<name>.json through the resource provider (its
// uniforms with type, count and initial values, and its samplers) and checks that the vertex and fragment programs
// exist; no GLSL is compiled: the stand-in GL gets a program whose uniforms are the names the JSON declares.
// Uniforms keep what the caller sets, so a draw can record them.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.lwjgl.opengl.GL20;
import standin.client.GlContext;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    public final Uniform MODEL_VIEW_MATRIX;
    public final Uniform PROJECTION_MATRIX;
    private final String name;
    private final int programId;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
        this.name = id.toString();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        try (Reader reader = new InputStreamReader(provider.open(file), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            requireProgram(provider, json, "vertex", ".vsh");
            requireProgram(provider, json, "fragment", ".fsh");
            for (JsonElement element : array(json, "uniforms")) {
                Uniform uniform = parseUniform(element.getAsJsonObject());
                uniforms.put(uniform.getName(), uniform);
            }
            List<String> names = new ArrayList<>(uniforms.keySet());
            for (JsonElement element : array(json, "samplers")) {
                names.add(element.getAsJsonObject().get("name").getAsString());
            }
            programId = GlContext.createProgram(this, names);
        } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException e) {
            throw new IOException("Invalid shader definition " + file + ": " + e.getMessage(), e);
        }
        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
    }

    private static void requireProgram(ResourceProvider provider, JsonObject json, String key, String extension)
            throws IOException {
        ResourceLocation program = ResourceLocation.parse(json.get(key).getAsString());
        try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(program.getNamespace(),
                "shaders/core/" + program.getPath() + extension))) {
            in.readAllBytes();
        }
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static Uniform parseUniform(JsonObject json) {
        String name = json.get("name").getAsString();
        String type = json.get("type").getAsString();
        // Only int, float and matrix4x4 are accepted here, while Minecraft also accepts matrix2x2
        // and matrix3x3 uniforms.
        if (!List.of("int", "float", "matrix4x4").contains(type)) {
            throw new IllegalStateException("Unsupported uniform type " + type + " of " + name);
        }
        int count = json.get("count").getAsInt();
        JsonArray values = json.getAsJsonArray("values");
        // A matrix4x4 always takes 16 values here, whatever its count says, whereas Minecraft
        // checks the number of values against the count.
        int size = type.equals("matrix4x4") ? 16 : count;
        if (values.size() != size && values.size() != 1) {
            throw new IllegalStateException("Invalid amount of uniform values of " + name + " (expected " + size
                    + ", found " + values.size() + ")");
        }
        float[] initial = new float[size];
        for (int i = 0; i < size; i++) {
            initial[i] = values.get(values.size() == 1 ? 0 : i).getAsFloat();
        }
        return new Uniform(name, type, initial);
    }

    public String getName() {
        return name;
    }

    /** The declared uniform of that name, or null. */
    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** The declared uniform of that name, or one whose setters do nothing. */
    public AbstractUniform safeGetUniform(String uniformName) {
        Uniform uniform = getUniform(uniformName);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    public void setSampler(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    public Object getSampler(String samplerName) {
        return samplers.get(samplerName);
    }

    /** Makes the program current (vanilla also uploads its uniforms; here a draw reads them from this instance). */
    public void apply() {
        GL20.glUseProgram(programId);
    }

    public void clear() {
        GL20.glUseProgram(0);
    }

    /** Every declared uniform's current values, by name. */
    public Map<String, List<Number>> uniformValues() {
        Map<String, List<Number>> values = new LinkedHashMap<>();
        uniforms.forEach((uniformName, uniform) -> values.put(uniformName, uniform.values()));
        return values;
    }

    @Override
    public void close() {
        // The program is not deleted here, unlike Minecraft, whose close releases the GL program
        // and closes its uniforms.
        uniforms.clear();
        samplers.clear();
    }
}
