package com.brinemex.serverwarashi.client.world;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A tiling 64x64 value-noise texture (one red channel) that the flame shader scrolls to make the
 * flames flicker. Made once on the render thread, the same on every run.
 */
final class WorldFlameNoiseTexture {
    private static final int SIZE = 64;
    /**
     * Two octaves of lattice noise, at 8 and 16 cells across the texture; the lattice wraps, so the
     * texture tiles.
     */
    private static final int[] OCTAVE_CELLS = {8, 16};

    private static int textureId = -1;

    private WorldFlameNoiseTexture() {
    }

    static int textureId() {
        if (textureId < 0) textureId = create();
        return textureId;
    }

    /**
     * Deletes the texture; the next use makes it again.
     */
    static void close() {
        if (textureId >= 0) GL11.glDeleteTextures(textureId);
        textureId = -1;
    }

    private static int create() {
        RenderSystem.assertOnRenderThread();
        ByteBuffer pixels = MemoryUtil.memAlloc(SIZE * SIZE);
        try {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    double value = 0.65 * octave(x, y, OCTAVE_CELLS[0]) + 0.35 * octave(x, y, OCTAVE_CELLS[1]);
                    pixels.put(y * SIZE + x, (byte) Math.round(value * 255.0));
                }
            }
            return upload(SIZE, SIZE, pixels, GL11.GL_LINEAR, GL11.GL_REPEAT);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Smoothly interpolated lattice values in 0..1.
     */
    private static double octave(int x, int y, int cells) {
        double cellSize = (double) SIZE / cells;
        double fx = x / cellSize;
        double fy = y / cellSize;
        int x0 = (int) fx;
        int y0 = (int) fy;
        double tx = smooth(fx - x0);
        double ty = smooth(fy - y0);
        double top = lerp(lattice(x0, y0, cells), lattice(x0 + 1, y0, cells), tx);
        double bottom = lerp(lattice(x0, y0 + 1, cells), lattice(x0 + 1, y0 + 1, cells), tx);
        return lerp(top, bottom, ty);
    }

    private static double lattice(int x, int y, int cells) {
        int h = Math.floorMod(x, cells) * 73_856_093 ^ Math.floorMod(y, cells) * 19_349_663 ^ cells * 83_492_791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65_535.0;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * A new single-channel texture from the pixels; the 2D binding is restored afterwards.
     */
    static int upload(int width, int height, ByteBuffer pixels, int filter, int wrap) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int id = GL11.glGenTextures();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
            // Rows of these textures are a multiple of 4 bytes wide, so the default unpack alignment
            // holds.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, width, height, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
        return id;
    }
}
