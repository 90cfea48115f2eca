/*
 * Builds the object and beam shaders from resources when RegisterShadersEvent fires on the client
 * mod bus, and keeps the loaded instances in static fields that the renderers read. The object
 * shader uses the POSITION vertex format and the beam shader uses POSITION_COLOR, so the vertex
 * data built for each must match.
 */
package com.brinemex.serverwarashi.client.world;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/// Registers custom shaders used by world-space perf overlays.
@EventBusSubscriber(value = Dist.CLIENT, modid = "serverwarashi", bus = EventBusSubscriber.Bus.MOD)
public final class WorldPerfOverlayShaders {
    private static final ResourceLocation OBJECT_SHADER = ResourceLocation.fromNamespaceAndPath(
            "serverwarashi",
            "world_perf_object"
    );
    private static final ResourceLocation BEAM_SHADER = ResourceLocation.fromNamespaceAndPath(
            "serverwarashi",
            "world_perf_beam"
    );
    /**
     * Stays null until the registration callback runs; WorldPerfObjectRenderer then closes instead
     * of drawing.
     */
    private static ShaderInstance objectShader;
    private static ShaderInstance beamShader;

    private WorldPerfOverlayShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback stores the instance the event hands back, so each shader reload replaces
        // the field.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), OBJECT_SHADER, DefaultVertexFormat.POSITION), loaded -> objectShader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), BEAM_SHADER, DefaultVertexFormat.POSITION_COLOR), loaded -> beamShader = loaded);
    }

    static ShaderInstance objectShader() {
        return objectShader;
    }

    static ShaderInstance beamShader() {
        return beamShader;
    }
}
