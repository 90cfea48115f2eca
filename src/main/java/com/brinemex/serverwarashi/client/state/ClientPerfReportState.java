/*
 * Holds the client's latest performance report as one immutable Snapshot that is swapped whole on
 * each change, so a reader of snapshot() always gets a report, revision and profiling flag that
 * belong together. update and clear replace the snapshot outright. applyLoaderControl patches the
 * loader sources of the held report from a server payload. Each replacement raises the revision by
 * one, so callers can spot a new state by comparing revisions instead of contents.
 */
package com.brinemex.serverwarashi.client.state;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.LoaderControl;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.LoaderSourceEntry;
import com.brinemex.serverwarashi.common.network.LoaderControlStatePayload;

import java.util.ArrayList;
import java.util.List;

public final class ClientPerfReportState {
    /**
     * Starts with no report, revision 0 and profiling off, so the first update produces revision
     * 1.
     */
    private static Snapshot state = new Snapshot(null, 0, false);

    private ClientPerfReportState() {
    }

    public static void update(PerfReportData nextReport, boolean nextProfiling) {
        state = new Snapshot(nextReport, state.revision() + 1, nextProfiling);
    }

    public static Snapshot snapshot() {
        return state;
    }

    /**
     * Returns true only when the payload carries authoritative state for the report id currently
     * held and alters at least one matching source; in every other case the snapshot and its
     * revision stay as they were.
     */
    public static boolean applyLoaderControl(LoaderControlStatePayload payload) {
        PerfReportData report = state.report();
        if (!payload.hasAuthoritativeState() || report == null
                || report.reportId() != payload.reportId()) {
            return false;
        }
        // Rebuilds the source list in its original order, replacing the control only on matching
        // entries and passing the others through unchanged.
        List<LoaderSourceEntry> updated = new ArrayList<>(report.loaderSources().size());
        boolean matched = false;
        boolean changed = false;
        for (LoaderSourceEntry source : report.loaderSources()) {
            if (!matches(source, payload)) {
                updated.add(source);
                continue;
            }
            matched = true;
            LoaderControl control = new LoaderControl(payload.controllerId(), payload.ownerPos(),
                    payload.manuallyFrozen(), payload.working());
            LoaderSourceEntry next = source.withControl(control);
            updated.add(next);
            // If a matching entry already holds an equal control, changed stays false, so a
            // repeated payload does not raise the revision.
            changed |= !next.equals(source);
        }
        if (!matched || !changed) {
            return false;
        }
        state = new Snapshot(report.withLoaderSources(updated), state.revision() + 1, state.profiling());
        return true;
    }

    public static void clear() {
        state = new Snapshot(null, state.revision() + 1, false);
    }

    /**
     * A source matches only if it already has a control and its dimension string, controller id
     * and owner position all equal the payload's, so sources without a control are never updated
     * here.
     */
    private static boolean matches(LoaderSourceEntry source, LoaderControlStatePayload payload) {
        LoaderControl control = source.control();
        return control != null
                && source.dimension().equals(payload.dimension().toString())
                && control.controllerId().equals(payload.controllerId())
                && control.ownerPos().equals(payload.ownerPos());
    }

    public record Snapshot(PerfReportData report, long revision, boolean profiling) {
    }
}
