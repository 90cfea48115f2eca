// Stand-in for Minecraft's TickingTracker: the tickets that make chunks tick, and the ticking level they spread.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.util.SortedArraySet;
import net.minecraft.world.level.ChunkPos;

public class TickingTracker extends ChunkTracker {
    public static final int MAX_LEVEL = 33;
    private final Long2IntOpenHashMap chunks = new Long2IntOpenHashMap();
    protected final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> tickets = new Long2ObjectOpenHashMap<>();

    public TickingTracker() {
        super(MAX_LEVEL + 1);
        chunks.defaultReturnValue(MAX_LEVEL);
    }

    private SortedArraySet<Ticket<?>> getTickets(long chunkPos) {
        return tickets.computeIfAbsent(chunkPos, pos -> SortedArraySet.create(4));
    }

    private static int getTicketLevelAt(SortedArraySet<Ticket<?>> set) {
        return set.isEmpty() ? MAX_LEVEL : set.first().getTicketLevel();
    }

    public void addTicket(long chunkPos, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> set = getTickets(chunkPos);
        int before = getTicketLevelAt(set);
        set.add(ticket);
        if (ticket.getTicketLevel() < before) {
            update(chunkPos, ticket.getTicketLevel(), true);
        }
    }

    public void removeTicket(long chunkPos, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> set = getTickets(chunkPos);
        set.remove(ticket);
        if (set.isEmpty()) {
            tickets.remove(chunkPos);
        }
        update(chunkPos, getTicketLevelAt(set), false);
    }

    public <T> void addTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        addTicket(pos.toLong(), new Ticket<>(type, level, key));
    }

    public <T> void removeTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        removeTicket(pos.toLong(), new Ticket<>(type, level, key));
    }

    @Override
    protected int getLevelFromSource(long pos) {
        SortedArraySet<Ticket<?>> set = tickets.get(pos);
        return set != null && !set.isEmpty() ? set.first().getTicketLevel() : Integer.MAX_VALUE;
    }

    public int getLevel(ChunkPos pos) {
        return getLevel(pos.toLong());
    }

    @Override
    protected int getLevel(long pos) {
        return chunks.get(pos);
    }

    @Override
    protected void setLevel(long pos, int level) {
        if (level >= MAX_LEVEL) {
            chunks.remove(pos);
        } else {
            chunks.put(pos, level);
        }
    }

    public void runAllUpdates() {
        runUpdates();
    }
}
