/*
 * Adds a crash-report category that lists, for each server level, its active ticket owners with
 * their chunk, block-entity and entity totals. Each level runs in its own try, so a failing level
 * becomes a failure entry named by its exception class while the other levels still report. The
 * outer catch swallows everything so the report itself is never broken. Owners come from
 * OwnerChunks, totals from one WatchdogChunkSnapshot per level, and the text from
 * WatchdogTicketFormatter.
 */
package com.brinemex.serverwarashi.common.watchdog;

import com.brinemex.serverwarashi.common.core.owner.OwnerChunks;
import com.brinemex.serverwarashi.common.core.owner.TicketOwner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.CrashReport;
import net.minecraft.server.level.ServerLevel;

public final class ServerWatchdogTicketAppender {
    private ServerWatchdogTicketAppender() {}

    public static void appendTicketInfoToReport(CrashReport report, Iterable<ServerLevel> levels) {
        try {
            var category = report.addCategory("ServerWarashi Ticket Info");
            List<WatchdogTicketFormatter.Dimension> dimensions = new ArrayList<>();
            for (var level : levels) {
                String dimensionId = level.dimension().location().toString();
                try {
                    dimensions.add(WatchdogTicketFormatter.Dimension.success(dimensionId, activeOwners(level)));
                } catch (Exception exception) {
                    dimensions.add(WatchdogTicketFormatter.Dimension.failure(dimensionId, exception));
                }
            }
            category.setDetail("Active ticket owners", WatchdogTicketFormatter.format(dimensions));
        } catch (Exception ignored) {
            // Never let ticket info collection break the crash report itself.
        }
    }

    private static List<WatchdogTicketFormatter.Owner> activeOwners(ServerLevel level) {
        var maps = OwnerChunks.collectBothMaps(level).activeOnly();
        // One snapshot is taken per level and shared by every owner, rather than rescanning chunks
        // for each owner.
        var chunkSnapshot = WatchdogChunkSnapshot.capture(level);
        List<WatchdogTicketFormatter.Owner> owners = new ArrayList<>(maps.size());
        for (var entry : maps.entrySet()) {
            owners.add(toWatchdogOwner(entry.getKey(), entry.getValue(), chunkSnapshot));
        }
        // Owners are sorted by block-entity count in descending order, and ties are broken by name
        // in ascending order.
        owners.sort(Comparator
            .comparingInt((WatchdogTicketFormatter.Owner owner) -> owner.counts().blockEntities()).reversed()
            .thenComparing(WatchdogTicketFormatter.Owner::name));
        return owners;
    }

    private static WatchdogTicketFormatter.Owner toWatchdogOwner(
            TicketOwner owner,
            Set<Long> ownerChunks,
            WatchdogChunkSnapshot chunkSnapshot) {
        var pos = owner.representativePos();
        WatchdogTicketFormatter.Position position = pos == null
            ? null
            : new WatchdogTicketFormatter.Position(pos.getX(), pos.getY(), pos.getZ());
        // The chunk count is the size of the owner's full set. Chunks missing from the snapshot
        // still count there but add zero block entities and entities.
        var counts = chunkSnapshot.count(ownerChunks);
        return new WatchdogTicketFormatter.Owner(
            owner.name(),
            position,
            new WatchdogTicketFormatter.Counts(
                ownerChunks.size(),
                counts.blockEntities(),
                counts.entities()));
    }
}
