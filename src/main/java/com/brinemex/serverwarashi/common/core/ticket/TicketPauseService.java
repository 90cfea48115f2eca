/*
 * Gives one-call entry points that run a TicketPauseBatch over chosen chunks and flush it, so
 * levels are recomputed before returning.
 */
package com.brinemex.serverwarashi.common.core.ticket;

import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;

import net.minecraft.server.level.ServerLevel;

/**
 * 票据暂停服务。集中提供批量设置暂停原因的入口。
 */
public final class TicketPauseService {
    private TicketPauseService() {
    }

    /**
     * Clears only the auto bit on every chunk with a ticket entry; manual and idle bits stay.
     */
    public static void clearAutoPause(final ServerLevel level) {
        final DistanceManagerAccessor distanceManager = TicketUtils.getDistanceManager(level);
        applyPauseReasonToChunks(level, distanceManager.getTickets().keySet(), false, PauseableTicket.PAUSE_REASON_AUTO);
    }

    /**
     * Returns the count of chunks whose level was recomputed.
     */
    public static int applyPauseReasonToChunks(final ServerLevel level, final Iterable<Long> chunks,
                                               final boolean paused, final int reasonMask) {
        final TicketPauseBatch batch = new TicketPauseBatch(level);
        batch.applyChunks(chunks, paused, reasonMask);
        return batch.flush();
    }
}
