// Stand-in for NeoForge's ForcedChunkManager: chunks a mod (a chunk loader) forces, through region tickets on the
// level's chunk cache whose key is a TicketOwner: the mod's controller id and the owning block or entity.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class ForcedChunkManager {
    static final TicketType<TicketOwner<BlockPos>> BLOCK = TicketType.create("neoforge:block", TicketOwner::compareTo);
    static final TicketType<TicketOwner<BlockPos>> BLOCK_TICKING = TicketType.create("neoforge:block_ticking", TicketOwner::compareTo);
    static final TicketType<TicketOwner<UUID>> ENTITY = TicketType.create("neoforge:entity", TicketOwner::compareTo);
    static final TicketType<TicketOwner<UUID>> ENTITY_TICKING = TicketType.create("neoforge:entity_ticking", TicketOwner::compareTo);

    private ForcedChunkManager() {
    }

    /** Forces (or releases) a chunk for a block owner; ticking tickets also make it tick with no player near. */
    public static boolean forceChunk(ServerLevel level, ResourceLocation controller, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return forceChunk(level, new TicketOwner<>(controller, owner.immutable()), chunkX, chunkZ, add, ticking,
                ticking ? BLOCK_TICKING : BLOCK);
    }

    public static boolean forceChunk(ServerLevel level, ResourceLocation controller, UUID owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return forceChunk(level, new TicketOwner<>(controller, owner), chunkX, chunkZ, add, ticking,
                ticking ? ENTITY_TICKING : ENTITY);
    }

    private static <T extends Comparable<? super T>> boolean forceChunk(ServerLevel level, TicketOwner<T> owner, int chunkX,
            int chunkZ, boolean add, boolean ticking, TicketType<TicketOwner<T>> type) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (add) {
            level.getChunkSource().addRegionTicket(type, pos, 2, owner, ticking);
        } else {
            level.getChunkSource().removeRegionTicket(type, pos, 2, owner, ticking);
        }
        // Always true in this stub, even when the chunk was already forced or already free;
        // NeoForge's method returns whether the forced state changed and records forced chunks in
        // the level's saved data, which this stub never does.
        return true;
    }

    static final class TicketOwner<T extends Comparable<? super T>> implements Comparable<TicketOwner<T>> {
        private final ResourceLocation id;
        private final T owner;

        TicketOwner(ResourceLocation id, T owner) {
            this.id = id;
            this.owner = owner;
        }

        @Override
        public int compareTo(TicketOwner<T> other) {
            int byId = id.compareTo(other.id);
            return byId != 0 ? byId : owner.compareTo(other.owner);
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof TicketOwner<?> that && id.equals(that.id) && owner.equals(that.owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, owner);
        }

        @Override
        public String toString() {
            return "TicketOwner{id=" + id + ", owner=" + owner + "}";
        }
    }
}
