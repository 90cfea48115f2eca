// Stand-in for Blaze3D's VertexBuffer: no GL; it keeps the mesh it was given, and each draw asked of it
// (mode, vertex count, shader, uniform values, matrices) goes to a log a run can read.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static final int LOG_LIMIT = 1024;
    private static final List<Draw> DRAWS = new ArrayList<>();
    private static VertexBuffer bound;
    private final Usage usage;
    private MeshData mesh;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        ensureOpen();
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData meshData) {
        ensureOpen();
        RenderSystem.assertOnRenderThread();
        if (bound != this) {
            throw new IllegalStateException("Uploading to a vertex buffer that is not bound");
        }
        this.mesh = meshData;
    }

    /** Sets the matrices on the shader, applies it and draws the bound buffer's mesh, as GL would. */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        RenderSystem.assertOnRenderThread();
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelView);
        }
        if (shader.PROJECTION_MATRIX != null) {
            shader.PROJECTION_MATRIX.set(projection);
        }
        shader.apply();
        MeshData drawn = bound == null ? null : bound.mesh;
        synchronized (DRAWS) {
            if (DRAWS.size() == LOG_LIMIT) {
                DRAWS.remove(0);
            }
            DRAWS.add(new Draw(bound, drawn, drawn == null ? 0 : drawn.vertices().size(), shader.getName(),
                    shader.uniformValues(), new Matrix4f(modelView), new Matrix4f(projection)));
        }
        shader.clear();
    }

    public MeshData mesh() {
        return mesh;
    }

    public Usage usage() {
        return usage;
    }

    public boolean isInvalid() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        mesh = null;
        if (bound == this) {
            bound = null;
        }
    }

    /** The draws since the last clear, oldest first (the newest 1024 are kept). */
    public static List<Draw> recentDraws() {
        synchronized (DRAWS) {
            return List.copyOf(DRAWS);
        }
    }

    public static void clearRecentDraws() {
        synchronized (DRAWS) {
            DRAWS.clear();
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Vertex buffer is closed");
        }
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }

    /** One draw: the buffer that was bound, its mesh then, and the shader's uniform values at the draw. */
    public record Draw(VertexBuffer buffer, MeshData mesh, int vertexCount, String shader,
                       Map<String, List<Number>> uniforms, Matrix4f modelView, Matrix4f projection) {
    }
}
