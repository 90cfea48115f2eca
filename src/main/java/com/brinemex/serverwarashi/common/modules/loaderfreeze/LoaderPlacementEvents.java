/*
 * Feeds LoaderPlacementAttribution from NeoForge events. A single-block placement of a tagged
 * loader block by a real server player is remembered with its block id and the player's UUID. All
 * pending placements are dropped when the server stops.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "serverwarashi")
public final class LoaderPlacementEvents {
    private LoaderPlacementEvents() {
    }

    /**
     * Remembers loader blocks placed by real players.
     *
     * <p>Multi-block placements and fake players are skipped.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // A multi-block placement is also an EntityPlaceEvent, so it must be excluded explicitly
        // here.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) {
            return;
        }
        // Lowest priority with canceled events not received means only placements that survived
        // every other handler are remembered.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof ServerPlayer player)
            || player.isFakePlayer()
            || !event.getPlacedBlock().is(BlockLoaderTags.ATTRIBUTION_CANDIDATES)) {
            return;
        }
        LoaderPlacementAttribution.remember(level, new LoaderPlacementAttribution.Placement(
            event.getPos(),
            BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()),
            player.getUUID()));
    }

    /**
     * The pending store is static, so without this it would carry placements into a later server
     * started in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LoaderPlacementAttribution.clear();
    }
}
