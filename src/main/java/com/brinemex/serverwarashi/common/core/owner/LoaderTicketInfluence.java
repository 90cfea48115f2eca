/*
 * Derives how far a loader ticket's block ticking reaches and walks the chunks in that square. The
 * radius is 32 minus the ticket level, clamped to 0..32. visit passes every chunk of the
 * (2r+1)-wide square around a source chunk to a consumer, row by row.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;

import java.util.function.LongConsumer;

import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.ChunkPos;

final class LoaderTicketInfluence {
    private static final int MAX_INFLUENCE_RADIUS = 32;

    private LoaderTicketInfluence() {
    }

    static int blockTickingRadius(Ticket<?> ticket) {
        return blockTickingRadius(TicketUtils.getOriginLevel(ticket));
    }

    static int blockTickingRadius(int level) {
        // Example: level 31 gives 1, and level 32 or above gives 0. A negative level is capped at
        // 32; long keeps 32 minus a very negative level from overflowing.
        long radius = MAX_INFLUENCE_RADIUS - level;
        return (int) Math.max(0, Math.min(MAX_INFLUENCE_RADIUS, radius));
    }

    static void visit(long sourceChunk, int radius, LongConsumer consumer) {
        var source = new ChunkPos(sourceChunk);
        // Bounds are clamped to the int range so the square never wraps past the coordinate
        // limits; long loop counters let the last increment at Integer.MAX_VALUE end the loop.
        long minX = Math.max(Integer.MIN_VALUE, (long) source.x - radius);
        long maxX = Math.min(Integer.MAX_VALUE, (long) source.x + radius);
        long minZ = Math.max(Integer.MIN_VALUE, (long) source.z - radius);
        long maxZ = Math.min(Integer.MAX_VALUE, (long) source.z + radius);
        for (long chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
            for (long chunkX = minX; chunkX <= maxX; chunkX++) {
                consumer.accept(ChunkPos.asLong((int) chunkX, (int) chunkZ));
            }
        }
    }
}
