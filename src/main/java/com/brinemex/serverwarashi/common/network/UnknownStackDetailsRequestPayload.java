/*
 * Client request for the details of one report, carrying a client-chosen request id that the
 * server echoes in its reply. The gate also matches this id when it frees a player's in-flight
 * slot. Both ids must be positive; the constructor enforces this, so decoding a zero or negative
 * id throws.
 */
package com.brinemex.serverwarashi.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Client request for the Unknown stack clustering details of one report.
 */
public record UnknownStackDetailsRequestPayload(long requestId, long reportId)
   implements CustomPacketPayload {
   public static final CustomPacketPayload.Type<UnknownStackDetailsRequestPayload> TYPE =
      new CustomPacketPayload.Type<>(
         ResourceLocation.fromNamespaceAndPath("serverwarashi", "unknown_stack_request")
      );
   public static final StreamCodec<RegistryFriendlyByteBuf, UnknownStackDetailsRequestPayload>
      STREAM_CODEC = StreamCodec.of(UnknownStackDetailsRequestPayload::write, UnknownStackDetailsRequestPayload::read);

   public UnknownStackDetailsRequestPayload {
      // This is the same positivity rule the response constructor applies, so an accepted request
      // can always be answered with these ids.
      if (requestId <= 0L || reportId <= 0L) {
         throw new IllegalArgumentException("Unknown stack request IDs must be positive");
      }
   }

   @NotNull
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   private static void write(RegistryFriendlyByteBuf buffer, UnknownStackDetailsRequestPayload payload) {
      buffer.writeVarLong(payload.requestId);
      buffer.writeVarLong(payload.reportId);
   }

   private static UnknownStackDetailsRequestPayload read(RegistryFriendlyByteBuf buffer) {
      // Java evaluates arguments left to right, so requestId is read before reportId, matching
      // write.
      return new UnknownStackDetailsRequestPayload(buffer.readVarLong(), buffer.readVarLong());
   }
}
