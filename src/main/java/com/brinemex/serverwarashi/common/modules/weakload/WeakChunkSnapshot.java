package com.brinemex.serverwarashi.common.modules.weakload;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The weak chunks of one dimension at one moment, as sent to map viewers.
 */
public record WeakChunkSnapshot(String dimension, long generatedAtEpochMillis, List<ChunkEntry> chunks) {
    public WeakChunkSnapshot {
        chunks = List.copyOf(chunks);
    }

    public record ChunkEntry(int chunkX, int chunkZ, int entityCount, Map<WeakEntityType, Integer> entityTypeCounts) {
        public ChunkEntry {
            entityTypeCounts = Map.copyOf(entityTypeCounts);
        }

        /**
         * The most numerous types first, ties in WeakEntityType order, at most {@code limit}.
         */
        public List<Map.Entry<WeakEntityType, Integer>> topTypes(int limit) {
            return entityTypeCounts.entrySet().stream()
                    .sorted(Map.Entry.<WeakEntityType, Integer>comparingByValue(Comparator.reverseOrder())
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(limit)
                    .toList();
        }
    }
}
