package com.brinemex.serverwarashi.common.mixin.accessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TickingTracker;
import net.minecraft.util.SortedArraySet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = DistanceManager.class, remap = false)
public interface DistanceManagerAccessor {
    /**
     * Every ticket of the level, by packed chunk position.
     */
    @Accessor("tickets")
    Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> getTickets();

    /**
     * The tracker of loading levels; its protected getLevel is reached through ChunkTicketTrackerAccessor.
     */
    @Accessor("ticketTracker")
    DistanceManager.ChunkTicketTracker getTicketTracker();

    @Accessor("tickingTicketsTracker")
    TickingTracker getTickingTicketsTracker();
}
