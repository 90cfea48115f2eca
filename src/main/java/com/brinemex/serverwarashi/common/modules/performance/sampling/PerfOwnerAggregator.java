/*
 * Turns each tick's per-chunk sample counts into long-lived per-owner and per-(owner, source)
 * statistics. accept maps every chunk through the tick's attribution snapshot to buckets. A
 * TickAttribution sums the samples for the tick and then commits them into SampleStatistics under
 * the tick index. updateMetadata keeps owner and source details current from the newest snapshot.
 * build converts the totals to report entries, trims them with PerfReportLimits.topMetricUnion,
 * and adds loader sources from the latest snapshot. Tracked sources are capped, and dropped ones
 * are counted by distinct hash toward the omitted total.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Aggregates per-tick chunk samples into owner and per-owner source statistics for reports. */
final class PerfOwnerAggregator {
	private static final int VIEW_LIMIT = 1024;
	private static final int OWNER_LIMIT_PER_METRIC = 2048;
	private static final int TRACKED_SOURCE_LIMIT = 32768;
	private static final int DROPPED_HASH_LIMIT = 65536;
	private static final int REPLACEMENT_INTERVAL = 1024;

	private final Map<OwnerKey, SampleStatistics> owners = new HashMap<>();
	private final Map<OwnerKey, PerfAttributionSnapshot.Bucket> ownerMetadata = new HashMap<>();
	private final Map<OwnerSourceKey, SourceAggregate> sources = new HashMap<>();
	/**
	 * Holds hash codes rather than keys, so two dropped keys with equal hashes count as one
	 * omission.
	 */
	private final IntOpenHashSet droppedSourceHashes = new IntOpenHashSet();
	private PerfAttributionSnapshot latestAttribution;
	/**
	 * Counts down once per drop while at capacity; reaching zero triggers one eviction and a reset
	 * to REPLACEMENT_INTERVAL.
	 */
	private int dropsUntilReplacement = REPLACEMENT_INTERVAL;

	void accept(TickSamples tick, long tickIndex) {
		// Runs before the chunks are processed, so owners listed in the snapshot exist in owners
		// even if none of their chunks were sampled this tick.
		updateMetadata(tick.attribution);
		TickAttribution attribution = new TickAttribution();
		for (Map.Entry<TickSamples.ChunkKey, Integer> entry : tick.chunks.entrySet()) {
			int samples = entry.getValue();
			// With no snapshot, all of a chunk's samples are charged to the single UNKNOWN bucket.
			List<PerfAttributionSnapshot.Bucket> buckets = tick.attribution == null
				? List.of(PerfAttributionSnapshot.UNKNOWN)
				: tick.attribution.owners(entry.getKey().dimension(), entry.getKey().position());
			attribution.record(buckets, samples);
		}
		// Commits only after every chunk is recorded, so each owner and source gets one summed
		// record for this tick rather than one record per chunk.
		attribution.commit(tickIndex);
	}

	void updateMetadata(PerfAttributionSnapshot attribution) {
		// The check is by identity, so a different snapshot object is processed again even if its
		// contents are equal.
		if (attribution == null || attribution == this.latestAttribution) {
			return;
		}
		this.latestAttribution = attribution;
		attribution.buckets().forEach(bucket -> {
			OwnerKey owner = OwnerKey.from(bucket);
			this.owners.computeIfAbsent(owner, ignored -> new SampleStatistics());
			this.ownerMetadata.put(owner, bucket);
			// May return null at capacity; that attempt still counts as a drop and moves the
			// replacement countdown.
			SourceAggregate source = sourceAggregate(OwnerSourceKey.from(bucket));
			if (source != null) {
				source.metadata = bucket;
			}
		});
	}

	Build build(long tickCount, double nanosPerSample) {
		List<SourceChild> children = sourceEntries(tickCount, nanosPerSample);
		// Source rows are trimmed before grouping, so an owner entry lists only its sources that
		// survived this limit.
		PerfReportLimits.Limited<SourceChild> limited = PerfReportLimits.topMetricUnion(
			children,
			VIEW_LIMIT,
			value -> value.entry().metric()
		);
		Map<OwnerKey, List<PerfReportData.OwnerSourceEntry>> grouped = new HashMap<>();
		limited.entries().forEach(child -> grouped
			.computeIfAbsent(child.owner, ignored -> new ArrayList<>())
			.add(child.entry));

		List<PerfReportData.OwnerEntry> entries = new ArrayList<>(this.owners.size());
		// Every key in owners was put together with an ownerMetadata entry, in updateMetadata or
		// in record, so ownerEntry finds metadata for each one.
		this.owners.forEach((owner, stats) -> entries.add(ownerEntry(owner, stats, grouped, tickCount, nanosPerSample)));
		PerfReportLimits.Limited<PerfReportData.OwnerEntry> limitedOwners = PerfReportLimits.topMetricUnion(
			entries,
			OWNER_LIMIT_PER_METRIC,
			PerfReportData.OwnerEntry::metric
		);
		LoaderBuild loaders = loaderSources();
		return new Build(
			limitedOwners.entries(),
			omitted((long) limited.omitted() + limitedOwners.omitted()),
			loaders.omittedSources,
			loaders.sources
		);
	}

