/*
 * Registers two map overlay hosts with MapOverlayApi, one whose isMapOpen throws, and checks that
 * the exception disables only that host. isAnyMapOpen still gets its answer from the other host.
 * The disabled host yields no controls and an empty context menu, and its id cannot be registered
 * again.
 */
package com.brinemex.serverwarashi.api.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class MapOverlayApiTest {
    /**
     * A minimal host whose only behaviour is its id and the given map-open test.
     */
    private static MapOverlayIntegration host(ResourceLocation id, Predicate<Screen> isMapOpen) {
        return new MapOverlayIntegration() {
            @Override
            public ResourceLocation id() {
                return id;
            }

            @Override
            public boolean isMapOpen(Screen screen) {
                return isMapOpen.test(screen);
            }
        };
    }

    @Test
    void aHostThatThrowsIsDisabledAndTheOthersKeepWorking() {
        Screen map = new Screen(Component.literal("Map")) {
        };
        ResourceLocation broken = ResourceLocation.fromNamespaceAndPath("test", "broken_host");
        ResourceLocation working = ResourceLocation.fromNamespaceAndPath("test", "working_host");
        // This host throws on the isAnyMapOpen call below, and that call is what leaves it
        // disabled for the asserts after it.
        MapOverlayApi.register(host(broken, screen -> {
            throw new IllegalStateException("host failure");
        }));
        MapOverlayApi.register(host(working, screen -> screen == map));

        assertTrue(MapOverlayApi.isAnyMapOpen(map), "the working host still answers after the broken one threw");
        assertFalse(MapOverlayApi.isEnabled(broken));
        assertTrue(MapOverlayApi.isEnabled(working));
        // Once disabled, a host gets no controls and no menu items, whatever the target.
        assertTrue(MapOverlayApi.createControls(broken, button -> { }).isEmpty());
        assertEquals(List.of(), MapOverlayApi.contextMenu(broken,
                new MapTarget(ResourceLocation.parse("minecraft:overworld"), 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> MapOverlayApi.register(host(broken, screen -> true)),
                "a disabled host's id stays taken");
    }
}
