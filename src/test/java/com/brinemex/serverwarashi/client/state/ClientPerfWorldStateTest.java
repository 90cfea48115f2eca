/*
 * Feeds hotspot payloads to ClientPerfWorldState.apply and checks its epoch and revision rules. A
 * full payload replaces the state, while a delta applies only in the same epoch with a base equal
 * to the revision held. A rejected payload leaves the very same snapshot object. It also checks
 * derived numbers: measurement ticks counted from each entry's start tick, MSPT from sample counts
 * at 1 ms a sample, and hotspots sorted hottest first.
 */
package com.brinemex.serverwarashi.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex.Key;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.network.PerfWorldHotspotPayload;
import com.brinemex.serverwarashi.common.network.PerfWorldHotspotPayload.Entry;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class ClientPerfWorldStateTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.parse("minecraft:overworld");
    private static final Key HOPPER = Key.blockEntity(10, 64, -3);
    private static final Key ZOMBIE = Key.entity(7);

    private static PerfWorldHotspotPayload payload(long epoch, long base, long revision, long ticks, boolean full,
                                                   List<Entry> upserts, List<Key> removals) {
        // 1 ms a sample.
        return new PerfWorldHotspotPayload(epoch, base, revision, ticks, 1_000_000L, OVERWORLD, full, upserts, removals);
    }

    @Test
    void deltasApplyOnlyOnTheRevisionHeldInTheSameEpoch() {
        // Nothing is held yet, so this delta has no revision to build on.
        assertFalse(ClientPerfWorldState.apply(payload(2, 0, 1, 100, false, List.of(), List.of())), "no delta before a full");
        assertTrue(ClientPerfWorldState.apply(payload(2, 0, 0, 100, true, List.of(
                new Entry(ZOMBIE, TickDetailKind.ENTITY, 3, 51, 100, 512),
                new Entry(HOPPER, TickDetailKind.BLOCK, 5, 1, 400, 1024)), List.of())));
        var full = ClientPerfWorldState.snapshot();
        assertEquals("minecraft:overworld", full.dimension());
        assertEquals(List.of(HOPPER, ZOMBIE), full.hotspots().stream().map(ClientPerfWorldState.Hotspot::key).toList(),
                "hottest first");
        // Hopper: ticks 1 to 100 make 100 ticks, and 400 samples at 1 ms make 400 ms, so 4.0 MSPT.
        // The zombie, from tick 51, has 50 ticks and 100 ms, 2.0 MSPT, so it sorts second.
        var hopper = full.hotspots().getFirst();
        assertEquals(100, hopper.measurementTicks());
        assertEquals(4.0, hopper.metric().mspt(), 1e-9);
        assertEquals(4.0, hopper.metric().max(), 1e-9);
        assertEquals(50, full.hotspots().get(1).measurementTicks(), "from its own start tick");

        // Revision 1 drops the hopper and updates the zombie; every metric is remeasured up to tick 200.
        var delta = payload(2, 0, 1, 200, false, List.of(new Entry(ZOMBIE, TickDetailKind.ENTITY, 3, 51, 450, 512)),
                List.of(HOPPER));
        // Base 0 equals the revision held from the full payload, so revision 1 applies. The
        // zombie's 450 samples over ticks 51 to 200, 150 ticks, give 3.0 MSPT.
        assertTrue(ClientPerfWorldState.apply(delta));
        var applied = ClientPerfWorldState.snapshot();
        assertTrue(applied.clientRevision() > full.clientRevision());
        assertEquals(200, applied.tickCount());
        assertEquals(1, applied.hotspots().size());
        assertEquals(150, applied.hotspots().getFirst().measurementTicks());
        assertEquals(3.0, applied.hotspots().getFirst().metric().mspt(), 1e-9);

        // The held revision is now 1, so base 0 no longer matches.
        assertFalse(ClientPerfWorldState.apply(delta), "a repeated delta no longer builds on the revision held");
        assertFalse(ClientPerfWorldState.apply(payload(2, 2, 3, 260, false, List.of(), List.of(ZOMBIE))),
                "a delta after a missed revision");
        assertFalse(ClientPerfWorldState.apply(payload(1, 1, 2, 900, false, List.of(), List.of(ZOMBIE))),
                "a delta of an earlier session");
        // None of the three rejected payloads replaced the snapshot object.
        assertSame(applied, ClientPerfWorldState.snapshot());

        // A new session's full snapshot resyncs.
        assertTrue(ClientPerfWorldState.apply(payload(3, 0, 0, 20, true, List.of(), List.of())));
        assertTrue(ClientPerfWorldState.snapshot().hotspots().isEmpty());
        // Revision 1 builds on revision 0 of the new epoch's full payload.
        assertTrue(ClientPerfWorldState.apply(payload(3, 0, 1, 40, false,
                List.of(new Entry(HOPPER, TickDetailKind.BLOCK, 5, 21, 10, 256)), List.of())));
        assertEquals(List.of(HOPPER), ClientPerfWorldState.snapshot().hotspots().stream().map(ClientPerfWorldState.Hotspot::key).toList());
    }
}
