/*
 * Keeps per-level loader state keyed by controller id and owner block position: a manual-freeze
 * flag and an optional player id recorded at placement. The instance lives in the level's data
 * storage under a fixed name and is fetched through get. Every mutator compares the old and new
 * record, removes records whose shouldPersist is false, and marks the data dirty only on a real
 * change. save writes a version number and entries in a fixed order. load rejects the whole tag on
 * a version mismatch, skips malformed entries one by one and merges duplicate keys.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class LoaderStateData extends SavedData {
    private static final String DATA_NAME = "serverwarashi_block_loader_state";
    /**
     * load discards the whole tag when its stored version differs from this value, so changing it
     * drops all previously saved loader state.
     */
    private static final int DATA_VERSION = 1;
    private static final String TAG_VERSION = "version";
    private static final String TAG_LOADERS = "loaders";
    private static final String TAG_CONTROLLER = "controller";
    private static final String TAG_OWNER = "owner";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_FROZEN = "frozen";
    private static final String TAG_PLACED_BY = "placed_by";
    /**
     * Orders keys by controller id text, then X, Y, Z, so save output and frozenPolicies come out
     * the same regardless of HashMap iteration order.
     */
    private static final Comparator<LoaderKey> KEY_ORDER = Comparator
        .comparing((LoaderKey key) -> key.controllerId().toString())
        .thenComparingInt(key -> key.ownerPos().getX())
        .thenComparingInt(key -> key.ownerPos().getY())
        .thenComparingInt(key -> key.ownerPos().getZ());
    /**
     * Supplies an empty instance when nothing is stored; the registries argument is ignored by
     * load.
     */
    private static final SavedData.Factory<LoaderStateData> FACTORY = new SavedData.Factory<>(
        LoaderStateData::new,
        (tag, registries) -> load(tag));

    /**
     * Mutators remove entries whose record does not persist, so an absent key and an empty record
     * mean the same thing here.
     */
    private final Map<LoaderKey, LoaderRecord> records = new HashMap<>();

    LoaderStateData() {
    }

    /**
     * Returns the instance held by this level's data storage, loading it from disk or creating it
     * under DATA_NAME, so each dimension has its own state.
     */
    public static LoaderStateData get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public Optional<LoaderRecord> find(ResourceLocation controllerId, BlockPos ownerPos) {
        return Optional.ofNullable(records.get(LoaderKey.of(controllerId, ownerPos)));
    }

    /**
     * An unknown loader counts as not frozen.
     */
    public boolean isManuallyFrozen(ResourceLocation controllerId, BlockPos ownerPos) {
        return find(controllerId, ownerPos).map(LoaderRecord::manuallyFrozen).orElse(false);
    }

    /**
     * Builds on LoaderRecord.EMPTY when no record exists; returns true only if the stored record
     * actually changed, and then the data is marked dirty.
     */
    public boolean setManuallyFrozen(ResourceLocation controllerId, BlockPos ownerPos, boolean frozen) {
        var key = LoaderKey.of(controllerId, ownerPos);
        LoaderRecord previous = records.getOrDefault(key, LoaderRecord.EMPTY);
        LoaderRecord updated = previous.withManuallyFrozen(frozen);
        return replaceIfChanged(key, previous, updated);
    }

    /**
     * Applies withPlacedByIfAbsent to the existing or empty record and returns whether that
     * changed anything.
     */
    public boolean recordPlacedBy(ResourceLocation controllerId, BlockPos ownerPos, UUID playerId) {
        var key = LoaderKey.of(controllerId, ownerPos);
        LoaderRecord previous = records.getOrDefault(key, LoaderRecord.EMPTY);
        LoaderRecord updated = previous.withPlacedByIfAbsent(playerId);
        return replaceIfChanged(key, previous, updated);
    }

    /**
     * Lists only frozen records, in KEY_ORDER, converted to the public LoaderIdentity so the
     * private key type stays inside this class.
     */
    public List<FrozenPolicy> frozenPolicies() {
        return sortedEntries().stream()
            .filter(entry -> entry.getValue().manuallyFrozen())
            .map(entry -> new FrozenPolicy(
                LoaderIdentity.of(entry.getKey().controllerId(), entry.getKey().ownerPos()),
                entry.getValue().placedBy()))
            .toList();
    }

    /**
     * Unfreezes every frozen record whose identity is not in liveIdentities; matching uses record
     * equality on controller id and position. A record is kept if it still persists after
     * unfreezing, otherwise removed. Returns how many records were unfrozen.
     */
    public int clearOrphanedPolicies(Set<LoaderIdentity> liveIdentities) {
        Objects.requireNonNull(liveIdentities, "liveIdentities");
        // Keys are collected into a list first so the map is not changed while its entry set is
        // being streamed.
        List<LoaderKey> orphaned = records.entrySet().stream()
            .filter(entry -> entry.getValue().manuallyFrozen())
            .filter(entry -> !liveIdentities.contains(LoaderIdentity.of(entry.getKey().controllerId(), entry.getKey().ownerPos())))
            .map(Map.Entry::getKey)
            .toList();
        for (LoaderKey key : orphaned) {
            LoaderRecord updated = records.get(key).withManuallyFrozen(false);
            if (updated.shouldPersist()) {
                records.put(key, updated);
            } else {
                records.remove(key);
            }
        }
        if (!orphaned.isEmpty()) {
            setDirty();
        }
        return orphaned.size();
    }

    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        // The version goes in first so load can reject data written in another layout.
        tag.putInt(TAG_VERSION, DATA_VERSION);
        ListTag loaders = new ListTag();
        sortedEntries().forEach(entry -> loaders.add(saveEntry(entry.getKey(), entry.getValue())));
        tag.put(TAG_LOADERS, loaders);
        return tag;
    }

    /**
     * Returns empty state when the version is missing or differs; otherwise adds each entry that
     * parses.
     */
    static LoaderStateData load(CompoundTag tag) {
        LoaderStateData data = new LoaderStateData();
        if (!tag.contains(TAG_VERSION, Tag.TAG_INT) || tag.getInt(TAG_VERSION) != DATA_VERSION) {
            return data;
        }

        // getList with TAG_COMPOUND yields only compound elements, so the cast below holds.
        for (Tag rawEntry : tag.getList(TAG_LOADERS, Tag.TAG_COMPOUND)) {
            loadEntry((CompoundTag) rawEntry).ifPresent(entry -> data.mergeLoaded(entry.key(), entry.record()));
        }
        return data;
    }

    /**
     * Returns false without marking dirty when nothing changed.
     */
    private boolean replaceIfChanged(LoaderKey key, LoaderRecord previous, LoaderRecord updated) {
        if (previous.equals(updated)) {
            return false;
        }
        if (updated.shouldPersist()) {
            records.put(key, updated);
        } else {
            records.remove(key);
        }
        setDirty();
        return true;
    }

    /**
     * Works on a copy, leaving out non-persisting records, and sorts it by KEY_ORDER.
     */
    private List<Map.Entry<LoaderKey, LoaderRecord>> sortedEntries() {
        List<Map.Entry<LoaderKey, LoaderRecord>> entries = new ArrayList<>(records.entrySet());
        entries.removeIf(entry -> !entry.getValue().shouldPersist());
        entries.sort(Map.Entry.comparingByKey(KEY_ORDER));
        return entries;
    }

    /**
     * Layout: controller id as text, owner as a compound of X, Y, Z ints, the frozen flag, and
     * placed_by only when a placer is known.
     */
    private static CompoundTag saveEntry(LoaderKey key, LoaderRecord record) {
        CompoundTag entry = new CompoundTag();
        entry.putString(TAG_CONTROLLER, key.controllerId().toString());
        CompoundTag owner = new CompoundTag();
        owner.putInt(TAG_X, key.ownerPos().getX());
        owner.putInt(TAG_Y, key.ownerPos().getY());
        owner.putInt(TAG_Z, key.ownerPos().getZ());
        entry.put(TAG_OWNER, owner);
        entry.putBoolean(TAG_FROZEN, record.manuallyFrozen());
        record.placedBy().ifPresent(playerId -> entry.putUUID(TAG_PLACED_BY, playerId));
        return entry;
    }

    /**
     * Returns empty when the controller or owner tag is missing or mistyped, the id does not parse
     * (tryParse gives null), a coordinate is missing, or the resulting record would not persist.
     */
    private static Optional<LoadedEntry> loadEntry(CompoundTag entry) {
        if (!entry.contains(TAG_CONTROLLER, Tag.TAG_STRING) || !entry.contains(TAG_OWNER, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }

        ResourceLocation controllerId = ResourceLocation.tryParse(entry.getString(TAG_CONTROLLER));
        Optional<BlockPos> ownerPos = loadOwner(entry.getCompound(TAG_OWNER));
        if (controllerId == null || ownerPos.isEmpty()) {
            return Optional.empty();
        }

        // Booleans are stored as byte tags; a missing or mistyped flag reads as not frozen.
        boolean frozen = entry.contains(TAG_FROZEN, Tag.TAG_BYTE) && entry.getBoolean(TAG_FROZEN);
        Optional<UUID> placedBy = entry.hasUUID(TAG_PLACED_BY)
            ? Optional.of(entry.getUUID(TAG_PLACED_BY))
            : Optional.empty();
        LoaderRecord record = new LoaderRecord(frozen, placedBy);
        if (!record.shouldPersist()) {
            return Optional.empty();
        }
        return Optional.of(new LoadedEntry(LoaderKey.of(controllerId, ownerPos.get()), record));
    }

    /**
     * All three coordinates must be present as ints, otherwise the whole entry is skipped.
     */
    private static Optional<BlockPos> loadOwner(CompoundTag owner) {
        if (!owner.contains(TAG_X, Tag.TAG_INT)
            || !owner.contains(TAG_Y, Tag.TAG_INT)
            || !owner.contains(TAG_Z, Tag.TAG_INT)) {
            return Optional.empty();
        }
        return Optional.of(new BlockPos(owner.getInt(TAG_X), owner.getInt(TAG_Y), owner.getInt(TAG_Z)));
    }

    // Duplicate keys keep frozen if either entry is frozen, and the first known placer.
    private void mergeLoaded(LoaderKey key, LoaderRecord incoming) {
        // Example: first entry not frozen with placer A, second frozen with placer B, gives a
        // frozen record with placer A.
        records.merge(key, incoming, (first, next) -> new LoaderRecord(
            first.manuallyFrozen() || next.manuallyFrozen(),
            first.placedBy().isPresent() ? first.placedBy() : next.placedBy()));
    }

    /**
     * Keys hold an immutable copy of the position so a caller later moving a mutable BlockPos
     * cannot change a stored key's hash.
     */
    private record LoaderKey(ResourceLocation controllerId, BlockPos ownerPos) {
        static LoaderKey of(ResourceLocation controllerId, BlockPos ownerPos) {
            Objects.requireNonNull(controllerId, "controllerId");
            Objects.requireNonNull(ownerPos, "ownerPos");
            return new LoaderKey(controllerId, ownerPos.immutable());
        }
    }

    private record LoadedEntry(LoaderKey key, LoaderRecord record) {
    }

    /**
     * Public counterpart of LoaderKey with the same null checks and immutable position, used both
     * for live-loader sets and frozen policies.
     */
    public record LoaderIdentity(ResourceLocation controllerId, BlockPos ownerPos) {
        public LoaderIdentity {
            controllerId = Objects.requireNonNull(controllerId, "controllerId");
            ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
        }

        public static LoaderIdentity of(ResourceLocation controllerId, BlockPos ownerPos) {
            return new LoaderIdentity(controllerId, ownerPos);
        }
    }

    /**
     * placedBy is never null; it is empty when no placer was recorded.
     */
    public record FrozenPolicy(LoaderIdentity identity, Optional<UUID> placedBy) {
        public FrozenPolicy {
            identity = Objects.requireNonNull(identity, "identity");
            placedBy = Objects.requireNonNull(placedBy, "placedBy");
        }
    }
}
