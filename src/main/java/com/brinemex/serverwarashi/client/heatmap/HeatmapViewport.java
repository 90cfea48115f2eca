/*
 * A block-coordinate rectangle with half-open bounds, from min inclusive to min plus size
 * exclusive, used to test chunks, points and nested areas.
 */
package com.brinemex.serverwarashi.client.heatmap;

public record HeatmapViewport(int minX, int minZ, int width, int height) {
    /**
     * Zero width or height is allowed and gives an area that contains no point.
     */
    public HeatmapViewport {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Viewport dimensions must be non-negative");
        }
    }

    public int maxX() {
        return this.minX + this.width;
    }

    public int maxZ() {
        return this.minZ + this.height;
    }

    public boolean contains(HeatmapViewport other) {
        return other.minX >= this.minX
                && other.minZ >= this.minZ
                && other.maxX() <= this.maxX()
                && other.maxZ() <= this.maxZ();
    }

    public boolean intersectsChunk(int chunkX, int chunkZ) {
        // A chunk spans 16 blocks from chunkX * 16; chunk 2 covers x 32 to 47, so a viewport with
        // minX 40 and width 5 intersects it.
        int chunkMinX = chunkX << 4;
        int chunkMinZ = chunkZ << 4;
        return chunkMinX < this.maxX()
                && chunkMinX + 16 > this.minX
                && chunkMinZ < this.maxZ()
                && chunkMinZ + 16 > this.minZ;
    }

    public boolean containsPoint(int x, int z) {
        return x >= this.minX
                && z >= this.minZ
                && x < (long) this.minX + this.width
                && z < (long) this.minZ + this.height;
    }

    public HeatmapViewport expandedBySelf() {
        // Grows to a 3 by 3 block of copies centred on itself; (10, 20, 4, 6) becomes (6, 14, 12,
        // 18).
        return new HeatmapViewport(this.minX - this.width, this.minZ - this.height, this.width * 3, this.height * 3);
    }
}
