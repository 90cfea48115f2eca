/*
 * Round-trips one populated PerfReportData through PerfReportCodec.STREAM_CODEC and requires the
 * decoded report to equal the original, with no bytes left in the buffer. The fixture mixes entry
 * kinds with edge values: negative coordinates, -1 entity ids, empty strings, null positions and
 * empty lists. Signed, empty and absent values all pass through the codec this way.
 */
package com.brinemex.serverwarashi.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class PerfReportCodecTest {
    @Test
    void reportWithEveryEntryKindRoundTripsUnchanged() {
        // One metric is shared by every entry, so the equality check compares it in each place it
        // appears.
        PerfReportData.Metric metric = new PerfReportData.Metric(1.25, 3.5, 42L);
        // Negative z values check that signed coordinates survive encoding.
        PerfReportData.ObjectCount zombies = new PerfReportData.ObjectCount(
                "Zombie", "minecraft:zombie", TickDetailKind.ENTITY, 3, 10, 64, -20);
        PerfReportData.ObjectCount items = new PerfReportData.ObjectCount(
                "ItemEntity", "minecraft:diamond", TickDetailKind.ITEM, 2, 12, 64, -19);
        PerfReportData.ObjectCount furnace = new PerfReportData.ObjectCount(
                "FurnaceBlockEntity", "minecraft:furnace", TickDetailKind.BLOCK, 1, 11, 65, -21);
        // Overworld chunk (0, -2) with two entity counts and one block entity count.
        PerfReportData.ChunkEntry chunk = new PerfReportData.ChunkEntry(
                "minecraft:overworld", 0, -2, 3, 1, List.of(zombies, items), List.of(furnace), metric);
        // One tickable per tick type ENTITY, BLOCK_ENTITY, CHUNK, TASK and HANDLER. Unpositioned
        // ones use empty strings, -1 entity ids and zero coordinates, and only TASK carries a
        // non-empty last string.
        List<PerfReportData.TickableEntry> tickables = List.of(
                new PerfReportData.TickableEntry(TickType.ENTITY, "minecraft:overworld", "Zombie", "minecraft:zombie",
                        TickDetailKind.ENTITY, 7, true, 10, 64, -20, false, "", metric),
                new PerfReportData.TickableEntry(TickType.BLOCK_ENTITY, "minecraft:the_nether", "FurnaceBlockEntity",
                        "minecraft:furnace", TickDetailKind.BLOCK, -1, true, 11, 65, -21, false, "", metric),
                new PerfReportData.TickableEntry(TickType.CHUNK, "minecraft:overworld", "LevelChunk", "",
                        TickDetailKind.NONE, -1, true, 0, 0, -2, true, "", metric),
                new PerfReportData.TickableEntry(TickType.TASK, "", "Unknown", "", TickDetailKind.NONE, -1, false,
                        0, 0, 0, false, "Server", metric),
                new PerfReportData.TickableEntry(TickType.HANDLER, "", "Handler", "", TickDetailKind.NONE, -1, false,
                        0, 0, 0, false, "", metric));
        // The same position serves the owner and its first source; the second source has none,
        // which sends a null position through the codec.
        PerfReportData.Position home = new PerfReportData.Position("minecraft:overworld", 1, 70, 2);
        PerfReportData.OwnerEntry owner = new PerfReportData.OwnerEntry(PerfReportData.AttributionKind.LOADER,
                "loader:1", "Chunk Loader", true, 1_700_000_000_000L, home, 9, metric, List.of(
                        new PerfReportData.OwnerSourceEntry("self", "Chunk Loader", home, 9, metric),
                        new PerfReportData.OwnerSourceEntry("other", "Unknown", null, 1, metric)));
        // SYSTEM owner with a false flag, a zero long, a null position and no sources.
        PerfReportData.OwnerEntry system = new PerfReportData.OwnerEntry(PerfReportData.AttributionKind.SYSTEM,
                "system", "System", false, 0L, null, 1, metric, List.of());
        // Only this loader carries a LoaderControl; the other uses the shorter constructor, so
        // both forms must encode and decode.
        PerfReportData.LoaderSourceEntry loader = new PerfReportData.LoaderSourceEntry("minecraft:overworld",
                "loader:1", "examplemod:loader", new PerfReportData.LoaderPosition(1, 70, 2), 2,
                List.of(new PerfReportData.LoaderRegion(-1, -1, 3, 2)),
                new PerfReportData.LoaderControl(ResourceLocation.parse("examplemod:loader"), new BlockPos(1, 70, 2),
                        true, false));
        // No position, a zero count and no regions.
        PerfReportData.LoaderSourceEntry unpositioned = new PerfReportData.LoaderSourceEntry("minecraft:the_end",
                "loader:2", "examplemod:loader", null, 0, List.of());
        PerfReportData report = new PerfReportData(12L, 7.5, 30_000L, 1_700_000_000_123L, 600L, 25_000L, 1000,
                new PerfReportData.SamplingMetadata("JFR AsyncGetCallTrace", "detail processing failed: X", 4L),
                1, 2, 3, 4, List.of(chunk), tickables, List.of(owner, system), List.of(loader, unpositioned));

        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // Encode and decode share the buffer, so decode reads from where encode began writing.
        PerfReportCodec.STREAM_CODEC.encode(buffer, report);
        PerfReportData decoded = PerfReportCodec.STREAM_CODEC.decode(buffer);

        assertEquals(report, decoded);
        // Zero readable bytes means decode consumed exactly what encode wrote; a field written but
        // never read would leave bytes behind.
        assertEquals(0, buffer.readableBytes());
    }
}
