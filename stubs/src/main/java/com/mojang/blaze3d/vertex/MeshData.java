// Stand-in for Blaze3D's MeshData: a built mesh (format, mode, vertices), kept readable instead of a native buffer.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class MeshData {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<Vertex> vertices;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<Vertex> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = List.copyOf(vertices);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    /** One vertex: position, uv (0 when the format has none) and ARGB colour (0 when none). */
    public record Vertex(float x, float y, float z, float u, float v, int color) {
    }
}
