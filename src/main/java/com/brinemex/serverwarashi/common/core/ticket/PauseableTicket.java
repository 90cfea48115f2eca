/*
 * Defines the pause state a ticket carries: a bit mask of pause reasons, its level and key, and a
 * cached owner stamped with the game time it was resolved.
 */
package com.brinemex.serverwarashi.common.core.ticket;

import com.brinemex.serverwarashi.common.core.owner.TicketOwner;

public interface PauseableTicket {
    /**
     * Each reason is a distinct power of two, so several can be set in one mask.
     */
    int PAUSE_REASON_MANUAL = 1;
    int PAUSE_REASON_AUTO = 2;
    int PAUSE_REASON_IDLE = 4;

    int serverWarashi$getPauseMask();
    void serverWarashi$setPauseMask(int mask);
    boolean serverWarashi$isPaused();

    int serverWarashi$getLevel();
    Object serverWarashi$getKey();

    TicketOwner serverWarashi$getCachedOwner();
    long serverWarashi$getOwnerResolvedAtGameTime();
    void serverWarashi$cacheOwner(TicketOwner owner, long gameTime);
}
