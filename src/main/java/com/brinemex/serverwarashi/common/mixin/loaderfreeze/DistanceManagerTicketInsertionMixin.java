/*
 * Wraps the first addOrGet in DistanceManager.addTicket to apply loader-freeze policy around
 * inserting the ticket. The policy runs in three steps: prepare before insertion, call the
 * original once, then complete with whatever ticket the set now stores. A fresh insertion is
 * reported to TicketPerfRuntime. When no insertion happened but the stored ticket's pause state
 * changed, the chunk's level is recomputed.
 */
package com.brinemex.serverwarashi.common.mixin.loaderfreeze;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brinemex.serverwarashi.common.core.ticket.TicketPauseBatch;
import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderFreezeService;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketContext;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Optional;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DistanceManager.class, remap = false)
public abstract class DistanceManagerTicketInsertionMixin {

    @WrapOperation(method = "addTicket(JLnet/minecraft/server/level/Ticket;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/SortedArraySet;addOrGet(Ljava/lang/Object;)Ljava/lang/Object;",
                    ordinal = 0))
    private Object serverWarashi$applyLoaderPolicyBeforeInsertion(SortedArraySet<Ticket<?>> tickets,
                                                                  Object rawCandidate,
                                                                  Operation<Object> original,
                                                                  long chunkPos,
                                                                  Ticket<?> methodCandidate) {
        ServerLevel level = LoaderTicketContext.currentLevel();
        // The wrapper passes straight through when no level is set in LoaderTicketContext. It also
        // passes through when the value being inserted is not the addTicket argument itself,
        // compared by identity.
        if (level == null || rawCandidate != methodCandidate) {
            return original.call(tickets, rawCandidate);
        }

        Optional<LoaderFreezeService.TicketPreparation> preparation = LoaderFreezeService.prepareInsertion(level, methodCandidate);
        // The original runs exactly once on this path, and its result is returned unchanged, so
        // addTicket sees the same stored ticket as without the wrapper.
        Object rawStored = original.call(tickets, rawCandidate);
        // addOrGet can return an existing equal ticket instead of the candidate. The stored value,
        // not the candidate, is what completion receives.
        if (preparation.isEmpty() || !(rawStored instanceof Ticket<?> stored)) {
            return rawStored;
        }

        LoaderFreezeService.TicketCompletion completion =
                LoaderFreezeService.completeInsertion(level, stored, preparation.get());
        if (completion.inserted()) {
            TicketPerfRuntime.onLoaderTicketInserted(level, completion.ref(), new LoaderTicketTarget(chunkPos, stored));
        }
        // Without a level refresh, a changed pause state on an already-present ticket would not
        // affect the chunk's ticket level.
        if (!completion.inserted() && completion.storedPauseChanged()) {
            serverWarashi$refreshChunk(chunkPos);
        }
        return rawStored;
    }

    @Unique
    private void serverWarashi$refreshChunk(long chunkPos) {
        // A one-element set is built because TicketPauseBatch.updateChunkLevel works on a batch of
        // chunk positions.
        LongOpenHashSet chunks = new LongOpenHashSet();
        chunks.add(chunkPos);
        TicketPauseBatch.updateChunkLevel((DistanceManagerAccessor) this, chunks);
    }
}
