/*
 * Network payload carrying a performance report already projected for either the live map or the
 * world-space view, plus a profiling flag. forMap and forWorld run the report through
 * PerfReportProjection before wrapping it. The codec encodes the report with PerfReportCodec and
 * then the boolean.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportProjection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** Payload: a report projected for live map or world-space viewers. */
public record PerfSpatialSnapshotPayload(PerfReportData report, boolean profiling)
    implements CustomPacketPayload {
  public static final Type<PerfSpatialSnapshotPayload> TYPE =
      new Type<>(
          ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_spatial_snapshot"));

  /**
   * Decode reads in the same order as encode, report first and then the flag. Changing only one
   * side would misread the buffer.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, PerfSpatialSnapshotPayload>
      STREAM_CODEC =
          StreamCodec.of(
              (buffer, payload) -> {
                PerfReportCodec.STREAM_CODEC.encode(buffer, payload.report);
                buffer.writeBoolean(payload.profiling);
              },
              buffer ->
                  new PerfSpatialSnapshotPayload(
                      PerfReportCodec.STREAM_CODEC.decode(buffer), buffer.readBoolean()));

  /**
   * Map viewers receive the output of PerfReportProjection.forMap instead of the report as given.
   */
  public static PerfSpatialSnapshotPayload forMap(PerfReportData report, boolean profiling) {
    return new PerfSpatialSnapshotPayload(PerfReportProjection.forMap(report), profiling);
  }

  /**
   * World viewers receive the output of PerfReportProjection.forWorld instead of the report as
   * given.
   */
  public static PerfSpatialSnapshotPayload forWorld(PerfReportData report, boolean profiling) {
    return new PerfSpatialSnapshotPayload(PerfReportProjection.forWorld(report), profiling);
  }

  @Override
  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
