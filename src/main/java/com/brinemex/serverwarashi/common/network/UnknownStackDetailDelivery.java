/*
 * Answers a player's request for Unknown stack details. A per-player gate admits the request
 * first. Permission, report-existence and snapshot checks then each reply with a failure status
 * and free the player's gate slot. If the cache already holds a computation for the same report
 * and finalized flag, the request joins it; otherwise the snapshot goes to the cache, which
 * clusters it on the background executor. When the future completes, work is posted back with
 * server.execute, which releases the cache entry and the gate slot, rechecks the report and
 * permission, and sends the result to each joined player. onLogout and clearRuntimeState drop the
 * gate and cache state.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.sampling.UnknownStackClusterer;
import com.brinemex.serverwarashi.common.modules.performance.sampling.UnknownStackSnapshot;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Coordinates per-player throttling and background clustering for Unknown stack
 * details while keeping snapshot creation and response sending on the server
 * thread.
 */
public final class UnknownStackDetailDelivery {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * One gate shared by every player and keyed by UUID; a player's entry lives until logout or
    * clearRuntimeState.
    */
   private static final UnknownStackRequestGate REQUEST_GATE = new UnknownStackRequestGate();
   /**
    * Computations are looked up by report and finalized flag (see key().finalized() in complete)
    * and run on Util.backgroundExecutor().
    */
   private static final UnknownStackComputationCache COMPUTATIONS =
      new UnknownStackComputationCache(Util.backgroundExecutor());

   private UnknownStackDetailDelivery() {}

