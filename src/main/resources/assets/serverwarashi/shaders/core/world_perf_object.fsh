#version 150

// Sampler0: the label glyphs (WorldGlyphAtlas: GlyphCount cells in a row, digits 0-9 then '.', 'm', 's', '>'),
// Sampler1: tiling noise (WorldFlameNoiseTexture) scrolled by AnimationTime. Output premultiplied.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform float GlyphCount;
uniform float AnimationTime;

in vec2 corner;
in vec4 tint;
flat in int pass;
flat in float seed;
flat in ivec4 label;

out vec4 fragColor;

int digitAt(int value, int digits, int index) {
    for (int i = index + 1; i < digits; i++) value /= 10;
    return value - value / 10 * 10;
}

int glyphAt(int column) {
    int i = column - label.w;
    if (i < 0) return 13;
    if (i < label.z) return digitAt(label.x, label.z, i);
    if (i == label.z) return 10;
    if (i == label.z + 1) return label.y / 10;
    if (i == label.z + 2) return label.y - label.y / 10 * 10;
    return i == label.z + 3 ? 11 : 12;
}

void main() {
    if (pass == 3) {
        float chars = float(label.z + 5 + label.w);
        float column = corner.x * chars;
        int glyph = glyphAt(min(int(column), int(chars) - 1));
        float coverage = texture(Sampler0, vec2((float(glyph) + fract(column)) / GlyphCount, 1.0 - corner.y)).r;
        fragColor = tint * coverage;
        if (fragColor.a < 0.004) discard;
        return;
    }
    vec2 p = corner * 2.0 - 1.0;
    float radial = 1.0 - dot(p, p);
    if (radial <= 0.0) discard;
    float noise = texture(Sampler1, corner * 0.5 + vec2(seed, -AnimationTime * 0.6)).r;
    float mask = pass == 1 ? radial * radial : pass == 2 ? radial * noise : radial * (0.55 + 0.45 * noise);
    fragColor = tint * mask;
}
