#version 150

// Passes 0-2 (glow, body, hover): Position is the chunk centre in blocks and UV0 the corner (+-1), 8 blocks a
// unit; the glow reaches 3 GUI pixels past the chunk. Pass 3 (off-screen indicator): Position is final, UV0 0..1.
in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float MapScale;
uniform int Pass;

out vec2 local;
out float glowReach;
out vec4 vertexColor;

void main() {
    vec3 pos = Position;
    local = UV0;
    glowReach = 1.0;
    if (Pass < 3) {
        float halfBlocks = 8.0;
        if (Pass == 0) {
            halfBlocks += min(3.0 / max(MapScale, 0.0001), 8.0);
        }
        glowReach = halfBlocks / 8.0;
        local = UV0 * glowReach;
        pos.xy += UV0 * halfBlocks;
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexColor = Color;
}
