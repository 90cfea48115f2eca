// Stand-in for LWJGL's GL11 (OpenGL 1.1): the constants and functions the mod uses, with OpenGL's values; the calls
// go to the stand-in context's bookkeeping (standin.client.GlContext), no GPU.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import standin.client.GlContext;

public class GL11 {
    public static final int GL_TRIANGLE_STRIP = 0x0005;
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_FLOAT = 0x1406;
    public static final int GL_RED = 0x1903;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_REPEAT = 0x2901;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    protected GL11() {
    }

    public static int glGetInteger(int pname) {
        return GlContext.getInteger(pname);
    }

    public static void glEnable(int target) {
        GlContext.setEnabled(target, true);
    }

    public static void glDisable(int target) {
        GlContext.setEnabled(target, false);
    }

    public static boolean glIsEnabled(int cap) {
        return GlContext.isEnabled(cap);
    }

    public static int glGenTextures() {
        return GlContext.genTexture();
    }

    public static void glBindTexture(int target, int texture) {
        GlContext.bindTexture(target, texture);
    }

    public static void glTexParameteri(int target, int pname, int param) {
        // Only the target reaches the context; pname and param are dropped, where OpenGL stores
        // them on the bound texture.
        GlContext.texParameter(target);
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {
        // Pixels, level, border, format and type go nowhere; OpenGL would upload the pixel data.
        GlContext.texImage(target, internalformat, width, height);
    }

    public static void glDeleteTextures(int texture) {
        GlContext.deleteTexture(texture);
    }
}
