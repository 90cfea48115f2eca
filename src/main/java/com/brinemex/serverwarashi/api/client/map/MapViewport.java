/*
 * Axis-aligned rectangle in block coordinates, given as an origin plus a non-negative size, with
 * the max edges exclusive. Its methods test whether it contains another viewport, overlaps a
 * 16-block chunk or contains a block, and expandedBySelf builds the three-times-larger rectangle
 * around it.
 */
package com.brinemex.serverwarashi.api.client.map;

import java.util.Objects;

public record MapViewport(Origin origin, Size size) {

    public MapViewport {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(size, "size");
    }

    public static Origin at(int minX, int minZ) { return new Origin(minX, minZ); }

    public int minX() {
        return origin.x();
    }

    public int minZ() {
        return origin.z();
    }

    public int width() {
        return size.width();
    }

    public int height() {
        return size.height();
    }

    public int maxX() {
        return minX() + width();
    }

    public int maxZ() {
        return minZ() + height();
    }

    public boolean contains(MapViewport other) {
        return other.minX() >= minX()
                && other.minZ() >= minZ()
                && other.maxX() <= maxX()
                && other.maxZ() <= maxZ();
    }

    /** Accepts partial overlap with the chunk. */
    public boolean intersectsChunk(int chunkX, int chunkZ) {
        // Shifting left by 4 multiplies by 16 and also works for negative chunks, so chunk -1
        // starts at block -16.
        int chunkMinX = chunkX << 4;
        int chunkMinZ = chunkZ << 4;
        // The comparisons are strict, so a chunk that only touches an edge does not count as
        // intersecting.
        return chunkMinX < maxX()
                && chunkMinX + 16 > minX()
                && chunkMinZ < maxZ()
                && chunkMinZ + 16 > minZ();
    }

    /** Upper bounds are computed as long so they cannot overflow. */
    public boolean containsPoint(int x, int z) {
        return x >= minX() && z >= minZ() && x < (long) minX() + width() && z < (long) minZ() + height();
    }

    /** Tripling each dimension keeps the current view at the centre of the result. */
    public MapViewport expandedBySelf() {
        // For example, minX 0 with width 10 becomes origin -10 with width 30.
        return new MapViewport(
                new Origin(minX() - width(), minZ() - height()),
                new Size(width() * 3, height() * 3)
        );
    }

    public record Size(int width, int height) {
        public Size {
            // Zero is allowed, which gives an empty viewport where containsPoint is always false.
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Viewport dimensions must be non-negative");
            }
        }
    }

    public record Origin(int x, int z) {
        public MapViewport withSize(int width, int height) {
            return new MapViewport(this, new Size(width, height));
        }
    }
}
