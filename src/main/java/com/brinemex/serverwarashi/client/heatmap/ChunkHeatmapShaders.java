/*
 * Creates the heatmap and loader-icon shader programs when the client's shader registration event
 * fires on the mod bus, and keeps them in static fields for ChunkHeatmapRenderer. Both use the
 * POSITION_TEX_COLOR format that the renderer's vertex buffers are built with. Until the callbacks
 * have run, both accessors return null and the renderer skips the matching draws.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "serverwarashi", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChunkHeatmapShaders {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("serverwarashi", "chunk_heatmap");
    private static final ResourceLocation ICON_SHADER_ID = ResourceLocation.fromNamespaceAndPath("serverwarashi", "chunk_loader_icon");
    /**
     * Set only by the registration callbacks and read by the renderer through the accessors below.
     */
    private static ShaderInstance shader;
    private static ShaderInstance iconShader;

    private ChunkHeatmapShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            SHADER_ID,
            DefaultVertexFormat.POSITION_TEX_COLOR
        ), s -> shader = s);
        event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ICON_SHADER_ID,
            DefaultVertexFormat.POSITION_TEX_COLOR
        ), s -> iconShader = s);
    }

    static ShaderInstance shader() {
        return shader;
    }

    static ShaderInstance iconShader() {
        return iconShader;
    }
}
