/*
 * Indexes ticket targets both by owning loader and by ticket, keeping the two maps in step so a
 * ticket can be found or removed from either side. Tickets are matched by identity rather than
 * equals, and each ticket belongs to at most one loader. Only loaders present in the captured map
 * at construction can receive targets.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.Ticket;

final class LoaderTargetIndex {
    private final Map<BlockLoaderRef, IdentityHashMap<Ticket<?>, LoaderTicketTarget>> byLoader = new HashMap<>();
    private final IdentityHashMap<Ticket<?>, BlockLoaderRef> byTicket = new IdentityHashMap<>();

    LoaderTargetIndex(Map<BlockLoaderRef, List<LoaderTicketTarget>> captured) {
        captured.forEach((loader, targets) -> {
            // The loader entry is created before its targets are added, so a loader with an empty
            // list still counts as known to add.
            byLoader.put(loader, new IdentityHashMap<>(targets.size()));
            targets.forEach(target -> add(loader, target));
        });
    }

    List<LoaderTicketTarget> targets(BlockLoaderRef loader) {
        IdentityHashMap<Ticket<?>, LoaderTicketTarget> targets = byLoader.get(loader);
        return targets == null ? List.of() : List.copyOf(targets.values());
    }

    boolean add(BlockLoaderRef loader, LoaderTicketTarget target) {
        IdentityHashMap<Ticket<?>, LoaderTicketTarget> targets = byLoader.get(loader);
        // Rejects an unknown loader, and any ticket already held by a loader, including a
        // duplicate within one captured list.
        if (targets == null || byTicket.containsKey(target.ticket())) {
            return false;
        }
        targets.put(target.ticket(), target);
        byTicket.put(target.ticket(), loader);
        return true;
    }

    /** The loader the ticket was removed from, or null when no loader held it. */
    BlockLoaderRef remove(Ticket<?> ticket) {
        BlockLoaderRef loader = byTicket.remove(ticket);
        if (loader == null) {
            return null;
        }
        byLoader.get(loader).remove(ticket);
        return loader;
    }
}
