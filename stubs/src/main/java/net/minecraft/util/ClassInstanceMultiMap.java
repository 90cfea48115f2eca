// Stand-in for Minecraft's ClassInstanceMultiMap: the entities of a section, all of them and by class.
package net.minecraft.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClassInstanceMultiMap<T> extends AbstractCollection<T> {
    private final Map<Class<?>, List<T>> byClass = new HashMap<>();
    private final List<T> allInstances = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> baseClass) {
        this.byClass.put(baseClass, this.allInstances);
    }

    @Override
    public boolean add(T value) {
        boolean added = false;
        for (Map.Entry<Class<?>, List<T>> entry : byClass.entrySet()) {
            if (entry.getKey().isInstance(value)) {
                added |= entry.getValue().add(value);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object value) {
        boolean removed = false;
        for (Map.Entry<Class<?>, List<T>> entry : byClass.entrySet()) {
            if (entry.getKey().isInstance(value)) {
                removed |= entry.getValue().remove(value);
            }
        }
        return removed;
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates a copy, so changes made during iteration go unnoticed; vanilla wraps the live
        // list in an unmodifiable iterator.
        return allInstances.isEmpty() ? List.<T>of().iterator() : List.copyOf(allInstances).iterator();
    }

    @Override
    public int size() {
        return allInstances.size();
    }
}
