/*
 * Carries one perf-control action, TOGGLE or CLEAR, sent as the varint ordinal of Action.
 */
package com.brinemex.serverwarashi.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record PerfControlPayload(Action action) implements CustomPacketPayload {
	public static final Type<PerfControlPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_control")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, PerfControlPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> write(buffer, payload),
			PerfControlPayload::read
	);

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void write(RegistryFriendlyByteBuf buffer, PerfControlPayload payload) {
		// The ordinal is the wire value, so the order of the Action constants is part of the
		// format.
		buffer.writeVarInt(payload.action.ordinal());
	}

	private static PerfControlPayload read(RegistryFriendlyByteBuf buffer) {
		int actionIndex = buffer.readVarInt();
		// An index such as 2 or -1 throws a descriptive error here instead of an array index error
		// from values().
		if (actionIndex < 0 || actionIndex >= Action.values().length) {
			throw new IllegalArgumentException("Unknown perf control action: " + actionIndex);
		}
		return new PerfControlPayload(Action.values()[actionIndex]);
	}

	public enum Action {
		TOGGLE,
		CLEAR
	}
}
