/*
 * Pairs a chunk ticket with its center chunk position held as a long; a null ticket is rejected.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import net.minecraft.server.level.Ticket;

public record LoaderTicketTarget(long centerChunkPos, Ticket<?> ticket) {
    public LoaderTicketTarget {
        if (ticket == null) {
            throw new IllegalArgumentException("ticket cannot be null");
        }
    }
}
