// Stand-in for Minecraft's EntitySectionStorage: a level's entity sections by packed section key, the keys sorted
// so that one chunk's sections lie together.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import java.util.Arrays;
import java.util.stream.Stream;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class EntitySectionStorage<T extends EntityAccess> {
    private final Class<T> entityClass;
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();
    private final LongSortedSet sectionIds = new LongAVLTreeSet();

    public EntitySectionStorage(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public EntitySection<T> getOrCreateSection(long sectionKey) {
        EntitySection<T> section = sections.get(sectionKey);
        if (section == null) {
            section = new EntitySection<>(entityClass);
            sections.put(sectionKey, section);
            sectionIds.add(sectionKey);
        }
        return section;
    }

    public EntitySection<T> getSection(long sectionKey) {
        return sections.get(sectionKey);
    }

    public void remove(long sectionKey) {
        sections.remove(sectionKey);
        sectionIds.remove(sectionKey);
    }

    /** The sections of one chunk, all heights: their keys share the chunk's x and z bits. */
    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunkPos) {
        long first = SectionPos.asLong(ChunkPos.getX(chunkPos), 0, ChunkPos.getZ(chunkPos));
        return Arrays.stream(sectionIds.subSet(first, first + 0x100000L).toLongArray()).mapToObj(sections::get);
    }

    public int count() {
        return sectionIds.size();
    }
}
