// Stand-in for Minecraft's DistanceManager (with NeoForge's forced-ticks tickets): the chunk tickets of a level,
// the ticket tracker whose levels load chunks (FULL at 33 and below) and the ticking tracker whose levels make
// them tick (32 blocks, 31 entities). As in vanilla, each chunk within a player's view distance holds a PLAYER ticket
// at level 31, and the ticking tracker holds one PLAYER ticket at the player's chunk for the simulation distance.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import net.minecraft.util.SortedArraySet;
import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    public static final int FORCED_TICKET_LEVEL = ChunkLevel.ENTITY_TICKING_LEVEL;
    final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> tickets = new Long2ObjectOpenHashMap<>();
    private final ChunkTicketTracker ticketTracker = new ChunkTicketTracker();
    private final TickingTracker tickingTicketsTracker = new TickingTracker();
    private final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> forcedTickets = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Set<ServerPlayer>> playersPerChunk = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap playersInView = new Long2IntOpenHashMap();
    private final ChunkMap chunkMap;
    private long ticketTickCounter;
    private int viewDistance;
    private int simulationDistance;

    DistanceManager(ChunkMap chunkMap, int viewDistance, int simulationDistance) {
        this.chunkMap = chunkMap;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
    }

    private SortedArraySet<Ticket<?>> getTickets(long chunkPos) {
        return tickets.computeIfAbsent(chunkPos, pos -> SortedArraySet.create(4));
    }

    private static int getTicketLevelAt(SortedArraySet<Ticket<?>> set) {
        return set.isEmpty() ? ChunkLevel.MAX_LEVEL + 1 : set.first().getTicketLevel();
    }

    void addTicket(long chunkPos, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> set = getTickets(chunkPos);
        int before = getTicketLevelAt(set);
        Ticket<?> stored = set.addOrGet(ticket);
        stored.setCreatedTick(ticketTickCounter);
        if (ticket.getTicketLevel() < before) {
            ticketTracker.update(chunkPos, ticket.getTicketLevel(), true);
        }
        if (ticket.isForceTicks()) {
            forcedTickets.computeIfAbsent(chunkPos, pos -> SortedArraySet.create(4)).addOrGet(ticket);
        }
    }

    void removeTicket(long chunkPos, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> set = getTickets(chunkPos);
        set.remove(ticket);
        if (set.isEmpty()) {
            tickets.remove(chunkPos);
        }
        ticketTracker.update(chunkPos, getTicketLevelAt(set), false);
        if (ticket.isForceTicks()) {
            removeForced(chunkPos, ticket);
        }
    }

    private void removeForced(long chunkPos, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> forced = forcedTickets.get(chunkPos);
        if (forced != null) {
            forced.remove(ticket);
            if (forced.isEmpty()) {
                forcedTickets.remove(chunkPos);
            }
        }
    }

    public <T> void addTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        addTicket(pos.toLong(), new Ticket<>(type, level, key));
    }

    public <T> void removeTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        removeTicket(pos.toLong(), new Ticket<>(type, level, key));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceTicks) {
        Ticket<T> ticket = new Ticket<>(type, ChunkLevel.FULL_CHUNK_LEVEL - distance, key, forceTicks);
        addTicket(pos.toLong(), ticket);
        tickingTicketsTracker.addTicket(pos.toLong(), ticket);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceTicks) {
        Ticket<T> ticket = new Ticket<>(type, ChunkLevel.FULL_CHUNK_LEVEL - distance, key, forceTicks);
        removeTicket(pos.toLong(), ticket);
        tickingTicketsTracker.removeTicket(pos.toLong(), ticket);
    }

    /** Vanilla's /forceload: a FORCED ticket that loads and ticks the chunk. */
    protected void updateChunkForced(ChunkPos pos, boolean add) {
        Ticket<ChunkPos> ticket = new Ticket<>(TicketType.FORCED, FORCED_TICKET_LEVEL, pos, true);
        if (add) {
            addTicket(pos.toLong(), ticket);
            tickingTicketsTracker.addTicket(pos.toLong(), ticket);
        } else {
            removeTicket(pos.toLong(), ticket);
            tickingTicketsTracker.removeTicket(pos.toLong(), ticket);
        }
    }

    public void addPlayer(ChunkPos pos, ServerPlayer player) {
        if (playersPerChunk.computeIfAbsent(pos.toLong(), p -> new HashSet<>()).add(player)
                && playersPerChunk.get(pos.toLong()).size() == 1) {
            updatePlayerView(pos, 1);
            tickingTicketsTracker.addTicket(TicketType.PLAYER, pos, getPlayerTicketLevel(simulationDistance), pos);
        }
    }

    public void removePlayer(ChunkPos pos, ServerPlayer player) {
        Set<ServerPlayer> players = playersPerChunk.get(pos.toLong());
        if (players != null && players.remove(player) && players.isEmpty()) {
            playersPerChunk.remove(pos.toLong());
            updatePlayerView(pos, -1);
            tickingTicketsTracker.removeTicket(TicketType.PLAYER, pos, getPlayerTicketLevel(simulationDistance), pos);
        }
    }

    /** A chunk gets its PLAYER ticket when the first player's view reaches it and loses it with the last one. */
    private void updatePlayerView(ChunkPos center, int change) {
        // Vanilla hands these view-distance PLAYER tickets to a separate, throttled player ticket
        // tracker; this stub adds or removes each chunk's ticket at once.
        for (int x = center.x - viewDistance; x <= center.x + viewDistance; x++) {
            for (int z = center.z - viewDistance; z <= center.z + viewDistance; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                int count = playersInView.addTo(pos.toLong(), change) + change;
                if (change > 0 && count == 1) {
                    addTicket(TicketType.PLAYER, pos, ChunkLevel.ENTITY_TICKING_LEVEL, pos);
                } else if (change < 0 && count == 0) {
                    playersInView.remove(pos.toLong());
                    removeTicket(TicketType.PLAYER, pos, ChunkLevel.ENTITY_TICKING_LEVEL, pos);
                }
            }
        }
    }

    private static int getPlayerTicketLevel(int distance) {
        return Math.max(0, ChunkLevel.ENTITY_TICKING_LEVEL - distance);
    }

    protected void purgeStaleTickets() {
        ticketTickCounter++;
        ObjectIterator<Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>>> iterator = tickets.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>> entry = iterator.next();
            boolean removed = false;
            for (Iterator<Ticket<?>> it = entry.getValue().iterator(); it.hasNext(); ) {
                Ticket<?> ticket = it.next();
                if (ticket.timedOut(ticketTickCounter)) {
                    it.remove();
                    removed = true;
                    tickingTicketsTracker.removeTicket(entry.getLongKey(), ticket);
                    if (ticket.isForceTicks()) {
                        removeForced(entry.getLongKey(), ticket);
                    }
                }
            }
            if (removed) {
                ticketTracker.update(entry.getLongKey(), getTicketLevelAt(entry.getValue()), false);
            }
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /** On shutdown every ticket goes but the short-lived UNKNOWN and POST_TELEPORT ones. */
    public void removeTicketsOnClosing() {
        ObjectIterator<Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>>> iterator = tickets.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>> entry = iterator.next();
            boolean removed = false;
            for (Iterator<Ticket<?>> it = entry.getValue().iterator(); it.hasNext(); ) {
                Ticket<?> ticket = it.next();
                // Vanilla also keeps LIGHT tickets on closing; this stub keeps only UNKNOWN and
                // POST_TELEPORT and removes all others.
                if (ticket.getType() != TicketType.UNKNOWN && ticket.getType() != TicketType.POST_TELEPORT) {
                    it.remove();
                    removed = true;
                    tickingTicketsTracker.removeTicket(entry.getLongKey(), ticket);
                    if (ticket.isForceTicks()) {
                        removeForced(entry.getLongKey(), ticket);
                    }
                }
            }
            if (removed) {
                ticketTracker.update(entry.getLongKey(), getTicketLevelAt(entry.getValue()), false);
            }
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /** NeoForge: whether a forced ticket makes this chunk tick without a player near. */
    public boolean shouldForceTicks(long chunkPos) {
        SortedArraySet<Ticket<?>> forced = forcedTickets.get(chunkPos);
        return forced != null && !forced.isEmpty();
    }

    /** Applies the pending ticket changes: ticking levels, then loading levels (which load or unload chunks). */
    public boolean runAllUpdates() {
        // Vanilla's update also runs a player ticket tracker and finishes chunk loads through
        // chunk holder futures over later ticks; this stub runs only the two trackers, so every
        // load or unload happens inside ticketTracker.runUpdates before this returns.
        boolean changed = tickingTicketsTracker.hasPendingUpdates() || ticketTracker.hasPendingUpdates();
        tickingTicketsTracker.runAllUpdates();
        ticketTracker.runUpdates();
        return changed;
    }

    public boolean inEntityTickingRange(long chunkPos) {
        return ChunkLevel.isEntityTicking(tickingTicketsTracker.getLevel(chunkPos));
    }

    public boolean inBlockTickingRange(long chunkPos) {
        return ChunkLevel.isBlockTicking(tickingTicketsTracker.getLevel(chunkPos));
    }

    /** Public here as an access transformer makes it, so accessors can name it. */
    public class ChunkTicketTracker extends ChunkTracker {
        private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

        ChunkTicketTracker() {
            super(ChunkLevel.MAX_LEVEL + 2);
            levels.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
        }

        @Override
        protected int getLevelFromSource(long pos) {
            SortedArraySet<Ticket<?>> set = tickets.get(pos);
            if (set == null) {
                return Integer.MAX_VALUE;
            }
            return set.isEmpty() ? Integer.MAX_VALUE : set.first().getTicketLevel();
        }

        @Override
        protected int getLevel(long pos) {
            return levels.get(pos);
        }

        @Override
        protected void setLevel(long pos, int level) {
            int old = levels.get(pos);
            if (level > ChunkLevel.MAX_LEVEL) {
                levels.remove(pos);
            } else {
                levels.put(pos, level);
            }
            chunkMap.updateChunkScheduling(pos, level, old);
        }
    }
}
