/*
 * Folds the loader-relevant tickets of every level into one 64-bit value, so a change in those
 * tickets usually changes the value. capture adds each dimension's id hash, then walks that
 * level's ticket chunks. For each chunk holding at least one potential loader ticket, it mixes in
 * the chunk position once, then each such ticket's identity hash and level. Because each step xors
 * and then multiplies, the same tickets visited in a different order give a different value. A
 * ticket object replaced by an equal one also changes the value, because identity hashes are used.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.TicketScanService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;

/** 工单拓扑指纹：对可能由加载器产生的工单做 FNV-1a 式增量哈希 */
final class TicketTopologyFingerprint {
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    // 工单拓扑增量哈希种子
    private long value = FNV_OFFSET_BASIS;

    static long capture(MinecraftServer server) {
        TicketTopologyFingerprint fingerprint = new TicketTopologyFingerprint();
        // The value depends on the iteration order of getAllLevels and of the ticket scan.
        for (ServerLevel level : server.getAllLevels()) {
            fingerprint.addDimension(level);
            TicketScanService.visitTicketChunks(level, fingerprint::addTickets);
        }
        return fingerprint.value();
    }

    void addDimension(ServerLevel level) {
        // Each dimension is added even when it has no tickets, so the set of dimensions alone
        // affects the value.
        this.add(level.dimension().location().hashCode());
    }

    void addTickets(long chunkPos, Iterable<? extends Ticket<?>> tickets) {
        // A chunk's position is mixed in once, just before its first potential loader ticket.
        // Chunks holding only excluded ticket types contribute nothing.
        boolean chunkAdded = false;
        for (Ticket<?> ticket : tickets) {
            if (!isPotentialLoaderTicket(ticket)) {
                continue;
            }
            if (!chunkAdded) {
                this.add(chunkPos);
                chunkAdded = true;
            }
            // The int identity hash is widened to long with sign extension before mixing.
            this.add(System.identityHashCode(ticket));
            this.add(ticket.getTicketLevel());
        }
    }

    long value() {
        return this.value;
    }

    private void add(long part) {
        // Each step mixes the whole 64-bit part, not one byte at a time, and the multiplication
        // wraps on overflow.
        this.value ^= part;
        this.value *= FNV_PRIME;
    }

    private static boolean isPotentialLoaderTicket(Ticket<?> ticket) {
        return ticket.getType() != TicketType.PLAYER
                && ticket.getType() != TicketType.START
                && ticket.getType() != TicketType.PORTAL
                && ticket.getType() != TicketType.POST_TELEPORT
                && ticket.getType() != TicketType.DRAGON
                && ticket.getType() != TicketType.UNKNOWN;
    }
}
