/*
 * Keeps entity scans of chunks that a performance report rates red or hotter, and of chunks whose
 * clears have completed, then rewrites those chunks' entity counts and top types in the report.
 * accept registers each incoming report, reindexing its chunk keys every time, and resets the red
 * queue only when the report's id, tick count or generation time changes. prioritize puts
 * completed clears in a queue that is scanned ahead of report chunks. scan drains both queues
 * through an EntityScanner and caches each chunk's ticking summary. It returns tracked
 * corrections, plus a rebuilt report only when that report differs from the last one handed out.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.ChunkPerformanceRisk;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.weakload.ChunkEntityCollector;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkClearJobs;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import com.brinemex.serverwarashi.common.util.PackedPositionHash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Queues entity rescans of reported and cleared chunks and merges the results into the report. */
final class PerfChunkEntityScanQueue {
  /**
   * At most three entity types per chunk are written into a rewritten chunk entry.
   */
  private static final int TOP_TYPE_LIMIT = 3;

  /**
   * Shared zero-length index, used for reports without chunks and after clear.
   */
  private static final ChunkKey[] EMPTY_CHUNK_KEYS = new ChunkKey[0];
  /**
   * Returned when both queues are empty: nothing scanned, no corrections, and a null report update
   * meaning nothing changed.
   */
  private static final ScanBatch EMPTY_SCAN_BATCH =
      new ScanBatch(0, List.of(), null);

  /**
   * Chunks from completed clears, in arrival order. They are drained first, and cache pruning
   * keeps their entries even when they are absent from the current report.
   */
  private final LinkedHashSet<ChunkKey> deletionQueue = new LinkedHashSet<>();
  /**
   * Red-or-hotter chunks of the current report version that still await a scan. It is refilled
   * only when the version changes.
   */
  private final LinkedHashSet<ChunkKey> reportQueue = new LinkedHashSet<>();
  /**
   * Latest ticking summary per chunk. Whenever the version changes it is pruned to the current
   * report keys plus pending deletions.
   */
  private final Map<ChunkKey, ChunkEntityCollector.ChunkEntitySummary> cache = new HashMap<>();
  /**
   * Parse results per dimension string, so each distinct string is parsed once. Strings that fail
   * to parse go in invalidDimensions, so a failed parse is not retried either.
   */
  private final Map<String, ResourceKey<Level>> dimensionKeys = new HashMap<>();
  private final Set<String> invalidDimensions = new HashSet<>();
  private Set<ChunkKey> currentKeys = Set.of();
  /**
   * Keys whose chunk metric is red or hotter. Their entity data is replaced whenever a cached scan
   * exists.
   */
  private Set<ChunkKey> currentRedKeys = Set.of();
  /**
   * Current-report chunks that received a deletion rescan. Their entries are replaced even when
   * they are not red, and the set is emptied on each new version.
   */
  private final Set<ChunkKey> forcedCurrentKeys = new HashSet<>();
  private ReportVersion version;
  private PerfReportData sourceReport;
  /**
   * Last report handed out; updatedReport compares against it to decide whether a scan changed
   * anything.
   */
  private PerfReportData materializedReport;
  /**
   * Parallel to sourceReport.chunks(): slot i holds the key for chunk i, or null when that chunk's
   * dimension string does not parse.
   */
  private ChunkKey[] sourceChunkKeys = EMPTY_CHUNK_KEYS;

  /** Registers a report and returns it with the cached entity scans merged in. */
  PerfReportData accept(PerfReportData report) {
    if (report == null) {
      return null;
    }
    // The same instance as last time returns the cached result without reindexing anything.
    if (report == sourceReport) {
      return materializedReport;
    }
    ReportVersion nextVersion = ReportVersion.from(report);
    // Keys are rebuilt for every new instance because materialize looks them up by position in
    // this report's own chunk list.
    ChunkKey[] nextChunkKeys = indexChunkKeys(report);
    sourceReport = report;
    sourceChunkKeys = nextChunkKeys;
    // Only a new id, tick count or generation time resets the red set, the forced set and the
    // report queue. An equal version keeps pending work and cached scans.
    if (!nextVersion.equals(version)) {
      version = nextVersion;
      currentKeys = indexKeys(nextChunkKeys);
      currentRedKeys = indexRedKeys(report, nextChunkKeys);
      forcedCurrentKeys.clear();
      reportQueue.clear();
      reportQueue.addAll(currentRedKeys);
      // Runs after currentKeys is replaced, so cache entries for chunks gone from the new report
      // are dropped unless a deletion rescan for them is still pending.
      retainCurrentCache();
    }
    materializedReport = materialize();
    return materializedReport;
  }

