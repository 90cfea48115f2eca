// Stand-in for the GPU and its OpenGL driver behind LWJGL's org.lwjgl.opengl classes: plain bookkeeping, no
// pixels. It hands out object names and keeps the current bindings, the bytes each buffer was given, the buffer a
// buffer texture reads, each texture's size and format, vertex attribute state, each program's uniform locations
// (the names its shader JSON declares) with the integers set there, and the instanced draws since the last clear.
package standin.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public final class GlContext {
    /** The least GL_MAX_TEXTURE_BUFFER_SIZE that OpenGL 3.1 guarantees, in texels. */
    private static final int MAX_TEXTURE_BUFFER_SIZE = 65_536;
    private static final int LOG_LIMIT = 1024;
    private static final Map<Integer, ByteBuffer> BUFFERS = new HashMap<>();
    private static final Map<Integer, Texture> TEXTURES = new HashMap<>();
    private static final Map<Integer, Map<Integer, Attribute>> VERTEX_ARRAYS = new HashMap<>();
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    /** Texture names by texture unit and target. */
    private static final Map<List<Integer>, Integer> TEXTURE_BINDINGS = new HashMap<>();
    private static final Set<Integer> ENABLED = new HashSet<>(Set.of(GL11.GL_CULL_FACE));
    private static final List<InstancedDraw> DRAWS = new ArrayList<>();
    private static int lastName;
    private static int arrayBuffer;
    private static int vertexArray;
    private static int program;
    private static int activeTexture = GL13.GL_TEXTURE0;

    private GlContext() {
    }

    public static int getInteger(int name) {
        return switch (name) {
            case GL15.GL_ARRAY_BUFFER_BINDING -> arrayBuffer;
            case GL30.GL_VERTEX_ARRAY_BINDING -> vertexArray;
            case GL20.GL_CURRENT_PROGRAM -> program;
            case GL13.GL_ACTIVE_TEXTURE -> activeTexture;
            case GL11.GL_TEXTURE_BINDING_2D -> boundTexture(GL11.GL_TEXTURE_2D);
            case GL31.GL_TEXTURE_BINDING_BUFFER -> boundTexture(GL31.GL_TEXTURE_BUFFER);
            case GL31.GL_MAX_TEXTURE_BUFFER_SIZE -> MAX_TEXTURE_BUFFER_SIZE;
            default -> throw new IllegalArgumentException("GL_INVALID_ENUM: glGetInteger(0x" + Integer.toHexString(name) + ")");
        };
    }

    public static void setEnabled(int capability, boolean enabled) {
        if (enabled) {
            ENABLED.add(capability);
        } else {
            ENABLED.remove(capability);
        }
    }

    public static boolean isEnabled(int capability) {
        return ENABLED.contains(capability);
    }

    public static int genBuffer() {
        BUFFERS.put(++lastName, ByteBuffer.allocate(0));
        return lastName;
    }

    public static void bindBuffer(int target, int buffer) {
        requireArrayBuffer(target);
        arrayBuffer = require(BUFFERS, buffer) ? buffer : 0;
    }

    /** Gives the bound array buffer these bytes (in the machine's order). */
    public static void bufferData(int target, ByteBuffer data) {
        requireArrayBuffer(target);
        if (arrayBuffer == 0) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no array buffer bound");
        }
        BUFFERS.put(arrayBuffer, data);
    }

    public static void deleteBuffer(int buffer) {
        BUFFERS.remove(buffer);
        if (arrayBuffer == buffer) {
            arrayBuffer = 0;
        }
    }

    public static int genTexture() {
        TEXTURES.put(++lastName, new Texture(0, 0, 0, 0, 0));
        return lastName;
    }

    public static void activeTexture(int unit) {
        activeTexture = unit;
    }

    /** Binds the texture to the target on the active unit; a texture takes the target it is first bound to. */
    public static void bindTexture(int target, int texture) {
        if (require(TEXTURES, texture)) {
            Texture bound = TEXTURES.get(texture);
            if (bound.target() == 0) {
                TEXTURES.put(texture, new Texture(target, 0, 0, 0, 0));
            } else if (bound.target() != target) {
                throw new IllegalStateException("GL_INVALID_OPERATION: texture " + texture + " has another target");
            }
        }
        TEXTURE_BINDINGS.put(List.of(activeTexture, target), texture);
    }

    /** Sampling parameters shape pixels, which this context has none of; a texture must be bound. */
    public static void texParameter(int target) {
        bound(target);
    }

    public static void texImage(int target, int format, int width, int height) {
        bound(target);
        TEXTURES.put(boundTexture(target), new Texture(target, width, height, format, 0));
    }

    /** Makes the buffer texture bound on the active unit read the buffer's bytes in the format. */
    public static void texBuffer(int target, int format, int buffer) {
        require(BUFFERS, buffer);
        bound(target);
        TEXTURES.put(boundTexture(target), new Texture(target, 0, 0, format, buffer));
    }

    public static void deleteTexture(int texture) {
        TEXTURES.remove(texture);
        TEXTURE_BINDINGS.values().removeIf(name -> name == texture);
    }

    public static int genVertexArray() {
        VERTEX_ARRAYS.put(++lastName, new HashMap<>());
        return lastName;
    }

    public static void bindVertexArray(int array) {
        vertexArray = require(VERTEX_ARRAYS, array) ? array : 0;
    }

    public static void deleteVertexArray(int array) {
        VERTEX_ARRAYS.remove(array);
        if (vertexArray == array) {
            vertexArray = 0;
        }
    }

    public static void enableVertexAttribute(int index) {
        Map<Integer, Attribute> attributes = boundVertexArray();
        Attribute attribute = attributes.getOrDefault(index, new Attribute(false, 4, GL11.GL_FLOAT, false, 0, 0L, 0));
        attributes.put(index, new Attribute(true, attribute.size(), attribute.type(), attribute.normalized(),
                attribute.stride(), attribute.pointer(), attribute.buffer()));
    }

    /** Records where the attribute reads: the array buffer bound now, from that offset. */
    public static void vertexAttributePointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
        if (arrayBuffer == 0) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no array buffer bound");
        }
        Map<Integer, Attribute> attributes = boundVertexArray();
        boolean enabled = attributes.containsKey(index) && attributes.get(index).enabled();
        attributes.put(index, new Attribute(enabled, size, type, normalized, stride, pointer, arrayBuffer));
    }

    /** A linked program for the shader, whose uniforms are the names its JSON declares, located in that order. */
    public static int createProgram(ShaderInstance shader, List<String> uniformNames) {
        PROGRAMS.put(++lastName, new Program(shader, List.copyOf(uniformNames), new HashMap<>()));
        return lastName;
    }

    public static void useProgram(int next) {
        program = require(PROGRAMS, next) ? next : 0;
    }

    public static int uniformLocation(int programName, CharSequence name) {
        Program linked = PROGRAMS.get(programName);
        if (linked == null) {
            throw new IllegalStateException("GL_INVALID_VALUE: no program " + programName);
        }
        return linked.uniformNames().indexOf(name.toString());
    }

    public static void uniform(int location, int value) {
        Program current = PROGRAMS.get(program);
        if (current == null) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no program in use");
        }
        if (location >= 0) {
            current.integers().put(location, value);
        }
    }

    /**
     * Logs the draw with the current program's shader and uniform values, and for each integer uniform that names a
     * texture unit holding an RGBA32F buffer texture, the floats read back from the buffer behind it.
     */
    public static void drawArraysInstanced(int mode, int first, int count, int instances) {
        Program current = PROGRAMS.get(program);
        if (current == null || vertexArray == 0) {
            throw new IllegalStateException("GL_INVALID_OPERATION: draw without a program or vertex array");
        }
        Map<String, float[]> bufferTextures = new LinkedHashMap<>();
        current.integers().forEach((location, unit) -> {
            Texture texture = TEXTURES.get(TEXTURE_BINDINGS.get(List.of(GL13.GL_TEXTURE0 + unit, GL31.GL_TEXTURE_BUFFER)));
            if (texture != null && texture.format() == GL30.GL_RGBA32F && BUFFERS.containsKey(texture.buffer())) {
                FloatBuffer floats = BUFFERS.get(texture.buffer()).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
                float[] values = new float[Math.min(floats.remaining(), MAX_TEXTURE_BUFFER_SIZE * 4)];
                floats.get(values);
                bufferTextures.put(current.uniformNames().get(location), values);
            }
        });
        if (DRAWS.size() == LOG_LIMIT) {
            DRAWS.remove(0);
        }
        DRAWS.add(new InstancedDraw(current.shader().getName(), mode, first, count, instances,
                current.shader().uniformValues(), bufferTextures));
    }

    /** The instanced draws since the last clear, oldest first (the newest 1024 are kept). */
    public static List<InstancedDraw> recentInstancedDraws() {
        return List.copyOf(DRAWS);
    }

    public static void clearRecentInstancedDraws() {
        DRAWS.clear();
    }

    /** The names of the buffers, textures and vertex arrays not deleted yet. */
    public static Set<Integer> objectNames() {
        Set<Integer> names = new TreeSet<>(BUFFERS.keySet());
        names.addAll(TEXTURES.keySet());
        names.addAll(VERTEX_ARRAYS.keySet());
        return names;
    }

    /** Whether the name is one of those objects; 0 binds nothing. */
    private static boolean require(Map<Integer, ?> objects, int name) {
        if (name != 0 && !objects.containsKey(name)) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no object named " + name);
        }
        return name != 0;
    }

    private static void requireArrayBuffer(int target) {
        if (target != GL15.GL_ARRAY_BUFFER) {
            throw new IllegalArgumentException("GL_INVALID_ENUM: buffer target 0x" + Integer.toHexString(target));
        }
    }

    private static int boundTexture(int target) {
        return TEXTURE_BINDINGS.getOrDefault(List.of(activeTexture, target), 0);
    }

    private static Texture bound(int target) {
        Texture texture = TEXTURES.get(boundTexture(target));
        if (texture == null) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no texture bound to 0x" + Integer.toHexString(target));
        }
        return texture;
    }

    private static Map<Integer, Attribute> boundVertexArray() {
        if (vertexArray == 0) {
            throw new IllegalStateException("GL_INVALID_OPERATION: no vertex array bound");
        }
        return VERTEX_ARRAYS.get(vertexArray);
    }

    /** A texture's target, size, internal format and the buffer it reads (buffer textures). */
    private record Texture(int target, int width, int height, int format, int buffer) {
    }

    private record Attribute(boolean enabled, int size, int type, boolean normalized, int stride, long pointer, int buffer) {
    }

    private record Program(ShaderInstance shader, List<String> uniformNames, Map<Integer, Integer> integers) {
    }

    /** One instanced draw: the shader, what it draws, its uniform values and the buffer textures it samples. */
    public record InstancedDraw(String shader, int mode, int first, int vertices, int instances,
                                Map<String, List<Number>> uniforms, Map<String, float[]> bufferTextures) {
    }
}
