/*
 * Builds PLAYER owners and buckets for ticket attribution. online describes a connected player
 * with their current position. known prefers the online player and otherwise uses the profile
 * cache name plus a login time from PlayerLoginTime. forEntity maps an entity UUID to a player, to
 * an ownable entity's owner, or to a cached profile. selfBuckets charges a chunk to the players
 * tracking it.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.ChunkPos;

final class PlayerAttribution {
    private PlayerAttribution() {
    }

    /**
     * For example, a chunk tracked by three players yields three "self" buckets. A chunk no one
     * tracks yields one UNKNOWN bucket, so the result is never empty.
     */
    static List<PerfAttributionSnapshot.Bucket> selfBuckets(ServerLevel level, long chunkPos) {
        ChunkPos pos = new ChunkPos(chunkPos);
        List<PerfAttributionSnapshot.Bucket> buckets = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.getChunkTrackingView().contains(pos.x, pos.z)) {
                PerfAttributionSnapshot.Source source = new PerfAttributionSnapshot.Source("self", "Self", null);
                buckets.add(new PerfAttributionSnapshot.Bucket(online(player), source, 0, 0));
            }
        }
        return buckets.isEmpty() ? List.of(PerfAttributionSnapshot.UNKNOWN) : buckets;
    }

    static PerfAttributionSnapshot.Owner forEntity(ServerLevel level, UUID entityId) {
        Entity entity = level.getEntity(entityId);
        if (entity instanceof ServerPlayer player) {
            return online(player);
        }
        // A loaded ownable entity with an owner charges that owner. One whose owner UUID is null
        // falls through and ends as UNKNOWN.
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            return known(level.getServer(), ownable.getOwnerUUID());
        }
        // A UUID is treated as a player id only when no entity with it is loaded and the profile
        // cache knows it. A loaded non-player entity without an owner stays UNKNOWN.
        if (entity == null && level.getServer().getProfileCache().get(entityId).isPresent()) {
            return known(level.getServer(), entityId);
        }
        return PerfAttributionSnapshot.UNKNOWN.owner();
    }

    static PerfAttributionSnapshot.Owner known(MinecraftServer server, UUID playerId) {
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            return online(online);
        }
        // An uncached player is named by their UUID string. The online flag is false and the login
        // time comes from the cache, where 0 means unknown.
        String name = server.getProfileCache().get(playerId).map(GameProfile::getName).orElse(playerId.toString());
        return new PerfAttributionSnapshot.Owner(PerfReportData.AttributionKind.PLAYER, playerId.toString(), name,
                false, PlayerLoginTime.fromCache(server, playerId), null);
    }

    static PerfAttributionSnapshot.Owner online(ServerPlayer player) {
        // The online flag is true and the login time is 0, because a connected player needs no
        // cached estimate.
        return new PerfAttributionSnapshot.Owner(PerfReportData.AttributionKind.PLAYER, player.getUUID().toString(),
                player.getName().getString(), true, 0L, position(player.serverLevel(), player.blockPosition()));
    }

    static PerfAttributionSnapshot.Position position(ServerLevel level, BlockPos pos) {
        return new PerfAttributionSnapshot.Position(level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ());
    }
}