   public static void handle(ServerPlayer player, UnknownStackDetailsRequestPayload request) {
      UUID playerId = player.getUUID();
      // A rejected request is answered with plain send, not sendAndFinish, because finish matches
      // on request id and a resent id equal to the in-flight one would clear that earlier
      // request's in-flight flag.
      if (!REQUEST_GATE.tryBegin(playerId, request.requestId(), System.nanoTime())) {
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.BUSY));
         return;
      }
      // From here on every exit must either call sendAndFinish or reach complete; otherwise the
      // in-flight flag stays set and every later request from this player gets BUSY until logout
      // or clearRuntimeState.
      if (!PerfSubscriptionAccess.isPermitted(player)) {
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.DENIED));
         return;
      }
      if (!TicketPerfRuntime.hasUnknownStackReport(request.reportId())) {
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.STALE));
         return;
      }
      // The finalized flag is part of the lookup, so a request made after finalization does not
      // join a computation built from the unfinalized snapshot.
      boolean reportFinalized = TicketPerfRuntime.isUnknownStackReportFinalized(request.reportId());
      UnknownStackComputationCache.Computation current =
         COMPUTATIONS.current(request.reportId(), reportFinalized);
      // Joining an existing computation avoids taking another snapshot and clustering it again.
      if (current != null) {
         attach(player, request, current);
         return;
      }
      // The snapshot is copied on the server tick; the expensive clustering runs
      // on the background pool and every joined requester is completed later on
      // the server tick.
      UnknownStackSnapshot snapshot = TicketPerfRuntime.unknownStackSnapshot(request.reportId()).orElse(null);
      if (snapshot == null) {
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.STALE));
         return;
      }
      // With zero retained stacks there is nothing to cluster, so EMPTY with the snapshot's
      // revision and counters is sent at once without touching the cache.
      if (snapshot.retainedCount() == 0) {
         sendAndFinish(player, request, empty(request, snapshot));
         return;
      }
      startOrJoin(player, request, snapshot);
   }

   public static void onLogout(ServerPlayer player) {
      REQUEST_GATE.remove(player.getUUID());
   }

   public static void clearRuntimeState() {
      REQUEST_GATE.clear();
      COMPUTATIONS.clear();
   }

   private static void startOrJoin(
      ServerPlayer player,
      UnknownStackDetailsRequestPayload request,
      UnknownStackSnapshot snapshot
   ) {
      UnknownStackComputationCache.Computation computation;
      try {
         // Scheduling failures surface as a RuntimeException from acquire and are answered with
         // ERROR.
         computation = COMPUTATIONS.acquire(snapshot);
      } catch (RuntimeException exception) {
         LOGGER.error("Could not schedule Unknown stack clustering", exception);
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.ERROR));
         return;
      }
      // A null computation is answered like a gate rejection, with BUSY, so the client may retry
      // later.
      if (computation == null) {
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.BUSY));
         return;
      }
      attach(player, request, computation);
   }

   private static void attach(
      ServerPlayer player,
      UnknownStackDetailsRequestPayload request,
      UnknownStackComputationCache.Computation computation
   ) {
      // Without a server, completion cannot be posted back to the server thread, so the request
      // ends with ERROR right away.
      MinecraftServer server = player.getServer();
      if (server == null) {
         sendAndFinish(player, request, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.ERROR));
         return;
      }
      // Only the UUID is kept, so complete looks the player up again and quietly drops a player
      // who has left by then.
      CompletionContext context = new CompletionContext(server, player.getUUID(), request, computation);
      // Complete on the server tick to keep player validation and networking off the worker thread.
      computation.future().whenComplete((details, failure) -> server.execute(
         () -> complete(context, details, failure)));
   }

   private static void complete(
      CompletionContext context,
      UnknownStackPreparedDetails details,
      Throwable completionFailure
   ) {
      UnknownStackDetailsRequestPayload request = context.request;
      // Release and finish run before any early return, so every attached requester lets go of the
      // computation and its gate slot on all paths, including a departed player or a failure
      // reply.
      COMPUTATIONS.release(context.computation);
      finishWithoutPlayer(context.playerId, request.requestId());
      ServerPlayer player = context.server.getPlayerList().getPlayer(context.playerId);
      if (player == null) {
         return;
      }
      if (!TicketPerfRuntime.hasUnknownStackReport(request.reportId())) {
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.STALE));
         return;
      }
      // A report that was finalized (or unfinalized) while clustering ran no longer matches the
      // snapshot the result came from, so the reply is STALE.
      if (TicketPerfRuntime.isUnknownStackReportFinalized(request.reportId())
         != context.computation.key().finalized()) {
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.STALE));
         return;
      }
      if (!PerfSubscriptionAccess.isPermitted(player)) {
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.DENIED));
         return;
      }
      // A null result without an exception is also treated as ERROR; in that case the log line
      // carries a null throwable.
      if (completionFailure != null || details == null) {
         LOGGER.error("Could not prepare Unknown stack details", completionFailure);
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.ERROR));
         return;
      }
      try {
         // Each requester gets its own payload because the request id differs; the payload
         // constructor's validation can throw, hence the catch.
         send(player, details.payload(request.requestId()));
      } catch (RuntimeException exception) {
         LOGGER.error("Could not create Unknown stack details payload", exception);
         send(player, UnknownStackDetailsPayload.failed(
            request.requestId(), request.reportId(), UnknownStackDetailsPayload.Status.ERROR));
      }
   }

   /**
    * complete has only the UUID, not a ServerPlayer, so it frees the gate slot here instead of
    * through sendAndFinish.
    */
   private static void finishWithoutPlayer(UUID playerId, long requestId) {
      REQUEST_GATE.finish(playerId, requestId);
   }

   private static UnknownStackDetailsPayload empty(
      UnknownStackDetailsRequestPayload request,
      UnknownStackSnapshot snapshot
   ) {
      return new UnknownStackDetailsPayload(
         request.requestId(),
         request.reportId(),
         snapshot.revision(),
         UnknownStackDetailsPayload.Status.EMPTY,
         snapshot.totalObserved(),
         snapshot.retainedCount(),
         java.util.List.of()
      );
   }

   /**
    * Builds an OK payload straight from a clusterer result, bypassing the gate, the cache and the
    * server-thread hop.
    */
   static UnknownStackDetailsPayload response(
      UnknownStackDetailsRequestPayload request,
      UnknownStackClusterer.Result result
   ) {
      return UnknownStackPreparedDetails.from(result).payload(request.requestId());
   }

   private static void send(ServerPlayer player, UnknownStackDetailsPayload payload) {
      PacketDistributor.sendToPlayer(player, payload);
   }

   private static void sendAndFinish(
      ServerPlayer player,
      UnknownStackDetailsRequestPayload request,
      UnknownStackDetailsPayload payload
   ) {
      // finish frees the slot only if this request id is still the one the gate accepted; the
      // one-second spacing still applies afterwards.
      REQUEST_GATE.finish(player.getUUID(), request.requestId());
      send(player, payload);
   }

   /**
    * Everything complete needs, captured at attach time so the callback does not hold the
    * ServerPlayer itself.
    */
   private record CompletionContext(
      MinecraftServer server,
      UUID playerId,
      UnknownStackDetailsRequestPayload request,
      UnknownStackComputationCache.Computation computation
   ) {}
}
