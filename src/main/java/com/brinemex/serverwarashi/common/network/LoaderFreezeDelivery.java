/*
 * Carries out a player's loader freeze request on the server. It checks permission, looks up the
 * loader in the report named by the request, applies the freeze through LoaderFreezeService,
 * records the new control state with TicketPerfRuntime, and then reports the outcome. Any step
 * that fails answers only the requester, with a failure status and both flags false. A success
 * goes to the requester as APPLIED or UNCHANGED and to other eligible map viewers as SYNC;
 * publishQueued sends queued control updates to viewers in the same way.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderFreezeService;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

final class LoaderFreezeDelivery {
	private LoaderFreezeDelivery() {
	}

	static void handle(ServerPlayer player, LoaderFreezeActionPayload action) {
		MinecraftServer server = player.getServer();
		// Permission level 2 is required; a player with no server also gets DENIED.
		if (server == null || !player.hasPermissions(2)) {
			sendFailure(player, action, LoaderControlStatePayload.Status.DENIED);
			return;
		}

		BlockLoaderRef ref = ref(action);
		// Any status other than FOUND, such as STALE, is mapped through status() and returned to
		// the requester alone.
		TicketPerfRuntime.LoaderTargetLookup lookup = TicketPerfRuntime.findLoaderTarget(action.reportId(), ref);
		if (lookup.status() != TicketPerfRuntime.LoaderLookupStatus.FOUND) {
			sendFailure(player, action, status(lookup.status()));
			return;
		}

		// The lookup can succeed while the server has no level for the dimension, which is
		// reported as MISSING.
		ServerLevel level = server.getLevel(ref.dimension());
		if (level == null) {
			sendFailure(player, action, LoaderControlStatePayload.Status.MISSING);
			return;
		}

		LoaderFreezeService.ApplyRequest request = new LoaderFreezeService.ApplyRequest(
				ref, lookup.targets(), action.frozen()
		);
		LoaderFreezeService.ApplyResult applied = LoaderFreezeService.apply(level, request);
		if (applied.status() == LoaderFreezeService.ApplyStatus.MISSING) {
			sendFailure(player, action, LoaderControlStatePayload.Status.MISSING);
			return;
		}
		if (applied.status() == LoaderFreezeService.ApplyStatus.INVALID) {
			sendFailure(player, action, LoaderControlStatePayload.Status.UNSUPPORTED);
			return;
		}

		// Any apply status other than MISSING, INVALID or APPLIED is reported as UNCHANGED.
		LoaderControlStatePayload.Status result = applied.status() == LoaderFreezeService.ApplyStatus.APPLIED
				? LoaderControlStatePayload.Status.APPLIED
				: LoaderControlStatePayload.Status.UNCHANGED;
		// The recorded state takes frozen from the request but working from the apply result.
		TicketPerfRuntime.LoaderControlState controlState = new TicketPerfRuntime.LoaderControlState(
				ref, action.frozen(), applied.working()
		);
		Optional<TicketPerfRuntime.LoaderControlUpdate> update =
				TicketPerfRuntime.updateLoaderControl(action.reportId(), controlState);
		// If updateLoaderControl returns nothing for this report, the requester gets STALE and
		// nobody else is told.
		if (update.isEmpty()) {
			sendFailure(player, action, LoaderControlStatePayload.Status.STALE);
			return;
		}
		// The published payload is built from the update returned by the runtime, not from the
		// request.
		publish(server, state(update.get(), result), player);
	}

	/**
	 * Sends each drained update as SYNC to map viewers only, since there is no requester.
	 */
	static void publishQueued(MinecraftServer server) {
		for (TicketPerfRuntime.LoaderControlUpdate update : TicketPerfRuntime.drainLoaderControlUpdates()) {
			publish(server, state(update, LoaderControlStatePayload.Status.SYNC), null);
		}
	}

	private static BlockLoaderRef ref(LoaderFreezeActionPayload action) {
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, action.dimension());
		return new BlockLoaderRef(dimension, action.controllerId(), action.ownerPos());
	}

	private static LoaderControlStatePayload state(
			TicketPerfRuntime.LoaderControlUpdate update,
			LoaderControlStatePayload.Status status
	) {
		BlockLoaderRef ref = update.ref();
		return new LoaderControlStatePayload(
				update.reportId(),
				ref.dimension().location(),
				ref.controllerId(),
				ref.ownerPos(),
				update.manuallyFrozen(),
				update.working(),
				status
		);
	}

	/**
	 * handle calls this only after a lookup that did not find the loader; the FOUND case throws so
	 * the switch still covers every constant.
	 */
	private static LoaderControlStatePayload.Status status(TicketPerfRuntime.LoaderLookupStatus status) {
		return switch (status) {
			case STALE -> LoaderControlStatePayload.Status.STALE;
			case MISSING -> LoaderControlStatePayload.Status.MISSING;
			case UNSUPPORTED -> LoaderControlStatePayload.Status.UNSUPPORTED;
			case FOUND -> throw new IllegalArgumentException("Found lookup is not a failure");
		};
	}

	private static void sendFailure(
			ServerPlayer player,
			LoaderFreezeActionPayload action,
			LoaderControlStatePayload.Status status
	) {
		// Echoes the request's identifiers unchanged, with both flags false because no state was
		// resolved.
		WarashiNetwork.sendLoaderControlState(player, new LoaderControlStatePayload(
				action.reportId(), action.dimension(), action.controllerId(), action.ownerPos(),
				false, false, status
		));
	}

	private static void publish(
			MinecraftServer server,
			LoaderControlStatePayload state,
			ServerPlayer requester
	) {
		// Records who has been sent the state, so a requester who is also a map viewer gets only
		// the requester copy.
		Set<UUID> sent = new HashSet<>();
		if (requester != null) {
			WarashiNetwork.sendLoaderControlState(requester, state);
			sent.add(requester.getUUID());
		}
		for (UUID viewerId : PerfReportDelivery.mapViewers()) {
			ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
			// Skips viewers who are offline, lack permission level 2, were already sent the state,
			// or cannot receive perf reports; a viewer refused only by canSendPerfReport is still
			// added to sent.
			if (viewer == null || !viewer.hasPermissions(2) || !sent.add(viewerId)
					|| !WarashiNetwork.canSendPerfReport(viewer)) {
				continue;
			}
			WarashiNetwork.sendLoaderControlState(viewer, synchronizedState(state));
		}
	}

	/**
	 * Viewers always see SYNC, while only the requester sees APPLIED or UNCHANGED.
	 */
	private static LoaderControlStatePayload synchronizedState(LoaderControlStatePayload state) {
		if (state.status() == LoaderControlStatePayload.Status.SYNC) {
			return state;
		}
		return new LoaderControlStatePayload(
				state.reportId(), state.dimension(), state.controllerId(), state.ownerPos(),
				state.manuallyFrozen(), state.working(), LoaderControlStatePayload.Status.SYNC
		);
	}
}
