/*
 * Holds one performance report as an immutable value: headline server timings, sampling details,
 * and ranked lists of chunks, tickables, owners and loader sources, each with a count of entries
 * left out. Compact constructors copy every list with List.copyOf and reject negative counts, so a
 * built report cannot be changed through the lists that were passed in. The shorter constructors
 * fill defaults (report ID 0, SamplingMetadata.NONE, no loader sources), and they all reach the
 * canonical constructor. withLoaderSources and withSampling return altered copies.
 * PerfReportTextRenderer reads these values to build chat text, and LoaderRegion checks its size
 * against PerfReportLimits.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * The omitted* counts hold how many entries were left out of the matching list before the report
 * was built, and PerfReportTextRenderer adds them to its own truncation count.
 */
public record PerfReportData(
        long reportId,
        double serverMspt,
        long elapsedMillis,
        long generatedAtEpochMillis,
        long tickCount,
        long totalSamples,
        int intervalMicros,
        SamplingMetadata sampling,
        int omittedChunks,
        int omittedTickables,
        int omittedOwnerSources,
        int omittedLoaderSources,
        List<ChunkEntry> chunks,
        List<TickableEntry> tickables,
        List<OwnerEntry> owners,
        List<LoaderSourceEntry> loaderSources
) {
    /**
     * Every other constructor and both with-methods pass through here. List.copyOf throws
     * NullPointerException for a null list or any null element, and the copies stay unmodifiable
     * whatever callers later do with their own lists.
     */
    public PerfReportData {
        if (reportId < 0) {
            throw new IllegalArgumentException("Report ID must be non-negative");
        }
        // Only reportId and the four omitted counts are range-checked here; the timing and sample
        // fields are stored as given.
        if (omittedChunks < 0 || omittedTickables < 0
                || omittedOwnerSources < 0 || omittedLoaderSources < 0) {
            throw new IllegalArgumentException("Omitted report counts must be non-negative");
        }
        chunks = List.copyOf(chunks);
        tickables = List.copyOf(tickables);
        owners = List.copyOf(owners);
        loaderSources = List.copyOf(loaderSources);
    }

    /**
     * Form without sampling metadata: the report carries SamplingMetadata.NONE.
     */
    public PerfReportData(
            long reportId,
            double serverMspt,
            long elapsedMillis,
            long generatedAtEpochMillis,
            long tickCount,
            long totalSamples,
            int intervalMicros,
            int omittedChunks,
            int omittedTickables,
            int omittedOwnerSources,
            int omittedLoaderSources,
            List<ChunkEntry> chunks,
            List<TickableEntry> tickables,
            List<OwnerEntry> owners,
            List<LoaderSourceEntry> loaderSources
    ) {
        this(reportId, serverMspt, elapsedMillis, generatedAtEpochMillis, tickCount, totalSamples,
                intervalMicros, SamplingMetadata.NONE, omittedChunks, omittedTickables,
                omittedOwnerSources, omittedLoaderSources, chunks, tickables, owners, loaderSources);
    }

    /**
     * Form without a report ID: it uses 0 and, through the constructor above,
     * SamplingMetadata.NONE.
     */
    public PerfReportData(
            double serverMspt,
            long elapsedMillis,
            long generatedAtEpochMillis,
            long tickCount,
            long totalSamples,
            int intervalMicros,
            int omittedChunks,
            int omittedTickables,
            int omittedOwnerSources,
            int omittedLoaderSources,
            List<ChunkEntry> chunks,
            List<TickableEntry> tickables,
            List<OwnerEntry> owners,
            List<LoaderSourceEntry> loaderSources
    ) {
        this(0L, serverMspt, elapsedMillis, generatedAtEpochMillis, tickCount,
                totalSamples, intervalMicros,
                omittedChunks, omittedTickables, omittedOwnerSources, omittedLoaderSources,
                chunks, tickables, owners, loaderSources);
    }

    /**
     * Form without loader data: omittedLoaderSources becomes 0 and loaderSources an empty list.
     */
    public PerfReportData(
            double serverMspt,
            long elapsedMillis,
            long generatedAtEpochMillis,
            long tickCount,
            long totalSamples,
            int intervalMicros,
            int omittedChunks,
            int omittedTickables,
            int omittedOwnerSources,
            List<ChunkEntry> chunks,
            List<TickableEntry> tickables,
            List<OwnerEntry> owners
    ) {
        this(0L, serverMspt, elapsedMillis, generatedAtEpochMillis, tickCount,
                totalSamples, intervalMicros,
                omittedChunks, omittedTickables, omittedOwnerSources, 0, chunks, tickables, owners,
                List.of());
    }

    /**
     * Report with nothing measured and only the interval kept, so every section renders as "none".
     */
    public static PerfReportData empty(int intervalMicros) {
        return new PerfReportData(0L, 0.0, 0L, 0L, 0L, 0L, intervalMicros, 0, 0, 0, 0,
                List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Returns this when the new list is element-wise equal to the current one, which saves a copy.
     * Otherwise it rebuilds the report with omittedLoaderSources unchanged, even when the new list
     * has a different size.
     */
    public PerfReportData withLoaderSources(List<LoaderSourceEntry> nextLoaderSources) {
        return loaderSources.equals(nextLoaderSources) ? this
                : new PerfReportData(reportId, serverMspt, elapsedMillis, generatedAtEpochMillis,
                tickCount, totalSamples, intervalMicros, sampling, omittedChunks, omittedTickables,
                omittedOwnerSources, omittedLoaderSources, chunks, tickables, owners,
                nextLoaderSources);
    }

    /**
     * Unlike withLoaderSources, this always builds a new report, even when nextSampling equals the
     * current value.
     */
    public PerfReportData withSampling(SamplingMetadata nextSampling) {
        return new PerfReportData(reportId, serverMspt, elapsedMillis, generatedAtEpochMillis,
                tickCount, totalSamples, intervalMicros, nextSampling, omittedChunks, omittedTickables,
                omittedOwnerSources, omittedLoaderSources, chunks, tickables, owners, loaderSources);
    }

    /**
     * How the stack details were sampled: the backend, why it ran degraded ("" when it did not),
     * and how many samples were dropped because the queue was full.
     */
    public record SamplingMetadata(String backendName, String degradationReason, long droppedSamples) {
        /**
         * Empty names and zero drops, used by reports built without sampling details.
         */
        public static final SamplingMetadata NONE = new SamplingMetadata("", "", 0L);
    }

    /**
     * Where a tickable's samples came from: the work unit the server thread was in, a stack
     * sample that named a dispatch target, or the unresolved remainder of the generic task.
     */
    public enum AttributionSource {
        TASK_CONTEXT,
        ASYNC_STACK,
        FALLBACK_UNKNOWN
    }

    public enum Confidence {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * mspt is the key every list here is ranked on, in descending order; max is the second ranking
     * key in PerfReportLimits.topMetricUnion.
     */
    public record Metric(double mspt, double max, long samples) {
    }

    public record ChunkEntry(
            String dimension,
            int chunkX,
            int chunkZ,
            int entityCount,
            int blockEntityCount,
            List<ObjectCount> topEntities,
            List<ObjectCount> topBlockEntities,
            Metric metric
    ) {
        /**
         * Copies both top lists, so the entry cannot change after construction; a null list
         * throws.
         */
        public ChunkEntry {
            topEntities = List.copyOf(topEntities);
            topBlockEntities = List.copyOf(topBlockEntities);
        }
    }

    public record ObjectCount(
            String className,
            String detailId,
            TickDetailKind detailKind,
            int count,
            int x,
            int y,
            int z
    ) {
        public ObjectCount {
            // A null detail ID is stored as "", so the accessor never returns null.
            detailId = detailId == null ? "" : detailId;
        }
    }

    public record TickableEntry(
            TickType type,
            String dimension,
            String className,
            String detailId,
            TickDetailKind detailKind,
            int entityId,
            boolean positioned,
            int x,
            int y,
            int z,
            boolean chunkPosition,
            String eventLoop,
            Metric metric
    ) {
        public TickableEntry {
            // Both strings are normalised to "". For TASK entries the renderer prints eventLoop
            // after "@", so a missing loop prints as an empty name and not as "null".
            detailId = detailId == null ? "" : detailId;
            eventLoop = eventLoop == null ? "" : eventLoop;
        }
    }

    public record OwnerEntry(
            AttributionKind kind,
            String id,
            String name,
            boolean online,
            long lastLoginEpochMillis,
            Position position,
            int chunkCount,
            Metric metric,
            List<OwnerSourceEntry> sources
    ) {
        public OwnerEntry {
            // Copies the per-source breakdown, with the same null rules as the report's own lists.
            sources = List.copyOf(sources);
        }
    }

    public record Position(String dimension, int x, int y, int z) {
    }

    public record OwnerSourceEntry(String id, String name, Position position, int chunkCount, Metric metric) {
    }

    public record LoaderSourceEntry(
            String dimension,
            String sourceId,
            String loaderName,
            LoaderPosition position,
            int omittedRegions,
            List<LoaderRegion> regions,
            LoaderControl control
    ) {
        public LoaderSourceEntry {
            // Same rule as the report-level omitted counts: a negative count throws before the
            // regions are copied.
            if (omittedRegions < 0) {
                throw new IllegalArgumentException("Omitted loader region count must be non-negative");
            }
            regions = List.copyOf(regions);
        }

        /**
         * Form without control data: control is stored as null, and withControl can attach a
         * control later.
         */
        public LoaderSourceEntry(
                String dimension,
                String sourceId,
                String loaderName,
                LoaderPosition position,
                int omittedRegions,
                List<LoaderRegion> regions
        ) {
            this(dimension, sourceId, loaderName, position, omittedRegions, regions, null);
        }

        /**
         * Objects.equals treats two nulls as equal, so clearing an already absent control returns
         * this. Otherwise the result is a copy with the same regions.
         */
        public LoaderSourceEntry withControl(LoaderControl nextControl) {
            return Objects.equals(control, nextControl) ? this
                    : new LoaderSourceEntry(dimension, sourceId, loaderName, position,
                    omittedRegions, regions, nextControl);
        }
    }

    public record LoaderPosition(int x, int y, int z) {
    }

    public record LoaderControl(
            ResourceLocation controllerId,
            BlockPos ownerPos,
            boolean manuallyFrozen,
            boolean working
    ) {
        public LoaderControl {
            // Both fields are required. ownerPos is stored through BlockPos.immutable(), so a
            // mutable position passed in cannot change the one held here.
            controllerId = Objects.requireNonNull(controllerId, "controllerId");
            ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
        }
    }

    public record LoaderRegion(int minChunkX, int minChunkZ, int width, int height) {
        public LoaderRegion {
            // Each side must span 1 to MAX_LOADER_REGION_SPAN (4096) chunks; zero or negative
            // sizes are rejected.
            if (width <= 0 || height <= 0
                    || width > PerfReportLimits.MAX_LOADER_REGION_SPAN
                    || height > PerfReportLimits.MAX_LOADER_REGION_SPAN) {
                throw new IllegalArgumentException("Invalid loader region dimensions");
            }
            // The far corner is computed in long so the sum cannot wrap. For example, minChunkX =
            // Integer.MAX_VALUE - 1 with width 3 gives 2147483648, which exceeds Integer.MAX_VALUE
            // and is rejected; in int it would wrap negative. With width at least 1, the low end
            // cannot underflow.
            long maxChunkX = (long) minChunkX + width - 1L;
            long maxChunkZ = (long) minChunkZ + height - 1L;
            if (maxChunkX > Integer.MAX_VALUE || maxChunkZ > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Loader region endpoint overflow");
            }
        }
    }

    /**
     * Classifies an OwnerEntry.
     */
    public enum AttributionKind {
        PLAYER,
        LOADER,
        SYSTEM,
        UNKNOWN
    }
}
