/*
 * Walks a level's ticket map and hands each chunk with at least one ticket to a caller-supplied
 * visitor, together with its packed position and ticket set.
 */
package com.brinemex.serverwarashi.common.core.ticket;

import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

public final class TicketScanService {
    private TicketScanService() {
    }

    public static void visitTicketChunks(final ServerLevel level, final TicketChunkVisitor visitor) {
        final DistanceManagerAccessor distanceManager = TicketUtils.getDistanceManager(level);
        visitTicketChunks(distanceManager, visitor);
    }

    public static void visitTicketChunks(final DistanceManagerAccessor distanceManager,
                                         final TicketChunkVisitor visitor) {
        // The fastutil entry set yields primitive long keys through getLongKey, so positions are
        // not boxed.
        final ObjectIterator<Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>>> iterator = distanceManager.getTickets().long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            final Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>> entry = iterator.next();
            final long chunkPos = entry.getLongKey();
            final SortedArraySet<Ticket<?>> tickets = entry.getValue();
            // Visitors never see a chunk without tickets.
            if (tickets.isEmpty()) {
                continue;
            }

            // The set passed is the one held in the map, so changes made through it alter the
            // distance manager's tickets directly.
            visitor.visitChunk(chunkPos, tickets);
        }
    }

    @FunctionalInterface
    public interface TicketChunkVisitor {
        /**
         * A single abstract method, so a lambda can serve as the visitor.
         */
        void visitChunk(long chunkPos, SortedArraySet<Ticket<?>> tickets);
    }
}
