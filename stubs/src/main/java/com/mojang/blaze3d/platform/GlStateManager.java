// Stand-in for Blaze3D's GlStateManager: the blend factor enums with their GL values and the active texture
// unit, which goes to the stand-in GL (org.lwjgl.opengl).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _getActiveTexture() {
        return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    }

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public enum SourceFactor {
        ONE(1),
        SRC_ALPHA(0x0302),
        ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(1),
        ONE_MINUS_SRC_ALPHA(0x0303),
        ONE_MINUS_SRC_COLOR(0x0301),
        ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
