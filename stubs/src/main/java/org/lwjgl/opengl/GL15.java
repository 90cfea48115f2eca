// Stand-in for LWJGL's GL15 (OpenGL 1.5): buffer objects, with OpenGL's values; the stand-in context
// (standin.client.GlContext) keeps the bytes each buffer is given.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import standin.client.GlContext;

public class GL15 extends GL14 {
    public static final int GL_ARRAY_BUFFER = 0x8892;
    public static final int GL_ARRAY_BUFFER_BINDING = 0x8894;
    public static final int GL_STREAM_DRAW = 0x88E0;
    public static final int GL_STATIC_DRAW = 0x88E4;

    protected GL15() {
    }

    public static int glGenBuffers() {
        return GlContext.genBuffer();
    }

    public static void glBindBuffer(int target, int buffer) {
        GlContext.bindBuffer(target, buffer);
    }

    /** A new store of size zeroed bytes. */
    public static void glBufferData(int target, long size, int usage) {
        GlContext.bufferData(target, ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder()));
    }

    /** A new store holding the floats from the buffer's position to its limit. */
    public static void glBufferData(int target, FloatBuffer data, int usage) {
        ByteBuffer bytes = ByteBuffer.allocate(data.remaining() * Float.BYTES).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(data.duplicate());
        GlContext.bufferData(target, bytes);
    }

    public static void glDeleteBuffers(int buffer) {
        GlContext.deleteBuffer(buffer);
    }
}
