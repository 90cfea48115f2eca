package com.brinemex.serverwarashi.common.core.ticket;

import com.brinemex.serverwarashi.common.mixin.accessor.ChunkMapAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.SortedArraySet;

/**
 * Ticket helpers shared by the scan, pause and attribution code. Every ticket is a PauseableTicket
 * through TicketMixin.
 */
public final class TicketUtils {
    private TicketUtils() {
    }

    public static DistanceManagerAccessor getDistanceManager(final ServerLevel level) {
        return (DistanceManagerAccessor) ((ChunkMapAccessor) level.getChunkSource().chunkMap).serverWarashi$getDistanceManager();
    }

    public static PauseableTicket asPauseable(final Ticket<?> ticket) {
        return (PauseableTicket) (Object) ticket;
    }

    /**
     * The level the ticket was created with, whether or not it is paused.
     */
    public static int getOriginLevel(final Ticket<?> ticket) {
        return asPauseable(ticket).serverWarashi$getLevel();
    }

    /**
     * Vanilla's own bookkeeping tickets (spawn, dragon fight, portals, teleports), which no pause
     * applies to.
     */
    public static boolean isSystemTicket(final Ticket<?> ticket) {
        final TicketType<?> type = ticket.getType();
        return type == TicketType.START || type == TicketType.DRAGON || type == TicketType.PORTAL || type == TicketType.POST_TELEPORT;
    }

    /**
     * Tickets that only keep a chunk loaded and name no owner of their own: /forceload and the
     * short load of a chunk read by position.
     */
    public static boolean isChunkProtectionTicket(final Ticket<?> ticket) {
        return ticket.getType() == TicketType.FORCED || ticket.getType() == TicketType.UNKNOWN;
    }

    /**
     * The ticket with the lowest effective level in a non-empty set. A paused ticket's level is
     * masked past loading, so when all are paused the result no longer loads the chunk.
     */
    public static Ticket<?> strictestMaskedTicket(final SortedArraySet<Ticket<?>> tickets) {
        Ticket<?> strictest = null;
        for (final Ticket<?> ticket : tickets) {
            if (strictest == null || ticket.getTicketLevel() < strictest.getTicketLevel()) {
                strictest = ticket;
            }
        }
        return strictest;
    }
}
