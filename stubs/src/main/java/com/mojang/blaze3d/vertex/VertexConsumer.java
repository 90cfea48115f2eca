// Stand-in for Blaze3D's VertexConsumer: sets the elements of the vertex being built.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    /** Colour as ARGB. */
    VertexConsumer setColor(int argb);
}
