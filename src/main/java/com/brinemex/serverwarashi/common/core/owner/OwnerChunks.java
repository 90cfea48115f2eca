/*
 * Groups the chunks of a server level by the owner of the tickets that keep them loaded, and
 * measures how many block entities and entities those chunks hold. Every public query starts from
 * visitOwnerChunks, which walks each chunk's tickets through TicketScanService and reports owner,
 * chunk and pause state to a callback. The collect methods fold those reports into
 * owner-to-chunk-set maps. collectFromMap and stats turn chunk sets into counts through
 * computeStats, which reads block entities from loaded chunks and entities from the level's entity
 * section storage. Nothing is kept between calls, so each query rescans the level.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.TicketScanService;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.mixin.accessor.PersistentEntitySectionManagerAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.ServerLevelAccessor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public final class OwnerChunks {
    private OwnerChunks() {}

    @FunctionalInterface
    private interface OwnerChunkConsumer {
        void accept(TicketOwner owner, long chunkPos, boolean paused);
    }

    /**
     * activeOnly holds only chunks whose ticket was not paused, so an owner whose every chunk is
     * paused appears in all but not in activeOnly.
     */
    public record BothMaps(Map<TicketOwner, Set<Long>> activeOnly, Map<TicketOwner, Set<Long>> all) {
    }

    public record Stats(int chunkCount, int blockEntityCount, int entityCount) {
    }

    public record Entry(TicketOwner owner, Set<Long> chunks, Stats stats) {
    }

    public enum PauseMode {
        ACTIVE_ONLY,
        ALL,
    }

    public enum SortMode {
        BLOCK_ENTITY,
        ENTITY;

        /**
         * Sorts by the chosen count from highest to lowest and breaks ties by the owner's string
         * form in ascending order; for example, block entity counts 3, 7 and 7 come out as the two
         * 7s in owner order, then the 3.
         */
        public Comparator<Entry> comparator() {
            return switch (this) {
                case BLOCK_ENTITY -> Comparator
                        .comparingInt((Entry entry) -> entry.stats().blockEntityCount()).reversed()
                        .thenComparing(entry -> entry.owner().toString());
                case ENTITY -> Comparator
                        .comparingInt((Entry entry) -> entry.stats().entityCount()).reversed()
                        .thenComparing(entry -> entry.owner().toString());
            };
        }
    }

    /**
     * Per-chunk counts, cached so that a chunk shared by several owners is measured only once per
     * collectFromMap call.
     */
    private record ChunkLoad(int blockEntityCount, int entityCount) {
    }

    public static List<Entry> collect(ServerLevel level) {
        return collectFromMap(level, collectMap(level));
    }

    public static List<Entry> collectFromMap(ServerLevel level, Map<TicketOwner, Set<Long>> ownerMap) {
        if (ownerMap.isEmpty()) {
            return List.of();
        }

        EntitySectionStorage<?> sectionStorage = sectionStorage(level);
        // The cache is shared across all owners in this call, so a chunk held by two owners is
        // measured once but still adds to both owners' stats; summing the entries can exceed the
        // level's real totals.
        Map<Long, ChunkLoad> chunkLoads = new HashMap<>();
        List<Entry> entries = new ArrayList<>(ownerMap.size());
        for (var owner : ownerMap.entrySet()) {
            Set<Long> chunks = owner.getValue();
            // The entry holds the same set object that is in ownerMap.
            entries.add(new Entry(owner.getKey(), chunks, computeStats(level, chunks, sectionStorage, chunkLoads)));
        }
        return entries;
    }

    public static Map<TicketOwner, Set<Long>> collectMap(ServerLevel level) {
        Map<TicketOwner, Set<Long>> ownerMap = new HashMap<>();
        // The paused flag is ignored here, so paused and active chunks end up in the same set.
        visitOwnerChunks(level, (owner, chunkPos, paused) -> ownerMap.computeIfAbsent(owner, ignored -> new HashSet<>()).add(chunkPos));
        return ownerMap;
    }

    public static BothMaps collectBothMaps(ServerLevel level) {
        Map<TicketOwner, Set<Long>> activeOnly = new HashMap<>();
        Map<TicketOwner, Set<Long>> all = new HashMap<>();
        visitOwnerChunks(level, (owner, chunkPos, paused) -> {
            all.computeIfAbsent(owner, ignored -> new HashSet<>()).add(chunkPos);
            if (!paused) {
                activeOnly.computeIfAbsent(owner, ignored -> new HashSet<>()).add(chunkPos);
            }
        });
        return new BothMaps(activeOnly, all);
    }

    public static Map<TicketOwner, Set<Long>> resolveOwnersAt(ServerLevel level, long chunkPos) {
        Map<TicketOwner, Set<Long>> owners = new HashMap<>();
        // Builds the full owner map for the whole level on each call and keeps the owners whose
        // sets contain chunkPos, together with their complete chunk sets rather than just that
        // chunk.
        for (var owner : collectMap(level).entrySet()) {
            if (owner.getValue().contains(chunkPos)) {
                owners.put(owner.getKey(), owner.getValue());
            }
        }
        return owners;
    }

    public static Set<Long> resolveChunksAt(ServerLevel level, long chunkPos) {
        // Union of every chunk held by any owner of chunkPos; it is empty when no counted owner
        // holds that chunk.
        LongOpenHashSet resolved = new LongOpenHashSet();
        for (var chunks : resolveOwnersAt(level, chunkPos).values()) {
            resolved.addAll(chunks);
        }
        return resolved;
    }

    public static Stats stats(ServerLevel level, Set<Long> chunks) {
        // A fresh cache is used, so each call measures every chunk anew.
        return computeStats(level, chunks, sectionStorage(level), new HashMap<>());
    }

    private static Stats computeStats(ServerLevel level, Set<Long> chunks, EntitySectionStorage<?> sectionStorage,
                                      Map<Long, ChunkLoad> chunkLoads) {
        int bes = 0;
        int ents = 0;
        for (long chunkPos : chunks) {
            // computeIfAbsent fills the cache the first time a chunk is seen; later owners reuse
            // the stored counts.
            ChunkLoad load = chunkLoads.computeIfAbsent(chunkPos, pos -> countChunkLoad(level, pos, sectionStorage));
            bes += load.blockEntityCount();
            ents += load.entityCount();
        }
        // chunkCount is the set size, which includes chunks that are not loaded and contribute
        // zero to both counts.
        return new Stats(chunks.size(), bes, ents);
    }


    private static EntitySectionStorage<?> sectionStorage(ServerLevel level) {
        // Reaches the level's entity manager and its section storage through accessor interfaces.
        PersistentEntitySectionManager<Entity> entityManager = ((ServerLevelAccessor) level).getEntityManager();
        return ((PersistentEntitySectionManagerAccessor) entityManager).getSectionStorage();
    }

    private static ChunkLoad countChunkLoad(ServerLevel level, long chunkPos, EntitySectionStorage<?> sectionStorage) {
        ChunkPos pos = new ChunkPos(chunkPos);
        // The false argument asks for the chunk without loading it, so a chunk that is not at FULL
        // status gives null and a block entity count of zero.
        ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.FULL, false);
        int blockEntityCount = chunk == null ? 0 : chunk.getBlockEntitiesPos().size();
        // Sums the sizes of the entity sections that already exist for this chunk column; with no
        // sections the count is zero.
        int entityCount = sectionStorage.getExistingSectionsInChunk(chunkPos)
                .mapToInt(EntitySection::size)
                .sum();
        return new ChunkLoad(blockEntityCount, entityCount);
    }

    private static void visitOwnerChunks(ServerLevel level, OwnerChunkConsumer consumer) {
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> {
            Ticket<?> fallback = null;
            int fallbackPriority = Integer.MAX_VALUE;
            boolean addedNonChunkProtectionOwner = false;
            for (var ticket : tickets) {
                // Tickets whose origin level is above 32 are skipped entirely, both as owners and
                // as fallback candidates.
                if (TicketUtils.getOriginLevel(ticket) > 32) {
                    continue;
                }

                // Chunk protection tickets only count when no other owner holds the chunk; forced ones win
                if (TicketUtils.isChunkProtectionTicket(ticket)) {
                    // Among chunk protection tickets, a FORCED one (priority 0) beats any other
                    // (255); on equal priority the first ticket seen is kept, because the
                    // comparison is strict.
                    int priority = ticket.getType() == TicketType.FORCED ? 0 : 255;
                    if (priority < fallbackPriority) {
                        fallback = ticket;
                        fallbackPriority = priority;
                    }
                    continue;
                }

                TicketOwner owner = TicketOwnerResolver.resolve(ticket, level);
                // Owners resolved to the unknown entity name are dropped; such a ticket leaves
                // addedNonChunkProtectionOwner false, so it does not block the fallback.
                if (TicketOwnerResolver.UNKNOWN_ENTITY.equals(owner.name())) {
                    continue;
                }

                boolean paused = TicketUtils.asPauseable(ticket).serverWarashi$isPaused();
                consumer.accept(owner, chunkPos, paused);
                addedNonChunkProtectionOwner = true;
            }

            // The fallback owner is reported only when no other ticket produced a counted owner,
            // and it is always reported as not paused, whatever the ticket's own state.
            if (!addedNonChunkProtectionOwner && fallback != null) {
                TicketOwner owner = TicketOwnerResolver.resolve(fallback, level);
                if (!TicketOwnerResolver.UNKNOWN_ENTITY.equals(owner.name())) {
                    consumer.accept(owner, chunkPos, false);
                }
            }
        });
    }

}
