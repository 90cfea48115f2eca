/*
 * Replaces DistanceManager.shouldForceTicks, cancelling at HEAD so the vanilla body never runs. A
 * chunk is force-ticked only when it has an entry in forcedTickets and LoaderFreezeService finds
 * an unpaused ticket in that set.
 */
package com.brinemex.serverwarashi.common.mixin.loaderfreeze;

import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderFreezeService;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DistanceManager.class, remap = false)
public abstract class DistanceManagerForceTicksMixin {

    @Shadow @Final private Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> forcedTickets;

    @Inject(method = "shouldForceTicks(J)Z", at = @At("HEAD"), cancellable = true)
    private void serverWarashi$ignorePausedForcedTickets(long chunkPos, CallbackInfoReturnable<Boolean> cir) {
        SortedArraySet<Ticket<?>> tickets = this.forcedTickets.get(chunkPos);
        // With no entry, the result is false. With an entry holding only paused tickets, it is
        // also false, so paused forced tickets stop forcing ticks.
        cir.setReturnValue(tickets != null && LoaderFreezeService.hasUnpausedTicket(tickets));
    }
}
