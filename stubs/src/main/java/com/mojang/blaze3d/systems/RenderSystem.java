// Stand-in for Blaze3D's RenderSystem: it keeps the render state the caller sets (matrices, blend, depth, shader
// textures) so a run can read it; face culling goes to the stand-in GL (org.lwjgl.opengl).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static Thread renderThread;
    private static boolean blend;
    private static boolean depthTest = true;
    private static boolean depthMask = true;
    private static int blendEquation = 0x8006;
    private static String blendFunc = "default";

    private RenderSystem() {
    }

    /** Called by the client on the thread that renders; later asserts compare against it. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        // With no render thread recorded, any thread passes here. Vanilla compares with the
        // recorded thread alone, so it fails before initRenderThread.
        return renderThread == null || renderThread == Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    /** Sets the projection, as the client does for the GUI (orthographic, y down). */
    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    /**
     * Blend, blend-equation and depth state only land in these static fields; vanilla passes them
     * on to OpenGL through GlStateManager.
     */
    public static void blendEquation(int mode) {
        blendEquation = mode;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        blendFunc = srcColor + "," + dstColor + "," + srcAlpha + "," + dstAlpha;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static String blendFunc() {
        return blendFunc;
    }

    public static int blendEquationMode() {
        return blendEquation;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static boolean isDepthMaskEnabled() {
        return depthMask;
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static boolean isCullEnabled() {
        return GL11.glIsEnabled(GL11.GL_CULL_FACE);
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = textureId;
        }
    }
}
