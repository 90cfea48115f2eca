/*
 * Wraps the watchdog's crash-report save so that, when the feature config allows it, ticket
 * information for every level of the dedicated server is added to the report before the report is
 * written.
 */
package com.brinemex.serverwarashi.common.mixin.watchdog;

import com.brinemex.serverwarashi.common.config.FeatureConfig;
import com.brinemex.serverwarashi.common.watchdog.ServerWatchdogTicketAppender;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.file.Path;

import net.minecraft.CrashReport;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.ServerWatchdog;
import net.minecraft.util.ReportType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ServerWatchdog.class, remap = false)
public abstract class ServerWatchdogMixin {
    /**
     * The watchdog's own server; getAllLevels on it supplies the levels whose tickets are
     * reported.
     */
    @Shadow
    @Final
    private DedicatedServer server;

    /**
     * The ticket owners are added on the watchdog thread, after the report is built and just
     * before it is saved; the server thread is hung at that point.
     */
    @WrapOperation(
            method = "run()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/CrashReport;saveToFile(Ljava/nio/file/Path;Lnet/minecraft/util/ReportType;)Z"
            )
    )
    private boolean serverWarashi$appendTicketInfo(CrashReport report, Path path, ReportType type,
                                                   Operation<Boolean> original) {
        // The setting is read at the moment of saving, so the value in effect when the hang is
        // detected decides.
        if (FeatureConfig.watchdogTicketReportEnabled()) {
            ServerWatchdogTicketAppender.appendTicketInfoToReport(report, server.getAllLevels());
        }
        // The save always runs with the unchanged report, path and type, whether or not ticket
        // information was added, and its result is returned as is.
        return original.call(report, path, type);
    }
}
