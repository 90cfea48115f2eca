// Stand-in for Minecraft's RenderType: a named render state whose setup and clear set the RenderSystem state
// it stands for (gui_overlay: translucent blending, no depth test).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class RenderType {
    private static final RenderType GUI_OVERLAY = new RenderType("gui_overlay");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    public void setupRenderState() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
    }

    public void clearRenderState() {
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    @Override
    public String toString() {
        return name;
    }
}
