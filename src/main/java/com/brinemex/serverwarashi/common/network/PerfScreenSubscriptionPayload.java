/*
 * Carries whether the player's performance diagnostics screen is open, as a single boolean. The
 * stream codec writes and reads that boolean, and the payload is identified by TYPE.
 */
package com.brinemex.serverwarashi.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** Toggle: client is opening or closing the performance diagnostics screen. */
public record PerfScreenSubscriptionPayload(boolean open)
    implements CustomPacketPayload {

  public static final Type<PerfScreenSubscriptionPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_screen_subscription"));

  /**
   * The wire format is exactly one boolean, so write and read must change together.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, PerfScreenSubscriptionPayload>
      STREAM_CODEC =
          StreamCodec.of(PerfScreenSubscriptionPayload::write, PerfScreenSubscriptionPayload::read);

  @Override
  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  private static void write(
      RegistryFriendlyByteBuf buffer, PerfScreenSubscriptionPayload payload) {
    buffer.writeBoolean(payload.open);
  }

  /**
   * Reads only that one boolean, consuming exactly what write produced.
   */
  private static PerfScreenSubscriptionPayload read(RegistryFriendlyByteBuf buffer) {
    return new PerfScreenSubscriptionPayload(buffer.readBoolean());
  }
}
