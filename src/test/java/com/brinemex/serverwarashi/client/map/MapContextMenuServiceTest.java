/*
 * Checks the two-click weak-entity clear in MapContextMenuService.items. A chunk with no per-type
 * counts gets no menu. On a chunk with counts, the first click only arms the clear and turns the
 * label into a confirm prompt. The second click sends one WeakChunkClearPayload through
 * ClientActions and restores the unarmed label. The service keeps the armed state between calls,
 * so clear() runs first so that nothing is armed.
 */
package com.brinemex.serverwarashi.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinemex.serverwarashi.api.client.map.MapMenuItem;
import com.brinemex.serverwarashi.api.client.map.MapTarget;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import com.brinemex.serverwarashi.common.network.LoaderFreezeActionPayload;
import com.brinemex.serverwarashi.common.network.WeakChunkClearPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class MapContextMenuServiceTest {
    private static final MapTarget TARGET = new MapTarget(ResourceLocation.parse("minecraft:overworld"), 12, 0);
    private static final WeakEntityType COBBLESTONE =
            new WeakEntityType(WeakEntityType.Kind.ITEM, "minecraft:cobblestone");
    private final List<WeakChunkClearPayload> sent = new ArrayList<>();
    /**
     * Grants every permission and records clear payloads in sent; loader control is ignored.
     */
    private final MapContextMenuService.ClientActions clients = new MapContextMenuService.ClientActions() {
        @Override
        public boolean canClearWeakChunk() {
            return true;
        }

        @Override
        public void clearWeakChunk(WeakChunkClearPayload payload) {
            sent.add(payload);
        }

        @Override
        public boolean canControlLoader() {
            return true;
        }

        @Override
        public void controlLoader(LoaderFreezeActionPayload payload) {
        }
    };

    private List<MapMenuItem> menu(WeakChunkSnapshot.ChunkEntry chunk) {
        // Each call builds the menu afresh with no loader, so only the service's own state carries
        // the armed clear from one call to the next.
        return MapContextMenuService.items(TARGET, new MapContextMenuService.MenuState(chunk, null, 0L), clients);
    }

    @Test
    void weakClearArmsOnTheFirstClickSendsOnTheSecondAndSkipsAChunkWithoutTypeCounts() {
        MapContextMenuService.clear();
        // A count of 400 alone gives no menu item when the type map is empty.
        assertEquals(List.of(), menu(new WeakChunkSnapshot.ChunkEntry(12, 0, 400, Map.of())));

        WeakChunkSnapshot.ChunkEntry pile = new WeakChunkSnapshot.ChunkEntry(12, 0, 400, Map.of(COBBLESTONE, 400));
        menu(pile).getFirst().action().run();
        assertEquals(List.of(), sent, "the first click only arms the clear");
        MapMenuItem confirm = menu(pile).getFirst();
        assertEquals("Click again to clear: minecraft:cobblestone", confirm.label().getString());
        confirm.action().run();

        // The payload carries the target's dimension, chunk (12, 0) and the one type from the
        // counts.
        assertEquals(List.of(new WeakChunkClearPayload("minecraft:overworld", 12, 0, COBBLESTONE)), sent);
        assertEquals("Clear weak entities: minecraft:cobblestone", menu(pile).getFirst().label().getString());
    }
}
