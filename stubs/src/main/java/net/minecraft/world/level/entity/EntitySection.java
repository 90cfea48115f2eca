// Stand-in for Minecraft's EntitySection: the entities in one 16x16x16 section.
package net.minecraft.world.level.entity;

import java.util.stream.Stream;
import net.minecraft.util.ClassInstanceMultiMap;

public class EntitySection<T extends EntityAccess> {
    private final ClassInstanceMultiMap<T> storage;

    /**
     * Takes no visibility status, unlike Minecraft's sections, which also track one.
     */
    public EntitySection(Class<T> entityClass) {
        this.storage = new ClassInstanceMultiMap<>(entityClass);
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    public Stream<T> getEntities() {
        return storage.stream();
    }

    public int size() {
        return storage.size();
    }
}
