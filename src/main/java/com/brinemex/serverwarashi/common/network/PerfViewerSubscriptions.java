/*
 * Tracks, per player id, membership in the screen, map and world viewer sets, and which screen
 * opens still owe an initial report. The dispatcher reads these sets to choose payloads: a map
 * subscription takes precedence over the world projection, and world hotspots go to screen or
 * world viewers. retainPermittedLiveViewer drops players who have lost access, while remove
 * forgets one player and clear forgets everyone.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Tracks which players view the perf screen, the map and the world overlay. */
final class PerfViewerSubscriptions {
  private final Set<UUID> screen = new HashSet<>();
  private final Set<UUID> map = new HashSet<>();
  private final Set<UUID> world = new HashSet<>();
  /**
   * Players whose screen open was deferred. nextMode returns OPEN once for each of them and UPDATE
   * after that.
   */
  private final Set<UUID> pendingScreenOpen = new HashSet<>();

  void openScreen(UUID playerId) {
    openScreen(playerId, false);
  }

  /**
   * A deferred open marks the next report as OPEN, and an immediate open clears any pending mark.
   */
  void openScreen(UUID playerId, boolean deferred) {
    screen.add(playerId);
    if (deferred) {
      pendingScreenOpen.add(playerId);
    } else {
      pendingScreenOpen.remove(playerId);
    }
  }

  void closeScreen(UUID playerId) {
    screen.remove(playerId);
    pendingScreenOpen.remove(playerId);
  }

  void setMap(UUID playerId, boolean subscribed) {
    setMembership(map, playerId, subscribed);
  }

  void setWorld(UUID playerId, boolean subscribed) {
    setMembership(world, playerId, subscribed);
  }

  boolean isScreenViewer(UUID playerId) {
    return screen.contains(playerId);
  }

  boolean isMapViewer(UUID playerId) {
    return map.contains(playerId);
  }

  boolean isWorldViewer(UUID playerId) {
    return world.contains(playerId);
  }

  boolean receivesWorldHotspots(UUID playerId) {
    return isScreenViewer(playerId) || isWorldViewer(playerId);
  }

  boolean receivesWorldProjection(UUID playerId) {
    // A world projection is sent only when no map or screen subscription already supplies a report
    // view.
    return isWorldViewer(playerId) && !isMapViewer(playerId) && !isScreenViewer(playerId);
  }

  boolean isLiveViewer(UUID playerId) {
    return isScreenViewer(playerId) || isMapViewer(playerId) || isWorldViewer(playerId);
  }

  /** Drops every subscription of a player who is not permitted; returns whether any remain. */
  boolean retainPermittedLiveViewer(UUID playerId, boolean permitted) {
    if (!permitted) {
      remove(playerId);
    }
    return isLiveViewer(playerId);
  }

  PerfReportPayload.Mode nextMode(UUID playerId) {
    // Consumes the pending mark, so only the first call after a deferred open yields OPEN.
    return pendingScreenOpen.remove(playerId)
        ? PerfReportPayload.Mode.OPEN
        : PerfReportPayload.Mode.UPDATE;
  }

  Set<UUID> recipients() {
    // A new set holding the union of all three, so a player with several subscriptions appears
    // once.
    Set<UUID> result = new HashSet<>(screen);
    result.addAll(map);
    result.addAll(world);
    return result;
  }

  Iterable<UUID> mapViewers() {
    // Exposes the backing set itself. Changing map subscriptions while iterating it may throw
    // ConcurrentModificationException.
    return map;
  }

  Iterable<UUID> worldViewers() {
    return world;
  }

  boolean hasMapRecipients() {
    return !map.isEmpty();
  }

  boolean isEmpty() {
    return screen.isEmpty() && map.isEmpty() && world.isEmpty();
  }

  void remove(UUID playerId) {
    screen.remove(playerId);
    map.remove(playerId);
    world.remove(playerId);
    pendingScreenOpen.remove(playerId);
  }

  void clear() {
    screen.clear();
    map.clear();
    world.clear();
    pendingScreenOpen.clear();
  }

  private static void setMembership(Set<UUID> viewers, UUID playerId, boolean subscribed) {
    if (subscribed) {
      viewers.add(playerId);
    } else {
      viewers.remove(playerId);
    }
  }
}
