/*
 * Sends world hotspot payloads from one shared stream, storing each player's cursor from the last
 * emission for the next one. Before each emission, the stream is refreshed if it lacks the given
 * index's revision, with entity positions resolved against the server. The stream and the cursor
 * map are static, shared by all players.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class PerfWorldHotspotDelivery {
  private static final PerfWorldHotspotStream STREAM = new PerfWorldHotspotStream();
  private static final Map<UUID, PerfWorldHotspotStream.Cursor> CURSORS = new HashMap<>();

  private PerfWorldHotspotDelivery() {}

  static void send(
      ServerPlayer player, PerfWorldHotspotIndex hotspots, boolean forceFull, boolean retainCursor) {
    updateStream(player.serverLevel().getServer(), hotspots);
    UUID playerId = player.getUUID();
    // forceFull ignores the stored cursor, so the emission starts without one.
    PerfWorldHotspotStream.Cursor cursor = forceFull ? null : CURSORS.get(playerId);
    PerfWorldHotspotStream.Emission emission =
        STREAM.emit(
            cursor,
            player.serverLevel().dimension().location(),
            player.getX(),
            player.getZ(),
            TicketPerfConfig.worldHotspotLimit());
    WarashiNetwork.sendPerfWorldHotspots(player, emission.payload());
    // Without retainCursor the cursor is dropped, so the next send also starts without one.
    if (retainCursor) {
      CURSORS.put(playerId, emission.cursor());
    } else {
      CURSORS.remove(playerId);
    }
  }

  static void remove(UUID playerId) {
    CURSORS.remove(playerId);
  }

  static void clear() {
    CURSORS.clear();
    STREAM.clear();
  }

  private static void updateStream(MinecraftServer server, PerfWorldHotspotIndex hotspots) {
    // Refreshes only for a new revision, so positions are not re-resolved for an index the stream
    // already holds.
    if (!STREAM.hasRevision(hotspots)) {
      STREAM.update(PerfWorldHotspotResolver.refreshEntityPositions(server, hotspots));
    }
  }
}
