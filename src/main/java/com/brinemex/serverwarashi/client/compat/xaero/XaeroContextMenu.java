/*
 * Turns overlay context-menu items into Xaero right-click options. addOptions finds the
 * right-clicked chunk through XaeroMapAccess, asks MapOverlayApi for items under this
 * integration's ID and appends one option per item, and each option runs the item's action when it
 * is chosen.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.api.client.map.MapMenuItem;
import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapTarget;

import java.util.ArrayList;

import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class XaeroContextMenu {
    private XaeroContextMenu() {}

    public static void addOptions(GuiMap screen, ArrayList<RightClickOption> options) {
        final MapTarget target = XaeroMapAccess.rightClickTarget(screen);
        // With no readable right-click dimension there is no target, and the list is left
        // unchanged.
        if (target == null) return;
        for (MapMenuItem item : MapOverlayApi.contextMenu(XaeroMapIntegration.ID, target)) {
            // The index is the list size before the add, so it equals the slot the option takes.
            options.add(toXaeroOption(screen, options.size(), item));
        }
    }

    private static RightClickOption toXaeroOption(GuiMap screen, int index, MapMenuItem item) {
        return new RightClickOption(literalName(item), index, screen) {
            @Override
            public void onAction(Screen consumedScreen) {
                item.action().run();
            }
        }.setActive(item.active());
    }

    /**
     * Doubles each percent sign, so "50% load" becomes "50%% load" and reads as a literal percent
     * if the name goes through format-style handling.
     */
    static String literalName(MapMenuItem item) {
        return item.label().getString().replace("%", "%%");
    }
}
