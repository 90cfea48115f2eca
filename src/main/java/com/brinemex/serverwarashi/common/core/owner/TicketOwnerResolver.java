/*
 * Turns a ticket into a TicketOwner, meaning an aggregation key plus a display name and position.
 * The result is cached on the ticket itself through PauseableTicket. Forced-loader tickets are
 * keyed by their ForcedOwner record. Player tickets are keyed by the name of the nearest player.
 * All other tickets are keyed by their raw key, except START, which uses a fixed identity.
 * resolveKey repeats the key logic without display lookups or the cache. PerfTicketAttribution
 * reuses readForcedOwner.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.PauseableTicket;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderTicketResolver;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 工单负责方解析器：从 {@link Ticket} 推导出归属方展示信息与聚合键。
 * 在 {@link #OWNER_CACHE_TTL_TICKS} 游戏刻内重复解析同一 {@link Ticket} 对象时将复用 {@link PauseableTicket} 缓存。
 */
public final class TicketOwnerResolver {
    public static final String UNKNOWN_ENTITY = "Unknown entity";
    private static final String WORLD_START = "world_start";

    // 负责方缓存有效期（游戏刻）
    private static final long OWNER_CACHE_TTL_TICKS = 100L;

    private TicketOwnerResolver() {
    }

    /**
     * @return 工单负责方快照
     */
    public static TicketOwner resolve(Ticket<?> ticket, ServerLevel level) {
        PauseableTicket pauseableTicket = TicketUtils.asPauseable(ticket);
        long gameTime = level.getGameTime();

        // 返回缓存结果
        TicketOwner cachedOwner = pauseableTicket.serverWarashi$getCachedOwner();
        long cachedAt = pauseableTicket.serverWarashi$getOwnerResolvedAtGameTime();
        // The TTL check is inclusive: an owner cached at tick 1000 is reused through tick 1100 and
        // recomputed at 1101. A ticket that was never cached has a null owner and always resolves
        // fresh.
        if (cachedOwner != null && gameTime - cachedAt <= OWNER_CACHE_TTL_TICKS) {
            return cachedOwner;
        }

        Object rawKey = pauseableTicket.serverWarashi$getKey();
        String typeName = ticket.getType().toString();
        String displayName = typeName;
        BlockPos displayPos = null;
        // The owner is left uncached when its information is incomplete, so the next call tries
        // again instead of keeping the gap for the whole TTL.
        boolean cacheable = true;

        Optional<ForcedOwner> forcedOwner = readForcedOwner(rawKey);
        TicketOwnerKey key;

        if (forcedOwner.isPresent()) {
            // Forced loader ticket
            key = new TicketOwnerKey(typeName, forcedOwner.get());

            // An owner that is neither a BlockPos nor a UUID keeps the type name as its display
            // name, has no position, and is still cached.
            Object rawOwner = forcedOwner.get().owner();
            if (rawOwner instanceof BlockPos blockPos) {
                BlockState blockState = level.getBlockState(blockPos);
                // The display name is the Block object's toString, not a registry id.
                displayName = blockState.getBlock().toString();
                displayPos = blockPos;
            } else if (rawOwner instanceof UUID uuid) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) {
                    displayName = entity.getType().toString();
                    displayPos = entity.blockPosition();
                } else {
                    displayName = UNKNOWN_ENTITY;
                    cacheable = false;
                }
            }
        } else if (isPlayerTicket(ticket)) {
            // 以距工单区块最近的玩家为负责方；找不到玩家时不缓存
            Optional<ServerPlayer> nearestPlayer = nearestPlayer(level, rawKey);
            ServerPlayer player = nearestPlayer.orElse(null);
            cacheable = player != null;

            // Resolve key
            key = playerKey(typeName, player);

            // Resolve name & position
            if (player != null) {
                displayName = player.getName().getString();
                displayPos = player.blockPosition();
            }
        } else {
            // Resolve key
            key = nonPlayerKey(ticket, rawKey, typeName);

            // Resolve position only for non-player tickets
            if (ticket.getType() == TicketType.START) {
                displayPos = level.getSharedSpawnPos();
            } else if (rawKey instanceof BlockPos blockPos) {
                displayPos = blockPos;
            } else if (rawKey instanceof ChunkPos chunkPos) {
                displayPos = chunkPos.getWorldPosition();
            }
        }

        TicketOwner owner = new TicketOwner(key, displayName, displayPos);
        if (cacheable) {
            pauseableTicket.serverWarashi$cacheOwner(owner, gameTime);
        }
        return owner;
    }

    /**
     * 快速解析工单负责方的聚合键，不读写缓存。
     * @see #resolve(Ticket, ServerLevel)
     */
    public static TicketOwnerKey resolveKey(Ticket<?> ticket, ServerLevel level) {
        // Within the TTL this can differ from the key of a cached owner, for example when a
        // different player has since become nearest to a player ticket.
        Object rawKey = TicketUtils.asPauseable(ticket).serverWarashi$getKey();
        String typeName = ticket.getType().toString();

        Optional<ForcedOwner> forcedOwner = readForcedOwner(rawKey);
        if (forcedOwner.isPresent()) {
            return new TicketOwnerKey(typeName, forcedOwner.get());
        }
        if (isPlayerTicket(ticket)) {
            return playerKey(typeName, nearestPlayer(level, rawKey).orElse(null));
        }
        return nonPlayerKey(ticket, rawKey, typeName);
    }

    static Optional<ForcedOwner> readForcedOwner(Object key) {
        // The controllerId of the owner read by BlockLoaderTicketResolver becomes the id of the
        // ForcedOwner.
        return BlockLoaderTicketResolver
                .readOwner(key)
                .map(owner -> new ForcedOwner(owner.controllerId(), owner.owner()));
    }

    static Optional<ServerPlayer> nearestPlayer(ServerLevel level, Object key) {
        if (key instanceof ChunkPos chunkPos) {
            // Distance is the squared distance from each player's block position to the chunk's
            // origin block.
            BlockPos ticketPos = chunkPos.getWorldPosition();
            return level.players().stream()
                    .min(Comparator.comparingDouble(player -> player.blockPosition().distSqr(ticketPos)));
        }
        return Optional.empty();
    }

    static TicketOwnerKey playerKey(String typeName, ServerPlayer nearestPlayer) {
        // This name fallback matches the key produced when no player is in the level.
        String playerName = nearestPlayer == null ? "player" : nearestPlayer.getName().getString();
        return new TicketOwnerKey(typeName, playerName);
    }

    private static TicketOwnerKey nonPlayerKey(Ticket<?> ticket, Object rawKey, String typeName) {
        if (ticket.getType() == TicketType.START) {
            return new TicketOwnerKey(typeName, WORLD_START);
        }
        return new TicketOwnerKey(typeName, rawKey);
    }

    private static boolean isPlayerTicket(Ticket<?> ticket) {
        return ticket.getType() == TicketType.PLAYER;
    }

    record ForcedOwner(Object id, Object owner) {
    }
}
