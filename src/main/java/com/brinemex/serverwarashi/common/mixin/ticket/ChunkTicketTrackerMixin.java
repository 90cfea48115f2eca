/*
 * Changes how the chunk ticket tracker sets a chunk's level. Where getLevelFromSource takes the
 * first ticket of a chunk's sorted ticket set, the wrapped call instead returns the ticket that
 * TicketUtils.strictestMaskedTicket picks from that same set.
 */
package com.brinemex.serverwarashi.common.mixin.ticket;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;

import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.server.level.DistanceManager$ChunkTicketTracker", remap = false)
public abstract class ChunkTicketTrackerMixin {

    @WrapOperation(
            method = "getLevelFromSource(J)I",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/SortedArraySet;first()Ljava/lang/Object;"
            )
    )
    private Object serverWarashi$strictestMasked(SortedArraySet<Ticket<?>> tickets, Operation<Object> original) {
        // The original first() operation is not invoked, so the set's own ordering no longer
        // decides which ticket sets the level.
        return TicketUtils.strictestMaskedTicket(tickets);
    }

}
