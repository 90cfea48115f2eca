// Stand-in for Blaze3D's BufferUploader: forgets the bound vertex buffer.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void invalidate() {
        VertexBuffer.unbind();
    }
}
