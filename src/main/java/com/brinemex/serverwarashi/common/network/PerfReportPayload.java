/*
 * Carries a performance report to the client together with a delivery mode and a profiling flag,
 * as a custom payload under one fixed type id. The codec writes the report through
 * PerfReportCodec, then the mode ordinal as a VarInt, then the flag, and reads them back in that
 * order.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record PerfReportPayload(PerfReportData report, Mode mode, boolean profiling)
        implements CustomPacketPayload {
    /**
     * Ordinals are the wire value, so the constants must keep the same order on both sides;
     * delivery uses OPEN when a screen opens, UPDATE for live viewers and DISPLAY for other
     * one-off replies.
     */
    public enum Mode {
        DISPLAY, OPEN, UPDATE
    }

    public static final Type<PerfReportPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_report"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PerfReportPayload> STREAM_CODEC =
            StreamCodec.of(PerfReportPayload::write, PerfReportPayload::read);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, PerfReportPayload payload) {
        PerfReportCodec.STREAM_CODEC.encode(buffer, payload.report);
        buffer.writeVarInt(payload.mode.ordinal());
        buffer.writeBoolean(payload.profiling);
    }

    private static PerfReportPayload read(RegistryFriendlyByteBuf buffer) {
        var report = PerfReportCodec.STREAM_CODEC.decode(buffer);
        int modeIndex = buffer.readVarInt();
        // An out-of-range ordinal throws here instead of indexing past the enum.
        if (modeIndex < 0 || modeIndex >= Mode.values().length) {
            throw new IllegalArgumentException("Unknown perf payload mode: " + modeIndex);
        }
        return new PerfReportPayload(
                report, Mode.values()[modeIndex], buffer.readBoolean());
    }
}
