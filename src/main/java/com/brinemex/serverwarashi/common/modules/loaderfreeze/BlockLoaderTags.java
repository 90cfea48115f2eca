/*
 * Holds the block tag whose members count as loader blocks for placement attribution; the class
 * cannot be instantiated and only exposes that constant.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockLoaderTags {
    public static final TagKey<Block> ATTRIBUTION_CANDIDATES = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("serverwarashi", "chunk_loaders"));

    private BlockLoaderTags() {
    }
}
