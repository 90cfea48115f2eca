package com.brinemex.serverwarashi.client.state;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

/**
 * Client copy of the map-projected report, the one the world overlay's beams read. Every change
 * bumps the revision, as in ClientPerfReportState.
 */
public final class ClientPerfMapState {
    private static Snapshot state = new Snapshot(null, 0L, false);

    private ClientPerfMapState() {
    }

    public static void update(PerfReportData report, boolean profiling) {
        state = new Snapshot(report, state.revision() + 1, profiling);
    }

    public static Snapshot snapshot() {
        return state;
    }

    public static void clear() {
        state = new Snapshot(null, state.revision() + 1, false);
    }

    public record Snapshot(PerfReportData report, long revision, boolean profiling) {
    }
}
