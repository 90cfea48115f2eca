/*
 * Runs every frame to decide which world overlays draw. Missing config, a disabled overlay, no
 * level, or neither a map report with ticks nor world data with ticks closes both renderers. Beams
 * need a map report. Objects render whenever these checks pass, and the object renderer closes
 * itself when its own snapshot is empty.
 */
package com.brinemex.serverwarashi.client.world;

import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.client.state.ClientPerfMapState;
import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/// World entrypoint: builds and draws the self-contained block/entity perf overlays.
public final class WorldPerfOverlayRenderer {
    /**
     * One shared instance of each renderer keeps its buffers across frames.
     */
    private static final WorldPerfObjectRenderer OBJECTS = new WorldPerfObjectRenderer();
    private static final WorldPerfBeamRenderer BEAMS = new WorldPerfBeamRenderer();

    private WorldPerfOverlayRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        if (!ClientConfig.isLoaded()) {
            close();
            return;
        }
        if (!ClientConfig.worldOverlayEnabled()) {
            close();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            close();
            return;
        }

        ClientPerfMapState.Snapshot map = ClientPerfMapState.snapshot();
        ClientPerfWorldState.Snapshot world = ClientPerfWorldState.snapshot();
        boolean hasMap = map.report() != null && map.report().tickCount() > 0L;
        if (!hasMap && world.tickCount() == 0L) {
            close();
            return;
        }
        if (hasMap) BEAMS.render(event, level, map, ClientWeakChunkState.snapshot());
        else BEAMS.close();
        OBJECTS.render(event, level, world);
    }

    /**
     * Called on every early exit, so both renderers release their resources whenever nothing can
     * be drawn.
     */
    public static void close() {
        OBJECTS.close();
        BEAMS.close();
    }

}
