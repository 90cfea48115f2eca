/*
 * Turns a PerfReportData into one chat Component: an aqua header with the headline numbers, then
 * Chunks, Tickables and Owners sections. Each section lists at most ten entries by descending
 * mspt. A section's omitted line adds the upstream omitted count to the entries cut by the
 * ten-entry limit.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PerfReportTextRenderer {
    /**
     * Number of entries shown per section in chat, independent of the limits used to build the
     * report.
     */
    private static final int ENTRY_LIMIT = 10;

    private PerfReportTextRenderer() {
    }

    public static Component render(PerfReportData report) {
        // Locale.ROOT keeps a '.' decimal separator whatever the server locale. Elapsed time is
        // converted from milliseconds, so 12345 ms prints as "12.3s".
        MutableComponent output = Component.literal(String.format(
                        Locale.ROOT,
                        "Performance profile: %.2f MSPT | %.1fs | %d ticks | %d samples | %dus",
                        report.serverMspt(),
                        report.elapsedMillis() / 1000.0D,
                        report.tickCount(),
                        report.totalSamples(),
                        report.intervalMicros()))
                .withStyle(ChatFormatting.AQUA);
        appendTop(output, new Section(
                "Chunks",
                report.chunks().stream()
                        .sorted(byMspt(PerfReportData.ChunkEntry::metric))
                        .limit(ENTRY_LIMIT)
                        .map(entry -> entry.dimension() + " [" + entry.chunkX() + ", " + entry.chunkZ() + "] " + metric(entry.metric()))
                        .toList(),
                omittedAfterTextLimit(report.chunks().size(), report.omittedChunks())));
        appendTop(output, new Section(
                "Tickables",
                report.tickables().stream()
                        .sorted(byMspt(PerfReportData.TickableEntry::metric))
                        .limit(ENTRY_LIMIT)
                        .map(entry -> tickableIdentity(entry) + " " + metric(entry.metric()))
                        .toList(),
                omittedAfterTextLimit(report.tickables().size(), report.omittedTickables())));
        // Reports carry no omitted-owner count, so only entries beyond the ten-entry limit are
        // counted here.
        appendTop(output, new Section(
                "Owners",
                report.owners().stream()
                        .sorted(byMspt(PerfReportData.OwnerEntry::metric))
                        .limit(ENTRY_LIMIT)
                        .map(entry -> entry.name() + " " + metric(entry.metric()))
                        .toList(),
                omittedAfterTextLimit(report.owners().size(), 0)));
        return output;
    }

    private static void appendTop(MutableComponent output, Section section) {
        output.append(Component.literal("\n" + section.heading + ":").withStyle(ChatFormatting.GRAY));
        // Iterable has no isEmpty, so the loop tracks it; a section with no entries gets " none"
        // on its heading line.
        boolean empty = true;
        for (String entry : section.entries) {
            output.append(Component.literal("\n  " + entry));
            empty = false;
        }
        if (empty) {
            output.append(Component.literal(" none").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (section.omitted > 0) {
            output.append(Component.literal("\n  ... " + section.omitted + " omitted")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static String metric(PerfReportData.Metric metric) {
        return String.format(Locale.ROOT, "%.3f MSPT, max %.3f, %d samples",
                metric.mspt(), metric.max(), metric.samples());
    }

    /**
     * Builds the identity from type and class name. ENTITY adds "#id" and then continues through
     * the checks below. TASK is tested before positioned, so a task always shows its event loop
     * and never a position. Other unpositioned entries show the dimension alone. Positioned ones
     * add "[x, z]" for chunk positions or "(x, y, z)" for block positions.
     */
    private static String tickableIdentity(PerfReportData.TickableEntry entry) {
        String id = entry.type() + " " + entry.className();
        if (entry.type() == TickType.ENTITY) id += "#" + entry.entityId();
        if (entry.type() == TickType.TASK) return id + " @ " + entry.eventLoop();
        if (!entry.positioned()) return id + " @ " + entry.dimension();
        String position = entry.chunkPosition()
                ? "[" + entry.x() + ", " + entry.z() + "]"
                : "(" + entry.x() + ", " + entry.y() + ", " + entry.z() + ")";
        return id + " @ " + entry.dimension() + " " + position;
    }

    private static <T> Comparator<T> byMspt(Function<T, PerfReportData.Metric> metric) {
        return Comparator.<T>comparingDouble(value -> metric.apply(value).mspt()).reversed();
    }

    private static int omittedAfterTextLimit(int retained, int upstreamOmitted) {
        // The sum is done in long and clamped to Integer.MAX_VALUE. For example, 25 retained
        // entries with 7 upstream omitted give 7 + 15 = 22.
        long omitted = (long) upstreamOmitted + Math.max(0, retained - ENTRY_LIMIT);
        return (int) Math.min(Integer.MAX_VALUE, omitted);
    }

    private record Section(String heading, Iterable<String> entries, int omitted) {
    }
}
