// Stand-in for Blaze3D's BufferBuilder: collects vertices of one format and mode into a MeshData (no GL).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private float x;
    private float y;
    private float z;
    private float u;
    private float v;
    private int color;
    private boolean uvSet;
    private boolean colorSet;
    private boolean pending;
    private boolean building = true;

    BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        endVertex();
        this.x = x;
        this.y = y;
        this.z = z;
        pending = true;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.u = u;
        this.v = v;
        uvSet = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        this.color = argb;
        colorSet = true;
        return this;
    }

    /** The mesh built so far; throws when no vertex was added, as vanilla does. */
    public MeshData buildOrThrow() {
        ensureBuilding();
        endVertex();
        building = false;
        if (vertices.isEmpty()) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        if (vertices.size() % mode.primitiveLength != 0) {
            throw new IllegalStateException("Vertex count " + vertices.size() + " is not a whole number of " + mode);
        }
        return new MeshData(format, mode, vertices);
    }

    private void endVertex() {
        if (!pending) {
            return;
        }
        if (format.contains("UV0") && !uvSet || format.contains("Color") && !colorSet) {
            throw new IllegalStateException("Missing elements in vertex of " + format);
        }
        // Only position, UV and colour are kept, as vertex objects, whereas vanilla writes every
        // element of the format into a native byte buffer.
        vertices.add(new MeshData.Vertex(x, y, z, u, v, color));
        pending = false;
        uvSet = false;
        colorSet = false;
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }
}
