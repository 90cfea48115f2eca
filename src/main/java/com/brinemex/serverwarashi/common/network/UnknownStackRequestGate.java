/*
 * Tracks for each player the last accepted request id, when it was accepted and whether it is
 * still in flight. tryBegin refuses while a request is in flight or less than one second after the
 * last acceptance; finish clears the in-flight flag only for the matching id. Every method is
 * synchronized on the gate.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-player cooldown and in-flight gate for Unknown stack requests. */
final class UnknownStackRequestGate {
  static final long REQUEST_INTERVAL_NANOS = 1_000_000_000L;
  private final Map<UUID, PlayerRequest> requests = new HashMap<>();

  synchronized boolean tryBegin(UUID playerId, long requestId, long now) {
    // A player's first call creates the entry, which stays until remove or clear.
    PlayerRequest request = requests.get(playerId);
    if (request == null) {
      request = new PlayerRequest();
      requests.put(playerId, request);
    }
    if (request.isBusy(now)) {
      return false;
    }
    request.accept(requestId, now);
    return true;
  }

  synchronized void finish(UUID playerId, long requestId) {
    PlayerRequest request = requests.get(playerId);
    // A finish for an id that has been superseded leaves the flag alone.
    if (request != null && request.requestId == requestId) {
      request.inFlight = false;
    }
  }

  synchronized void remove(UUID playerId) {
    requests.remove(playerId);
  }

  synchronized void clear() {
    requests.clear();
  }

  private static final class PlayerRequest {
    private long requestId;
    /**
     * Long.MIN_VALUE means never accepted, so the time check is skipped for the first request.
     */
    private long lastAcceptedNanos = Long.MIN_VALUE;
    private boolean inFlight;

    void accept(long nextRequestId, long now) {
      requestId = nextRequestId;
      lastAcceptedNanos = now;
      inFlight = true;
    }

    boolean isBusy(long now) {
      // Example: accepted at 5.0 s and finished at 5.2 s; a request at 5.7 s is refused (0.7 s < 1
      // s) and one at 6.0 s is accepted. Comparing a difference keeps System.nanoTime values
      // correct across wraparound.
      return inFlight
          || lastAcceptedNanos != Long.MIN_VALUE
              && now - lastAcceptedNanos < REQUEST_INTERVAL_NANOS;
    }
  }
}
