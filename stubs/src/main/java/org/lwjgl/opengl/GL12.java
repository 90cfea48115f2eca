// Stand-in for LWJGL's GL12 (OpenGL 1.2): the constant the mod uses, with OpenGL's value.
package org.lwjgl.opengl;

public class GL12 extends GL11 {
    public static final int GL_CLAMP_TO_EDGE = 0x812F;

    protected GL12() {
    }
}
