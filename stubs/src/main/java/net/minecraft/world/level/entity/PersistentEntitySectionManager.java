// Stand-in for Minecraft's PersistentEntitySectionManager: a level's entities in sections while their chunk is
// loaded, and in its storage (here: kept in memory by chunk) while it is not. A chunk's entities come back
// as one ChunkEntities batch when it loads, added on the next tick() in processPendingLoads().
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final EntitySectionStorage<T> sectionStorage;
    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, T> byUuid = new HashMap<>();
    private final Long2ObjectMap<List<T>> storage = new Long2ObjectOpenHashMap<>();
    private final LongSet loadedChunks = new LongOpenHashSet();
    private final Queue<ChunkEntities<T>> loadingInbox = new ArrayDeque<>();
    private final Int2ObjectMap<Callback> callbacks = new Int2ObjectLinkedOpenHashMap<>();

    public PersistentEntitySectionManager(Class<T> entityClass) {
        this.sectionStorage = new EntitySectionStorage<>(entityClass);
    }

    /** Adds an entity to its chunk: into a section when the chunk is loaded, else into the chunk's storage. */
    public boolean addNewEntity(T entity) {
        long chunk = ChunkPos.asLong(entity.blockPosition());
        // An entity for an unloaded chunk goes straight to storage with no UUID check, whereas
        // Minecraft puts every new entity into a section at once and refuses a duplicate UUID
        // first.
        if (!loadedChunks.contains(chunk)) {
            storage.computeIfAbsent(chunk, c -> new ArrayList<>()).add(entity);
            return true;
        }
        return addEntity(entity);
    }

    private boolean addEntity(T entity) {
        // A duplicate UUID is refused silently here, while Minecraft also logs a warning.
        if (byUuid.containsKey(entity.getUUID())) {
            return false;
        }
        long sectionKey = SectionPos.asLong(entity.blockPosition());
        EntitySection<T> section = sectionStorage.getOrCreateSection(sectionKey);
        section.add(entity);
        entity.setLevelCallback(new Callback(entity, sectionKey, section));
        byId.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** A chunk became loaded (its stored entities will be added) or unloaded (its entities go to storage). */
    public void updateChunkStatus(ChunkPos pos, boolean loaded) {
        long chunk = pos.toLong();
        if (loaded && loadedChunks.add(chunk)) {
            List<T> stored = storage.remove(chunk);
            loadingInbox.add(new ChunkEntities<>(pos, stored == null ? List.of() : stored));
        } else if (!loaded && loadedChunks.remove(chunk)) {
            List<T> unloaded = new ArrayList<>();
            for (EntitySection<T> section : sectionStorage.getExistingSectionsInChunk(chunk).toList()) {
                for (T entity : section.getEntities().toList()) {
                    // Entities here only lose their callback, while Minecraft also marks each
                    // unloaded entity removed with the UNLOADED_TO_CHUNK reason.
                    callbacks.get(entity.getId()).detach();
                    if (entity.shouldBeSaved()) {
                        unloaded.add(entity);
                    }
                }
            }
            for (ChunkEntities<T> pending : List.copyOf(loadingInbox)) {
                if (pending.getPos().equals(pos)) {
                    loadingInbox.remove(pending);
                    unloaded.addAll(pending.getEntities().toList());
                }
            }
            if (!unloaded.isEmpty()) {
                storage.put(chunk, unloaded);
            }
        }
    }

    public void tick() {
        processPendingLoads();
    }

    private void processPendingLoads() {
        ChunkEntities<T> batch;
        while ((batch = loadingInbox.poll()) != null) {
            batch.getEntities().forEach(this::addEntity);
        }
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return loadedChunks.contains(chunkPos) && loadingInbox.stream().noneMatch(b -> b.getPos().toLong() == chunkPos);
    }

    public T get(int id) {
        return byId.get(id);
    }

    public T get(UUID id) {
        return byUuid.get(id);
    }

    /** The loaded entities, in the order they were added. */
    public List<T> getAll() {
        return new ArrayList<>(byId.values());
    }

    public int count() {
        return byId.size();
    }

    class Callback implements EntityInLevelCallback {
        private final T entity;
        private long currentSectionKey;
        private EntitySection<T> currentSection;

        Callback(T entity, long sectionKey, EntitySection<T> section) {
            this.entity = entity;
            this.currentSectionKey = sectionKey;
            this.currentSection = section;
            callbacks.put(entity.getId(), this);
        }

        @Override
        public void onMove() {
            long sectionKey = SectionPos.asLong(entity.blockPosition());
            if (sectionKey != currentSectionKey) {
                leaveSection();
                currentSectionKey = sectionKey;
                currentSection = sectionStorage.getOrCreateSection(sectionKey);
                currentSection.add(entity);
            }
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
            detach();
        }

        private void detach() {
            leaveSection();
            byId.remove(entity.getId());
            byUuid.remove(entity.getUUID());
            callbacks.remove(entity.getId());
            entity.setLevelCallback(EntityInLevelCallback.NULL);
        }

        private void leaveSection() {
            currentSection.remove(entity);
            if (currentSection.isEmpty()) {
                sectionStorage.remove(currentSectionKey);
            }
        }
    }
}