  /** Completed clears are scanned before any queued report chunk. */
  void prioritize(List<WeakChunkClearJobs.CompletedChunk> completed) {
    // Each completed clear moves to the deletion queue, and removing it from the report queue
    // avoids a second scan. Re-adding a key that is already queued keeps its original place in the
    // LinkedHashSet.
    for (WeakChunkClearJobs.CompletedChunk chunk : completed) {
      ChunkKey key = new ChunkKey(chunk.dimension(), chunk.chunkPos());
      deletionQueue.add(key);
      reportQueue.remove(key);
    }
  }

  /**
   * Scans against the live server. A dimension without a loaded level yields an empty ticking
   * summary and a null tracked entry.
   */
  ScanBatch scan(MinecraftServer server) {
    if (scanQueuesAreEmpty()) {
      return EMPTY_SCAN_BATCH;
    }
    return scan((key, deletion) -> scan(server, key, deletion));
  }

  /**
   * Deletion rescans run first, then report chunks, and the scanned set makes a chunk that is in
   * both queues scan once per batch. Example: deletions {A} and report queue {A, B} give two
   * scans, two corrections and scannedChunks = 2.
   */
  ScanBatch scan(EntityScanner scanner) {
    if (scanQueuesAreEmpty()) {
      return EMPTY_SCAN_BATCH;
    }
    List<TrackedCorrection> trackedCorrections = new ArrayList<>();
    Set<ChunkKey> scanned = new HashSet<>();
    drainDeletionQueue(scanner, trackedCorrections, scanned);
    drainReportQueue(scanner, trackedCorrections, scanned);
    // Null unless the new cache contents changed the rewritten report.
    PerfReportData update = updatedReport();
    return new ScanBatch(scanned.size(), trackedCorrections, update);
  }

  private boolean scanQueuesAreEmpty() {
    return deletionQueue.isEmpty() && reportQueue.isEmpty();
  }

  /**
   * Forgets everything, including the dimension parse caches, so the next accept treats any report
   * as a new version.
   */
  void clear() {
    deletionQueue.clear();
    reportQueue.clear();
    cache.clear();
    currentKeys = Set.of();
    currentRedKeys = Set.of();
    forcedCurrentKeys.clear();
    dimensionKeys.clear();
    invalidDimensions.clear();
    version = null;
    sourceReport = null;
    materializedReport = null;
    sourceChunkKeys = EMPTY_CHUNK_KEYS;
  }

  private void drainDeletionQueue(
      EntityScanner scanner, List<TrackedCorrection> corrections, Set<ChunkKey> scanned) {
    // Every key here is scanned as a deletion, cached and added as a correction. The scanned set
    // only serves the report queue's skip.
    while (!deletionQueue.isEmpty()) {
      ChunkKey key = removeFirst(deletionQueue);
      ScanValue value = scanner.scan(key, true);
      scanned.add(key);
      cache.put(key, value.ticking());
      // A cleared chunk that is in the current report becomes forced, so its entry shows the
      // rescan even when it is not red.
      if (currentKeys.contains(key)) {
        forcedCurrentKeys.add(key);
      }
      corrections.add(new TrackedCorrection(key, value.tracked()));
    }
  }

  private void drainReportQueue(
      EntityScanner scanner, List<TrackedCorrection> corrections, Set<ChunkKey> scanned) {
    while (!reportQueue.isEmpty()) {
      ChunkKey key = removeFirst(reportQueue);
      // Skips chunks already rescanned as deletions in this batch.
      if (!scanned.add(key)) {
        continue;
      }
      ScanValue value = scanner.scan(key, false);
      cache.put(key, value.ticking());
      corrections.add(new TrackedCorrection(key, value.tracked()));
    }
  }

