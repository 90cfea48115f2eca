/*
 * create builds the two buttons and runs an initializer, update by default, before handing them to
 * the screen's sink. If a step throws, both buttons are hidden and the error is rethrown. update
 * recomputes visibility, the toggle label and whether clear is enabled from the current perf
 * snapshot each time it is called. renderStatus and isMouseOver compute the paused-status hit box
 * with the same formula. The static requestedProfiling is shared by every instance and holds the
 * state the player asked for until the server's snapshot agrees, so the label changes as soon as
 * the player clicks.
 */
package com.brinemex.serverwarashi.api.client.map;

import com.brinemex.serverwarashi.client.network.PerfControlClient;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.common.network.PerfControlPayload;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Profiler toggle and clear buttons shown on a map screen, plus a status line
 * while analysis is paused. Visible only to players with the perf command.
 */
public final class MapOverlayControls {
    private static final int BUTTON_Y = 5;
    private static final int TOGGLE_X = 34;
    private static final int TOGGLE_WIDTH = 70;
    /**
     * The clear button sits 4 pixels right of the toggle, at 34 + 70 + 4 = 108.
     */
    private static final int CLEAR_X = TOGGLE_X + TOGGLE_WIDTH + 4;
    private static final int CLEAR_WIDTH = 78;
    private static final int BUTTON_HEIGHT = 20;
    private static final int STATUS_Y = 30;
    private static final int STATUS_COLOR = 0xFFFFD166;
    private static final int TOOLTIP_MAX_WIDTH = 240;
    /**
     * The status line is pushed forward in z so it draws above the map content.
     */
    private static final float STATUS_Z = 1000.0F;
    private static final HorizontalBounds TOGGLE_BOUNDS =
            new HorizontalBounds(TOGGLE_X, TOGGLE_WIDTH);
    private static final HorizontalBounds CLEAR_BOUNDS =
            new HorizontalBounds(CLEAR_X, CLEAR_WIDTH);
    /**
     * Null means no request is pending. Otherwise it holds the profiling state asked for by the
     * last successfully sent TOGGLE, kept until the snapshot matches or clear() resets it.
     */
    private static Boolean requestedProfiling;

    private final Button toggle;
    private final Button clear;

    private MapOverlayControls(Button toggle, Button clear) {
        this.toggle = toggle;
        this.clear = clear;
    }

    static MapOverlayControls create(Consumer<Button> buttonSink) {
        return create(buttonSink, MapOverlayControls::update);
    }

    static MapOverlayControls create(Consumer<Button> buttonSink, Consumer<MapOverlayControls> initializer) {
        Objects.requireNonNull(buttonSink, "buttonSink");
        Objects.requireNonNull(initializer, "initializer");
        var toggle = Button.builder(
                toggleLabel(false),
                ignored -> toggleProfiling()
        ).bounds(TOGGLE_X, BUTTON_Y, TOGGLE_WIDTH, BUTTON_HEIGHT).build();
        var clear = Button.builder(
                Component.translatable("screen.serverwarashi.heatmap.clear"),
                ignored -> PerfControlClient.send(PerfControlPayload.Action.CLEAR)
        ).bounds(CLEAR_X, BUTTON_Y, CLEAR_WIDTH, BUTTON_HEIGHT).build();
        var controls = new MapOverlayControls(toggle, clear);
        try {
            // The initializer runs before the sink receives any button, so an initializer failure
            // adds nothing. Hiding in the catch also covers a button the sink already took when
            // the second accept throws.
            initializer.accept(controls);
            buttonSink.accept(toggle);
            buttonSink.accept(clear);
            return controls;
        } catch (RuntimeException | Error throwable) {
            controls.hide();
            throw throwable;
        }
    }

    public void update() {
        var snapshot = ClientPerfReportState.snapshot();
        boolean profiling = effectiveProfiling(snapshot);
        boolean visible = hasPerfPermission();
        toggle.visible = visible;
        clear.visible = visible;
        // The toggle stays clickable while a request is pending, and a second click sends another
        // TOGGLE based on the expected state.
        toggle.active = true;
        toggle.setMessage(toggleLabel(profiling));
        // Clear is enabled only while not profiling and only when the last report covers at least
        // one tick. For example, a stopped profiler whose report has tickCount 0 keeps it
        // disabled.
        clear.active = !profiling && hasCompletedReport(snapshot);
    }

