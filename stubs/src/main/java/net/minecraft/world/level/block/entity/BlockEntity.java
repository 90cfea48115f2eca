// Stand-in for Minecraft's BlockEntity: a block's entity at a position; the world file gives it a tick cost,
// spent as busy time by its type's ticker (tickCostMicros).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import standin.server.Work;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected Level level;
    protected boolean remove;
    /** Stand-in: the busy time, in microseconds, that each tick of this block entity spends. */
    public int tickCostMicros;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    /** Stand-in: the ticker of every world-file block entity type, as vanilla's block entity classes have one. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        Work.burn(blockEntity.tickCostMicros);
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }
}
