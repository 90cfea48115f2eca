/*
 * Loads the mod through ModLoader as a dedicated server and checks that it registers one server
 * and one client config with the expected specs. It then reads the server config from a temporary
 * folder twice: first with no file, for the defaults, then with a written TOML. Last it reads the
 * client config. Values come back through the static accessors of TicketPerfConfig, FeatureConfig
 * and ClientConfig, so each loadConfigs call must run before the asserts that follow it.
 */
package com.brinemex.serverwarashi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.common.config.FeatureConfig;
import com.brinemex.serverwarashi.common.config.ServerConfig;
import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ModLoader;

class ModStartTest {
    @Test
    void loaderConstructsTheModRegistersBothConfigsAndSubscribers(@TempDir Path dir) throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER);

        var container = ModLoader.container("serverwarashi");
        assertNotNull(container);
        assertNotNull(LoadingModList.get().getModFileById("serverwarashi"));
        var configs = container.getConfigs();
        // Exactly two, so an extra config registration fails here even when both expected specs
        // are present.
        assertEquals(2, configs.size());
        assertTrue(configs.stream().anyMatch(c -> c.getType() == ModConfig.Type.SERVER && c.getSpec() == ServerConfig.SPEC));
        assertTrue(configs.stream().anyMatch(c -> c.getType() == ModConfig.Type.CLIENT && c.getSpec() == ClientConfig.SPEC));

        // No file exists in the folder yet, so every accessor reports its default.
        ModLoader.loadConfigs(ModConfig.Type.SERVER, dir);
        assertEquals(TicketPerfConfig.DEFAULT_AUTO_STOP_SECONDS, TicketPerfConfig.autoStopSeconds());
        assertEquals(1000, TicketPerfConfig.sampleIntervalMicros());
        assertTrue(FeatureConfig.watchdogTicketReportEnabled());

        // The reload below picks up this file by its name, as the 42 read back shows; the 5 µs
        // interval is rejected and 1000 stays.
        Files.writeString(dir.resolve("serverwarashi-server.toml"), """
                perf_auto_stop_seconds = 42
                perf_sample_interval_us = 5
                watchdog_ticket_report_enabled = false
                """);
        ModLoader.loadConfigs(ModConfig.Type.SERVER, dir);
        assertEquals(42, TicketPerfConfig.autoStopSeconds());
        assertEquals(1000, TicketPerfConfig.sampleIntervalMicros(), "out of range falls back to the default");
        // FeatureConfig caches the flag only from the Loading event it is subscribed to on the mod bus.
        assertFalse(FeatureConfig.watchdogTicketReportEnabled());

        // No client file was written, so the output mode is the default, SCREEN.
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, dir);
        assertEquals(ClientConfig.OutputMode.SCREEN, ClientConfig.perfOutputMode());
    }
}
