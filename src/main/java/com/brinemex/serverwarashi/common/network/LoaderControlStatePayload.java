/*
 * Reports the freeze state of one loader controller within a perf report. The fields are written
 * as a varlong report ID, dimension and controller resource locations, a block position, two flags
 * and the status ordinal as a varint. Decoding rebuilds the payload through the constructor, so
 * decoded data gets the same checks as data built locally.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record LoaderControlStatePayload(long reportId, ResourceLocation dimension, ResourceLocation controllerId,
                                        BlockPos ownerPos, boolean manuallyFrozen, boolean working,
                                        Status status) implements CustomPacketPayload {
	public static final Type<LoaderControlStatePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("serverwarashi", "loader_control_state")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, LoaderControlStatePayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> write(buffer, payload),
			LoaderControlStatePayload::read
	);

	/**
	 * Rejects a report ID of zero or below and any null field, and stores an immutable copy of
	 * ownerPos so a mutable position passed in cannot change the payload later.
	 */
	public LoaderControlStatePayload {
		if (reportId <= 0) {
			throw new IllegalArgumentException("Report ID must be positive");
		}
		dimension = Objects.requireNonNull(dimension, "dimension");
		controllerId = Objects.requireNonNull(controllerId, "controllerId");
		ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
		status = Objects.requireNonNull(status, "status");
	}

	/**
	 * True only for statuses whose flags hold real state; STALE, MISSING, UNSUPPORTED and DENIED
	 * are failure replies that LoaderFreezeDelivery sends with both flags false.
	 */
	public boolean hasAuthoritativeState() {
		return status == Status.SYNC || status == Status.APPLIED || status == Status.UNCHANGED;
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void write(RegistryFriendlyByteBuf buffer, LoaderControlStatePayload payload) {
		buffer.writeVarLong(payload.reportId);
		buffer.writeResourceLocation(payload.dimension);
		buffer.writeResourceLocation(payload.controllerId);
		buffer.writeBlockPos(payload.ownerPos);
		buffer.writeBoolean(payload.manuallyFrozen);
		buffer.writeBoolean(payload.working);
		// The status travels as its ordinal, so reordering or inserting Status constants changes
		// the wire format for both sides.
		buffer.writeVarInt(payload.status.ordinal());
	}

	private static LoaderControlStatePayload read(RegistryFriendlyByteBuf buffer) {
		long reportId = buffer.readVarLong();
		ResourceLocation dimension = buffer.readResourceLocation();
		ResourceLocation controllerId = buffer.readResourceLocation();
		BlockPos ownerPos = buffer.readBlockPos();
		boolean manuallyFrozen = buffer.readBoolean();
		boolean working = buffer.readBoolean();
		int statusIndex = buffer.readVarInt();
		// With seven constants, only ordinals 0 to 6 are accepted; a value such as 7 or -1 throws
		// before values() is indexed.
		if (statusIndex < 0 || statusIndex >= Status.values().length) {
			throw new IllegalArgumentException("Unknown loader control status: " + statusIndex);
		}
		// Going through the constructor means a decoded report ID of zero or below also throws.
		return new LoaderControlStatePayload(
				reportId, dimension, controllerId, ownerPos, manuallyFrozen, working, Status.values()[statusIndex]
		);
	}

	public enum Status {
		SYNC,
		APPLIED,
		UNCHANGED,
		STALE,
		MISSING,
		UNSUPPORTED,
		DENIED
	}
}
