// Stand-in for Minecraft's PlayerList: the online players, the ops with their permission levels, view and
// simulation distances; players join through a connection and leave with NeoForge's logout event.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    private final int viewDistance;
    private final int simulationDistance;

    public PlayerList(MinecraftServer server, int viewDistance, int simulationDistance) {
        this.server = server;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        if (server.getProfileCache() != null) {
            server.getProfileCache().add(player.getGameProfile());
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    public void removeAll() {
        new ArrayList<>(players).forEach(this::remove);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /**
     * Takes the level as an argument, and zero or less deops; vanilla's op takes only the profile,
     * grants the server's operator permission level and has a separate deop.
     */
    public void op(GameProfile profile, int level) {
        if (level > 0) {
            ops.put(profile.getId(), level);
        } else {
            ops.remove(profile.getId());
        }
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        // The overlay flag is ignored; vanilla passes it to each player so the message can show
        // above the hotbar.
        players.forEach(player -> player.sendSystemMessage(message));
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }
}
