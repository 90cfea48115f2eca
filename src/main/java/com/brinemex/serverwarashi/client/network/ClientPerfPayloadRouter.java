package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.client.state.ClientPerfStateCoordinator;
import com.brinemex.serverwarashi.common.network.PerfSpatialSnapshotPayload;

import java.util.function.Consumer;

/**
 * Applies spatial snapshot payloads to the client state; a snapshot from a stopped profiler ends
 * live analysis.
 */
public final class ClientPerfPayloadRouter {
    private ClientPerfPayloadRouter() {
    }

    public static void applySpatialSnapshot(PerfSpatialSnapshotPayload payload) {
        applySpatialSnapshot(payload, PerfMapSubscriptionClient::setAnalysisLive);
    }

    /**
     * The live-analysis sink is a parameter; the public overload passes
     * PerfMapSubscriptionClient::setAnalysisLive. Client state is updated before live analysis is
     * switched off.
     */
    static void applySpatialSnapshot(PerfSpatialSnapshotPayload payload, Consumer<Boolean> analysisLive) {
        ClientPerfStateCoordinator.applySpatialSnapshot(payload.report(), payload.profiling());
        // A snapshot from a running profiler leaves the live flag unchanged. It is never switched
        // on here.
        if (!payload.profiling()) {
            analysisLive.accept(false);
        }
    }
}
