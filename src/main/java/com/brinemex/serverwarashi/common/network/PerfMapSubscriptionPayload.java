package com.brinemex.serverwarashi.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * The whole payload is two booleans, one byte each: the map is open, and the client wants world
 * hotspots. On read, any nonzero byte becomes true, so there is nothing to validate.
 */
public record PerfMapSubscriptionPayload(boolean subscribed, boolean worldHotspots) implements CustomPacketPayload {
	public static final Type<PerfMapSubscriptionPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_map_subscription")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, PerfMapSubscriptionPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> write(buffer, payload),
			PerfMapSubscriptionPayload::read
	);

	/**
	 * An open map wants world hotspots too.
	 */
	public PerfMapSubscriptionPayload(boolean subscribed) {
		this(subscribed, subscribed);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void write(RegistryFriendlyByteBuf buffer, PerfMapSubscriptionPayload payload) {
		buffer.writeBoolean(payload.subscribed);
		buffer.writeBoolean(payload.worldHotspots);
	}

	private static PerfMapSubscriptionPayload read(RegistryFriendlyByteBuf buffer) {
		return new PerfMapSubscriptionPayload(buffer.readBoolean(), buffer.readBoolean());
	}
}
