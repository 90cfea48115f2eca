// Stand-in for Blaze3D's GlStateManager: the blend factor enums with their GL values and the active texture
// unit, kept as state (no GL).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int activeTexture = 0x84C0;

    private GlStateManager() {
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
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
