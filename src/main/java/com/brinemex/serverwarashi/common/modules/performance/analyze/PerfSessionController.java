/*
 * Runs at most one tick-sampling session at a time and drives it from the server's tick-start,
 * tick-end and pause hooks. A start builds a PerfSamplerSession plus an ActiveSession that records
 * whether the sampler has started, whether a tick is open and how many ticks have completed. The
 * pre-tick hook captures attribution, starts or resumes the sampler and sometimes refreshes
 * attribution. The post-tick hook closes the tick and returns a Completion once the sampler
 * reports its duration reached. Stopping moves the final report, hotspots and attribution into the
 * last-result fields that the query methods serve while idle, and any exception in a hook stops
 * the session before rethrowing.
 */
package com.brinemex.serverwarashi.common.modules.performance.analyze;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfSamplerSession;
import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.server.MinecraftServer;

/**
 * Synchronizes one server-tick sampling session and captures loader attribution at an owned tick
 * boundary.
 */
final class PerfSessionController {
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Attribution is reconsidered only when completedTicks is a positive multiple of this; between
     * those ticks the existing snapshot is reused.
     */
    private static final int TOPOLOGY_CHECK_TICKS = 5;
    /**
     * Because this is a multiple of TOPOLOGY_CHECK_TICKS, a forced recapture happens at ticks 20,
     * 40, 60, while ticks 5, 10 and 15 recapture only on a fingerprint change.
     */
    private static final int ATTRIBUTION_REFRESH_TICKS = 20;

    /**
     * Read once per session start, so a changed interval takes effect from the next session.
     */
    private final IntSupplier sampleIntervalMicros;
    /**
     * Null while idle; when set, this session owns the sampler and the PerfWorkTracker activation.
     */
    private ActiveSession active;
    private PerfReportData lastReport;
    private PerfWorldHotspotIndex lastHotspots;
    private PerfAttributionSnapshot lastAttribution;
    /**
     * Consumed by every sampler creation, even if the session then fails to install; clear()
     * resets it to 1.
     */
    private long nextSessionId = 1L;

    PerfSessionController() {
        this(TicketPerfConfig::sampleIntervalMicros);
    }

    PerfSessionController(IntSupplier sampleIntervalMicros) {
        this.sampleIntervalMicros = sampleIntervalMicros;
    }

    /**
     * Refuses early so no loader layout is captured while busy. The layout-only snapshot is a
     * placeholder: attributionComplete is set false so the first beginTick replaces it with a full
     * capture and ticket fingerprint.
     */
    boolean start(MinecraftServer server, int durationSeconds, UUID playerId) {
        if (active != null) {
            return false;
        }
        boolean started = start(durationSeconds, playerId, PerfAttributionSnapshot.captureLoaderLayout(server));
        if (started) {
            active.attributionComplete = false;
        }
        return started;
    }

    boolean start(int durationSeconds, UUID playerId, PerfAttributionSnapshot attribution) {
        if (active != null) {
            return false;
        }

        // The long constant makes this long arithmetic, so 30 seconds becomes 30_000_000_000
        // without int overflow.
        long durationNanos = durationSeconds * NANOS_PER_SECOND;
        PerfSamplerSession sampler = PerfSamplerSession.create(
                nextSessionId++, sampleIntervalMicros.getAsInt(), new PerfSamplerSession.Options(attribution, durationNanos));
        // The sampler exists before the session is installed; if installing fails, the tracker is
        // deactivated and the sampler stopped before rethrowing, and active stays null.
        try {
            active = new ActiveSession(playerId, sampler, attribution);
            return true;
        } catch (RuntimeException | Error exception) {
            PerfWorkTracker.deactivate();
            sampler.stop();
            throw exception;
        }
    }

    void onServerTickPre(MinecraftServer server) {
        // Clears the tracker's current work first, so no work recorded outside a tick is
        // attributed to this one.
        PerfWorkTracker.clearCurrent();
        try {
            beginTick(server);
        } catch (RuntimeException | Error exception) {
            if (active != null) {
                stopActive();
            }
            throw exception;
        }
    }

