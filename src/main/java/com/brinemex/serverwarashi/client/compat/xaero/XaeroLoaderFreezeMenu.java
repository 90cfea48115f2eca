/*
 * Builds loader freeze and unfreeze entries for the Xaero world map's right-click menu. addOptions
 * asks targets for the clicked chunk. targets reads the click dimension and block coordinates from
 * the map screen and shifts them to chunk coordinates. It then keeps only those loader sources in
 * the current client performance report whose controller owner block lies in that chunk. Targets
 * are deduplicated by controller id and owner position, sorted, and capped at twelve entries, with
 * an inactive entry counting any that do not fit. Each entry sends a freeze action payload asking
 * for the opposite of the loader's current manual freeze state.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.client.network.LoaderFreezeClient;
import com.brinemex.serverwarashi.client.screen.PerfDisplayText;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.common.mixin.compat.xaero.XaeroGuiMapAccessor;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.network.LoaderFreezeActionPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class XaeroLoaderFreezeMenu {
    /**
     * Cap on freeze entries per menu: with 15 targets, 12 are listed and the overflow entry shows
     * 3.
     */
    private static final int MAX_OPTIONS = 12;
    /**
     * Orders by controller id text, then owner X, Y and Z, so a chunk lists its loaders in the
     * same order every time whatever order the report holds them in.
     */
    private static final Comparator<MenuTarget> TARGET_ORDER = Comparator
            .comparing((MenuTarget target) -> target.controllerId().toString())
            .thenComparingInt(target -> target.ownerPos().getX())
            .thenComparingInt(target -> target.ownerPos().getY())
            .thenComparingInt(target -> target.ownerPos().getZ());

    private XaeroLoaderFreezeMenu() {
    }

    public static void addOptions(GuiMap screen, ArrayList<RightClickOption> options) {
        var targets = targets(screen);
        var visible = Math.min(targets.size(), MAX_OPTIONS);
        for (var i = 0; i < visible; i++) {
            addOption(screen, options, targets.get(i));
        }
        // When every target fits, no overflow entry is added.
        if (targets.size() <= visible) {
            return;
        }
        // The overflow entry takes the next index from options.size(), does nothing when chosen
        // and is set inactive, so it only shows the count of hidden targets.
        var more = new RightClickOption(
                "gui.serverwarashi.loader_control_more",
                options.size(),
                screen
        ) {
            @Override
            public void onAction(Screen ignored) {
            }
        }.setNameFormatArgs(new Object[]{targets.size() - visible}).setActive(false);
        options.add(more);
    }

    static List<MenuTarget> targets(GuiMap screen) {
        // Without a sendable channel no entries are built, so the menu never offers an action that
        // could not be delivered.
        if (!LoaderFreezeClient.canSend()) {
            return List.of();
        }

        var accessor = (XaeroGuiMapAccessor) screen;
        // A null dimension means the screen holds no right-click location, so there is nothing to
        // match.
        if (accessor.serverwarashi$getRightClickDimension() == null) {
            return List.of();
        }

        var dimension = accessor.serverwarashi$getRightClickDimension().location();
        // The arithmetic shift floors block to chunk coordinates: block 17 gives chunk 1, block -1
        // gives chunk -1.
        var chunkX = accessor.serverwarashi$getRightClickX() >> 4;
        var chunkZ = accessor.serverwarashi$getRightClickZ() >> 4;
        var report = ClientPerfReportState.snapshot().report();
        // With no report the location carries id 0, which the overload below rejects.
        return targets(report, new Location(report == null ? 0L : report.reportId(), dimension, chunkX, chunkZ));
    }

    static List<MenuTarget> targets(PerfReportData report, Location location) {
        // Requires a positive report id equal to the location's, so every payload names the report
        // its target came from.
        if (report == null || report.reportId() <= 0L || report.reportId() != location.reportId()) {
            return List.of();
        }

        // Keyed by controller and owner; putIfAbsent keeps the first source seen for each key and
        // drops later duplicates.
        var unique = new LinkedHashMap<Identity, MenuTarget>();
        for (var source : report.loaderSources()) {
            addTarget(unique, source, location);
        }
        return unique.values().stream().sorted(TARGET_ORDER).toList();
    }

    private static void addTarget(
            Map<Identity, MenuTarget> targets,
            PerfReportData.LoaderSourceEntry source,
            Location location
    ) {
        var control = source.control();
        // Skips sources with no control data, sources with omitted regions, sources in another
        // dimension (compared as strings) and sources whose owner block is outside the clicked
        // chunk.
        if (control == null
                || source.omittedRegions() > 0
                || !source.dimension().equals(location.dimension().toString())
                || !isOwnerChunk(control.ownerPos(), location)) {
            return;
        }
        var identity = new Identity(control.controllerId(), control.ownerPos());
        targets.putIfAbsent(identity, new MenuTarget(
                location.reportId(),
                location.dimension(),
                control.controllerId(),
                control.ownerPos(),
                source.loaderName(),
                control.manuallyFrozen()
        ));
    }

    private static boolean isOwnerChunk(BlockPos ownerPos, Location location) {
        return ownerPos.getX() >> 4 == location.chunkX()
                && ownerPos.getZ() >> 4 == location.chunkZ();
    }

    private static void addOption(GuiMap screen, ArrayList<RightClickOption> options, MenuTarget selection) {
        // The label follows the current state: a manually frozen loader offers unfreeze, any other
        // offers freeze.
        var key = selection.manuallyFrozen()
                ? "gui.serverwarashi.loader_unfreeze"
                : "gui.serverwarashi.loader_freeze";
        options.add(new RightClickOption(key, options.size(), screen) {
            @Override
            public void onAction(Screen ignored) {
                LoaderFreezeClient.send(new LoaderFreezeActionPayload(
                        selection.reportId(),
                        selection.dimension(),
                        selection.controllerId(),
                        selection.ownerPos(),
                        selection.requestedFrozen()
                ));
            }
        }.setNameFormatArgs(new Object[]{PerfDisplayText.resource(selection.loaderName())}));
    }

    record Location(long reportId, ResourceLocation dimension, int chunkX, int chunkZ) {
    }

    record MenuTarget(
            long reportId,
            ResourceLocation dimension,
            ResourceLocation controllerId,
            BlockPos ownerPos,
            String loaderName,
            boolean manuallyFrozen
    ) {
        boolean requestedFrozen() {
            return !manuallyFrozen;
        }
    }

    private record Identity(ResourceLocation controllerId, BlockPos ownerPos) {
    }
}
