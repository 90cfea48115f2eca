/*
 * Sets or clears pause reason bits on chunk tickets, then recomputes the level of each chunk whose
 * tickets changed. Callers feed tickets through apply or applyChunks, which record changed chunk
 * positions in a shared set. A single flush then updates each chunk once, however many of its
 * tickets changed. updateChunkLevel pushes the level of the ticket that
 * TicketUtils.strictestMaskedTicket picks into both the ticket tracker and the ticking tracker.
 */
package com.brinemex.serverwarashi.common.core.ticket;

import com.brinemex.serverwarashi.common.mixin.accessor.ChunkTicketTrackerAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.TickingTrackerAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TickingTracker;
import net.minecraft.util.SortedArraySet;
import net.minecraft.world.level.ChunkPos;

public final class TicketPauseBatch {
    private final DistanceManagerAccessor distanceManager;
    /**
     * Packed chunk positions with a mask change since the last flush; being a set, it lists a
     * chunk once.
     */
    private final LongOpenHashSet modifiedChunks = new LongOpenHashSet();

    public TicketPauseBatch(final DistanceManagerAccessor distanceManager) {
        this.distanceManager = distanceManager;
    }

    public TicketPauseBatch(final ServerLevel level) {
        this(TicketUtils.getDistanceManager(level));
    }

    /**
     * Records the chunk only when the mask really changed, so setting a bit already set does not
     * trigger a recompute.
     */
    public boolean apply(final Ticket<?> ticket, final long chunkPos, final boolean paused, final int reasonMask) {
        if (!updateTicketPauseReason(ticket, paused, reasonMask)) {
            return false;
        }

        this.modifiedChunks.add(chunkPos);
        return true;
    }

    /**
     * Skips chunks with no entry or an empty set, and tickets TicketUtils treats as system
     * tickets; nothing is recomputed until flush.
     */
    public void applyChunks(final Iterable<Long> chunks, final boolean paused, final int reasonMask) {
        final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> tickets = this.distanceManager.getTickets();
        for (final long chunkPos : chunks) {
            final SortedArraySet<Ticket<?>> chunkTickets = tickets.get(chunkPos);
            if (chunkTickets == null || chunkTickets.isEmpty()) {
                continue;
            }

            for (final Ticket<?> ticket : chunkTickets) {
                if (TicketUtils.isSystemTicket(ticket)) {
                    continue;
                }
                this.apply(ticket, chunkPos, paused, reasonMask);
            }
        }
    }

    /**
     * Returns the number of distinct chunks recomputed, zero when nothing changed; clearing the
     * set lets the batch be reused.
     */
    public int flush() {
        final int count = this.modifiedChunks.size();
        if (count > 0) {
            updateChunkLevel(this.distanceManager, this.modifiedChunks);
            this.modifiedChunks.clear();
        }
        return count;
    }

    public static void updateChunkLevel(final DistanceManagerAccessor distanceManager, final LongOpenHashSet modifiedChunks) {
        final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> ticketMap = distanceManager.getTickets();

        for (final long chunkPos : modifiedChunks) {
            final SortedArraySet<Ticket<?>> ticketSet = ticketMap.get(chunkPos);
            // A chunk absent from the map is skipped, while one with an empty set still gets
            // updated.
            if (ticketSet == null) {
                continue;
            }

            // The old level is read before update so it can be compared with the new one.
            final int oldLevel = ((ChunkTicketTrackerAccessor) distanceManager.getTicketTracker()).serverWarashi$invokeGetLevel(chunkPos);
            // 无票据时使用 45，即超出加载范围的等级
            final int newLevel = ticketSet.isEmpty() ? 45 : TicketUtils.strictestMaskedTicket(ticketSet).getTicketLevel();

            // Example: old level 33 and new level 31 give true; 31 to 33 gives false.
            final boolean isDecreasing = newLevel < oldLevel;
            distanceManager.getTicketTracker().update(chunkPos, newLevel, isDecreasing);

            final TickingTracker tickingTracker = distanceManager.getTickingTicketsTracker();
            final SortedArraySet<Ticket<?>> tickingTicketSet = ((TickingTrackerAccessor) tickingTracker).getTickets().get(chunkPos);
            // The ticking tracker keeps its own ticket map; a chunk with none there keeps its
            // ticking level unchanged.
            if (tickingTicketSet != null && !tickingTicketSet.isEmpty()) {
                final int oldTickingLevel = tickingTracker.getLevel(new ChunkPos(chunkPos));
                final int newTickingLevel = TicketUtils.strictestMaskedTicket(tickingTicketSet).getTicketLevel();
                tickingTracker.update(chunkPos, newTickingLevel, newTickingLevel < oldTickingLevel);
            }
        }
    }

    public static boolean updateTicketPauseReason(final Ticket<?> ticket, final boolean paused, final int reasonMask) {
        final PauseableTicket ticketInfo = TicketUtils.asPauseable(ticket);
        final int before = ticketInfo.serverWarashi$getPauseMask();
        // Example: before 3 (manual and auto) paused with idle 4 gives 7; resuming with auto 2
        // then gives 5.
        final int after = paused ? (before | reasonMask) : (before & ~reasonMask);
        if (before == after) {
            return false;
        }

        ticketInfo.serverWarashi$setPauseMask(after);
        return true;
    }
}