    /**
     * Returns null when idle, before the first sampled tick, or while the duration is not yet
     * reached. A sampler that actually pauses also releases the tracker, and a session whose
     * duration runs out during the pause is completed here.
     */
    Completion onServerPaused() {
        ActiveSession session = active;
        if (session == null || !session.samplerStarted) {
            return null;
        }

        if (session.sampler.pause()) {
            PerfWorkTracker.deactivate();
        }
        if (!session.sampler.hasReachedDuration()) {
            return null;
        }
        return new Completion(session.playerId, stopActive());
    }

    Completion onServerTickPost(MinecraftServer server) {
        try {
            ActiveSession session = active;
            // Only a tick that beginTick opened is closed, so a session started between the pre
            // and post hooks does not end a tick it never began.
            if (session == null || !session.tickOpen) {
                return null;
            }

            // The elapsed time comes from the server's own tick-time record rather than a separate
            // clock.
            session.sampler.endTick(currentTickNanos(server));
            PerfWorkTracker.clearCurrent();
            session.tickOpen = false;
            // Counted here so beginTick's topology checks see the number of fully closed ticks.
            session.completedTicks++;
            if (!session.sampler.hasReachedDuration()) {
                return null;
            }
            return new Completion(session.playerId, stopActive());
        } catch (RuntimeException | Error exception) {
            if (active != null) {
                stopActive();
            }
            throw exception;
        }
    }

    PerfReportData stop() {
        return stop(false);
    }

    /**
     * The flag is passed straight to the sampler's stop; null means nothing was running and the
     * last result is untouched.
     */
    PerfReportData stop(boolean retainInitialLayout) {
        return active == null ? null : stopActive(retainInitialLayout);
    }

    boolean hasActiveSession() {
        return active != null;
    }

    /**
     * While running this is the sampler's latest partial report; afterwards it is the stored final
     * one.
     */
    PerfReportData currentReport() {
        return active == null ? lastReport : active.sampler.latestReport();
    }

    PerfWorldHotspotIndex currentHotspots() {
        return active == null ? lastHotspots : active.sampler.latestHotspots();
    }

    PerfAttributionSnapshot currentAttribution() {
        return active == null ? lastAttribution : active.attribution;
    }

    /**
     * Refuses while a session runs, so the visible report is never pulled from under it.
     */
    boolean clearLastReport() {
        if (hasActiveSession()) {
            return false;
        }
        lastReport = null;
        lastHotspots = null;
        lastAttribution = null;
        return true;
    }

    /**
     * Stopping an active session first fills the last-result fields, which are then discarded
     * along with the id counter; when idle the tracker is still deactivated.
     */
    void clear() {
        if (active != null) {
            stopActive();
        } else {
            PerfWorkTracker.deactivate();
        }
        lastReport = null;
        lastHotspots = null;
        lastAttribution = null;
        nextSessionId = 1L;
    }

    private PerfReportData stopActive() {
        return stopActive(false);
    }

    /**
     * active is cleared before the sampler stops, so the controller is idle even if stopping
     * throws. A report id of 0 keeps no attribution, which TicketPerfRuntime's lookups treat as
     * stale.
     */
    private PerfReportData stopActive(boolean retainInitialLayout) {
        ActiveSession session = active;
        active = null;
        PerfWorkTracker.deactivate();
        lastReport = session.sampler.stop(retainInitialLayout);
        lastHotspots = session.sampler.latestHotspots();
        lastAttribution = lastReport.reportId() == 0L ? null : session.attribution;
        return lastReport;
    }

    private static long currentTickNanos(MinecraftServer server) {
        return ringValue(server.getTickTimesNanos(), server.getTickCount());
    }

    /**
     * Indexes the tick-time ring by count modulo its length; with 100 slots and tick count 250
     * this reads slot 50.
     */
    static long ringValue(long[] tickTimes, int tickCount) {
        return tickTimes[tickCount % tickTimes.length];
    }