	LoaderBuild loaderSources() {
		return loaderSources(this.latestAttribution);
	}

	static LoaderBuild loaderSources(PerfAttributionSnapshot attribution) {
		// With no snapshot seen yet, loader output is empty and nothing is counted as omitted.
		if (attribution == null) {
			return new LoaderBuild(0, List.of());
		}
		PerfAttributionSnapshot.LoaderPlan plan = attribution.reportLoaderPlan();
		List<PerfReportData.LoaderSourceEntry> sources = plan.sources().stream()
			.map(PerfOwnerAggregator::loaderSource)
			.toList();
		return new LoaderBuild(plan.omittedSources(), sources);
	}

	private static PerfReportData.LoaderSourceEntry loaderSource(PerfAttributionSnapshot.LoaderSource source) {
		List<PerfReportData.LoaderRegion> regions = source.regions().stream()
			.map(region -> new PerfReportData.LoaderRegion(
				region.minChunkX(),
				region.minChunkZ(),
				region.width(),
				region.height()
			))
			.toList();
		return new PerfReportData.LoaderSourceEntry(
			source.dimension(),
			source.sourceId(),
			source.loaderName(),
			loaderPosition(source.position()),
			source.omittedRegions(),
			regions,
			loaderControl(source.control())
		);
	}

	private static PerfReportData.LoaderControl loaderControl(PerfAttributionSnapshot.LoaderControl control) {
		if (control == null) {
			return null;
		}
		return new PerfReportData.LoaderControl(
			control.ref().controllerId(),
			control.ref().ownerPos(),
			control.manuallyFrozen(),
			control.working()
		);
	}

	private static PerfReportData.LoaderPosition loaderPosition(PerfAttributionSnapshot.Position position) {
		return position == null
			? null
			: new PerfReportData.LoaderPosition(position.x(), position.y(), position.z());
	}

	// At capacity, unknown sources are dropped; every REPLACEMENT_INTERVAL drops the lightest tracked source makes room.
	private SourceAggregate sourceAggregate(OwnerSourceKey key) {
		// Example: at the limit with the countdown at 1, a new key decrements it to 0. The
		// lightest source is then evicted, the countdown resets to 1024, and the new key's hash is
		// removed from the dropped set, because it is tracked again.
		SourceAggregate existing = this.sources.get(key);
		if (existing == null && this.sources.size() >= TRACKED_SOURCE_LIMIT) {
			recordDropped(key);
			if (--this.dropsUntilReplacement > 0) {
				return null;
			}
			this.dropsUntilReplacement = REPLACEMENT_INTERVAL;
			evictLightest();
			this.droppedSourceHashes.remove(key.hashCode());
			return addSource(key);
		}
		return existing != null ? existing : addSource(key);
	}

	private SourceAggregate addSource(OwnerSourceKey key) {
		SourceAggregate source = new SourceAggregate();
		this.sources.put(key, source);
		return source;
	}

	private void evictLightest() {
		OwnerSourceKey lightest = null;
		double weight = Double.POSITIVE_INFINITY;
		// Linear scan over up to TRACKED_SOURCE_LIMIT entries. The strict comparison keeps the
		// first minimum in iteration order. The evicted source's accumulated statistics are
		// discarded and its hash is counted as dropped.
		for (Map.Entry<OwnerSourceKey, SourceAggregate> entry : this.sources.entrySet()) {
			double candidate = entry.getValue().stats.totalWeight();
			if (candidate < weight) {
				lightest = entry.getKey();
				weight = candidate;
			}
		}
		if (lightest != null) {
			recordDropped(lightest);
			this.sources.remove(lightest);
		}
	}

	private void recordDropped(Object key) {
		// Once the set reaches DROPPED_HASH_LIMIT, further drops are no longer counted, so the
		// omitted figure can undercount.
		if (this.droppedSourceHashes.size() < DROPPED_HASH_LIMIT) {
			this.droppedSourceHashes.add(key.hashCode());
		}
	}

	private List<SourceChild> sourceEntries(long tickCount, double nanosPerSample) {
		List<SourceChild> result = new ArrayList<>(this.sources.size());
		this.sources.forEach((key, source) -> {
			// Sources without bucket metadata are left out of the report.
			if (source.metadata == null) {
				return;
			}
			PerfAttributionSnapshot.Bucket metadata = source.metadata;
			PerfAttributionSnapshot.Source detail = metadata.source();
			result.add(new SourceChild(
				key.owner,
				new PerfReportData.OwnerSourceEntry(
					detail.id(),
					detail.name(),
					position(detail.position()),
					metadata.sourceChunkCount(),
					source.stats.metric(tickCount, nanosPerSample)
				)
			));
		});
		return result;
	}

