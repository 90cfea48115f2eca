/*
 * Checks how PerfStackAttributor.classify attributes sampled stacks. stack() builds frames from
 * "class method" strings, and describe() reduces each classification to its kind plus, when a
 * snapshot exists, its tick type and the simple name of its work class. The single test compares
 * nine expected strings with nine described stacks as two lists, so a failure prints every case
 * side by side.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Stacks as JFR gives them, innermost frame first, each frame written "class method".
 */
class PerfStackAttributorTest {
    /**
     * A class of this mod placed as the innermost frame of the handler case; the expected snapshot
     * shows its simple name.
     */
    private static final String HANDLER = "com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderPlacementEvents";

    /**
     * Each string splits on its single space into class and method, with a null file name and line
     * -1. A frame without a space would throw ArrayIndexOutOfBoundsException.
     */
    private static StackTraceElement[] stack(String... frames) {
        return Arrays.stream(frames)
                .map(frame -> frame.split(" "))
                .map(parts -> new StackTraceElement(parts[0], parts[1], null, -1))
                .toArray(StackTraceElement[]::new);
    }

    /**
     * A null snapshot yields just the kind, e.g. "UNKNOWN"; otherwise three words, e.g.
     * "ENTITY_DISPATCH ENTITY Entity". getSimpleName drops the package of the work class.
     */
    private static String describe(StackTraceElement[] stack) {
        PerfStackAttributor.Classification classification = PerfStackAttributor.classify(stack);
        PerfWorkTracker.Snapshot snapshot = classification.snapshot();
        return classification.kind() + (snapshot == null ? "" : " " + snapshot.type() + " " + snapshot.workClass().getSimpleName());
    }

    @Test
    void dispatchFramesNameTheirTargetByTheFirstWorkFrame() {
        // Expected and actual lists are index-aligned. The chunk case, a burn under
        // ServerChunkCache.tickChunks, gives CHUNK with no snapshot. The last case, with only
        // server tick frames, gives UNKNOWN.
        assertEquals(List.of(
                // Entity tick under ServerLevel.tickNonPassenger, in Mojang and in SRG names.
                "ENTITY_DISPATCH ENTITY Entity",
                "ENTITY_DISPATCH ENTITY Entity",
                // A passenger: Entity.rideTick calls the passenger's own tick.
                "ENTITY_DISPATCH ENTITY ItemEntity",
                // Block entity ticker reached through the chunk wrapper and a lambda.
                "BLOCK_ENTITY_DISPATCH BLOCK_ENTITY BlockEntity",
                // The innermost dispatch wins: an entity tick event's handler.
                "HANDLER HANDLER LoaderPlacementEvents",
                // Time in the dispatch's own bookkeeping, or in the work tracker's enter hook, names no target.
                "UNKNOWN",
                "UNKNOWN",
                "CHUNK",
                "UNKNOWN"
        ), List.of(
                describe(stack("standin.server.Work burn", "net.minecraft.world.entity.Entity tick",
                        "net.minecraft.server.level.ServerLevel tickNonPassenger", "net.minecraft.server.level.ServerLevel tick")),
                describe(stack("net.minecraft.world.entity.Entity m_8119_",
                        "net.minecraft.server.level.ServerLevel m_8647_", "net.minecraft.server.level.ServerLevel tick")),
                describe(stack("net.minecraft.world.entity.item.ItemEntity tick", "net.minecraft.world.entity.Entity rideTick",
                        "net.minecraft.server.level.ServerLevel tickPassenger")),
                describe(stack("standin.server.Work burn", "net.minecraft.world.level.block.entity.BlockEntity serverTick",
                        "standin.server.WorldFile$$Lambda.0x000000004c1f11b0 tick",
                        "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity tick",
                        "net.minecraft.world.level.Level m_46463_")),
                describe(stack(HANDLER + " onPlace", "java.lang.invoke.LambdaForm$DMH.0x000000004c050400 invokeSpecial",
                        "net.neoforged.bus.EventBus post", "net.neoforged.neoforge.event.EventHooks fireEntityTickPre",
                        "net.minecraft.server.level.ServerLevel tickNonPassenger")),
                describe(stack("net.minecraft.world.level.block.entity.BlockEntity getBlockState",
                        "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity tick",
                        "net.minecraft.world.level.Level tickBlockEntities")),
                describe(stack("net.minecraft.core.Registry getKey",
                        "com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker enterEntity",
                        "net.minecraft.server.level.ServerLevel serverWarashi$enterEntityTick",
                        "net.minecraft.server.level.ServerLevel tickNonPassenger")),
                describe(stack("standin.server.Work burn", "net.minecraft.server.level.ServerLevel m_8714_",
                        "net.minecraft.server.level.ServerChunkCache tickChunks")),
                describe(stack("net.minecraft.server.MinecraftServer tickChildren", "net.minecraft.server.MinecraftServer tickServer"))
        ));
    }
}
