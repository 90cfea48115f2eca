/*
 * Decides whether a player may subscribe, combining permission level 2, the config's non-operator
 * switch and singleplayer status.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class PerfSubscriptionAccess {
  private PerfSubscriptionAccess() {}

  static boolean isPermitted(ServerPlayer player) {
    MinecraftServer server = player.getServer();
    // A player with no server counts as multiplayer.
    boolean singleplayer = server != null && server.isSingleplayer();
    return PerfAccessPolicy.canSubscribe(
        player.hasPermissions(2), TicketPerfConfig.allowNonOpSubscriptions(), singleplayer);
  }
}
