/*
 * Installs the client-side handlers for this mod's server payloads once at client setup, and
 * optionally starts the Xaero world map integration when that mod is loaded. Each handler hands
 * its work to the client thread through `minecraft.execute`. There it updates the client state
 * holders, and for performance reports it may also open or refresh `PerfReportScreen` or print the
 * report to chat. Weak-chunk payloads are dropped unless their dimension string matches the
 * current level. Loader-control results always update report state, and every status except SYNC
 * also sends the player a translated feedback message.
 */
package com.brinemex.serverwarashi.client.event;

import com.brinemex.serverwarashi.client.compat.xaero.XaeroMapIntegration;
import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.client.network.ClientPerfPayloadRouter;
import com.brinemex.serverwarashi.client.network.PerfMapSubscriptionClient;
import com.brinemex.serverwarashi.client.screen.PerfReportScreen;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientPerfStateCoordinator;
import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportTextRenderer;
import com.brinemex.serverwarashi.common.network.ClientPayloadHandlers;
import com.brinemex.serverwarashi.common.network.LoaderControlStatePayload;
import com.brinemex.serverwarashi.common.network.PerfReportPayload;
import com.brinemex.serverwarashi.common.network.PerfSpatialSnapshotPayload;
import com.brinemex.serverwarashi.common.network.PerfWorldHotspotPayload;
import com.brinemex.serverwarashi.common.network.WeakChunkCorrectionPayload;
import com.brinemex.serverwarashi.common.network.WeakChunkPayload;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.LoadingModList;

import org.slf4j.Logger;

