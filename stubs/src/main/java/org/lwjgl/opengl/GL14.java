// Stand-in for LWJGL's GL14 (OpenGL 1.4): the constant the mod uses, with OpenGL's value.
package org.lwjgl.opengl;

public class GL14 extends GL13 {
    public static final int GL_FUNC_ADD = 0x8006;

    protected GL14() {
    }
}
