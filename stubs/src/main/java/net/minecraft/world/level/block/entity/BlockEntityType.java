// Stand-in for Minecraft's BlockEntityType: a registered kind of block entity. The stand-in keeps the ticker
// here (vanilla asks the block for it); a type without one does not tick.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<T> factory;
    private final BlockEntityTicker<T> ticker;

    public BlockEntityType(BlockEntitySupplier<T> factory, BlockEntityTicker<T> ticker) {
        this.factory = factory;
        this.ticker = ticker;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(this, pos, state);
    }

    public BlockEntityTicker<T> getTicker() {
        return ticker;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }
}