  private static ScanValue scan(MinecraftServer server, ChunkKey key, boolean deletion) {
    ServerLevel level = server.getLevel(key.dimension());
    if (level == null) {
      return new ScanValue(emptySummary(key), null);
    }
    ChunkEntityCollector.VisibilitySummaries summaries =
        ChunkEntityCollector.inspectByVisibility(level, key.chunkPos());
    return new ScanValue(summaries.ticking(), summaries.tracked().toWeakEntry());
  }

  private PerfReportData updatedReport() {
    PerfReportData next = materialize();
    // An update is returned only when the rebuilt report differs by equals from the last one
    // handed out, so an unchanged rescan produces no update.
    if (next == null || next.equals(materializedReport)) {
      return null;
    }
    materializedReport = next;
    return next;
  }

  /**
   * Copy-on-write: the chunk list is copied only once materializeChunk first changes an entry, and
   * the earlier entries are copied unchanged. If no entry changes, the source report itself is
   * returned. Example: chunks [a, b, c] with only b changed become [a, b', c] through withChunks.
   */
  private PerfReportData materialize() {
    if (sourceReport == null) {
      return null;
    }
    List<PerfReportData.ChunkEntry> chunks = sourceReport.chunks();
    List<PerfReportData.ChunkEntry> updated = null;
    for (int index = 0; index < chunks.size(); index++) {
      PerfReportData.ChunkEntry original = chunks.get(index);
      PerfReportData.ChunkEntry materialized =
          materializeChunk(original, sourceChunkKeys[index]);
      if (updated != null) {
        updated.add(materialized);
      } else if (materialized != original) {
        updated = new ArrayList<>(chunks.size());
        for (int previous = 0; previous < index; previous++) {
          updated.add(chunks.get(previous));
        }
        updated.add(materialized);
      }
    }
    return updated == null ? sourceReport : sourceReport.withChunks(updated);
  }

  /** Replaces the entity data of red or rescanned cleared chunks with the cached scan. */
  private PerfReportData.ChunkEntry materializeChunk(
      PerfReportData.ChunkEntry chunk, ChunkKey key) {
    // A null key (its dimension did not parse) and a chunk that is neither red nor forced keep the
    // report's own entity data.
    if (key == null || (!currentRedKeys.contains(key) && !forcedCurrentKeys.contains(key))) {
      return chunk;
    }
    ChunkEntityCollector.ChunkEntitySummary summary = cache.get(key);
    // Without a cached scan the original entry stays, so a red chunk shows report data until its
    // first scan completes.
    return summary == null
        ? chunk
        : chunk.withEntities(summary.entityCount(), objectCounts(summary));
  }

  private static List<PerfReportData.ObjectCount> objectCounts(
      ChunkEntityCollector.ChunkEntitySummary summary) {
    // Item types map to ITEM detail and every other kind maps to ENTITY. Each count carries an
    // empty first field plus the estimate's count and coordinates.
    return summary.topTypes(TOP_TYPE_LIMIT).stream()
        .map(
            entry -> {
              WeakEntityType type = entry.getKey();
              ChunkEntityCollector.TypeEstimate estimate = entry.getValue();
              TickDetailKind detailKind =
                  type.kind() == WeakEntityType.Kind.ITEM
                      ? TickDetailKind.ITEM
                      : TickDetailKind.ENTITY;
              return new PerfReportData.ObjectCount(
                  "",
                  type.id(),
                  detailKind,
                  estimate.count(),
                  estimate.x(),
                  estimate.y(),
                  estimate.z());
            })
        .toList();
  }

  private static Set<ChunkKey> indexKeys(ChunkKey[] chunkKeys) {
    Set<ChunkKey> result = new HashSet<>();
    for (ChunkKey key : chunkKeys) {
      if (key != null) {
        result.add(key);
      }
    }
    // Null keys are skipped because Set.copyOf rejects nulls.
    return Set.copyOf(result);
  }

  private static Set<ChunkKey> indexRedKeys(PerfReportData report, ChunkKey[] chunkKeys) {
    Set<ChunkKey> result = new LinkedHashSet<>();
    List<PerfReportData.ChunkEntry> chunks = report.chunks();
    for (int index = 0; index < chunks.size(); index++) {
      ChunkKey key = chunkKeys[index];
      if (key != null
          && ChunkPerformanceRisk.isRedOrHotter(chunks.get(index).metric())) {
        result.add(key);
      }
    }
    return Set.copyOf(result);
  }

