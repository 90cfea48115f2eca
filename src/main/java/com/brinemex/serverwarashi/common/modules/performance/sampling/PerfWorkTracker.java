package com.brinemex.serverwarashi.common.modules.performance.sampling;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The work unit the profiled server thread is in right now, set by the tick-timing mixins and read
 * by the primary sampler. Units do not nest: while one is open, enter returns false and the outer
 * unit keeps the time. The one exception is a tick event fired inside an entity's tick: its handlers
 * keep their own time as HANDLER, and the entity unit is open again once they return.
 */
public final class PerfWorkTracker {
    private static final Snapshot HANDLER = generic(TickType.HANDLER, "Handler");
    private static final Snapshot UNKNOWN = generic(TickType.TASK, "Unknown");

    public static volatile boolean isProfiling;
    private static volatile Thread serverThread;
    private static volatile Snapshot current;
    /**
     * The entity unit a handler interrupted; only the server thread reads and writes it.
     */
    private static Snapshot interrupted;

    private PerfWorkTracker() {
    }

    public static void activate(Thread thread) {
        current = null;
        interrupted = null;
        serverThread = thread;
        isProfiling = true;
    }

    public static void deactivate() {
        isProfiling = false;
        serverThread = null;
        current = null;
        interrupted = null;
    }

    public static void clearCurrent() {
        current = null;
        interrupted = null;
    }

    public static boolean enterHandler() {
        Snapshot unit = current;
        if (!onServerThread() || unit != null && unit.type() != TickType.ENTITY) {
            return false;
        }
        interrupted = unit;
        current = HANDLER;
        return true;
    }

    /**
     * An entity's tick: an item entity is keyed by its item, any other entity by its type.
     */
    public static boolean enterEntity(Entity entity) {
        if (!canEnter() || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        boolean item = entity instanceof ItemEntity;
        ResourceLocation id = item ? BuiltInRegistries.ITEM.getKey(((ItemEntity) entity).getItem().getItem())
                : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        current = new Snapshot(TickType.ENTITY, level.dimension().location().toString(), entity.getClass(), id,
                item ? TickDetailKind.ITEM : TickDetailKind.ENTITY, entity.getId(), 0L, "", null, true, false,
                entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        return true;
    }

    /**
     * A block entity's ticker, keyed by the block entity's position and its block.
     */
    public static boolean enterBlockEntity(BlockEntity blockEntity) {
        if (!canEnter() || !(blockEntity.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        current = new Snapshot(TickType.BLOCK_ENTITY, level.dimension().location().toString(), blockEntity.getClass(),
                BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()), TickDetailKind.BLOCK, -1,
                pos.asLong(), "", null, true, false, pos.getX(), pos.getY(), pos.getZ());
        return true;
    }

    public static boolean enterChunk(ServerLevel level, LevelChunk chunk) {
        if (!canEnter()) {
            return false;
        }
        ChunkPos pos = chunk.getPos();
        current = new Snapshot(TickType.CHUNK, level.dimension().location().toString(), chunk.getClass(), null,
                TickDetailKind.NONE, -1, pos.toLong(), "", null, true, true, pos.x, 0, pos.z);
        return true;
    }

    /**
     * Closes the open unit when it is of the given type; a handler hands back the entity unit it
     * interrupted.
     */
    public static void exit(TickType type) {
        Snapshot unit = current;
        if (unit != null && unit.type() == type) {
            current = type == TickType.HANDLER ? interrupted : null;
            interrupted = null;
        }
    }

    /**
     * The unit open on the server thread, or null between units.
     */
    static Snapshot current() {
        return current;
    }

    static Snapshot unknownSnapshot() {
        return UNKNOWN;
    }

    private static boolean canEnter() {
        return onServerThread() && current == null;
    }

    private static boolean onServerThread() {
        return isProfiling && Thread.currentThread() == serverThread;
    }

    private static Snapshot generic(TickType type, String displayName) {
        return new Snapshot(type, "", Object.class, null, TickDetailKind.NONE, -1, 0L, "", displayName,
                false, false, 0, 0, 0);
    }

    /**
     * One unit of work as the report keys it. displayName, when set, is the name the report shows
     * in place of the work class; chunkPosition means x and z are chunk coordinates.
     */
    record Snapshot(
            TickType type,
            String dimension,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind,
            int entityId,
            long fixedPosition,
            String eventLoop,
            String displayName,
            boolean positioned,
            boolean chunkPosition,
            int x,
            int y,
            int z
    ) {
        /**
         * A class-level unit found from a stack: no instance, position or detail id.
         */
        static Snapshot ofClass(TickType type, Class<?> workClass) {
            return new Snapshot(type, "", workClass, null, TickDetailKind.NONE, -1, 0L, "", null,
                    false, false, 0, 0, 0);
        }
    }
}
