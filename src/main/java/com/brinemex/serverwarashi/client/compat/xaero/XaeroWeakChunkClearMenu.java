/*
 * Adds a two-step clear entry to the Xaero map right-click menu for chunks crowded with
 * weak-loaded entities. target maps the click to a chunk, looks it up in the client weak-chunk
 * state and picks its top counted entity type. Choosing the entry the first time stores that chunk
 * and type in the static pending field. When the menu is reopened on the same chunk and type, the
 * entry shows a confirm label, and choosing it sends the clear payload and resets pending. clear
 * drops any pending choice.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.client.network.WeakChunkClearClient;
import com.brinemex.serverwarashi.client.screen.PerfDisplayText;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.mixin.compat.xaero.XaeroGuiMapAccessor;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import com.brinemex.serverwarashi.common.network.WeakChunkClearPayload;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class XaeroWeakChunkClearMenu {
    /**
     * Holds at most one choice awaiting confirmation; choosing another chunk or type replaces it.
     */
    private static Pending pending;

    private XaeroWeakChunkClearMenu() {
    }

    public static void addOption(GuiMap screen, ArrayList<RightClickOption> options) {
        var target = target(screen);
        if (target == null || !WeakChunkClearClient.canSend()) {
            return;
        }

        // Confirming only when the stored choice equals this one in dimension, chunk coordinates
        // and type, since records compare by their components.
        var confirming = isConfirming(target.pending());
        var key = confirming ? "gui.serverwarashi.weak_clear_confirm" : "gui.serverwarashi.weak_clear";
        options.add(new RightClickOption(key, options.size(), screen) {
            @Override
            public void onAction(Screen ignored) {
                // The confirming flag is fixed when the menu is built, so the action matches the
                // label that was shown.
                XaeroWeakChunkClearMenu.select(target.pending(), confirming);
            }
        }.setNameFormatArgs(new Object[]{PerfDisplayText.sampledEntityName(target.type())}));
    }

    public static void clear() {
        pending = null;
    }

    static void select(Pending target, boolean confirming) {
        if (!confirming) {
            pending = target;
            return;
        }

        WeakChunkClearClient.send(new WeakChunkClearPayload(
                target.dimension(),
                target.chunkX(),
                target.chunkZ(),
                target.type()
        ));
        pending = null;
    }

    static boolean isConfirming(Pending target) {
        // Called with a built target, never null; a null pending makes equals return false.
        return target.equals(pending);
    }

    private static MenuTarget target(GuiMap screen) {
        var accessor = (XaeroGuiMapAccessor) screen;
        if (accessor.serverwarashi$getRightClickDimension() == null) {
            return null;
        }

        var dimension = accessor.serverwarashi$getRightClickDimension().location().toString();
        var chunkX = accessor.serverwarashi$getRightClickX() >> 4;
        var chunkZ = accessor.serverwarashi$getRightClickZ() >> 4;
        var chunk = ClientWeakChunkState.chunk(dimension, chunkX, chunkZ);
        // Offered only for known chunks with at least 350 entities of at least one counted type.
        if (chunk == null || chunk.entityCount() < 350 || chunk.topTypes(1).isEmpty()) {
            return null;
        }

        // topTypes(1) was checked non-empty above, so getFirst has the single most common type.
        Map.Entry<WeakEntityType, Integer> top = chunk.topTypes(1).getFirst();
        return new MenuTarget(new Pending(dimension, chunkX, chunkZ, top.getKey()));
    }

    record Pending(String dimension, int chunkX, int chunkZ, WeakEntityType type) {
    }

    private record MenuTarget(Pending pending) {
        WeakEntityType type() {
            return pending.type();
        }
    }
}
