/*
 * Wraps NeoForge's pre and post tick event dispatchers for the server, levels, players and
 * entities, so time spent in event handlers is attributed to TickType.HANDLER in PerfWorkTracker.
 * Each entry method returns whether tracking began. The shared exit handler receives that flag and
 * closes the span only when it is true, which keeps enter and exit paired. Tracking starts only
 * while profiling is on and, for level, player and entity events, only when the level is a
 * ServerLevel.
 */
package com.brinemex.serverwarashi.common.mixin.ticktiming;

import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

import org.mixinlite.injector.MethodScope;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = EventHooks.class, remap = false)
public abstract class EventHooksTickMixin {
    /**
     * All eight scopes name the same exit method, which receives the boolean that the entry method
     * returns.
     */
    @MethodScope(
            method = "fireServerTickPre(Ljava/util/function/BooleanSupplier;Lnet/minecraft/server/MinecraftServer;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterServerTickPre() {
        return serverWarashi$enterServerHandler();
    }

    @MethodScope(
            method = "fireServerTickPost(Ljava/util/function/BooleanSupplier;Lnet/minecraft/server/MinecraftServer;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterServerTickPost() {
        return serverWarashi$enterServerHandler();
    }

    @MethodScope(
            method = "fireLevelTickPre(Lnet/minecraft/world/level/Level;Ljava/util/function/BooleanSupplier;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterLevelTickPre(Level level) {
        return serverWarashi$enterLevelHandler(level);
    }

    @MethodScope(
            method = "fireLevelTickPost(Lnet/minecraft/world/level/Level;Ljava/util/function/BooleanSupplier;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterLevelTickPost(Level level) {
        return serverWarashi$enterLevelHandler(level);
    }

    @MethodScope(
            method = "firePlayerTickPre(Lnet/minecraft/world/entity/player/Player;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterPlayerTickPre(Player player) {
        return serverWarashi$enterEntityHandler(player);
    }

    @MethodScope(
            method = "firePlayerTickPost(Lnet/minecraft/world/entity/player/Player;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterPlayerTickPost(Player player) {
        return serverWarashi$enterEntityHandler(player);
    }

    /**
     * Unlike the other targets, this dispatcher returns the fired event, so its descriptor ends in
     * the event type rather than V.
     */
    @MethodScope(
            method = "fireEntityTickPre(Lnet/minecraft/world/entity/Entity;)Lnet/neoforged/neoforge/event/tick/EntityTickEvent$Pre;",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterEntityTickPre(Entity entity) {
        return serverWarashi$enterEntityHandler(entity);
    }

    @MethodScope(
            method = "fireEntityTickPost(Lnet/minecraft/world/entity/Entity;)V",
            exit = "serverWarashi$exitHandler",
            remap = false
    )
    private static boolean serverWarashi$enterEntityTickPost(Entity entity) {
        return serverWarashi$enterEntityHandler(entity);
    }

    @Unique
    private static boolean serverWarashi$enterServerHandler() {
        // isProfiling is checked first, so while profiling is off enterHandler is never called and
        // no span is opened.
        return PerfWorkTracker.isProfiling && PerfWorkTracker.enterHandler();
    }

    @Unique
    private static boolean serverWarashi$enterLevelHandler(Level level) {
        // Client levels are skipped, and the ServerLevel test runs before enterHandler, so a
        // rejected level opens nothing.
        return PerfWorkTracker.isProfiling
                && level instanceof ServerLevel
                && PerfWorkTracker.enterHandler();
    }

    @Unique
    private static boolean serverWarashi$enterEntityHandler(Entity entity) {
        // Players take this path too; the entity's own level decides whether it is on the server
        // side.
        return PerfWorkTracker.isProfiling
                && entity.level() instanceof ServerLevel
                && PerfWorkTracker.enterHandler();
    }

    @Unique
    private static void serverWarashi$exitHandler(boolean entered) {
        // Skipping exit when nothing was entered keeps the pairing balanced, even if profiling
        // switches on between entry and exit.
        if (entered) PerfWorkTracker.exit(TickType.HANDLER);
    }
}
