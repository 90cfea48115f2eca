package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a server-thread stack for the tick dispatch it is in. The innermost dispatch frame decides
 * the kind: a tick-event fire (HANDLER), an entity tick (ServerLevel.tickNonPassenger/tickPassenger),
 * a block-entity tick (Level.tickBlockEntities) or a chunk tick. The work class is the first frame
 * above the dispatch that is not dispatch machinery (the level, chunk wrappers, the event bus and
 * event classes, lambdas, the JDK); a sample in the bookkeeping calls the dispatch makes itself, or
 * in the work tracker's enter hooks, names no target. A stack frame carries no instance, so a target
 * is known by class only. Frames may carry Mojang or SRG method names.
 */
final class PerfStackAttributor {
    private static final Classification UNKNOWN = new Classification(Kind.UNKNOWN, null);
    private static final Classification CHUNK = new Classification(Kind.CHUNK, null);
    private static final String SERVER_LEVEL = "net.minecraft.server.level.ServerLevel";
    private static final String LEVEL = "net.minecraft.world.level.Level";
    private static final String EVENT_HOOKS = "net.neoforged.neoforge.event.EventHooks";
    private static final String WORK_TRACKER = PerfWorkTracker.class.getName();
    private static final List<String> MACHINERY_CLASSES = List.of(
            SERVER_LEVEL,
            LEVEL,
            "net.minecraft.world.level.chunk.LevelChunk",
            "net.minecraft.world.level.entity.EntityTickList",
            "net.minecraft.world.level.block.entity.BlockEntityTicker"
    );
    private static final List<String> MACHINERY_PACKAGES = List.of(
            "java.", "jdk.", "sun.", "net.neoforged.bus.", "net.neoforged.neoforge.event.", "net.minecraft.util.profiling.",
            "com.brinemex.serverwarashi.common.modules.performance.sampling."
    );
    private static final Set<String> BOOKKEEPING_METHODS = Set.of(
            "setOldPosAndRot", "getType", "getPassengers", "isRemoved", "getVehicle", "stopRiding",
            "hasLevel", "getBlockPos", "getBlockState", "shouldTickBlocksAt"
    );
    private static final Map<String, String> SRG_NAMES = Map.ofEntries(
            Map.entry(GeneratedSrgMethodNames.SERVER_LEVEL_TICK_NON_PASSENGER, "tickNonPassenger"),
            Map.entry(GeneratedSrgMethodNames.SERVER_LEVEL_TICK_PASSENGER, "tickPassenger"),
            Map.entry(GeneratedSrgMethodNames.SERVER_LEVEL_TICK_CHUNK, "tickChunk"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_TICK_LIST_FOR_EACH, "forEach"),
            Map.entry(GeneratedSrgMethodNames.BLOCKABLE_EVENT_LOOP_DO_RUN_TASK, "doRunTask"),
            Map.entry(GeneratedSrgMethodNames.BLOCKABLE_EVENT_LOOP_WAIT_FOR_TASKS, "waitForTasks"),
            Map.entry(GeneratedSrgMethodNames.MINECRAFT_SERVER_WAIT_UNTIL_NEXT_TICK, "waitUntilNextTick"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_TICK, "tick"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_RIDE_TICK, "rideTick"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_TICKER_TICK, "tick"),
            Map.entry(GeneratedSrgMethodNames.SERVER_CHUNK_CACHE_TICK_CHUNKS, "tickChunks"),
            Map.entry(GeneratedSrgMethodNames.CHUNK_HOLDER_GET_TICKING_CHUNK, "getTickingChunk"),
            Map.entry(GeneratedSrgMethodNames.LEVEL_TICK_BLOCK_ENTITIES, "tickBlockEntities"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_SET_OLD_POS_AND_ROT, "setOldPosAndRot"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_GET_TYPE, "getType"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_GET_PASSENGERS, "getPassengers"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_IS_REMOVED, "isRemoved"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_GET_VEHICLE, "getVehicle"),
            Map.entry(GeneratedSrgMethodNames.ENTITY_STOP_RIDING, "stopRiding"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_IS_REMOVED, "isRemoved"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_HAS_LEVEL, "hasLevel"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_GET_BLOCK_POS, "getBlockPos"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_GET_TYPE, "getType"),
            Map.entry(GeneratedSrgMethodNames.BLOCK_ENTITY_GET_BLOCK_STATE, "getBlockState")
    );
    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();