  /**
   * A chunk whose dimension does not parse gets a null slot, so the indices stay aligned with the
   * report's chunk list.
   */
  private ChunkKey[] indexChunkKeys(PerfReportData report) {
    List<PerfReportData.ChunkEntry> chunks = report.chunks();
    if (chunks.isEmpty()) {
      return EMPTY_CHUNK_KEYS;
    }
    ChunkKey[] result = new ChunkKey[chunks.size()];
    for (int index = 0; index < chunks.size(); index++) {
      result[index] = key(chunks.get(index));
    }
    return result;
  }

  private ChunkKey key(PerfReportData.ChunkEntry chunk) {
    ResourceKey<Level> dimension = dimensionKey(chunk.dimension());
    return dimension == null
        ? null
        : new ChunkKey(dimension, ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ()));
  }

  private ResourceKey<Level> dimensionKey(String value) {
    ResourceKey<Level> cached = dimensionKeys.get(value);
    // Returns early on a cached hit or on a known-bad string; for a known-bad string, cached is
    // null.
    if (cached != null || invalidDimensions.contains(value)) {
      return cached;
    }
    ResourceLocation id = ResourceLocation.tryParse(value);
    if (id == null) {
      invalidDimensions.add(value);
      return null;
    }
    ResourceKey<Level> resolved = ResourceKey.create(Registries.DIMENSION, id);
    dimensionKeys.put(value, resolved);
    return resolved;
  }

  /**
   * Zero entities and no types, at the coordinates unpacked from the key's position.
   */
  private static ChunkEntityCollector.ChunkEntitySummary emptySummary(ChunkKey key) {
    ChunkPos position = new ChunkPos(key.chunkPos());
    return new ChunkEntityCollector.ChunkEntitySummary(position.x, position.z, 0, Map.of());
  }

  /**
   * Pops in insertion order. Callers check the set is not empty first, because getFirst throws on
   * an empty set.
   */
  private static <T> T removeFirst(LinkedHashSet<T> values) {
    T first = values.getFirst();
    values.remove(first);
    return first;
  }

  /**
   * retainAll on the map's key view removes every entry outside the current keys and pending
   * deletions.
   */
  private void retainCurrentCache() {
    Set<ChunkKey> retained = new HashSet<>(currentKeys);
    retained.addAll(deletionQueue);
    cache.keySet().retainAll(retained);
  }

  @FunctionalInterface
  interface EntityScanner {
    ScanValue scan(ChunkKey key, boolean deletion);
  }

  /**
   * Only hashCode is overridden. equals stays the record's, comparing dimension and packed
   * position, so equal keys still hash equally.
   */
  record ChunkKey(ResourceKey<Level> dimension, long chunkPos) {
    @Override
    public int hashCode() {
      return 31 * dimension.hashCode() + PackedPositionHash.hash(chunkPos);
    }
  }

  record ScanBatch(
      int scannedChunks, List<TrackedCorrection> trackedCorrections, PerfReportData reportUpdate) {
    /**
     * Copied into an immutable list, which also rejects null elements.
     */
    ScanBatch {
      trackedCorrections = List.copyOf(trackedCorrections);
    }
  }

  /**
   * A rescanned chunk's tracked entities. {@code null} means the level was absent.
   */
  record TrackedCorrection(ChunkKey key, WeakChunkSnapshot.ChunkEntry entry) {}

  /**
   * The ticking summary feeds the cache and the report; the tracked entry feeds the correction.
   */
  record ScanValue(
      ChunkEntityCollector.ChunkEntitySummary ticking, WeakChunkSnapshot.ChunkEntry tracked) {}

  /**
   * Two report instances with equal id, tick count and generation time count as the same version.
   */
  private record ReportVersion(long reportId, long tickCount, long generatedAt) {
    private static ReportVersion from(PerfReportData report) {
      return new ReportVersion(
          report.reportId(), report.tickCount(), report.generatedAtEpochMillis());
    }
  }
}
