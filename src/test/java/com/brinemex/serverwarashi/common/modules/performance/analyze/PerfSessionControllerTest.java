package com.brinemex.serverwarashi.common.modules.performance.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.Work;

/**
 * Profiling sessions on a running stand-in server with the tick-timing mixins applied. Chunk (0,0) is forced; in
 * it a block entity burns 2 ms, an entity 1 ms and an item entity 0.5 ms each tick. Ticks run back to back on the
 * test thread, which is the server thread here.
 */
class PerfSessionControllerTest {
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {
               "forced": [[0, 0]],
               "block_entities": [{"type": "test:hot_machine", "pos": [8, 64, 8], "work_us": 2000}],
               "entities": [{"type": "test:busy_mob", "pos": [4.5, 64, 4.5], "work_us": 1000}],
               "items": [{"item": "test:ore", "pos": [12.5, 64, 12.5], "work_us": 500}]}}}
            """;

    @TempDir
    Path dir;
    private MinecraftServer server;
    private final BusyHandler handler = new BusyHandler();
    private final EntityTickHandler entityHandler = new EntityTickHandler();

    private void startServer() throws Exception {
        server = TestServer.start(dir, WORLD);
        server.tickServer(() -> true);
    }

    @AfterEach
    void stopServer() {
        NeoForge.EVENT_BUS.unregister(handler);
        NeoForge.EVENT_BUS.unregister(entityHandler);
        if (server != null) {
            server.stopServer();
        }
    }

    private PerfSessionController.Completion tick(PerfSessionController controller) {
        controller.onServerTickPre(server);
        server.tickServer(() -> true);
        return controller.onServerTickPost(server);
    }

    @Test
    void sessionRanksTheBlockEntityOverTheEntityAndCountsHandlerAndChunkWork() throws Exception {
        startServer();
        server.overworld().getChunk(0, 0).tickCostMicros = 500;
        NeoForge.EVENT_BUS.register(handler);
        NeoForge.EVENT_BUS.register(entityHandler);
        // A 250 us interval gives the 1 ms entity about 4 primary samples a tick, and the handlers' per-tick
        // split across the stack evidence is not dominated by rounding.
        PerfSessionController controller = new PerfSessionController(() -> 250);
        assertTrue(controller.start(server, 3, null));
        int mob = entityId(false);
        int item = entityId(true);

        PerfSessionController.Completion completion = null;
        while (completion == null) {
            completion = tick(controller);
        }
        PerfReportData report = completion.data();

        // Each object is its own entry, with its id, position and entity id.
        List<PerfReportData.TickableEntry> objects = report.tickables().stream()
                .filter(entry -> entry.type() == TickType.ENTITY || entry.type() == TickType.BLOCK_ENTITY)
                .sorted(Comparator.comparingDouble((PerfReportData.TickableEntry entry) -> entry.metric().mspt()).reversed())
                .toList();
        assertEquals(List.of(List.of(TickType.BLOCK_ENTITY, "test:hot_machine", TickDetailKind.BLOCK, -1, true, 8, 64, 8),
                        List.of(TickType.ENTITY, "test:busy_mob", TickDetailKind.ENTITY, mob, true, 4, 64, 4),
                        List.of(TickType.ENTITY, "test:ore", TickDetailKind.ITEM, item, true, 12, 64, 12)),
                objects.subList(0, 3).stream().map(entry -> List.of(entry.type(), entry.detailId(), entry.detailKind(),
                        entry.entityId(), entry.positioned(), entry.x(), entry.y(), entry.z())).toList(), objects.toString());
        // Each object's worst tick is left out, so one long stall of the server thread on a loaded machine does
        // not decide the ratio.
        double ratio = steadyMspt(objects.get(0), report.tickCount()) / steadyMspt(objects.get(1), report.tickCount());
        assertTrue(ratio > 1.5 && ratio < 2.7, "block entity / entity MSPT " + ratio);

        // Handler time is HANDLER work, also for the entity tick events fired inside the entities' own units: the
        // server tick handler (0.5 ms) and the entity tick handler (0.25 ms for each of the two entities) come to
        // about twice the item's 0.5 ms. It goes to the handler's class where JFR stacks under the tick event's
        // dispatch name it, else to the generic "Handler".
        List<PerfReportData.TickableEntry> handlers = report.tickables().stream()
                .filter(entry -> entry.type() == TickType.HANDLER).toList();
        assertTrue(handlers.stream().allMatch(entry -> List.of("Handler", "BusyHandler", "EntityTickHandler")
                .contains(entry.className())), handlers.toString());
        double handlerMspt = handlers.stream().mapToDouble(entry -> entry.metric().mspt()).sum();
        assertTrue(handlerMspt / objects.get(2).metric().mspt() > 1.4, "handler / item MSPT " + report.tickables());
        // The forced chunk is the only one that spent time; it holds its own tickChunk time and that of the objects
        // in it, and so does its owner.
        PerfReportData.ChunkEntry chunk = report.chunks().stream().filter(entry -> entry.metric().samples() > 0)
                .reduce((left, right) -> { throw new AssertionError("more than one chunk: " + report.chunks()); })
                .orElseThrow();
        assertEquals(List.of("minecraft:overworld", 0, 0), List.of(chunk.dimension(), chunk.chunkX(), chunk.chunkZ()));
        PerfReportData.TickableEntry chunkTickable = report.tickables().stream()
                .filter(entry -> entry.type() == TickType.CHUNK).findFirst().orElseThrow();
        assertEquals(List.of(true, 0, 0), List.of(chunkTickable.chunkPosition(), chunkTickable.x(), chunkTickable.z()));
        assertEquals(chunk.metric().samples(), chunkTickable.metric().samples() + objects.stream()
                .filter(PerfReportData.TickableEntry::positioned).mapToLong(entry -> entry.metric().samples()).sum());
        assertEquals(chunk.metric().samples(), report.owners().get(0).metric().samples());
        // The world hotspots hold the block entity by its position and the entities by their ids.
        assertEquals(List.of(PerfWorldHotspotIndex.Key.entity(mob), PerfWorldHotspotIndex.Key.entity(item),
                        PerfWorldHotspotIndex.Key.blockEntity(8, 64, 8)),
                controller.currentHotspots().entries().stream().map(PerfWorldHotspotIndex.Entry::key).toList());
        assertFalse(controller.hasActiveSession());
    }

    private static double steadyMspt(PerfReportData.TickableEntry entry, long ticks) {
        return (entry.metric().mspt() * ticks - entry.metric().max()) / (ticks - 1);
    }

    private int entityId(boolean item) {
        return StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof ItemEntity == item).findFirst().orElseThrow().getId();
    }

    @Test
    void pausedSessionResumesAndStopsOnce() throws Exception {
        startServer();
        PerfSessionController controller = new PerfSessionController(() -> 250);
        assertTrue(controller.start(server, 600, null));
        for (int i = 0; i < 30; i++) {
            assertNull(tick(controller));
        }
        assertNull(controller.onServerPaused());
        // Pausing publishes every closed tick.
        PerfReportData paused = controller.currentReport();
        assertEquals(30L, paused.tickCount());
        assertTrue(controller.hasActiveSession());

        for (int i = 0; i < 30; i++) {
            assertNull(tick(controller));
        }
        PerfReportData report = controller.stop();
        assertNotNull(report);
        assertEquals(60L, report.tickCount());
        // Sampling went on after the pause: the primary sampler made more attempts.
        assertTrue(report.totalSamples() > paused.totalSamples());
        assertNull(controller.stop());
        assertEquals(report, controller.currentReport());
    }

    public static final class BusyHandler {
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post event) {
            Work.burn(500);
        }
    }

    public static final class EntityTickHandler {
        @SubscribeEvent
        public void onEntityTick(EntityTickEvent.Post event) {
            Work.burn(250);
        }
    }
}
