// Stand-in for Minecraft's Registry: values with ids and keys, in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<ResourceLocation, T> byLocation = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Registers a value under a location, or returns the value already there. */
    public synchronized <V extends T> V register(ResourceLocation location, V value) {
        // A location already taken returns the earlier value and drops the new one, where
        // vanilla's registry throws on a duplicate key.
        T existing = byLocation.get(location);
        if (existing != null) {
            @SuppressWarnings("unchecked")
            V same = (V) existing;
            return same;
        }
        ids.put(value, byId.size());
        byId.add(value);
        keys.put(value, location);
        byLocation.put(location, value);
        return value;
    }

    public synchronized ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation location = keys.get(value);
        return location == null ? Optional.empty() : Optional.of(ResourceKey.create(key, location));
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    /**
     * An unknown location gives null, even for blocks and items, whose vanilla registries fall
     * back to air.
     */
    public synchronized T get(ResourceLocation location) {
        return byLocation.get(location);
    }

    public synchronized Optional<T> getOptional(ResourceLocation location) {
        return Optional.ofNullable(byLocation.get(location));
    }

    public synchronized boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return Set.copyOf(byLocation.keySet());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
