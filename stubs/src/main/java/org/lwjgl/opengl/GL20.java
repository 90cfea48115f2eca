// Stand-in for LWJGL's GL20 (OpenGL 2.0): programs, uniforms and vertex attributes, with OpenGL's values; the
// stand-in context (standin.client.GlContext) keeps them.
package org.lwjgl.opengl;

import standin.client.GlContext;

public class GL20 extends GL15 {
    public static final int GL_CURRENT_PROGRAM = 0x8B8D;

    protected GL20() {
    }

    public static void glUseProgram(int program) {
        GlContext.useProgram(program);
    }

    public static int glGetUniformLocation(int program, CharSequence name) {
        return GlContext.uniformLocation(program, name);
    }

    public static void glUniform1i(int location, int v0) {
        GlContext.uniform(location, v0);
    }

    public static void glEnableVertexAttribArray(int index) {
        GlContext.enableVertexAttribute(index);
    }

    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
        GlContext.vertexAttributePointer(index, size, type, normalized, stride, pointer);
    }
}
