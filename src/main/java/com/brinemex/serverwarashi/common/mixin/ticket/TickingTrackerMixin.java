/*
 * Extends the ticket substitution to TickingTracker, whose two level computations also read the
 * first ticket of a sorted set. In both listed methods, the first() call is wrapped so that the
 * ticking level follows TicketUtils.strictestMaskedTicket.
 */
package com.brinemex.serverwarashi.common.mixin.ticket;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TickingTracker;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TickingTracker.class, remap = false)
public abstract class TickingTrackerMixin {

    /**
     * One handler covers both target methods because each wraps the same first() call, with the
     * same argument and return types.
     */
    @WrapOperation(
            method = {
                    "getLevelFromSource(J)I",
                    "getTicketLevelAt(Lnet/minecraft/util/SortedArraySet;)I"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/SortedArraySet;first()Ljava/lang/Object;"
            )
    )
    private static Object serverWarashi$strictestMasked(SortedArraySet<Ticket<?>> tickets, Operation<Object> original) {
        // Delegates without calling original, so ticking levels use the same ticket choice as the
        // chunk ticket tracker and DistanceManager.
        return TicketUtils.strictestMaskedTicket(tickets);
    }
}
