/*
 * Brackets each MinecraftServer.tickServer call. At HEAD it pushes the current report, ticks
 * weak-chunk delivery and calls TicketPerfRuntime.onServerTickPre. At RETURN it calls
 * onServerTickPost, which may yield an auto report. The pre and post calls pair around the vanilla
 * tick body.
 */
package com.brinemex.serverwarashi.common.mixin.runtime;

import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.network.PerfReportDelivery;
import com.brinemex.serverwarashi.common.network.WeakChunkDelivery;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.mixinlite.injector.InjectLite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MinecraftServer.class, remap = false)
public abstract class MinecraftServerRuntimeMixin {

    @InjectLite(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void serverwarashi$beginServerTick(BooleanSupplier hasTimeLeft) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        pushCurrentReport(server);
        WeakChunkDelivery.tick(server);
        TicketPerfRuntime.onServerTickPre(server);
    }

    @InjectLite(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("RETURN"))
    private void serverwarashi$finishServerTick(BooleanSupplier hasTimeLeft) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        TicketPerfRuntime.AutoReport autoReport = TicketPerfRuntime.onServerTickPost(server);
        // With no auto report, the current report is pushed a second time, carrying the state left
        // by this tick.
        if (autoReport == null) {
            pushCurrentReport(server);
            return;
        }
        // The auto report goes to its player or the console and is published without waiting. The
        // end-of-tick report push is skipped this time.
        PerfReportDelivery.toPlayerOrConsole(server, autoReport.playerId(), autoReport.data());
        PerfReportDelivery.publishNow(server, autoReport.data(), false);
    }

    /**
     * Used by both hooks. It passes the current report, or null when none exists, together with
     * whether profiling is active.
     */
    private static void pushCurrentReport(MinecraftServer server) {
        PerfReportDelivery.tick(server,
                TicketPerfRuntime.currentReportOrNull(),
                TicketPerfRuntime.isProfiling());
    }
}
