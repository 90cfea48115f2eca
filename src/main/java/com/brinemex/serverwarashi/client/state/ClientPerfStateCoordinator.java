package com.brinemex.serverwarashi.client.state;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

/** Applies the server's live performance snapshots to the client state that reads them. */
public final class ClientPerfStateCoordinator {
    private ClientPerfStateCoordinator() {
    }

    /**
     * A spatial snapshot only feeds the map state. The full report in ClientPerfReportState, which
     * the screen and the map overlay read, is left alone, since a projection has its tickables and
     * owners cut.
     */
    public static void applySpatialSnapshot(PerfReportData report, boolean profiling) {
        ClientPerfMapState.update(report, profiling);
    }
}