    public void renderStatus(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!hasPerfPermission() || !isAnalysisPaused()) {
            return;
        }
        var font = Minecraft.getInstance().font;
        var message = Component.translatable("screen.serverwarashi.profiler.analysis_paused");
        int textWidth = font.width(message);
        // This centres the text under the toggle. A 50-pixel string starts at 34 + (70 - 50) / 2 =
        // 44. A string wider than 70 gets a negative offset and starts left of the toggle.
        int textX = TOGGLE_X + (TOGGLE_WIDTH - textWidth) / 2;
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(0.0F, 0.0F, STATUS_Z);
        try {
            graphics.drawString(font, message, textX, STATUS_Y, STATUS_COLOR, true);
            // This is the same half-open hit box that isOverPausedStatus uses for isMouseOver.
            if (mouseX >= textX && mouseX < textX + textWidth
                    && mouseY >= STATUS_Y && mouseY < STATUS_Y + font.lineHeight) {
                var tooltip = Component.translatable(
                        "screen.serverwarashi.profiler.game_paused_tooltip");
                graphics.renderTooltip(font, font.split(tooltip, TOOLTIP_MAX_WIDTH), mouseX, mouseY);
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            pose.popPose();
        }
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return hasPerfPermission()
                && (contains(mouseX, mouseY, TOGGLE_BOUNDS)
                || contains(mouseX, mouseY, CLEAR_BOUNDS)
                || isOverPausedStatus(mouseX, mouseY));
    }

    public void hide() {
        toggle.visible = false;
        toggle.active = false;
        clear.visible = false;
        clear.active = false;
    }

    private static boolean hasPerfPermission() {
        var connection = Minecraft.getInstance().getConnection();
        // The server sends a client only the command nodes it may use, so the presence of the
        // warashi root node is read as the perf permission.
        return connection != null && connection.getCommands().getRoot().getChild("warashi") != null;
    }

    private static boolean hasCompletedReport(ClientPerfReportState.Snapshot snapshot) {
        return snapshot.report() != null && snapshot.report().tickCount() > 0L;
    }

    private static boolean contains(double mouseX, double mouseY, HorizontalBounds bounds) {
        return mouseX >= bounds.x() && mouseX < bounds.x() + bounds.width()
                && mouseY >= BUTTON_Y && mouseY < BUTTON_Y + BUTTON_HEIGHT;
    }

    private static Component toggleLabel(boolean profiling) {
        return Component.translatable(profiling
                ? "screen.serverwarashi.profiler.stop"
                : "screen.serverwarashi.profiler.start");
    }

    private static boolean isAnalysisPaused() {
        // Analysis counts as paused only when an integrated server is paused while profiling is
        // on. With no integrated server the result is always false.
        return isIntegratedServerPaused() && effectiveProfiling(ClientPerfReportState.snapshot());
    }

    private static boolean isOverPausedStatus(double mouseX, double mouseY) {
        if (!isAnalysisPaused()) {
            return false;
        }
        var font = Minecraft.getInstance().font;
        int textWidth = font.width(Component.translatable("screen.serverwarashi.profiler.analysis_paused"));
        int textX = TOGGLE_X + (TOGGLE_WIDTH - textWidth) / 2;
        return mouseX >= textX && mouseX < textX + textWidth
                && mouseY >= STATUS_Y && mouseY < STATUS_Y + font.lineHeight;
    }

    /**
     * This returns the pending request until the snapshot catches up. With requestedProfiling true
     * and a snapshot showing false, it returns true. Once the snapshot reports true, the request
     * is cleared. Calls from update and rendering can therefore reset the shared static state.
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
        // The expected next state is computed before sending. It is stored only when send reports
        // success, so after a failed send the label still follows the snapshot.
        boolean nextProfiling = !effectiveProfiling(ClientPerfReportState.snapshot());
        if (PerfControlClient.send(PerfControlPayload.Action.TOGGLE)) {
            requestedProfiling = nextProfiling;
        }
    }

    /**
     * Drops any pending request, so the next reading comes from the snapshot alone.
     */
    public static void clear() {
        requestedProfiling = null;
    }

    private record HorizontalBounds(int x, int width) {
    }
}
