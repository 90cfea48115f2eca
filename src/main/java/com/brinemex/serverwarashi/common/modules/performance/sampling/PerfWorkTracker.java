package com.brinemex.serverwarashi.common.modules.performance.sampling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The work unit the profiled server thread is in right now, set by the tick-timing mixins and read
 * by the primary sampler. Units do not nest: while one is open, enter returns false and the outer
 * unit keeps the time.
 */
public final class PerfWorkTracker {
    private static final Snapshot HANDLER = generic(TickType.HANDLER, "Handler");
    private static final Snapshot UNKNOWN = generic(TickType.TASK, "Unknown");

    public static volatile boolean isProfiling;
    private static volatile Thread serverThread;
    private static volatile Snapshot current;

    private PerfWorkTracker() {
    }

    public static void activate(Thread thread) {
        current = null;
        serverThread = thread;
        isProfiling = true;
    }

    public static void deactivate() {
        isProfiling = false;
        serverThread = null;
        current = null;
    }

    public static void clearCurrent() {
        current = null;
    }

    public static boolean enterHandler() {
        if (!canEnter()) {
            return false;
        }
        current = HANDLER;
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
     * Closes the open unit when it is of the given type.
     */
    public static void exit(TickType type) {
        Snapshot unit = current;
        if (unit != null && unit.type() == type) {
            current = null;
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
        return isProfiling && current == null && Thread.currentThread() == serverThread;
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
