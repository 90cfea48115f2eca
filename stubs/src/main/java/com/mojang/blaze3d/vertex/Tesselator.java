// Stand-in for Blaze3D's Tesselator: hands out BufferBuilders.
package com.mojang.blaze3d.vertex;

public final class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {
    }

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /**
     * Each call here gets its own new BufferBuilder, while Minecraft's Tesselator builds every
     * mesh in the one buffer it owns.
     */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(mode, format);
    }
}