    private void beginTick(MinecraftServer server) {
        ActiveSession session = active;
        if (session == null) {
            return;
        }
        // Set false only by start(server, ...), so this full capture with fingerprint runs once,
        // on the first tick of such a session.
        if (!session.attributionComplete) {
            PerfAttributionSnapshot.Capture capture = PerfAttributionSnapshot.captureWithFingerprint(server);
            session.attribution = capture.snapshot();
            session.ticketFingerprint = capture.ticketFingerprint();
            session.attributionComplete = true;
        }
        // When the duration ran out during a pause, sampling is not resumed, but the tick is still
        // marked open so the post-tick hook calls endTick, sees the duration reached and completes
        // the session.
        if (!startOrResumeSampling(session)) {
            session.tickOpen = true;
            return;
        }

        session.sampler.beginTick(session.attribution);
        session.tickOpen = true;
        // Skips tick 0 and every non-multiple of 5; at 7 completed ticks, for example, nothing is
        // rechecked.
        if (session.completedTicks <= 0 || session.completedTicks % TOPOLOGY_CHECK_TICKS != 0) {
            return;
        }

        long topologyFingerprint = PerfAttributionSnapshot.ticketFingerprint(server);
        boolean topologyChanged = topologyFingerprint != session.ticketFingerprint;
        boolean periodicRefresh = session.completedTicks % ATTRIBUTION_REFRESH_TICKS == 0;
        // At 5, 10 or 15 completed ticks, with an unchanged fingerprint and a snapshot present,
        // the current attribution is kept.
        if (!topologyChanged && !periodicRefresh && session.attribution != null) {
            return;
        }

        PerfAttributionSnapshot next = PerfAttributionSnapshot.capture(server);
        // The sampler is told whether the loader plan differs, not just that a new snapshot
        // exists; a missing previous snapshot counts as a change.
        boolean loaderLayoutChanged = !sameLoaderLayout(session.attribution, next);
        session.attribution = next;
        session.ticketFingerprint = topologyFingerprint;
        session.sampler.updateAttribution(next, loaderLayoutChanged);
    }

    private static boolean startOrResumeSampling(ActiveSession session) {
        // The first call starts the sampler and binds the tracker to the calling server thread.
        if (!session.samplerStarted) {
            session.sampler.start();
            session.samplerStarted = true;
            PerfWorkTracker.activate(Thread.currentThread());
            return true;
        }
        boolean resumed = session.sampler.resume();
        // A session whose time expired while paused must not sample again, so the tracker is
        // released and false returned.
        if (session.sampler.hasReachedDuration()) {
            PerfWorkTracker.deactivate();
            return false;
        }
        // Only a sampler that actually came out of a pause needs the tracker reactivated;
        // otherwise it is still active.
        if (resumed) {
            PerfWorkTracker.activate(Thread.currentThread());
        }
        return true;
    }

    private static boolean sameLoaderLayout(PerfAttributionSnapshot previous, PerfAttributionSnapshot next) {
        if (previous == null) {
            return false;
        }
        return previous.reportLoaderPlan().equals(next.reportLoaderPlan());
    }

    /**
     * Returned by the hooks when a session ends on its own: the player who started it and the
     * final report.
     */
    record Completion(UUID playerId, PerfReportData data) {
    }

    private static final class ActiveSession {
        final UUID playerId;
        final PerfSamplerSession sampler;
        PerfAttributionSnapshot attribution;
        /**
         * Long.MIN_VALUE until beginTick stores a real fingerprint; a session started with a
         * caller's snapshot keeps it until the first topology check compares it with the server's
         * fingerprint.
         */
        long ticketFingerprint = Long.MIN_VALUE;
        long completedTicks;
        /**
         * True by default because start with a caller's snapshot needs no first-tick capture;
         * start(server, ...) sets it false.
         */
        boolean attributionComplete = true;
        boolean samplerStarted;
        /**
         * Set by beginTick and cleared by onServerTickPost, pairing each begun tick with one end.
         */
        boolean tickOpen;

        ActiveSession(UUID playerId, PerfSamplerSession sampler, PerfAttributionSnapshot attribution) {
            this.playerId = playerId;
            this.sampler = sampler;
            this.attribution = attribution;
        }
    }
}
