// Stand-in for Minecraft's BlockState: a block's state; tag membership comes from the data packs' tag files.
package net.minecraft.world.level.block.state;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return TagLoader.members(tag).contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
