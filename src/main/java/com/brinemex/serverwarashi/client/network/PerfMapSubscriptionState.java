/*
 * Tracks the map-open, live-analysis and world-overlay flags, and sends a subscription Request
 * whenever the derived request changes. Each setter stores its flag and then calls sync. sync
 * skips duplicates and remembers a request only after the sender reports success, so a failed send
 * is retried on the next change. clear resets the state without sending anything.
 */
package com.brinemex.serverwarashi.client.network;

import java.util.Objects;

final class PerfMapSubscriptionState {
    private final Sender sender;
    private boolean mapOpen;
    private boolean analysisLive;
    private boolean worldOverlayEnabled = true;
    private Request sent = new Request(false, false);

    PerfMapSubscriptionState(Sender sender) {
        this.sender = Objects.requireNonNull(sender, "sender");
    }

    boolean setMapOpen(boolean open) {
        mapOpen = open;
        return sync();
    }

    boolean setAnalysisLive(boolean live) {
        analysisLive = live;
        return sync();
    }

    boolean setWorldOverlayEnabled(boolean enabled) {
        worldOverlayEnabled = enabled;
        return sync();
    }

    void clear() {
        mapOpen = false;
        analysisLive = false;
        worldOverlayEnabled = true;
        sent = new Request(false, false);
    }

    private boolean sync() {
        // Hotspots are wanted while the map is open, or while analysis is live and the overlay is
        // enabled.
        Request requested = new Request(mapOpen, mapOpen || analysisLive && worldOverlayEnabled);
        if (sent.equals(requested) || !sender.send(requested)) {
            return false;
        }
        sent = requested;
        return true;
    }

    record Request(boolean mapOpen, boolean worldHotspots) {
    }

    @FunctionalInterface
    interface Sender {
        boolean send(Request request);
    }
}
