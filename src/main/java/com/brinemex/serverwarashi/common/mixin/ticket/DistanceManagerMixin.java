/*
 * Applies the same ticket substitution to DistanceManager.getTicketLevelAt. A ticket level
 * computed from a ticket set then comes from the ticket that TicketUtils.strictestMaskedTicket
 * picks, not from the set's first element.
 */
package com.brinemex.serverwarashi.common.mixin.ticket;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DistanceManager.class, remap = false)
public abstract class DistanceManagerMixin {
    @WrapOperation(
            method = "getTicketLevelAt(Lnet/minecraft/util/SortedArraySet;)I",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/SortedArraySet;first()Ljava/lang/Object;"
            )
    )
    private static Object serverWarashi$strictestMasked(SortedArraySet<Ticket<?>> tickets, Operation<Object> original) {
        // The handler is static because the wrapped getTicketLevelAt is static, and Mixin requires
        // an injector handler in a static target to be static as well.
        return TicketUtils.strictestMaskedTicket(tickets);
    }
}
