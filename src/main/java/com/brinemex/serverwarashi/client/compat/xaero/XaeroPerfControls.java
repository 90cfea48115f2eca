/*
 * Adds profiling start/stop and clear buttons to the Xaero map screen and keeps them in step with
 * the client performance report state. install creates and registers both buttons, then update
 * sets their visibility, label and enabled state. Both buttons show only when the client's command
 * tree has a "warashi" root child. The static requestedProfiling flag is optimistic: after a
 * toggle is sent, the label follows the requested state until a snapshot reports that same state,
 * then falls back to the snapshot. renderStatus draws a paused notice with a tooltip under the
 * toggle when the integrated server is paused while profiling, and isMouseOver tests the same
 * areas.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.client.network.PerfControlClient;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.common.network.PerfControlPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import xaero.map.gui.GuiMap;

public final class XaeroPerfControls {
    private static final int BUTTON_Y = 5;
    private static final int TOGGLE_X = 34;
    private static final int TOGGLE_WIDTH = 70;
    private static final int CLEAR_X = 108;
    private static final int CLEAR_WIDTH = 78;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * The status line sits 5 pixels below the buttons: 5 + 20 + 5 = 30.
     */
    private static final int STATUS_Y = BUTTON_Y + BUTTON_HEIGHT + 5;
    private static final int STATUS_COLOR = 0xFFFFD166;
    private static final int TOOLTIP_MAX_WIDTH = 240;
    /**
     * Pushes the status text forward in depth so it draws over the map content.
     */
    private static final float STATUS_Z = 1000.0F;
    /**
     * Null means no toggle is awaiting confirmation; otherwise it holds the state last requested
     * that no snapshot has reported yet.
     */
    private static Boolean requestedProfiling;

    private XaeroPerfControls() {
    }

    public static Controls install(GuiMap map) {
        // Starts with the start label; the update call below replaces it from the real state
        // before the screen shows it.
        var toggle = Button.builder(toggleLabel(false), ignored -> toggleProfiling())
                .bounds(TOGGLE_X, BUTTON_Y, TOGGLE_WIDTH, BUTTON_HEIGHT)
                .build();
        var clear = Button.builder(
                Component.translatable("screen.serverwarashi.heatmap.clear"),
                ignored -> PerfControlClient.send(PerfControlPayload.Action.CLEAR)
        ).bounds(CLEAR_X, BUTTON_Y, CLEAR_WIDTH, BUTTON_HEIGHT).build();
        map.addButton(toggle);
        map.addButton(clear);
        var controls = new Controls(toggle, clear);
        update(controls);
        return controls;
    }

    public static void update(Controls controls) {
        if (controls == null) {
            return;
        }
        var snapshot = ClientPerfReportState.snapshot();
        var profiling = effectiveProfiling(snapshot);
        var visible = hasPerfPermission();
        controls.toggle().visible = visible;
        controls.clear().visible = visible;
        // The toggle stays clickable; clear is enabled only while not profiling and once a report
        // with at least one tick exists.
        controls.toggle().active = true;
        controls.toggle().setMessage(toggleLabel(profiling));
        controls.clear().active = !profiling && hasCompletedReport(snapshot);
    }

    public static void renderStatus(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!hasPerfPermission() || !isAnalysisPaused()) {
            return;
        }
        var font = Minecraft.getInstance().font;
        var status = Component.translatable("screen.serverwarashi.profiler.analysis_paused");
        var width = font.width(status);
        // Centres the text over the toggle: a 50 pixel text gives x = 34 + (70 - 50) / 2 = 44, and
        // a text wider than 70 starts left of 34.
        var x = TOGGLE_X + (TOGGLE_WIDTH - width) / 2;
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(0.0F, 0.0F, STATUS_Z);
        // The finally block pops the pose even if drawing throws, so the depth offset never leaks
        // into later rendering.
        try {
            graphics.drawString(font, status, x, STATUS_Y, STATUS_COLOR, true);
            if (mouseX >= x && mouseX < x + width
                    && mouseY >= STATUS_Y && mouseY < STATUS_Y + font.lineHeight) {
                var tooltip = Component.translatable("screen.serverwarashi.profiler.game_paused_tooltip");
                graphics.renderTooltip(font, font.split(tooltip, TOOLTIP_MAX_WIDTH), mouseX, mouseY);
            }
        } finally {
            pose.popPose();
        }
    }

    public static boolean isMouseOver(double mouseX, double mouseY) {
        // Without permission the buttons are hidden, so no area counts as covered.
        return hasPerfPermission() && (contains(mouseX, mouseY, TOGGLE_X, TOGGLE_WIDTH)
                || contains(mouseX, mouseY, CLEAR_X, CLEAR_WIDTH)
                || isOverPausedStatus(mouseX, mouseY));
    }

    private static boolean hasPerfPermission() {
        var connection = Minecraft.getInstance().getConnection();
        // Permission is inferred from the server having sent a "warashi" root command node; with
        // no connection it is false.
        return connection != null && connection.getCommands().getRoot().getChild("warashi") != null;
    }

    private static boolean hasCompletedReport(ClientPerfReportState.Snapshot snapshot) {
        return snapshot.report() != null && snapshot.report().tickCount() > 0;
    }

    private static boolean contains(double mouseX, double mouseY, int x, int width) {
        return mouseX >= x && mouseX < x + width
                && mouseY >= BUTTON_Y && mouseY < BUTTON_Y + BUTTON_HEIGHT;
    }

    private static Component toggleLabel(boolean profiling) {
        return Component.translatable(profiling
                ? "screen.serverwarashi.profiler.stop"
                : "screen.serverwarashi.profiler.start");
    }

    private static boolean isAnalysisPaused() {
        return isIntegratedServerPaused() && effectiveProfiling(ClientPerfReportState.snapshot());
    }

    private static boolean isOverPausedStatus(double mouseX, double mouseY) {
        if (!isAnalysisPaused()) {
            return false;
        }
        var font = Minecraft.getInstance().font;
        var width = font.width(Component.translatable("screen.serverwarashi.profiler.analysis_paused"));
        var x = TOGGLE_X + (TOGGLE_WIDTH - width) / 2;
        return mouseX >= x && mouseX < x + width
                && mouseY >= STATUS_Y && mouseY < STATUS_Y + font.lineHeight;
    }

    /**
     * Resolves the shown state and clears a confirmed request as a side effect: requested true
     * with snapshot false gives true, and once the snapshot turns true the flag resets to null.
     */
    private static boolean effectiveProfiling(ClientPerfReportState.Snapshot snapshot) {
        if (requestedProfiling == null) {
            return snapshot.profiling();
        }
        if (snapshot.profiling() == requestedProfiling) {
            requestedProfiling = null;
            return snapshot.profiling();
        }
        return requestedProfiling;
    }

    private static boolean isIntegratedServerPaused() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.isPaused();
    }

    private static void toggleProfiling() {
        var snapshot = ClientPerfReportState.snapshot();
        var nextProfiling = !effectiveProfiling(snapshot);
        // The request is recorded only when the send reports success, so a failed send leaves the
        // label following the snapshot.
        if (PerfControlClient.send(PerfControlPayload.Action.TOGGLE)) {
            requestedProfiling = nextProfiling;
        }
    }

    public static void clear() {
        requestedProfiling = null;
    }

    public record Controls(Button toggle, Button clear) {
    }
}
