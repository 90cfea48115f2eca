#version 150

// Output is premultiplied (the renderer blends with ONE, ONE_MINUS_SRC_ALPHA). A weak-edged chunk has the
// lowest blue bit set and its open edges in the low 2 bits of red (W=1, E=2) and green (N=4, S=8).
in vec2 local;
in float glowReach;
in vec4 vertexColor;

uniform float MapScale;
uniform int Pass;
uniform int WeakPattern;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor;
    float alpha = color.a;
    float edge = max(abs(local.x), abs(local.y));
    if (Pass == 0) {
        // Glow: fades out from the chunk border to the reach, nothing inside the chunk.
        if (edge <= 1.0) discard;
        alpha *= 0.6 * (1.0 - (edge - 1.0) / max(glowReach - 1.0, 0.0001));
    } else if (Pass == 1) {
        ivec3 bits = ivec3(round(color.rgb * 255.0));
        if (WeakPattern == 1 && (bits.b & 1) == 1) {
            int mask = (bits.r & 3) | ((bits.g & 3) << 2);
            // Open edges get a hatched band 2 blocks wide.
            float band = 0.25;
            bool onEdge = ((mask & 1) != 0 && local.x < -1.0 + band) || ((mask & 2) != 0 && local.x > 1.0 - band)
                    || ((mask & 4) != 0 && local.y < -1.0 + band) || ((mask & 8) != 0 && local.y > 1.0 - band);
            if (onEdge && mod(gl_FragCoord.x + gl_FragCoord.y, 6.0) < 3.0) {
                alpha = min(1.0, alpha * 2.5);
            }
        }
    } else if (Pass == 2) {
        // Hover: a 1.5 pixel outline over a faint fill.
        float border = 1.0 - 1.5 / (8.0 * max(MapScale, 0.0001));
        alpha *= edge >= border ? 1.0 : 0.15;
    } else {
        // Off-screen indicator: solid at the outer edge, fading inwards and towards the sides.
        alpha *= mix(0.35, 1.0, local.y) * (1.0 - abs(local.x * 2.0 - 1.0) * 0.5);
    }
    fragColor = vec4(color.rgb * alpha, alpha);
}