	private PerfReportData.OwnerEntry ownerEntry(
		OwnerKey owner,
		SampleStatistics stats,
		Map<OwnerKey, List<PerfReportData.OwnerSourceEntry>> grouped,
		long tickCount,
		double nanosPerSample
	) {
		// The latest bucket seen for the owner supplies the name, online flag, position and chunk
		// count.
		PerfAttributionSnapshot.Bucket metadata = this.ownerMetadata.get(owner);
		PerfAttributionSnapshot.Owner detail = metadata.owner();
		return new PerfReportData.OwnerEntry(
			owner.kind,
			owner.id,
			detail.name(),
			detail.online(),
			detail.lastLoginEpochMillis(),
			position(detail.position()),
			metadata.ownerChunkCount(),
			stats.metric(tickCount, nanosPerSample),
			grouped.getOrDefault(owner, List.of())
		);
	}

	private static PerfReportData.Position position(PerfAttributionSnapshot.Position position) {
		return position == null
			? null
			: new PerfReportData.Position(position.dimension(), position.x(), position.y(), position.z());
	}

	private int omitted(long limited) {
		// Example: 10 trimmed rows plus 3 dropped hashes gives 13; a sum above Integer.MAX_VALUE
		// is clamped to it.
		return (int) Math.min(Integer.MAX_VALUE, limited + this.droppedSourceHashes.size());
	}

	private record OwnerKey(PerfReportData.AttributionKind kind, String id) {
		static OwnerKey from(PerfAttributionSnapshot.Bucket bucket) {
			return new OwnerKey(bucket.owner().kind(), bucket.owner().id());
		}
	}

	private record OwnerSourceKey(OwnerKey owner, String sourceId) {
		static OwnerSourceKey from(PerfAttributionSnapshot.Bucket bucket) {
			return new OwnerSourceKey(OwnerKey.from(bucket), bucket.source().id());
		}
	}

	private static final class SourceAggregate {
		final SampleStatistics stats = new SampleStatistics();
		PerfAttributionSnapshot.Bucket metadata;
	}

	private record SourceChild(OwnerKey owner, PerfReportData.OwnerSourceEntry entry) {
	}

	private static final class Estimate {
		double samples;
		void add(double samples) {
			this.samples += samples;
		}
	}

	private final class TickAttribution {
		private final Map<OwnerKey, Estimate> ownerCosts = new HashMap<>();
		/**
		 * SourceAggregate does not override equals, so this map is keyed by the object's identity,
		 * which is the same object for one key while it stays tracked.
		 */
		private final Map<SourceAggregate, Estimate> sourceCosts = new HashMap<>();

		/**
		 * Each owner and each source is charged at most once per chunk, even when several buckets
		 * share it. Every bucket receives the full sample count rather than a share. Example: 5
		 * samples with buckets (A, s1) and (A, s2) charge A 5, s1 5 and s2 5.
		 */
		void record(List<PerfAttributionSnapshot.Bucket> buckets, int samples) {
			Set<OwnerKey> recordedOwners = new HashSet<>();
			Set<OwnerSourceKey> recordedSources = new HashSet<>();
			for (PerfAttributionSnapshot.Bucket bucket : buckets) {
				OwnerKey owner = OwnerKey.from(bucket);
				// A later bucket for the same owner overwrites the stored metadata.
				ownerMetadata.put(owner, bucket);
				if (recordedOwners.add(owner)) {
					ownerCosts.computeIfAbsent(owner, ignored -> new Estimate()).add(samples);
				}
				OwnerSourceKey sourceKey = OwnerSourceKey.from(bucket);
				if (!recordedSources.add(sourceKey)) {
					continue;
				}
				SourceAggregate source = sourceAggregate(sourceKey);
				if (source != null) {
					source.metadata = bucket;
					sourceCosts.computeIfAbsent(source, ignored -> new Estimate()).add(samples);
				}
			}
		}

		void commit(long tickIndex) {
			// Owners first seen in this tick get new statistics here; sources already hold theirs
			// in their SourceAggregate.
			ownerCosts.forEach((owner, estimate) -> owners.computeIfAbsent(owner, ignored -> new SampleStatistics())
				.record(estimate.samples, tickIndex));
			sourceCosts.forEach((source, estimate) -> source.stats.record(estimate.samples, tickIndex));
		}
	}

	/**
	 * omitted combines rows removed by both report limits with distinct dropped source hashes;
	 * omittedLoaderSources comes from the snapshot's loader plan.
	 */
	record Build(
		List<PerfReportData.OwnerEntry> entries,
		int omitted,
		int omittedLoaderSources,
		List<PerfReportData.LoaderSourceEntry> loaderSources
	) {
	}

	record LoaderBuild(
		int omittedSources,
		List<PerfReportData.LoaderSourceEntry> sources
	) {
	}
}
