// Stand-in for FTB Chunks' API entry: its resource locations (the chunk-loading ticket controller is "ftbchunks:default").
package dev.ftb.mods.ftbchunks.api;

import net.minecraft.resources.ResourceLocation;

public final class FTBChunksAPI {
    public static final String MOD_ID = "ftbchunks";

    private FTBChunksAPI() {
    }

    public static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
