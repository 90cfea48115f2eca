/*
 * Gives vanilla Ticket a pause mask and an owner cache. getTicketLevel is intercepted to report 45
 * whenever the mask is non-zero, while serverWarashi$getLevel still reads the raw field, so
 * callers choose between the effective and the original level. The mask, cached owner and
 * resolution time are plain fields with no synchronization, set only through the PauseableTicket
 * methods below.
 */
package com.brinemex.serverwarashi.common.mixin.ticket;

import com.brinemex.serverwarashi.common.core.owner.TicketOwner;
import com.brinemex.serverwarashi.common.core.ticket.PauseableTicket;

import net.minecraft.server.level.Ticket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes every ticket pauseable. A paused ticket reports a level past loading (45), so it stops
 * counting toward its chunk's level; the set keeps its order, which uses the raw level.
 */
@Mixin(value = Ticket.class, remap = false)
public abstract class TicketMixin implements PauseableTicket {
    /**
     * The level given at construction; the mask never changes it, since the injection only alters
     * what getTicketLevel returns.
     */
    @Shadow @Final private int ticketLevel;
    @Shadow @Final private Object key;

    /**
     * Zero means running; any non-zero value pauses, whatever its bits.
     */
    @Unique private int serverWarashi$pauseMask;
    @Unique private TicketOwner serverWarashi$cachedOwner;
    /**
     * Game time of the last cacheOwner call; it stays 0, and the owner null, until that call is
     * made.
     */
    @Unique private long serverWarashi$ownerResolvedAt;

    @Inject(method = "getTicketLevel()I", at = @At("HEAD"), cancellable = true)
    private void serverWarashi$maskPausedLevel(CallbackInfoReturnable<Integer> cir) {
        if (this.serverWarashi$pauseMask != 0) {
            // Cancelling at HEAD skips the vanilla body: a level-31 ticket with mask 1 reports 45,
            // and with mask 0 it reports 31.
            cir.setReturnValue(45);
        }
    }

    @Override
    public int serverWarashi$getPauseMask() {
        return this.serverWarashi$pauseMask;
    }

    @Override
    public void serverWarashi$setPauseMask(int mask) {
        this.serverWarashi$pauseMask = mask;
    }

    @Override
    public boolean serverWarashi$isPaused() {
        return this.serverWarashi$pauseMask != 0;
    }

    @Override
    public int serverWarashi$getLevel() {
        return this.ticketLevel;
    }

    @Override
    public Object serverWarashi$getKey() {
        return this.key;
    }

    @Override
    public TicketOwner serverWarashi$getCachedOwner() {
        return this.serverWarashi$cachedOwner;
    }

    @Override
    public long serverWarashi$getOwnerResolvedAtGameTime() {
        return this.serverWarashi$ownerResolvedAt;
    }

    @Override
    public void serverWarashi$cacheOwner(TicketOwner owner, long gameTime) {
        this.serverWarashi$cachedOwner = owner;
        this.serverWarashi$ownerResolvedAt = gameTime;
    }
}
