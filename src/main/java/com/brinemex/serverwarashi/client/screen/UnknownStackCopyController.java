/*
 * Drives one Unknown stack details request from a click until the formatted text reaches the
 * clipboard, or until it times out after ten seconds. At most one controller is active at a time:
 * activate closes the previous one, and handlePayload forwards server replies only to the active
 * controller. request does nothing until activate has run. For a stopped report, request reuses
 * the payload cached from the last copy instead of asking the server again. Expiry is checked
 * lazily in request, tick, tooltip and accept against an injected nanoTime supplier.
 */
package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.client.network.UnknownStackDetailsClient;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;
import com.brinemex.serverwarashi.common.network.UnknownStackDetailsPayload;
import com.brinemex.serverwarashi.common.network.UnknownStackDetailsRequestPayload;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Owns one Unknown stack details request from click to copy, with a timeout.
 *
 * <p>The clipboard is reached only through the {@link Output} dependency. The only shared state
 * besides the active controller is the payload cached from a stopped report; each controller keeps
 * its own pending request.
 */
public final class UnknownStackCopyController {
    /**
     * Ten seconds in nanoseconds.
     */
    static final long TIMEOUT_NANOS = 10_000_000_000L;
    /**
     * Shared by all controllers; incrementAndGet starts at 1, so an id never equals 0, which means
     * nothing is pending.
     */
    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong();

    /**
     * The controller that receives replies, and the last payload copied while not profiling.
     */
    private static UnknownStackCopyController active;
    private static UnknownStackDetailsPayload recentStopped;

    private final Dependencies dependencies;
    /**
     * A pendingRequestId of 0 means no request is in flight; deadlineNanos only matters while it
     * is nonzero.
     */
    private long reportId, pendingRequestId, deadlineNanos;
    private boolean profiling, open;
    private UnknownSummary unknownSummary;
    private TooltipState tooltipState = TooltipState.READY;

    private UnknownStackCopyController(long reportId, boolean profiling,
                                       UnknownSummary unknownSummary,
                                       Dependencies dependencies) {
        this.reportId = reportId;
        this.profiling = profiling;
        this.unknownSummary = unknownSummary;
        this.dependencies = dependencies;
    }

    /**
     * Wires the real network, clipboard and System.nanoTime, and precomputes the Unknown summary
     * used to scale MSPT estimates.
     */
    static UnknownStackCopyController production(PerfReportData report, boolean profiling) {
        return new UnknownStackCopyController(report.reportId(), profiling,
                UnknownSummary.from(report),
                new Dependencies(new ProductionTransport(), new ProductionOutput(), System::nanoTime));
    }

    /**
     * Without a summary, formatted output shows only the JFR observation count and uses an
     * estimate scale of 1.
     */
    static UnknownStackCopyController createForTest(long reportId, boolean profiling, Dependencies dependencies) {
        return new UnknownStackCopyController(reportId, profiling, null, dependencies);
    }

    public static void handlePayload(UnknownStackDetailsPayload payload) {
        UnknownStackCopyController controller = active;
        // Replies that arrive when no controller is active are dropped.
        if (controller != null) controller.accept(payload);
    }

    public static void clearRuntimeState() {
        if (active != null) {
            // Closing also clears the active controller's pending request.
            active.close();
        }
        recentStopped = null;
    }

    void activate() {
        // The replaced controller loses its pending request and stops receiving replies.
        if (active != null && active != this) active.close();
        // A cached payload from a different report is discarded, so it is never copied for this
        // one.
        clearMismatchedCache(reportId);
        open = true;
        active = this;
    }

    void close() {
        open = false;
        clearPending();
        if (active == this) active = null;
    }

    void updateReport(long nextReportId, boolean nextProfiling) {
        updateIdentity(nextReportId, nextProfiling);
        // The id-only update leaves no summary, so later copies fall back to the plain observation
        // count.
        unknownSummary = null;
    }

    void updateReport(PerfReportData report, boolean nextProfiling) {
        updateIdentity(report.reportId(), nextProfiling);
        unknownSummary = UnknownSummary.from(report);
    }

    private void updateIdentity(long nextReportId, boolean nextProfiling) {
        // A new report, or a change in profiling, abandons the in-flight request and resets the
        // tooltip; an unchanged identity keeps both.
        if (reportId != nextReportId || profiling != nextProfiling) {
            clearPending();
            tooltipState = TooltipState.READY;
        }
        if (reportId != nextReportId) clearMismatchedCache(nextReportId);
        reportId = nextReportId;
        profiling = nextProfiling;
        // Report id 0 means there is no report: available() becomes false and the cache is
        // dropped.
        if (nextReportId == 0L) recentStopped = null;
    }

