// Stand-in for LWJGL's GL31 (OpenGL 3.1): buffer textures and instanced draws, with OpenGL's values; the stand-in
// context (standin.client.GlContext) keeps which buffer a buffer texture reads and logs each draw.
package org.lwjgl.opengl;

import standin.client.GlContext;

public class GL31 extends GL30 {
    public static final int GL_TEXTURE_BUFFER = 0x8C2A;
    public static final int GL_MAX_TEXTURE_BUFFER_SIZE = 0x8C2B;
    public static final int GL_TEXTURE_BINDING_BUFFER = 0x8C2C;

    protected GL31() {
    }

    public static void glTexBuffer(int target, int internalformat, int buffer) {
        GlContext.texBuffer(target, internalformat, buffer);
    }

    public static void glDrawArraysInstanced(int mode, int first, int count, int primcount) {
        GlContext.drawArraysInstanced(mode, first, count, primcount);
    }
}
