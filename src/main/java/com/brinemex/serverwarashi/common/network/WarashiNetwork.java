/*
 * Registers the mod's custom packets with NeoForge and routes each one. Six server-to-client
 * payloads go to ClientPayloadHandlers. Five client-to-server payloads are acted on only when the
 * sender is a ServerPlayer, and are forwarded to the delivery, profiling and clear-job classes.
 * Profiling control requests must pass a permission check before they stop, start or clear the
 * TicketPerfRuntime report, and stopping or clearing is followed by a publish through
 * PerfReportDelivery. The static helpers let other server code test whether a player's connection
 * negotiated a channel and then send the matching payload.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkClearJobs;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Subscribed on the mod event bus so registerPayloads runs during NeoForge's payload registration.
 * The class has only static members.
 */
@EventBusSubscriber(modid = "serverwarashi", bus = EventBusSubscriber.Bus.MOD)
public final class WarashiNetwork {
    /**
     * Version string handed to the payload registrar; both sides must register the same string for
     * these channels to be treated as matching.
     */
    static final String NETWORK_VERSION = "5";

    /**
     * Private constructor, so the class is not instantiated.
     */
    private WarashiNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets a client that lacks these channels still connect, which is why the
        // canSend helpers below exist. Each server-bound handler does nothing when the context's
        // player is not a ServerPlayer.
        event.registrar(NETWORK_VERSION).optional()
                .playToClient(
                        PerfReportPayload.TYPE,
                        PerfReportPayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handlePerfReport(payload)
                )
                .playToClient(
                        WeakChunkPayload.TYPE,
                        WeakChunkPayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handleWeakChunks(payload)
                )
                .playToClient(
                        WeakChunkCorrectionPayload.TYPE,
                        WeakChunkCorrectionPayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handleWeakChunkCorrection(payload)
                )
                .playToClient(
                        LoaderControlStatePayload.TYPE,
                        LoaderControlStatePayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handleLoaderControl(payload)
                )
                .playToClient(
                        PerfSpatialSnapshotPayload.TYPE,
                        PerfSpatialSnapshotPayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handleSpatialSnapshot(payload)
                )
                .playToClient(
                        PerfWorldHotspotPayload.TYPE,
                        PerfWorldHotspotPayload.STREAM_CODEC,
                        (payload, context) -> ClientPayloadHandlers.handleWorldHotspots(payload)
                )
                .playToServer(
                        PerfMapSubscriptionPayload.TYPE,
                        PerfMapSubscriptionPayload.STREAM_CODEC,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // Hands the current report and the profiling flag in together with
                                // the new map subscription state.
                                PerfReportDelivery.setMapSubscribed(
                                        player,
                                        payload.subscribed(),
                                        TicketPerfRuntime.currentReport(),
                                        TicketPerfRuntime.isProfiling()
                                );
                                // The same subscribed flag also drives weak-chunk delivery, keyed
                                // by the player's UUID rather than the player object.
                                WeakChunkDelivery.setMapSubscribed(player.getUUID(), payload.subscribed());
                                // World hotspot subscription comes from its own field of the same
                                // packet, so a map can be subscribed without world hotspots.
                                PerfReportDelivery.setWorldSubscribed(player, payload.worldHotspots());
                            }
                        }
                )
                .playToServer(
                        PerfScreenSubscriptionPayload.TYPE,
                        PerfScreenSubscriptionPayload.STREAM_CODEC,
                        (payload, context) -> {
                            // The server subscribes a screen when it opens one, so the client only
                            // reports that its screen closed.
                            if (context.player() instanceof ServerPlayer player && !payload.open()) {
                                PerfReportDelivery.closeScreen(player);
                            }
                        }
                )
                .playToServer(
                        PerfControlPayload.TYPE,
                        PerfControlPayload.STREAM_CODEC,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // Permission and server checks happen inside handlePerfControl,
                                // not here.
                                handlePerfControl(player, payload.action());
                            }
                        }
                )
                .playToServer(
                        WeakChunkClearPayload.TYPE,
                        WeakChunkClearPayload.STREAM_CODEC,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // Packet fields are copied into a clear-job request; decoding has
                                // already gone through the payload constructor, which rejects a
                                // bad dimension or a missing target.
                                WeakChunkClearJobs.submit(player, new WeakChunkClearJobs.Request(
                                        payload.dimension(),
                                        payload.chunkX(),
                                        payload.chunkZ(),
                                        payload.target()
                                ));
                            }
                        }
                )
                .playToServer(
                        LoaderFreezeActionPayload.TYPE,
                        LoaderFreezeActionPayload.STREAM_CODEC,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // Unlike the other server-bound handlers, the whole payload is
                                // passed on unchanged.
                                LoaderFreezeDelivery.handle(player, payload);
                            }
                        }
                );
    }

    /**
     * Runs a profiling control action for the sender. A player below permission level 2, or one
     * with no server attached, is ignored without any reply, so the packet then has no effect.
     */
    private static void handlePerfControl(ServerPlayer player, PerfControlPayload.Action action) {
        if (!player.hasPermissions(2) || player.getServer() == null) {
            return;
        }
        // Dispatches to the helper for the requested action.
        switch (action) {
            case TOGGLE -> toggleProfiling(player);
            case CLEAR -> clearReport(player);
        }
    }

    /**
     * Chooses by TicketPerfRuntime.isProfiling(). A running analysis is stopped and its report
     * published with profiling set to false. Otherwise a new run starts with the configured
     * auto-stop seconds and the requester's UUID.
     */
    private static void toggleProfiling(ServerPlayer player) {
        if (TicketPerfRuntime.isProfiling()) {
            TicketPerfRuntime.stopCurrentAnalysis(player.getServer());
            // Publishes the report that stopping left as current, marked as not profiling.
            PerfReportDelivery.publishNow(
                    player.getServer(),
                    TicketPerfRuntime.currentReport(),
                    false
            );
        } else {
            TicketPerfRuntime.StartResult result = TicketPerfRuntime.start(
                    player.getServer(),
                    TicketPerfConfig.autoStopSeconds(),
                    player.getUUID()
            );
            // A refused start publishes nothing. A successful start publishes at once, flagged as
            // profiling, only while the server is paused; otherwise nothing is sent from this
            // method.
            if (result.started() && player.getServer().isPaused()) {
                PerfReportDelivery.publishNow(
                        player.getServer(),
                        TicketPerfRuntime.currentReport(),
                        true
                );
            }
        }
    }

    /**
     * Clears the last report and publishes the now-current report with profiling set to false. If
     * clearLastReport returns false, nothing is published.
     */
    private static void clearReport(ServerPlayer player) {
        if (!TicketPerfRuntime.clearLastReport()) {
            return;
        }
        PerfReportDelivery.publishNow(
                player.getServer(),
                TicketPerfRuntime.currentReport(),
                false
        );
    }

    /**
     * True when the player's connection negotiated the perf report channel; because registration
     * is optional, a client without it can still be connected.
     */
    public static boolean canSendPerfReport(ServerPlayer player) {
        return NetworkRegistry.hasChannel(player.connection, PerfReportPayload.TYPE.id());
    }

    /**
     * Overload that sends in DISPLAY mode with profiling set to false.
     */
    public static void sendPerfReport(ServerPlayer player, PerfReportData report) {
        sendPerfReport(player, report, PerfReportPayload.Mode.DISPLAY, false);
    }

    public static void sendPerfReport(
            ServerPlayer player,
            PerfReportData report,
            PerfReportPayload.Mode mode,
            boolean profiling
    ) {
        // No channel check is made here; canSendPerfReport is the separate test for that.
        PacketDistributor.sendToPlayer(
                player,
                new PerfReportPayload(report, mode, profiling)
        );
    }

    /**
     * sweepId and sweepComplete travel with the snapshot as given; the channel is not checked
     * here, canSendWeakChunks is the separate test.
     */
    public static void sendWeakChunks(ServerPlayer player, WeakChunkSnapshot snapshot, long sweepId, boolean sweepComplete) {
        PacketDistributor.sendToPlayer(player, new WeakChunkPayload(snapshot, sweepId, sweepComplete));
    }

    public static boolean canSendWeakChunks(ServerPlayer player) {
        return NetworkRegistry.hasChannel(player.connection, WeakChunkPayload.TYPE.id());
    }

    /**
     * Same channel test as above, for the single-chunk correction payload.
     */
    public static boolean canSendWeakChunkCorrection(ServerPlayer player) {
        return NetworkRegistry.hasChannel(player.connection, WeakChunkCorrectionPayload.TYPE.id());
    }

    public static void sendWeakChunkCorrection(ServerPlayer player, WeakChunkCorrectionPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * The caller builds the state payload; it is sent as given.
     */
    public static void sendLoaderControlState(ServerPlayer player, LoaderControlStatePayload state) {
        PacketDistributor.sendToPlayer(player, state);
    }

    /**
     * Package-private, so only classes in this package can send spatial snapshots and world
     * hotspots.
     */
    static void sendPerfSpatialSnapshot(ServerPlayer player, PerfSpatialSnapshotPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    static void sendPerfWorldHotspots(ServerPlayer player, PerfWorldHotspotPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
