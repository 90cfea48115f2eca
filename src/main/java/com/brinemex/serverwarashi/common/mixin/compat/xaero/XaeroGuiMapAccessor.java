/*
 * Mixin accessor that reads the camera position, zoom scale, map processor and last right-click
 * location and dimension from Xaero's GuiMap screen. Because remap is false, the field names are
 * looked up exactly as written rather than through Minecraft's name mappings.
 */
package com.brinemex.serverwarashi.common.mixin.compat.xaero;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

@Mixin(value = GuiMap.class, remap = false)
public interface XaeroGuiMapAccessor {
    @Accessor("cameraX")
    double serverwarashi$getCameraX();

    @Accessor("cameraZ")
    double serverwarashi$getCameraZ();

    @Accessor("scale")
    double serverwarashi$getScale();

    @Accessor("mapProcessor")
    MapProcessor serverwarashi$getMapProcessor();

    @Accessor("rightClickX")
    int serverwarashi$getRightClickX();

    @Accessor("rightClickZ")
    int serverwarashi$getRightClickZ();

    @Accessor("rightClickDim")
    ResourceKey<Level> serverwarashi$getRightClickDimension();
}
