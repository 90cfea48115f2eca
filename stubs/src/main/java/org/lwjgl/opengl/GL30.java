// Stand-in for LWJGL's GL30 (OpenGL 3.0): vertex arrays and the texture formats the mod uses, with OpenGL's values;
// the stand-in context (standin.client.GlContext) keeps them.
package org.lwjgl.opengl;

import standin.client.GlContext;

public class GL30 extends GL20 {
    public static final int GL_VERTEX_ARRAY_BINDING = 0x85B5;
    public static final int GL_RGBA32F = 0x8814;
    public static final int GL_R8 = 0x8229;

    protected GL30() {
    }

    public static int glGenVertexArrays() {
        return GlContext.genVertexArray();
    }

    public static void glBindVertexArray(int array) {
        GlContext.bindVertexArray(array);
    }

    public static void glDeleteVertexArrays(int array) {
        GlContext.deleteVertexArray(array);
    }
}
