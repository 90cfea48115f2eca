/*
 * The server's reply to a details request, with its network codec and the validation run on every
 * construction, including decoding. The compact constructor copies the clusters, unless they
 * arrive as a PreparedClusterList from prepareClusters; in that case its stored byte count is
 * reused and no string is walked again. It then checks the metadata, the cluster count, that
 * non-OK replies carry no clusters, and the 64 KiB UTF-8 text limit. read rebuilds the record
 * through that same constructor, so a malformed packet throws IllegalArgumentException while
 * decoding. The limits are at most 3 clusters, 96 frames per cluster, 512 chars per string and a
 * retainedCount of 256.
 */
package com.brinemex.serverwarashi.common.network;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Server response containing the Unknown stack clustering result of one report.
 */
public record UnknownStackDetailsPayload(
   long requestId,
   long reportId,
   long reservoirRevision,
   Status status,
   long totalObserved,
   int retainedCount,
   List<Cluster> average
) implements CustomPacketPayload {
   /**
    * Counted in UTF-8 bytes over all anchors and frames of one reply; UnknownStackPreparedDetails
    * gives each of the up to three clusters a third of it.
    */
   static final int MAX_TOTAL_TEXT_BYTES = 64 * 1024;
   static final int MAX_STACK_FRAMES = 96;
   public static final CustomPacketPayload.Type<UnknownStackDetailsPayload> TYPE = new CustomPacketPayload.Type<>(
      ResourceLocation.fromNamespaceAndPath("serverwarashi", "unknown_stack_details")
   );
   /**
    * write and read must keep the same field order, since fields are positional on the wire.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, UnknownStackDetailsPayload> STREAM_CODEC =
      StreamCodec.of(UnknownStackDetailsPayload::write, UnknownStackDetailsPayload::read);

   public UnknownStackDetailsPayload {
      Objects.requireNonNull(status, "status");
      PreparedClusterList preparedAverage = prepared(average);
      boolean prevalidated = preparedAverage != null;
      // A prevalidated list is unwrapped to its inner list; any other list is copied with
      // List.copyOf, which also rejects null elements.
      average = prevalidated ? preparedAverage.values : List.copyOf(average);
      Metadata metadata = new Metadata(
         requestId, reportId, reservoirRevision, status, totalObserved, retainedCount);
      // Because validation lives in the constructor, server-built and client-decoded payloads are
      // held to the same limits.
      validate(metadata, average, prevalidated, prevalidated ? preparedAverage.textBytes : 0);
   }

   public static UnknownStackDetailsPayload failed(long requestId, long reportId, Status status) {
      // OK is refused here because an OK reply is built from prepared details; every other status,
      // including EMPTY, gets zero revision and counters and no clusters, which validate accepts
      // since 0 >= 0.
      if (status == Status.OK) {
         throw new IllegalArgumentException("OK is not a failure status");
      }
      return new UnknownStackDetailsPayload(
         requestId, reportId, 0L, status, 0L, 0, List.of()
      );
   }

   @NotNull
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   private static void write(RegistryFriendlyByteBuf buffer, UnknownStackDetailsPayload payload) {
      buffer.writeVarLong(payload.requestId);
      buffer.writeVarLong(payload.reportId);
      buffer.writeVarLong(payload.reservoirRevision);
      // Status travels as its ordinal, so reordering or inserting Status constants changes the
      // meaning on the wire.
      buffer.writeVarInt(payload.status.ordinal());
      buffer.writeVarLong(payload.totalObserved);
      buffer.writeVarInt(payload.retainedCount);
      writeClusters(buffer, payload.average);
   }

   private static UnknownStackDetailsPayload read(RegistryFriendlyByteBuf buffer) {
      long requestId = buffer.readVarLong();
      long reportId = buffer.readVarLong();
      long revision = buffer.readVarLong();
      Status status = readStatus(buffer);
      long totalObserved = buffer.readVarLong();
      int retainedCount = buffer.readVarInt();
      List<Cluster> average = readClusters(buffer);
      return new UnknownStackDetailsPayload(
         requestId, reportId, revision, status, totalObserved, retainedCount, average
      );
   }

   private static void writeClusters(RegistryFriendlyByteBuf buffer, List<Cluster> clusters) {
      buffer.writeVarInt(clusters.size());
      for (Cluster cluster : clusters) {
         // The 512 limit matches readUtf and the 512-character cap that addTextBytes already
         // enforced at construction.
         buffer.writeUtf(cluster.anchor, 512);
         buffer.writeVarInt(cluster.sampleCount);
         buffer.writeVarInt(cluster.representativeCount);
         buffer.writeDouble(cluster.estimatedAverageMillis);
         buffer.writeVarInt(cluster.frames.size());
         for (String frame : cluster.frames) {
            buffer.writeUtf(frame, 512);
         }
      }
   }

   private static List<Cluster> readClusters(RegistryFriendlyByteBuf buffer) {
      // The count is checked before any allocation, with 3 for clusters and MAX_STACK_FRAMES for
      // frames, so a forged size cannot make ArrayList reserve a huge capacity.
      int size = readSize(buffer, 3, "cluster list");
      List<Cluster> clusters = new ArrayList<>(size);
      for (int index = 0; index < size; index++) {
         String anchor = buffer.readUtf(512);
         int samples = buffer.readVarInt();
         int representative = buffer.readVarInt();
         double averageMillis = buffer.readDouble();
         int frameCount = readSize(buffer, MAX_STACK_FRAMES, "stack frame list");
         List<String> frames = new ArrayList<>(frameCount);
         for (int frame = 0; frame < frameCount; frame++) {
            frames.add(buffer.readUtf(512));
         }
         clusters.add(new Cluster(anchor, samples, representative, averageMillis, frames));
      }
      return List.copyOf(clusters);
   }

   private static Status readStatus(RegistryFriendlyByteBuf buffer) {
      int ordinal = buffer.readVarInt();
      // An ordinal outside the enum, such as 6 or -1, is rejected instead of throwing
      // ArrayIndexOutOfBoundsException.
      if (ordinal < 0 || ordinal >= Status.values().length) {
         throw new IllegalArgumentException("Unknown stack response status: " + ordinal);
      }
      return Status.values()[ordinal];
   }

   private static int readSize(RegistryFriendlyByteBuf buffer, int limit, String name) {
      int size = buffer.readVarInt();
      if (size < 0 || size > limit) {
         throw new IllegalArgumentException("Invalid " + name + " size: " + size);
      }
      return size;
   }

   static List<Cluster> prepareClusters(List<Cluster> clusters) {
      // Validates once and wraps the result, so each requester's payload built from the same
      // prepared details reuses textBytes instead of rescanning every frame.
      List<Cluster> values = List.copyOf(clusters);
      if (values.size() > 3) {
         throw new IllegalArgumentException("Too many Unknown stack clusters");
      }
      return new PreparedClusterList(values, validateClusters(values));
   }

   private static PreparedClusterList prepared(List<Cluster> clusters) {
      // Only this private class counts as prevalidated; any other list, whatever its type, is
      // copied and scanned.
      return clusters instanceof PreparedClusterList prepared ? prepared : null;
   }

   private static void validate(
      Metadata metadata,
      List<Cluster> average,
      boolean prevalidated,
      int preparedTextBytes
   ) {
      // Ids must be positive, as in the request; totalObserved may not be below retainedCount, and
      // retainedCount may not exceed 256.
      if (metadata.requestId <= 0L
         || metadata.reportId <= 0L
         || metadata.revision < 0L
         || metadata.totalObserved < 0L
         || metadata.retainedCount < 0
         || metadata.retainedCount > 256
         || metadata.totalObserved < metadata.retainedCount) {
         throw new IllegalArgumentException("Invalid Unknown stack response metadata");
      }
      if (average.size() > 3) {
         throw new IllegalArgumentException("Too many Unknown stack clusters");
      }
      // Any status other than OK, including EMPTY, must come with an empty cluster list.
      if (metadata.status != Status.OK && !average.isEmpty()) {
         throw new IllegalArgumentException("Failure response cannot contain clusters");
      }
      // A prevalidated count is still compared with the limit, so a prepared list can never bypass
      // the 64 KiB check.
      int textBytes = prevalidated ? preparedTextBytes : validateClusters(average);
      if (textBytes > MAX_TOTAL_TEXT_BYTES) {
         throw new IllegalArgumentException("Unknown stack response text exceeds 64 KiB");
      }
   }

   private static int validateClusters(List<Cluster> clusters) {
      int bytes = 0;
      for (Cluster cluster : clusters) {
         bytes = addTextBytes(bytes, cluster.anchor);
         if (cluster.frames.size() > MAX_STACK_FRAMES) {
            throw new IllegalArgumentException("Unknown representative stack is too deep");
         }
         for (String frame : cluster.frames) {
            bytes = addTextBytes(bytes, frame);
         }
      }
      return bytes;
   }

   private static int addTextBytes(int current, String value) {
      Objects.requireNonNull(value, "stack text");
      // The 512 cap is in chars; up to three UTF-8 bytes each means at most 1,536 bytes per
      // string.
      if (value.length() > 512) {
         throw new IllegalArgumentException("Unknown stack text is too long");
      }
      // Summed in long so the comparison cannot overflow int; for example, 65,000 plus a 600-byte
      // frame gives 65,600 > 65,536 and throws.
      long total = current + (long) utf8Length(value);
      if (total > MAX_TOTAL_TEXT_BYTES) {
         throw new IllegalArgumentException("Unknown stack response text exceeds 64 KiB");
      }
      return (int) total;
   }

   /**
    * UTF-8 encoded size, not UTF-16's {@code String.length()}.
    * The response limit must bound the actual wire bytes.
    */
   static int utf8Length(String value) {
      // Chars up to U+007F count 1 byte and up to U+07FF count 2; a valid surrogate pair counts 4
      // and is consumed together; anything else, including a lone surrogate, counts 3. For
      // example, "aé€😀" has length() 5 but is 1+2+3+4 = 10 bytes.
      int bytes = 0;
      for (int index = 0; index < value.length(); index++) {
         char character = value.charAt(index);
         if (character <= 0x7f) {
            bytes++;
         } else if (character <= 0x07ff) {
            bytes += 2;
         } else if (Character.isHighSurrogate(character)
            && index + 1 < value.length()
            && Character.isLowSurrogate(value.charAt(index + 1))) {
            bytes += 4;
            index++;
         } else {
            bytes += 3;
         }
      }
      return bytes;
   }

   /**
    * Only the position of each constant is sent, so the client and server must list them in the
    * same order.
    */
   public enum Status {
      OK,
      STALE,
      EMPTY,
      DENIED,
      BUSY,
      ERROR
   }

   public record Cluster(
      String anchor,
      int sampleCount,
      int representativeCount,
      double estimatedAverageMillis,
      List<String> frames
   ) {
      /**
       * Frames are copied into an immutable list; frame depth and string lengths are checked by
       * the payload's validateClusters, not here.
       */
      public Cluster {
         Objects.requireNonNull(anchor, "anchor");
         frames = List.copyOf(frames);
         // Needs at least one sample, representativeCount between 1 and sampleCount, and a finite,
         // non-negative average.
         if (sampleCount <= 0
            || representativeCount <= 0
            || representativeCount > sampleCount
            || !Double.isFinite(estimatedAverageMillis)
            || estimatedAverageMillis < 0.0D) {
            throw new IllegalArgumentException("Invalid Unknown stack cluster");
         }
      }
   }

   /**
    * Groups the header fields so validate takes them as one argument.
    */
   private record Metadata(
      long requestId,
      long reportId,
      long revision,
      Status status,
      long totalObserved,
      int retainedCount
   ) {}

   /**
    * Carries an already validated immutable cluster list together with its text byte
    * count, so trusted construction skips revalidation; any other input is copied and
    * validated.
    */
   private static final class PreparedClusterList extends AbstractList<Cluster>
      implements RandomAccess {
      /**
       * The immutable list that prepareClusters made with List.copyOf.
       */
      private final List<Cluster> values;
      /**
       * UTF-8 byte total that validateClusters computed for values.
       */
      private final int textBytes;

      private PreparedClusterList(List<Cluster> values, int textBytes) {
         this.values = values;
         this.textBytes = textBytes;
      }

      @Override
      public Cluster get(int index) {
         return values.get(index);
      }

      @Override
      public int size() {
         return values.size();
      }
   }
}
