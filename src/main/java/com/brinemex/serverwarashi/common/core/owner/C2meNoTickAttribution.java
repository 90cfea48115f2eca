/*
 * Credits chunk tickets of the c2me_notickvd type to the players whose view area covers the
 * ticketed chunk. Every player in the level within the server view distance plus one chunk,
 * measured per axis as a square, gets a bucket. Each bucket's source id joins dimension, ticket
 * type and player UUID. With no player in range, the chunk goes to the unknown bucket. The same id
 * layout lets isViewDistanceSource recognise these sources by the marker inside it.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.mixin.accessor.ChunkMapAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.ChunkPos;

final class C2meNoTickAttribution {
    static final String TICKET_TYPE = "c2me_notickvd";

    private static final String SOURCE_ID_MARKER = ":" + TICKET_TYPE + ":";

    private static final int VIEW_DISTANCE_PADDING = 1;

    private C2meNoTickAttribution() {
    }

    /**
     * Returns null, not an empty list, for any other ticket type; a handled ticket always yields
     * at least one bucket.
     */
    static List<PerfAttributionSnapshot.Bucket> resolve(ServerLevel level, long chunkPos, Ticket<?> ticket) {
        if (!isTicketType(ticket.getType().toString())) {
            return null;
        }

        var chunk = new ChunkPos(chunkPos);
        var radius = radius(serverViewDistance(level));
        var buckets = new ArrayList<PerfAttributionSnapshot.Bucket>();
        for (var player : level.players()) {
            if (covers(player.chunkPosition(), chunk, radius)) {
                buckets.add(bucket(level, player));
            }
        }
        return buckets.isEmpty() ? List.of(PerfAttributionSnapshot.UNKNOWN) : buckets;
    }

    static boolean isTicketType(String ticketType) {
        return TICKET_TYPE.equals(ticketType);
    }

    static boolean isViewDistanceSource(PerfAttributionSnapshot.Source source) {
        // The marker with its surrounding colons matches the middle part of ids built by bucket.
        return isTicketType(source.name()) && source.id().contains(SOURCE_ID_MARKER);
    }

    /**
     * Example: view distance 10 gives radius 11, so a player at chunk (0,0) covers chunks -11 to
     * 11 on both axes.
     */
    static int radius(int serverViewDistance) {
        return serverViewDistance + VIEW_DISTANCE_PADDING;
    }

    static boolean covers(ChunkPos player, ChunkPos chunk, int radius) {
        // Widened to long so the difference of extreme int coordinates cannot overflow.
        long dx = Math.abs((long) player.x - chunk.x);
        long dz = Math.abs((long) player.z - chunk.z);
        return dx <= radius && dz <= radius;
    }

    private static PerfAttributionSnapshot.Bucket bucket(ServerLevel level, ServerPlayer player) {
        // Gives one source per player and dimension, so two players covering the same chunk
        // produce separate buckets.
        var sourceId = level.dimension().location() + ":" + TICKET_TYPE + ":" + player.getUUID();
        var source = new PerfAttributionSnapshot.Source(
                sourceId,
                TICKET_TYPE,
                PlayerAttribution.position(level, player.blockPosition()));
        return new PerfAttributionSnapshot.Bucket(
                PlayerAttribution.online(player),
                source,
                0,
                0);
    }

    private static int serverViewDistance(ServerLevel level) {
        return ((ChunkMapAccessor) level.getChunkSource().chunkMap).getServerViewDistance();
    }
}
