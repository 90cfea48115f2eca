// Stand-in for LWJGL's GL13 (OpenGL 1.3): texture units, with OpenGL's values; the active unit is kept by the
// stand-in context (standin.client.GlContext).
package org.lwjgl.opengl;

import standin.client.GlContext;

public class GL13 extends GL12 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    protected GL13() {
    }

    public static void glActiveTexture(int texture) {
        GlContext.activeTexture(texture);
    }
}