@EventBusSubscriber(value = Dist.CLIENT, modid = "serverwarashi", bus = EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
    private static final Logger LOGGER = LogUtils.getLogger();
    private ClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The integration is only attempted when a mod file with the id "xaeroworldmap" is in the
        // loading list. Catching `Throwable` also covers linkage errors from the optional
        // dependency, so a broken integration is logged and the payload handlers below are still
        // registered.
        if (LoadingModList.get().getModFileById("xaeroworldmap") != null) {
            try {
                XaeroMapIntegration.register();
            } catch (Throwable throwable) {
                LOGGER.error("Could not initialize the Xaero map integration", throwable);
            }
        }
        // Every handler re-dispatches onto the client thread, so none of them relies on the thread
        // that invokes it.
        ClientPayloadHandlers.setPerfReportHandler(ClientSetup::handlePerfReport);
        ClientPayloadHandlers.setWeakChunkHandler(ClientSetup::handleWeakChunks);
        ClientPayloadHandlers.setWeakChunkCorrectionHandler(ClientSetup::handleWeakChunkCorrection);
        ClientPayloadHandlers.setLoaderControlHandler(ClientSetup::handleLoaderControl);
        ClientPayloadHandlers.setSpatialSnapshotHandler(ClientSetup::handleSpatialSnapshot);
        ClientPayloadHandlers.setWorldHotspotHandler(ClientSetup::handleWorldHotspots);
    }

    /**
     * Spatial snapshots and world hotspots are applied without a dimension or level check, unlike
     * the weak-chunk payloads.
     */
    private static void handleSpatialSnapshot(PerfSpatialSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> ClientPerfPayloadRouter.applySpatialSnapshot(payload));
    }

    private static void handleWorldHotspots(PerfWorldHotspotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> ClientPerfWorldState.apply(payload));
    }

    private static void handleWeakChunks(WeakChunkPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // Compares the level's dimension id string, such as "minecraft:overworld", with the
            // snapshot's dimension string. A payload for another dimension, or one that arrives
            // while no level is loaded, is discarded rather than buffered.
            if (minecraft.level != null
                    && minecraft.level.dimension().location().toString().equals(payload.snapshot()
                    .dimension())) {
                ClientWeakChunkState.update(payload);
            }
        });
    }

    private static void handleWeakChunkCorrection(WeakChunkCorrectionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.level != null
                    && minecraft.level.dimension().location().toString().equals(payload.dimension())) {
                ClientWeakChunkState.correct(payload);
            }
        });
    }

    private static void handlePerfReport(PerfReportPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> handlePerfReportOnClient(minecraft, payload));
    }

    private static void handleLoaderControl(LoaderControlStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            ClientPerfReportState.applyLoaderControl(payload);
            // SYNC only carries state, so it produces no message. This check also keeps
            // `loaderControlMessage` from being reached with SYNC, where it throws. When there is
            // no player, the state is still applied but nothing is shown.
            if (payload.status() != LoaderControlStatePayload.Status.SYNC && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.translatable(
                        loaderControlMessage(payload),
                        payload.controllerId().toString()
                ));
            }
        });
    }

        /**
         * Maps a result status to a translation key, and the controller id is passed to it as the
         * message argument. APPLIED splits into frozen or unfrozen according to `manuallyFrozen`.
         */
        private static String loaderControlMessage(LoaderControlStatePayload payload)
        {
            return switch (payload.status())
            {
            case APPLIED -> payload.manuallyFrozen() ? "message.serverwarashi.loader_control.frozen" : "message.serverwarashi.loader_control.unfrozen";
            case UNCHANGED -> "message.serverwarashi.loader_control.unchanged";
            case STALE -> "message.serverwarashi.loader_control.stale";
            case MISSING -> "message.serverwarashi.loader_control.missing";
            case UNSUPPORTED -> "message.serverwarashi.loader_control.unsupported";
            case DENIED -> "message.serverwarashi.loader_control.denied";
            case SYNC -> throw new IllegalArgumentException("SYNC has no feedback message");
            };
        }

    private static void handlePerfReportOnClient(Minecraft minecraft, PerfReportPayload payload) {
        // State is updated before any screen is touched, so a screen opened or refreshed below
        // already sees the new report. The profiling flag also decides whether analysis counts as
        // live for the map subscription.
        ClientPerfReportState.update(payload.report(), payload.profiling());
        // The full report holds everything a spatial snapshot does, and tells whether analysis is
        // live, which decides whether the world overlay asks for hotspots.
        ClientPerfStateCoordinator.applySpatialSnapshot(payload.report(), payload.profiling());
        PerfMapSubscriptionClient.setAnalysisLive(payload.profiling());
        // Any other mode only gets the state updates above and shows nothing.
        switch (payload.mode()) {
            case DISPLAY -> displayPerfReport(minecraft, payload.report());
            case OPEN -> openOrUpdatePerfScreen(minecraft, payload);
            case UPDATE -> updateOpenPerfScreen(minecraft, payload);
            default -> {
            }
        }
    }

    /**
     * OPEN reuses a report screen that is already open instead of stacking a new one.
     */
    private static void openOrUpdatePerfScreen(Minecraft minecraft, PerfReportPayload payload) {
        if (minecraft.screen instanceof PerfReportScreen screen) {
            screen.updateReport(payload.report(), payload.profiling());
        } else {
            minecraft.setScreen(new PerfReportScreen(payload.report(), payload.profiling()));
        }
    }

    /**
     * UPDATE never opens a screen; it only refreshes one the player already has open.
     */
    private static void updateOpenPerfScreen(Minecraft minecraft, PerfReportPayload payload) {
        if (minecraft.screen instanceof PerfReportScreen screen) {
            screen.updateReport(payload.report(), payload.profiling());
        }
    }

    /**
     * The configured output mode decides how a DISPLAY report is shown, and screens built here
     * always pass `false` for profiling, whatever the payload says. BOTH sends the chat copy
     * before it switches screens.
     */
    private static void displayPerfReport(Minecraft minecraft, PerfReportData report) {
        switch (ClientConfig.perfOutputMode()) {
            case SCREEN -> minecraft.setScreen(new PerfReportScreen(report, false));
            case CHAT -> sendPerfReportToChat(minecraft, report);
            case BOTH -> {
                sendPerfReportToChat(minecraft, report);
                minecraft.setScreen(new PerfReportScreen(report, false));
            }
            default -> {
            }
        }
    }

    private static void sendPerfReportToChat(Minecraft minecraft, PerfReportData report) {
        // Without a player, for example when not in a world, the chat copy is dropped.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(PerfReportTextRenderer.render(report));
        }
    }
}
