/*
 * Turns a forced-chunk ticket held by FTB Chunks into an attribution bucket. When FTB Chunks is
 * installed and its compat layer accepts the ticket's id and owner, a player result becomes a
 * known-player owner. Any other result becomes a loader owner with the team's id and name. The
 * bucket's source id combines dimension, ticket id and owner, and its radius comes from the
 * ticket's level. An empty result means the ticket isn't handled here.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.compat.ftb.FtbChunksCompat;
import com.brinemex.serverwarashi.common.compat.ftb.FtbTeamAttribution;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.neoforged.fml.loading.LoadingModList;

final class FtbForcedChunkAttribution {
    private FtbForcedChunkAttribution() {
    }

    static Optional<PerfAttributionSnapshot.Bucket> resolve(
            ServerLevel level,
            TicketOwnerResolver.ForcedOwner forced,
            Ticket<?> ticket) {
        // Checked before FtbChunksCompat is touched, because that class initialises a field
        // through the FTB Chunks API, which cannot load without the mod.
        if (!isLoaded()) {
            return Optional.empty();
        }

        var context = new Context(level, forced, ticket);
        return FtbChunksCompat.resolve(forced.id(), forced.owner())
                .map(attribution -> bucket(context, attribution));
    }

    private static PerfAttributionSnapshot.Bucket bucket(
            Context context,
            FtbTeamAttribution.Result attribution) {
        var owner = attribution.player()
                ? PlayerAttribution.known(context.level.getServer(), attribution.playerId())
                : new PerfAttributionSnapshot.Owner(
                PerfReportData.AttributionKind.LOADER,
                attribution.ownerId(),
                attribution.ownerName(),
                false,
                0L,
                null);
        // The id uses the raw forced id and owner, so each team's ticket in each dimension is its
        // own source.
        var sourceId = context.level.dimension().location() + ":" + context.forced.id() + ":" + context.forced.owner();
        var source = new PerfAttributionSnapshot.Source(sourceId, attribution.sourceName(), null);
        return new PerfAttributionSnapshot.Bucket(
                owner,
                source,
                0,
                0,
                LoaderTicketInfluence.blockTickingRadius(context.ticket));
    }

    private static boolean isLoaded() {
        var modList = LoadingModList.get();
        return modList != null && modList.getModFileById("ftbchunks") != null;
    }

    private record Context(ServerLevel level, TicketOwnerResolver.ForcedOwner forced, Ticket<?> ticket) {
    }
}
