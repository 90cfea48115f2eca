/*
 * Routes one update to one viewer through a generic Sender, based on that viewer's subscriptions.
 * A screen viewer gets the full report with the mode from nextMode. A map viewer gets the map
 * projection, and a world-only viewer gets the world projection. Screen and world viewers also
 * receive hotspots.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.UUID;

/** Selects one viewer's full and scoped performance updates without knowing any sender type. */
final class PerfViewerUpdateDispatcher<P> {
  private final PerfViewerSubscriptions subscriptions;
  private final Sender<P> sender;

  PerfViewerUpdateDispatcher(PerfViewerSubscriptions subscriptions, Sender<P> sender) {
    this.subscriptions = subscriptions;
    this.sender = sender;
  }

  void dispatch(UUID viewer, P recipient, Update update) {
    if (subscriptions.isScreenViewer(viewer)) {
      // nextMode is called only for screen viewers, so map or world sends never consume a pending
      // OPEN.
      sender.report(recipient, update.report(), subscriptions.nextMode(viewer), update.profiling());
    }
    // Map takes precedence: a player subscribed to both map and world receives one spatial
    // payload, the map one.
    if (subscriptions.isMapViewer(viewer)) {
      sender.spatial(recipient, update.report(), SpatialTarget.MAP, update.profiling());
    } else if (subscriptions.receivesWorldProjection(viewer)) {
      sender.spatial(recipient, update.report(), SpatialTarget.WORLD, update.profiling());
    }
    if (subscriptions.receivesWorldHotspots(viewer)) {
      sender.hotspots(recipient, update.hotspots());
    }
  }

  record Update(PerfReportData report, PerfWorldHotspotIndex hotspots, boolean profiling) {}

  enum SpatialTarget {
    MAP,
    WORLD
  }

  interface Sender<P> {
    void report(P recipient, PerfReportData report, PerfReportPayload.Mode mode, boolean profiling);

    void spatial(P recipient, PerfReportData report, SpatialTarget target, boolean profiling);

    void hotspots(P recipient, PerfWorldHotspotIndex hotspots);
  }
}
