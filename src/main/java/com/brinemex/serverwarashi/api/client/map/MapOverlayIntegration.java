/*
 * Implemented by a map mod to give its id and to say whether a given screen is its open map.
 */
package com.brinemex.serverwarashi.api.client.map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public interface MapOverlayIntegration {
    ResourceLocation id();

    boolean isMapOpen(Screen screen);
}
