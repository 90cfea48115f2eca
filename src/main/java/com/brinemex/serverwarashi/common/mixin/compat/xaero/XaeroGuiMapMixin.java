/*
 * Extends the Xaero world map screen with overlay controls, a heatmap and extra right-click
 * options. Controls are built once at the end of init and kept in a field that the render hooks
 * update, draw status with and hide. Every hook first asks serverwarashi$isDisabled and wraps its
 * work in a catch-all. Any throwable marks this screen instance failed, hides the controls and
 * reports the phase name to XaeroMapIntegration.disable. After that, all later hooks on the same
 * screen return at once. With require = 0, a hook whose target is not found is simply not applied.
 */
package com.brinemex.serverwarashi.common.mixin.compat.xaero;

import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapOverlayControls;
import com.brinemex.serverwarashi.api.client.map.MapRenderContext;
import com.brinemex.serverwarashi.client.compat.xaero.XaeroContextMenu;
import com.brinemex.serverwarashi.client.compat.xaero.XaeroHeatmapOverlay;
import com.brinemex.serverwarashi.client.compat.xaero.XaeroMapIntegration;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

@Mixin(GuiMap.class)
public abstract class XaeroGuiMapMixin {
    /**
     * Set once by serverwarashi$disable and never cleared, so one failure silences every hook on
     * this screen instance until a new screen is built.
     */
    @Unique
    private boolean serverwarashi$integrationFailed;

    /**
     * Null until init runs, and stays null when MapOverlayApi.createControls returns an empty
     * Optional. Every use is null-checked.
     */
    @Unique
    private MapOverlayControls serverwarashi$perfControls;

    @Inject(method = "init()V", at = @At("RETURN"), require = 0)
    private void serverwarashi$addPerfControls(CallbackInfo ci) {
        if (serverwarashi$isDisabled()) {
            return;
        }
        try {
            GuiMap screen = (GuiMap) (Object) this;
            // The screen's addButton is passed as a method reference, so the API adds its widgets
            // through the screen's own button registration.
            this.serverwarashi$perfControls = MapOverlayApi
                    .createControls(XaeroMapIntegration.ID, screen::addButton)
                    .orElse(null);
        } catch (Throwable throwable) {
            serverwarashi$disable("control initialization", throwable);
        }
    }

    /**
     * An INVOKE point with no ordinal matches every such blit call in render, so this can run more
     * than once per frame, each time just before the blit.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIIII)V"),
            require = 0)
    private void serverwarashi$renderHeatmap(GuiGraphics gfx, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (serverwarashi$isDisabled()) {
            return;
        }
        try {
            // Controls are updated before the overlay reads them, so the heatmap draws with this
            // frame's control state.
            if (serverwarashi$perfControls != null) {
                serverwarashi$perfControls.update();
            }
            GuiMap screen = (GuiMap) (Object) this;
            // Controls may be null here; the overlay still renders and receives the null in
            // RenderInput.
            XaeroHeatmapOverlay.RenderInput renderInput = new XaeroHeatmapOverlay.RenderInput(
                    new MapRenderContext.ScreenPoint(mouseX, mouseY),
                    serverwarashi$perfControls
            );
            XaeroHeatmapOverlay.render(gfx, screen, renderInput);
        } catch (Throwable throwable) {
            serverwarashi$disable("render", throwable);
        }
    }

    @Inject(method = "getRightClickOptions()Ljava/util/ArrayList;",
            at = @At("RETURN"), require = 0)
    private void serverwarashi$addWeakClearOption(CallbackInfoReturnable<ArrayList<RightClickOption>> cir) {
        if (serverwarashi$isDisabled()) {
            return;
        }
        try {
            // Options are appended in place to the list render returns, so Xaero shows them with
            // its own entries.
            XaeroContextMenu.addOptions((GuiMap) (Object) this, cir.getReturnValue());
        } catch (Throwable throwable) {
            serverwarashi$disable("right-click menu", throwable);
        }
    }

    /**
     * Runs when render returns, so the status text is drawn after the map and the heatmap.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("RETURN"),
            require = 0)
    private void serverwarashi$renderPerfStatus(GuiGraphics gfx, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (serverwarashi$isDisabled()) {
            return;
        }
        try {
            if (serverwarashi$perfControls != null) {
                serverwarashi$perfControls.renderStatus(gfx, mouseX, mouseY);
            }
        } catch (Throwable throwable) {
            serverwarashi$disable("status render", throwable);
        }
    }

    @Unique
    private void serverwarashi$disable(String phase, Throwable throwable) {
        // The flag is set before hiding and reporting, so a throwable from either of those calls
        // still leaves the screen disabled.
        this.serverwarashi$integrationFailed = true;
        if (this.serverwarashi$perfControls != null) {
            this.serverwarashi$perfControls.hide();
        }
        XaeroMapIntegration.disable(phase, throwable);
    }

    @Unique
    private boolean serverwarashi$isDisabled() {
        // Disabled covers both a local failure and the integration being turned off through
        // MapOverlayApi. The second case can change between frames.
        boolean disabled = this.serverwarashi$integrationFailed
                || !MapOverlayApi.isEnabled(XaeroMapIntegration.ID);
        // Hides the controls on every disabled check, so controls created while enabled disappear
        // as soon as the API reports the integration off.
        if (disabled && this.serverwarashi$perfControls != null) {
            this.serverwarashi$perfControls.hide();
        }
        return disabled;
    }
}
