// Stand-in for Minecraft's LevelChunk: a FULL chunk in a level. While loaded, its block entities with a ticker
// are in the level's ticker list and tick when the chunk is block-ticking.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public class LevelChunk extends ChunkAccess {
    final Level level;
    private final Map<BlockPos, BoundTickingBlockEntity<?>> tickersInLevel = new HashMap<>();
    private boolean loaded;
    private long inhabitedTime;
    /** Stand-in: the busy time, in microseconds, that each tickChunk of this chunk spends (vanilla's random ticks). */
    public int tickCostMicros;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.setLevel(level);
        if (loaded) {
            blockEntity.clearRemoved();
            updateBlockEntityTicker(blockEntity);
        }
    }

    /** The chunk became loaded: its block entities are back in the level and their tickers registered. */
    public void registerAllBlockEntitiesAfterLevelLoad() {
        loaded = true;
        for (BlockEntity blockEntity : blockEntities.values()) {
            blockEntity.clearRemoved();
            updateBlockEntityTicker(blockEntity);
        }
    }

    /** The chunk is unloading: its block entities leave the level, so their tickers drop out of the list. */
    public void clearAllBlockEntities() {
        loaded = false;
        blockEntities.values().forEach(BlockEntity::setRemoved);
        tickersInLevel.values().forEach(ticker -> ticker.removed = true);
        tickersInLevel.clear();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void incrementInhabitedTime(long amount) {
        inhabitedTime += amount;
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateBlockEntityTicker(T blockEntity) {
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) blockEntity.getType().getTicker();
        if (ticker != null) {
            BoundTickingBlockEntity<T> bound = new BoundTickingBlockEntity<>(blockEntity, ticker);
            BoundTickingBlockEntity<?> old = tickersInLevel.put(blockEntity.getBlockPos(), bound);
            if (old != null) {
                old.removed = true;
            }
            level.addBlockEntityTicker(bound);
        }
    }

    class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;
        private boolean removed;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            if (!blockEntity.isRemoved()) {
                BlockPos pos = blockEntity.getBlockPos();
                ticker.tick(level, pos, blockEntity.getBlockState(), blockEntity);
            }
        }

        @Override
        public boolean isRemoved() {
            return removed || blockEntity.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return blockEntity.getBlockPos();
        }
    }
}
