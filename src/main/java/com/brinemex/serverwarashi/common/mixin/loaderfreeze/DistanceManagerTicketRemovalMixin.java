/*
 * Hooks the ticket removal paths in DistanceManager, calling TicketPerfRuntime each time a ticket
 * leaves, whether it is removed directly, purged as stale, or dropped on closing.
 */
package com.brinemex.serverwarashi.common.mixin.loaderfreeze;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TickingTracker;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DistanceManager.class, remap = false)
public abstract class DistanceManagerTicketRemovalMixin {
    @WrapOperation(
            method = "removeTicket(JLnet/minecraft/server/level/Ticket;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/SortedArraySet;remove(Ljava/lang/Object;)Z",
                    ordinal = 0
            )
    )
    private boolean serverWarashi$forgetRemovedTicket(
            SortedArraySet<Ticket<?>> tickets,
            Object requested,
            Operation<Boolean> original
    ) {
        // Fetches the stored instance before removal. The requested object only has to compare
        // equal, but the runtime needs the ticket that is actually held in the set.
        Ticket<?> existing = tickets.get((Ticket<?>) requested);
        boolean removed = original.call(tickets, requested);
        // Notifies only when the set really dropped the ticket, so a request to remove an absent
        // ticket reports nothing.
        if (removed && existing != null) TicketPerfRuntime.onLoaderTicketRemoved(existing);
        return removed;
    }

    /**
     * require = 2 makes mixin application fail unless both target methods contain this call.
     */
    @WrapOperation(
            method = {"purgeStaleTickets", "removeTicketsOnClosing"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/TickingTracker;removeTicket(JLnet/minecraft/server/level/Ticket;)V"
            ),
            require = 2
    )
    private void serverWarashi$forgetExpiredOrClosingTicket(
            TickingTracker tracker,
            long chunk,
            Ticket<?> ticket,
            Operation<Void> original
    ) {
        original.call(tracker, chunk, ticket);
        TicketPerfRuntime.onLoaderTicketRemoved(ticket);
    }
}
