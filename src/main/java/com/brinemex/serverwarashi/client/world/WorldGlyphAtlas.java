package com.brinemex.serverwarashi.client.world;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The glyphs of the markers' cost labels ("12.34ms", ">" when over the cap) in one row of 8x8
 * cells, a single red channel of coverage. Made once on the render thread.
 */
final class WorldGlyphAtlas {
    /**
     * Glyph i is cell i: the digits 0-9, then '.', 'm', 's' and '>'; the shader reads them by
     * these indices.
     */
    private static final String[] GLYPHS = {
            ".###./#...#/#..##/#.#.#/##..#/#...#/.###.",
            "..#../.##../..#../..#../..#../..#../.###.",
            ".###./#...#/....#/...#./..#../.#.../#####",
            "#####/...#./..#../...#./....#/#...#/.###.",
            "...#./..##./.#.#./#..#./#####/...#./...#.",
            "#####/#..../####./....#/....#/#...#/.###.",
            "..##./.#.../#..../####./#...#/#...#/.###.",
            "#####/....#/...#./..#../.#.../.#.../.#...",
            ".###./#...#/#...#/.###./#...#/#...#/.###.",
            ".###./#...#/#...#/.####/....#/...#./.##..",
            "...../...../...../...../...../.##../.##..",
            "...../...../##.#./#.#.#/#.#.#/#...#/#...#",
            "...../...../.###./#..../.###./....#/####.",
            ".#.../..#../...#./....#/...#./..#../.#..."
    };
    static final int GLYPH_COUNT = GLYPHS.length;
    private static final int CELL = 8;

    private static int textureId = -1;

    private WorldGlyphAtlas() {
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
        int width = GLYPH_COUNT * CELL;
        ByteBuffer pixels = MemoryUtil.memCalloc(width * CELL);
        try {
            for (int glyph = 0; glyph < GLYPH_COUNT; glyph++) {
                String[] rows = GLYPHS[glyph].split("/");
                // Each 5x7 glyph sits one pixel in from the cell's left and top edges.
                for (int row = 0; row < rows.length; row++) {
                    for (int column = 0; column < rows[row].length(); column++) {
                        if (rows[row].charAt(column) == '#') {
                            pixels.put((row + 1) * width + glyph * CELL + column + 1, (byte) 0xFF);
                        }
                    }
                }
            }
            return WorldFlameNoiseTexture.upload(width, CELL, pixels, GL11.GL_NEAREST, GL12.GL_CLAMP_TO_EDGE);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