    boolean available() { return reportId > 0L && dependencies.transport.available(); }

    boolean request() {
        // Expiring first means a timed-out request no longer blocks a new click.
        expireIfNeeded();
        if (!open || !available() || pendingRequestId != 0L) return false;
        // A stopped report's cached payload is copied again without a network round trip.
        if (!profiling && recentStopped != null && recentStopped.reportId() == reportId) {
            copy(recentStopped);
            return true;
        }
        long requestId = NEXT_REQUEST_ID.incrementAndGet();
        pendingRequestId = requestId;
        // Example: a request at nanoTime 5e9 gets deadline 15e9, and any check at or after that
        // time marks it TIMEOUT.
        deadlineNanos = dependencies.nanoTime.getAsLong() + TIMEOUT_NANOS;
        tooltipState = TooltipState.FETCHING;
        boolean sent = dependencies.transport.send(new UnknownStackDetailsRequestPayload(requestId, reportId));
        // If the send fails, nothing stays pending and the tooltip shows ERROR immediately.
        if (!sent) {
            clearPending();
            tooltipState = TooltipState.ERROR;
        }
        return sent;
    }

    void tick() { expireIfNeeded(); }
    /**
     * Reading the tooltip also expires the request, so a timeout appears even without tick calls.
     */
    String tooltip() { expireIfNeeded(); return PerfDisplayText.translated(tooltipState.translationKey); }
    long pendingRequestId() { return pendingRequestId; }

    private void accept(UnknownStackDetailsPayload payload) {
        expireIfNeeded();
        // Only a reply to the pending request for the current report is accepted.
        if (!open || payload.reportId() != reportId || payload.requestId() != pendingRequestId) return;
        // The reply ends the request whatever its status; only OK copies, and every other status
        // just selects a tooltip.
        clearPending();
        switch (payload.status()) {
            case OK -> copy(payload);
            case STALE -> tooltipState = TooltipState.STALE;
            case EMPTY -> tooltipState = TooltipState.EMPTY;
            case DENIED -> tooltipState = TooltipState.DENIED;
            case BUSY -> tooltipState = TooltipState.BUSY;
            case ERROR -> tooltipState = TooltipState.ERROR;
        }
    }

    private void copy(UnknownStackDetailsPayload payload) {
        dependencies.output.copy(format(payload, unknownSummary));
        // The notice reports how many average-time clusters were copied.
        dependencies.output.notifyCopied(payload.average().size());
        tooltipState = TooltipState.COPIED;
        // Caching only when not profiling lets request reuse this payload for the same stopped
        // report.
        if (!profiling) recentStopped = payload;
    }

    private void expireIfNeeded() {
        // The deadline is inclusive: a nanoTime equal to deadlineNanos already counts as expired.
        if (pendingRequestId != 0L && dependencies.nanoTime.getAsLong() >= deadlineNanos) {
            clearPending();
            tooltipState = TooltipState.TIMEOUT;
        }
    }

    private void clearPending() {
        pendingRequestId = 0L;
        deadlineNanos = 0L;
    }
    private static void clearMismatchedCache(long currentReportId) {
        if (recentStopped != null && recentStopped.reportId() != currentReportId) {
            recentStopped = null;
        }
    }

    static String format(UnknownStackDetailsPayload payload) {
        return format(payload, null);
    }

    static String format(UnknownStackDetailsPayload payload, UnknownSummary summary) {
        StringBuilder text = new StringBuilder();
        text.append("ServerWarashi Unknown stack details\n")
                .append("Report ID: ").append(payload.reportId()).append('\n');
        appendCoverage(text, payload, summary);
        text.append("Reservoir samples: ").append(payload.retainedCount()).append('\n');
        // Each cluster's estimated average is multiplied by this scale, which relates the report's
        // Unknown MSPT to its raw sample baseline.
        double estimateScale = summary == null ? 1D : summary.estimateScale();
        appendSection(text, payload.average(), payload.retainedCount(), estimateScale);
        return text.toString();
    }

    private static void appendCoverage(StringBuilder text, UnknownStackDetailsPayload payload,
                                       UnknownSummary summary) {
        // Without a report Unknown aggregate only the JFR observation count is written.
        if (summary == null || summary.samples == 0L) {
            text.append("Reliable JFR observations: ").append(payload.totalObserved()).append('\n');
            return;
        }
        // With a summary, the report's primary Unknown samples and MSPT come before the JFR count.
        text.append("Primary Unknown: ")
                .append(String.format(Locale.ROOT, "%,d samples | %.3f MSPT%n",
                        summary.samples, summary.mspt))
                .append("Reliable JFR observations: ")
                .append(String.format(Locale.ROOT, "%,d%n", payload.totalObserved()));
    }

