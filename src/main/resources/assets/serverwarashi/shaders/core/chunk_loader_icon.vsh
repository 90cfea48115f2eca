#version 150

// Position is the icon centre in blocks, UV0 the corner (+-1); the icon stays 7 GUI pixels a side from its centre,
// at most 32 blocks, as ChunkHeatmapRenderer.iconHalfWorld hit-tests it.
in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float MapScale;

out vec2 local;
out vec4 vertexColor;

void main() {
    float halfBlocks = min(7.0 / max(MapScale, 0.0001), 32.0);
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy + UV0 * halfBlocks, Position.z, 1.0);
    local = UV0;
    vertexColor = Color;
}
