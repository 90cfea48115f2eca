/*
 * Keeps perf reporting and weak-chunk delivery ticking at the head of each integrated server tick,
 * but only while the client is paused and connected.
 */
package com.brinemex.serverwarashi.common.mixin.runtime;

import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.network.PerfReportDelivery;
import com.brinemex.serverwarashi.common.network.WeakChunkDelivery;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.mixinlite.injector.InjectLite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = IntegratedServer.class, remap = false)
public abstract class IntegratedServerRuntimeMixin {

    /**
     * Keeps report and weak-chunk delivery running while the integrated
     * server is paused by the client.
     */
    @InjectLite(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void serverwarashi$beforeIntegratedTick(BooleanSupplier hasTimeLeft) {
        Minecraft minecraft = Minecraft.getInstance();
        // The method returns with no work when the client is not paused or has no connection.
        if (!minecraft.isPaused() || minecraft.getConnection() == null) {
            return;
        }

        IntegratedServer server = (IntegratedServer) (Object) this;
        TicketPerfRuntime.AutoReport autoReport = TicketPerfRuntime.onServerPaused();
        WeakChunkDelivery.tick(server);
        // An auto report is sent to its player or the console and published at once. The method
        // then returns, so the regular report push is skipped for this tick.
        if (autoReport != null) {
            PerfReportDelivery.toPlayerOrConsole(server, autoReport.playerId(), autoReport.data());
            PerfReportDelivery.publishNow(server, autoReport.data(), false);
            return;
        }
        // Without an auto report, the current report, or null if none exists, is pushed along with
        // the profiling flag.
        PerfReportDelivery.tick(server, TicketPerfRuntime.currentReportOrNull(), TicketPerfRuntime.isProfiling());
    }
}
