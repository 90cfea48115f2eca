/*
 * Routes server events to the mod's subsystems. Command registration hands the dispatcher to
 * WarashiCommands. Server stop resets the runtime state held by the perf-analysis, report-delivery
 * and weak-chunk modules, so static state from one server run is cleared before another starts in
 * the same process. Player logout drops that player's delivery state.
 */
package com.brinemex.serverwarashi;

import com.brinemex.serverwarashi.common.command.WarashiCommands;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkClearJobs;
import com.brinemex.serverwarashi.common.network.PerfReportDelivery;
import com.brinemex.serverwarashi.common.network.WeakChunkDelivery;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "serverwarashi")
public final class ServerWarashiEvents {
    private ServerWarashiEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        WarashiCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TicketPerfRuntime.clearRuntimeState();
        PerfReportDelivery.clearRuntimeState();
        WeakChunkDelivery.clearRuntimeState();
        WeakChunkClearJobs.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players carry the per-player delivery state keyed by UUID, so any other
        // entity type is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            PerfReportDelivery.onLogout(player);
            WeakChunkDelivery.setMapSubscribed(player.getUUID(), false);
        }
    }
}
