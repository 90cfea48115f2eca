/*
 * Turns a clusterer result into response clusters once, trimming each cluster's frames to a
 * per-cluster byte share. The same prepared details then become an OK payload for any requester
 * with only the request id supplied. prepare runs clustering on a snapshot before converting; from
 * only converts an existing result.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.sampling.UnknownStackClusterer;
import com.brinemex.serverwarashi.common.modules.performance.sampling.UnknownStackSnapshot;

import java.util.ArrayList;
import java.util.List;

/** Clustered Unknown stack response prepared and size-bounded before serialization. */
record UnknownStackPreparedDetails(
    long reportId,
    long revision,
    long totalObserved,
    int retainedCount,
    List<UnknownStackDetailsPayload.Cluster> average) {
  /**
   * 65,536 / 3 = 21,845 bytes per cluster, so three full clusters total at most 65,535, under the
   * whole-reply limit.
   */
  private static final int MAX_CLUSTER_TEXT_BYTES =
      UnknownStackDetailsPayload.MAX_TOTAL_TEXT_BYTES / 3;

  static UnknownStackPreparedDetails prepare(UnknownStackSnapshot snapshot) {
    return from(UnknownStackClusterer.cluster(snapshot));
  }

  static UnknownStackPreparedDetails from(UnknownStackClusterer.Result result) {
    return new UnknownStackPreparedDetails(
        result.reportId(),
        result.revision(),
        result.totalObserved(),
        result.retainedCount(),
        clusters(result.average()));
  }

  UnknownStackDetailsPayload payload(long requestId) {
    return new UnknownStackDetailsPayload(
        requestId,
        reportId,
        revision,
        UnknownStackDetailsPayload.Status.OK,
        totalObserved,
        retainedCount,
        average);
  }

  private static List<UnknownStackDetailsPayload.Cluster> clusters(
      List<UnknownStackClusterer.Cluster> clusters) {
    List<UnknownStackDetailsPayload.Cluster> result = new ArrayList<>(clusters.size());
    for (UnknownStackClusterer.Cluster cluster : clusters) {
      result.add(cluster(cluster));
    }
    // prepareClusters throws if there are more than three clusters or more than 96 frames in any
    // cluster; trimming here limits bytes, not frame count.
    return UnknownStackDetailsPayload.prepareClusters(result);
  }

  private static UnknownStackDetailsPayload.Cluster cluster(
      UnknownStackClusterer.Cluster cluster) {
    // The anchor uses up part of the share first; if it alone exceeds 21,845 bytes, remaining is
    // negative and no frame is kept.
    int remaining = MAX_CLUSTER_TEXT_BYTES
        - UnknownStackDetailsPayload.utf8Length(cluster.anchor());
    List<String> frames = new ArrayList<>(cluster.frames().size());
    for (String frame : cluster.frames()) {
      int bytes = UnknownStackDetailsPayload.utf8Length(frame);
      // Frames are kept in order until one does not fit, and later frames are dropped even if
      // smaller. With 21,800 bytes left and frames of 21,000 and 900 bytes, the first is kept (800
      // left) and the second ends the list.
      if (bytes > remaining) {
        break;
      }
      frames.add(frame);
      remaining -= bytes;
    }
    return new UnknownStackDetailsPayload.Cluster(
        cluster.anchor(),
        cluster.sampleCount(),
        cluster.representativeCount(),
        cluster.estimatedAverageMillis(),
        frames);
  }
}
