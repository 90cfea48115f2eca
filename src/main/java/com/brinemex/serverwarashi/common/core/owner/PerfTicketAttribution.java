/*
 * Splits the cost of a chunk ticket into performance-attribution buckets, each charged to an
 * owner. resolve tries three sources in a fixed order: C2meNoTickAttribution first, then a
 * forced-loader owner read from the ticket key, then an ordinary classification by ticket type,
 * which runs only when collectAttribution is set. A forced ticket whose id is a ResourceLocation
 * and whose owner is a BlockPos also yields a BlockLoaderRef, which is returned in Resolved and
 * attached to its source. Owners end up as players, loaders, the shared system owner or the shared
 * unknown owner. Source ids and positions carry the level's dimension id, so equal coordinates in
 * different dimensions stay apart.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderRecord;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderStateData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class PerfTicketAttribution {
    /**
     * Every system or unknown bucket built here reuses one of these two instances rather than
     * building a new Owner.
     */
    private static final PerfAttributionSnapshot.Owner SYSTEM_OWNER = new PerfAttributionSnapshot.Owner(
            PerfReportData.AttributionKind.SYSTEM, "system", "System", false, 0L, null);
    private static final PerfAttributionSnapshot.Owner UNKNOWN_OWNER = new PerfAttributionSnapshot.Owner(
            PerfReportData.AttributionKind.UNKNOWN, "unknown", "Unknown", false, 0L, null);

    private PerfTicketAttribution() {
    }

    /**
     * The order matters: a non-null C2me result wins even for a forced ticket. Forced tickets are
     * resolved even when collectAttribution is false, so the loader ref is still reported. Only
     * ordinary tickets depend on the flag and fall back to EMPTY when it is false.
     */
    static Resolved resolve(ServerLevel level, long chunkPos, Ticket<?> ticket, boolean collectAttribution) {
        List<PerfAttributionSnapshot.Bucket> c2me = C2meNoTickAttribution.resolve(level, chunkPos, ticket);
        if (c2me != null) {
            return new Resolved(c2me, null);
        }

        // readForcedOwner returns empty for any key that BlockLoaderTicketResolver cannot read,
        // which sends the ticket down the ordinary path.
        Optional<TicketOwnerResolver.ForcedOwner> forced = TicketOwnerResolver.readForcedOwner(TicketUtils.asPauseable(ticket).serverWarashi$getKey());
        if (forced.isPresent()) {
            BlockLoaderRef ref = loaderRef(level, forced.get());
            return new Resolved(List.of(forcedBucket(level, forced.get(), ticket, ref)), ref);
        }

        if (!collectAttribution) {
            return Resolved.EMPTY;
        }
        return new Resolved(resolveOrdinary(level, chunkPos, ticket), null);
    }

    private static List<PerfAttributionSnapshot.Bucket> resolveOrdinary(ServerLevel level, long chunkPos, Ticket<?> ticket) {
        // UNKNOWN tickets produce an empty list, not an UNKNOWN bucket, so they charge no one.
        if (ticket.getType() == TicketType.UNKNOWN) {
            return List.of();
        }
        // A player ticket is shared among every player whose tracking view contains this chunk.
        if (ticket.getType() == TicketType.PLAYER) {
            return PlayerAttribution.selfBuckets(level, chunkPos);
        }

        // The type's toString serves both as the source's display name and as the middle part of
        // its id.
        String typeName = ticket.getType().toString();
        return List.of(isVanillaSystem(ticket.getType())
                ? systemBucket(level, ticket, typeName)
                : unknownBucket(level, ticket, typeName));
    }

    /**
     * A bucket from FtbForcedChunkAttribution takes precedence and only gets the ref attached.
     * Otherwise the owner is the player found by attributedOwner, or else a LOADER owner keyed by
     * sourceId of the form "<dimension>:<id>:<owner>".
     */
    private static PerfAttributionSnapshot.Bucket forcedBucket(ServerLevel level, TicketOwnerResolver.ForcedOwner forced, Ticket<?> ticket, BlockLoaderRef ref) {
        PerfAttributionSnapshot.Bucket ftb = FtbForcedChunkAttribution.resolve(level, forced, ticket).orElse(null);
        if (ftb != null) {
            return ftb.withLoaderRef(ref);
        }

        Loader loader = loader(level, forced);
        PerfAttributionSnapshot.Owner resolved = attributedOwner(level, forced, ref);
        String sourceId = level.dimension().location() + ":" + forced.id() + ":" + forced.owner();
        PerfAttributionSnapshot.Owner owner = resolved.kind() == PerfReportData.AttributionKind.PLAYER
                ? resolved
                : loaderOwner(sourceId, loader);
        // The last argument is the ticket's block-ticking radius as computed by
        // LoaderTicketInfluence.
        return new PerfAttributionSnapshot.Bucket(owner, new PerfAttributionSnapshot.Source(sourceId, loader.name, loader.position, ref), 0, 0,
                LoaderTicketInfluence.blockTickingRadius(ticket));
    }

    private static PerfAttributionSnapshot.Owner attributedOwner(ServerLevel level, TicketOwnerResolver.ForcedOwner forced, BlockLoaderRef ref) {
        // The stored record is looked up only when a ref exists. Its recorded placer outranks the
        // owner value held in the ticket key.
        LoaderRecord record = ref == null ? null : LoaderStateData.get(level).find(ref.controllerId(), ref.ownerPos()).orElse(null);
        if (record != null && record.placedBy().isPresent()) {
            return PlayerAttribution.known(level.getServer(), record.placedBy().get());
        }
        // Only UUID owners can map to a player here. For example, a BlockPos owner with no
        // recorded placer gets UNKNOWN_OWNER, which makes forcedBucket fall back to a loader
        // owner.
        return forced.owner() instanceof UUID uuid
                ? PlayerAttribution.forEntity(level, uuid)
                : UNKNOWN_OWNER;
    }

    private static BlockLoaderRef loaderRef(ServerLevel level, TicketOwnerResolver.ForcedOwner forced) {
        // Both conditions must hold. With any other id or owner type the result is null, and
        // attributedOwner then skips the loader-state lookup.
        return forced.id() instanceof ResourceLocation id && forced.owner() instanceof BlockPos pos
                ? BlockLoaderRef.of(level, id, pos)
                : null;
    }

    /**
     * A BlockPos owner gives the registry id of the block at that position. A loaded UUID entity
     * gives its custom name, or else its class's simple name. Every other case uses the id's
     * string with no position.
     */
    private static Loader loader(ServerLevel level, TicketOwnerResolver.ForcedOwner forced) {
        if (forced.owner() instanceof BlockPos pos) {
            return new Loader(loaderBlockId(level, pos, String.valueOf(forced.id())), position(level, pos));
        }
        if (forced.owner() instanceof UUID uuid) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                String name = entity.hasCustomName() ? entity.getName().getString() : entity.getClass().getSimpleName();
                return new Loader(name, position(level, entity.blockPosition()));
            }
        }
        return new Loader(String.valueOf(forced.id()), null);
    }

    private static String loaderBlockId(ServerLevel level, BlockPos pos, String fallback) {
        // The visible chunk map is read directly and only a chunk already at FULL status is used,
        // so the lookup loads nothing. A missing or incomplete chunk gives the fallback id string.
        ChunkHolder holder = level.getChunkSource().chunkMap.visibleChunkMap.get(ChunkPos.asLong(pos));
        if (holder == null) {
            return fallback;
        }
        ChunkAccess chunk = holder.getChunkIfPresent(ChunkStatus.FULL);
        return chunk == null ? fallback : BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos).getBlock()).toString();
    }

    private static PerfAttributionSnapshot.Owner loaderOwner(String id, Loader loader) {
        return new PerfAttributionSnapshot.Owner(PerfReportData.AttributionKind.LOADER, id, loader.name, false, 0L, loader.position);
    }

    private static PerfAttributionSnapshot.Bucket systemBucket(ServerLevel level, Ticket<?> ticket, String typeName) {
        // Only START tickets get a position, which is the level's shared spawn.
        PerfAttributionSnapshot.Position position = ticket.getType() == TicketType.START
                ? position(level, level.getSharedSpawnPos()) : null;
        return new PerfAttributionSnapshot.Bucket(SYSTEM_OWNER, source(level, ticket, typeName, position), 0, 0);
    }

    private static PerfAttributionSnapshot.Bucket unknownBucket(ServerLevel level, Ticket<?> ticket, String typeName) {
        Object key = TicketUtils.asPauseable(ticket).serverWarashi$getKey();
        // A ChunkPos key is placed at its chunk's origin block. A key of any other type leaves the
        // position null.
        PerfAttributionSnapshot.Position position = key instanceof BlockPos pos
                ? position(level, pos)
                : key instanceof ChunkPos chunkPos ? position(level, chunkPos.getWorldPosition()) : null;
        return new PerfAttributionSnapshot.Bucket(UNKNOWN_OWNER, source(level, ticket, typeName, position), 0, 0);
    }

    private static PerfAttributionSnapshot.Source source(ServerLevel level, Ticket<?> ticket, String name, PerfAttributionSnapshot.Position position) {
        Object key = TicketUtils.asPauseable(ticket).serverWarashi$getKey();
        // The id has the form "<dimension>:<type>:<key>". Two tickets of the same type with equal
        // keys in one dimension therefore share an id.
        return new PerfAttributionSnapshot.Source(level.dimension().location() + ":" + name + ":" + key, name, position);
    }

    private static PerfAttributionSnapshot.Position position(ServerLevel level, BlockPos pos) {
        return new PerfAttributionSnapshot.Position(level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * These four types count as SYSTEM. TicketTopologyFingerprint excludes the same four, plus
     * PLAYER and UNKNOWN.
     */
    private static boolean isVanillaSystem(TicketType<?> type) {
        return type == TicketType.START || type == TicketType.DRAGON || type == TicketType.PORTAL || type == TicketType.POST_TELEPORT;
    }

    /**
     * loaderRef is non-null only on the forced path, when loaderRef found a block owner.
     */
    record Resolved(List<PerfAttributionSnapshot.Bucket> buckets, BlockLoaderRef loaderRef) {
        static final Resolved EMPTY = new Resolved(List.of(), null);
    }

    private record Loader(String name, PerfAttributionSnapshot.Position position) {
    }
}
