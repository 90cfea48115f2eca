/*
 * Holds one replaceable callback for each kind of incoming perf or weak-chunk payload and forwards
 * each received payload to it. Each slot starts as a no-op, so a payload handled before its setter
 * has run is dropped. Every setter rejects null, which lets the handle methods call their slot
 * without checks. The slots are static, so each setter call replaces the previous handler for the
 * whole process.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.function.Consumer;

public final class ClientPayloadHandlers {
	/**
	 * Default no-op, replaced through setPerfReportHandler.
	 */
	private static Consumer<PerfReportPayload> perfReportHandler = payload -> {
	};
	private static Consumer<WeakChunkPayload> weakChunkHandler = payload -> {
	};
	private static Consumer<WeakChunkCorrectionPayload> weakChunkCorrectionHandler = payload -> {
	};
	private static Consumer<LoaderControlStatePayload> loaderControlHandler = payload -> {
	};
	private static Consumer<PerfSpatialSnapshotPayload> spatialSnapshotHandler = payload -> {
	};
	private static Consumer<PerfWorldHotspotPayload> worldHotspotHandler = payload -> {
	};

	/**
	 * Static-only holder, never instantiated.
	 */
	private ClientPayloadHandlers() {
	}

	public static void setPerfReportHandler(Consumer<PerfReportPayload> handler) {
		perfReportHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	/**
	 * Calls whichever handler was set last and passes the payload unchanged, including null.
	 */
	public static void handlePerfReport(PerfReportPayload payload) {
		perfReportHandler.accept(payload);
	}

	public static void setWeakChunkHandler(Consumer<WeakChunkPayload> handler) {
		weakChunkHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	public static void handleWeakChunks(WeakChunkPayload payload) {
		weakChunkHandler.accept(payload);
	}

	public static void setWeakChunkCorrectionHandler(Consumer<WeakChunkCorrectionPayload> handler) {
		weakChunkCorrectionHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	public static void handleWeakChunkCorrection(WeakChunkCorrectionPayload payload) {
		weakChunkCorrectionHandler.accept(payload);
	}

	public static void setLoaderControlHandler(Consumer<LoaderControlStatePayload> handler) {
		loaderControlHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	public static void handleLoaderControl(LoaderControlStatePayload payload) {
		loaderControlHandler.accept(payload);
	}

	public static void setSpatialSnapshotHandler(Consumer<PerfSpatialSnapshotPayload> handler) {
		spatialSnapshotHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	public static void handleSpatialSnapshot(PerfSpatialSnapshotPayload payload) {
		spatialSnapshotHandler.accept(payload);
	}

	public static void setWorldHotspotHandler(Consumer<PerfWorldHotspotPayload> handler) {
		worldHotspotHandler = java.util.Objects.requireNonNull(handler, "handler");
	}

	public static void handleWorldHotspots(PerfWorldHotspotPayload payload) {
		worldHotspotHandler.accept(payload);
	}
}