    private PerfStackAttributor() {
    }

    /**
     * The stack is ordered innermost frame first, as JFR and Throwable give it.
     */
    static Classification classify(StackTraceElement[] stack) {
        for (int index = 0; index < stack.length; index++) {
            Kind kind = dispatchKind(stack[index]);
            if (kind == Kind.CHUNK) {
                return CHUNK;
            }
            if (kind != null) {
                return target(stack, index, kind);
            }
        }
        return UNKNOWN;
    }

    private static Kind dispatchKind(StackTraceElement frame) {
        String type = frame.getClassName();
        String method = methodName(frame);
        if (type.equals(EVENT_HOOKS) && method.startsWith("fire")) {
            return Kind.HANDLER;
        }
        if (type.equals(SERVER_LEVEL) && (method.equals("tickNonPassenger") || method.equals("tickPassenger"))) {
            return Kind.ENTITY_DISPATCH;
        }
        if (type.equals(LEVEL) && method.equals("tickBlockEntities")) {
            return Kind.BLOCK_ENTITY_DISPATCH;
        }
        if (type.equals(SERVER_LEVEL) && method.equals("tickChunk")) {
            return Kind.CHUNK;
        }
        return null;
    }

    /**
     * Walks from the dispatch frame inwards to the first frame that does the target's own work. When
     * the frame right after it is a tick method (Entity.rideTick calling Pig.tick, a ticker lambda
     * body calling the block entity's tick), that frame names an entity or block entity instead. A
     * sample in the dispatch's own bookkeeping (the getters and checks it calls) names no target and
     * stays unknown.
     */
    private static Classification target(StackTraceElement[] stack, int dispatchIndex, Kind kind) {
        StackTraceElement work = null;
        for (int index = dispatchIndex - 1; index >= 0; index--) {
            StackTraceElement frame = stack[index];
            if (work == null && (BOOKKEEPING_METHODS.contains(methodName(frame)) || frame.getClassName().equals(WORK_TRACKER))) {
                return UNKNOWN;
            }
            if (isMachinery(frame)) {
                continue;
            }
            boolean tick = methodName(frame).equals("tick");
            if (work != null) {
                work = tick ? frame : work;
                break;
            }
            work = frame;
            if (tick || kind == Kind.HANDLER) {
                break;
            }
        }
        if (work == null) {
            return UNKNOWN;
        }
        TickType type = kind == Kind.HANDLER ? TickType.HANDLER
                : kind == Kind.ENTITY_DISPATCH ? TickType.ENTITY : TickType.BLOCK_ENTITY;
        return CLASSES.computeIfAbsent(work.getClassName(), PerfStackAttributor::load)
                .map(workClass -> new Classification(kind, PerfWorkTracker.Snapshot.ofClass(type, workClass)))
                .orElse(UNKNOWN);
    }

    private static boolean isMachinery(StackTraceElement frame) {
        String type = frame.getClassName();
        // A hidden class (lambdas, method handle forms) ends in its address: "Foo$$Lambda/0x..." or,
        // as JFR names it, "Foo$$Lambda.0x...".
        if (type.startsWith("0x", Math.max(type.lastIndexOf('.'), type.lastIndexOf('/')) + 1)) {
            return true;
        }
        for (String machinery : MACHINERY_CLASSES) {
            if (type.equals(machinery) || type.startsWith(machinery + "$")) {
                return true;
            }
        }
        return MACHINERY_PACKAGES.stream().anyMatch(type::startsWith);
    }

    private static String methodName(StackTraceElement frame) {
        return SRG_NAMES.getOrDefault(frame.getMethodName(), frame.getMethodName());
    }

    private static Optional<Class<?>> load(String name) {
        try {
            return Optional.of(Class.forName(name, false, PerfStackAttributor.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError exception) {
            return Optional.empty();
        }
    }

    record Classification(Kind kind, PerfWorkTracker.Snapshot snapshot) {
    }

    enum Kind {
        HANDLER,
        ENTITY_DISPATCH,
        BLOCK_ENTITY_DISPATCH,
        CHUNK,
        UNKNOWN
    }
}