    private static void appendSection(StringBuilder text, List<UnknownStackDetailsPayload.Cluster> clusters,
                                      int retainedCount, double estimateScale) {
        text.append("\nAverage-time Top 3\n");
        if (clusters.isEmpty()) {
            text.append("(none)\n");
            return;
        }
        for (int index = 0; index < clusters.size(); index++) {
            UnknownStackDetailsPayload.Cluster cluster = clusters.get(index);
            // Share of the retained reservoir samples: 30 of 120 prints 25.00%; zero retained
            // prints 0 instead of dividing by zero.
            double share = retainedCount == 0 ? 0D : cluster.sampleCount() * 100D / retainedCount;
            text.append(index + 1).append(". ").append(String.format(Locale.ROOT, "%.2f%%", share))
                    .append(" | ")
                    .append(String.format(Locale.ROOT, "estimated %.3f MSPT",
                            cluster.estimatedAverageMillis() * estimateScale))
                    .append("\n   Anchor: ").append(cluster.anchor()).append("\n   Samples: ")
                    .append(cluster.sampleCount()).append("; representative path: ")
                    .append(cluster.representativeCount()).append('\n');
            // Each frame is written as a tab followed by "at ", matching a Java stack trace line.
            for (String frame : cluster.frames()) text.append("\tat ").append(frame).append('\n');
        }
    }

    record Dependencies(Transport transport, Output output, LongSupplier nanoTime) {}

    /** Sum of the report's primary Unknown task entries. */
    record UnknownSummary(long samples, double mspt, long tickCount, int intervalMicros) {
        /**
         * Sums only TASK entries with an empty event loop and the class name Unknown; all other
         * tickables are ignored.
         */
        static UnknownSummary from(PerfReportData report) {
            long samples = 0L;
            double mspt = 0D;
            for (PerfReportData.TickableEntry entry : report.tickables()) {
                if (entry.type() == TickType.TASK && entry.eventLoop().isEmpty()
                        && "Unknown".equals(entry.className())) {
                    samples += entry.metric().samples();
                    mspt += entry.metric().mspt();
                }
            }
            return new UnknownSummary(samples, mspt, report.tickCount(), report.intervalMicros());
        }

        double estimateScale() {
            // With no samples or no ticks there is no baseline, so estimates stay unscaled.
            if (samples == 0L || tickCount == 0L) return 1D;
            // Baseline MSPT implied by the samples alone: 200 samples at 1000 µs over 100 ticks
            // gives 2.0 ms, so a reported 3.0 MSPT yields a scale of 1.5.
            double baselineMspt = samples * intervalMicros / 1000D / tickCount;
            return baselineMspt <= 0D ? 1D : mspt / baselineMspt;
        }
    }

    interface Transport {
        boolean available();
        boolean send(UnknownStackDetailsRequestPayload payload);
    }

    interface Output {
        void copy(String text);
        void notifyCopied(int count);
    }

    /**
     * Each state carries the translation key that tooltip() renders.
     */
    private enum TooltipState {
        READY("screen.serverwarashi.profiler.unknown.click"),
        FETCHING("screen.serverwarashi.profiler.unknown.fetching"),
        COPIED("screen.serverwarashi.profiler.unknown.copied"),
        TIMEOUT("screen.serverwarashi.profiler.unknown.timeout"),
        STALE("screen.serverwarashi.profiler.unknown.stale"),
        EMPTY("screen.serverwarashi.profiler.unknown.empty"),
        DENIED("screen.serverwarashi.profiler.unknown.denied"),
        BUSY("screen.serverwarashi.profiler.unknown.busy"),
        ERROR("screen.serverwarashi.profiler.unknown.error");

        private final String translationKey;
        TooltipState(String translationKey) { this.translationKey = translationKey; }
    }

    /**
     * Delegates to UnknownStackDetailsClient, so availability follows the connection's channel
     * registration.
     */
    private static final class ProductionTransport implements Transport {
        @Override public boolean available() { return UnknownStackDetailsClient.canSend(); }
        @Override public boolean send(UnknownStackDetailsRequestPayload payload) {
            return UnknownStackDetailsClient.send(payload);
        }
    }

    private static final class ProductionOutput implements Output {
        @Override public void copy(String text) { Minecraft.getInstance().keyboardHandler.setClipboard(text); }
        @Override public void notifyCopied(int count) {
            var minecraft = Minecraft.getInstance();
            // The copy notice appears in the action bar only when a player exists.
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(
                        "message.serverwarashi.unknown.copied", count), true);
            }
        }
    }
}
