/*
 * Exposes feature toggles from the server config. The watchdog ticket report flag is cached in a
 * static field that is refreshed when ServerConfig loads, while the weak chunk scan flag is read
 * live on each call.
 */
package com.brinemex.serverwarashi.common.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

@EventBusSubscriber(modid = "serverwarashi", bus = EventBusSubscriber.Bus.MOD)
public final class FeatureConfig {
    /**
     * Starts at the spec default, so a read before the Loading event still returns a defined
     * value.
     */
    private static boolean watchdogTicketReportEnabled = ServerConfig.WATCHDOG_TICKET_REPORT_ENABLED.getDefault();

    private FeatureConfig() { }

    @SubscribeEvent
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == ServerConfig.SPEC) {
            watchdogTicketReportEnabled = ServerConfig.WATCHDOG_TICKET_REPORT_ENABLED.get();
        }
    }

    public static boolean weakChunkScanEnabled() {
        return ServerConfig.WEAK_CHUNK_SCAN_ENABLED.get();
    }

    public static boolean watchdogTicketReportEnabled() {
        return watchdogTicketReportEnabled;
    }
}
