/*
 * Carries a player's request to freeze or unfreeze one loader controller, found by report ID,
 * dimension, controller ID and owner position. It encodes the same identifying fields as
 * LoaderControlStatePayload, followed by a single frozen flag.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record LoaderFreezeActionPayload(long reportId, ResourceLocation dimension, ResourceLocation controllerId,
                                        BlockPos ownerPos, boolean frozen) implements CustomPacketPayload {
	public static final Type<LoaderFreezeActionPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("serverwarashi", "loader_freeze_action")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, LoaderFreezeActionPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> write(buffer, payload),
			LoaderFreezeActionPayload::read
	);

	/**
	 * Requires a positive report ID and non-null IDs; only ownerPos is reassigned, to an immutable
	 * copy.
	 */
	public LoaderFreezeActionPayload {
		if (reportId <= 0) {
			throw new IllegalArgumentException("Report ID must be positive");
		}
		Objects.requireNonNull(dimension, "dimension");
		Objects.requireNonNull(controllerId, "controllerId");
		ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void write(RegistryFriendlyByteBuf buffer, LoaderFreezeActionPayload payload) {
		buffer.writeVarLong(payload.reportId);
		buffer.writeResourceLocation(payload.dimension);
		buffer.writeResourceLocation(payload.controllerId);
		buffer.writeBlockPos(payload.ownerPos);
		buffer.writeBoolean(payload.frozen);
	}

	/**
	 * Java evaluates arguments left to right, so these reads take fields from the buffer in the
	 * order write put them there.
	 */
	private static LoaderFreezeActionPayload read(RegistryFriendlyByteBuf buffer) {
		return new LoaderFreezeActionPayload(
				buffer.readVarLong(),
				buffer.readResourceLocation(),
				buffer.readResourceLocation(),
				buffer.readBlockPos(),
				buffer.readBoolean()
		);
	}
}
