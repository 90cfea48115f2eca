package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pending store for loader placement attribution.
 *
 * <p>Remembers recent loader placements so a newly inserted loader ticket can be attributed to the player who
 * placed the block.</p>
 */
public final class LoaderPlacementAttribution {
    /**
     * 200 server ticks is about 10 seconds at the normal 20 ticks per second.
     */
    private static final int PENDING_TTL_TICKS = 200;
    /**
     * Caps on pending placements per dimension and across all dimensions. overflowCount reports
     * when they are hit.
     */
    private static final int PER_DIMENSION_LIMIT = 1024;
    private static final int GLOBAL_LIMIT = 4096;

    private static final PendingPlacementStore PENDING = new PendingPlacementStore(
        PER_DIMENSION_LIMIT,
        GLOBAL_LIMIT,
        PENDING_TTL_TICKS);

    private LoaderPlacementAttribution() {
    }

    public record Placement(BlockPos pos, ResourceLocation blockId, UUID playerId) {
        public Placement {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            blockId = Objects.requireNonNull(blockId, "blockId");
            playerId = Objects.requireNonNull(playerId, "playerId");
        }
    }

    public static void remember(ServerLevel level, Placement placement) {
        // The server tick count is stored as the placement time. take later receives the current
        // count to compare against it.
        PENDING.put(new PendingPlacementStore.Placement(
            level.dimension(),
            placement.pos(),
            placement.blockId(),
            placement.playerId(),
            level.getServer().getTickCount()));
    }

    /**
     * Resolves a newly inserted ticket target only when the current block remains the attributed loader block.
     *
     * <p>A pending record for another block id is taken and discarded without granting ownership.</p>
     */
    public static boolean consume(ServerLevel level, BlockLoaderRef ref) {
        // A ref for another dimension never consumes a record from this level.
        if (!level.dimension().equals(ref.dimension())) {
            return false;
        }

        // take removes the record before the block check, so a record for a replaced block is
        // discarded rather than left pending.
        Optional<PendingPlacementStore.Candidate> candidate = PENDING.take(
            ref.dimension(),
            ref.ownerPos(),
            level.getServer().getTickCount());
        if (candidate.isEmpty()) {
            return false;
        }

        // The block must still be in the tag and keep the same id as when placed. Otherwise no
        // placer is recorded.
        if (!stillMatches(level, ref.ownerPos(), candidate.get().blockId())) {
            return false;
        }

        return LoaderStateData.get(level).recordPlacedBy(ref.controllerId(), ref.ownerPos(), candidate.get().playerId());
    }

    public static void clear() {
        PENDING.clear();
    }

    public static long overflowCount() {
        return PENDING.overflowCount();
    }

    private static boolean stillMatches(ServerLevel level, BlockPos pos, ResourceLocation expectedBlockId) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockLoaderTags.ATTRIBUTION_CANDIDATES)
            && expectedBlockId.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }
}
