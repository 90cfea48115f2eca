#version 150

// WorldPerfObjectBuffers draws a unit quad (Position 0..1) once per particle: the marker is MarkerBase +
// gl_InstanceID / SlotsPerMarker and the particle ParticleStart + the remainder. A marker is four texels of MarkerData
// (WorldPerfObjectBuffers.encodeMarker):
//   0: position (x and z relative to the upload origin, y a world height), strength word (strength * StrengthWordScale)
//   1: colour (0..1), phase word (0..32767: the remainder by ParticlePhaseBase offsets the particle cycles, the
//      quotient picks a variant)
//   2: label words (MSPT in microseconds = (high - LabelWordBase) * LabelWordBase + low), label strength (0..1)
//   3: the position a tick before, interpolated towards texel 0 by PartialTick
// RenderPass: 0 flame body, 1 glow, 2 smoke, 3 cost label, 4 sparks. Colours leave here premultiplied; glow and
// sparks are added (alpha 0).
in vec3 Position;

uniform samplerBuffer MarkerData;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int RenderPass;
uniform int ParticleStart;
uniform int SlotsPerMarker;
uniform int MarkerBase;
uniform int OverflowValue;
uniform int LabelWordBase;
uniform int ParticlePhaseBase;
uniform int ParticleEpoch;
uniform ivec2 ScreenSize;
uniform float LabelPixels;
uniform float PartialTick;
uniform float StrengthWordScale;
uniform float MaxFlameStrength;
uniform float MaxFlameViewportFraction;
uniform float ParticleTime;
uniform vec2 FadeDistances;
uniform vec2 LabelDistances;
uniform vec2 LabelFadeDistances;

out vec2 corner;
out vec4 tint;
flat out int pass;
flat out float seed;
// Label: whole milliseconds, hundredths, digits of the whole part, 1 when over the cap (shown as ">").
flat out ivec4 label;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void hide() {
    gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
}

void main() {
    int marker = MarkerBase + gl_InstanceID / SlotsPerMarker;
    int particle = ParticleStart + gl_InstanceID % SlotsPerMarker;
    vec4 now = texelFetch(MarkerData, marker * 4);
    vec4 look = texelFetch(MarkerData, marker * 4 + 1);
    vec4 text = texelFetch(MarkerData, marker * 4 + 2);
    vec4 before = texelFetch(MarkerData, marker * 4 + 3);

    vec3 anchor = mix(before.xyz, now.xyz, PartialTick);
    float strength = min(now.w / StrengthWordScale, MaxFlameStrength);
    float phaseBase = float(ParticlePhaseBase);
    float offset = mod(look.w, phaseBase) / phaseBase;
    float variant = floor(look.w / phaseBase);
    corner = Position.xy;
    pass = RenderPass;
    seed = hash(float(particle) * 12.9898 + variant * 78.233 + float(ParticleEpoch) * 37.719);
    label = ivec4(0);

    vec4 viewAnchor = ModelViewMat * vec4(anchor, 1.0);
    float range = length(viewAnchor.xyz);
    float fade = 1.0 - smoothstep(FadeDistances.x, FadeDistances.y, range);
    // 0.6 blocks tall at no strength, growing with its log; a near flame fills at most MaxFlameViewportFraction of
    // the viewport's height.
    float height = 0.6 + 0.5 * log2(1.0 + strength);
    float viewportFraction = height * ProjMat[1][1] / max(-viewAnchor.z, 0.05) * 0.5;
    height *= min(1.0, MaxFlameViewportFraction / max(viewportFraction, 0.0001));

    if (RenderPass == 3) {
        int high = int(text.y) - LabelWordBase;
        vec4 clip = ProjMat * ModelViewMat * vec4(anchor + vec3(0.0, height + 0.3, 0.0), 1.0);
        if (high < 0 || clip.w <= 0.0) {
            hide();
            return;
        }
        int micros = min(high * LabelWordBase + int(text.x), OverflowValue);
        int hundredths = (micros + 5) / 10;
        int whole = hundredths / 100;
        int digits = 1;
        for (int rest = whole; rest >= 10; rest /= 10) digits++;
        int overflow = micros >= OverflowValue ? 1 : 0;
        label = ivec4(whole, hundredths - whole * 100, digits, overflow);
        // "12.34ms": the digits, the point, two decimals and the unit, after ">" when capped.
        float chars = float(digits + 5 + overflow);
        float pixels = LabelPixels * mix(1.0, 0.75, smoothstep(LabelDistances.x, LabelDistances.y, range));
        vec2 size = vec2(chars * pixels, pixels) * 2.0 / vec2(ScreenSize);
        gl_Position = clip + vec4((Position.xy - vec2(0.5, 0.0)) * size * clip.w, 0.0, 0.0);
        float alpha = text.z * fade * (1.0 - smoothstep(LabelFadeDistances.x, LabelFadeDistances.y, range));
        tint = vec4(alpha);
        return;
    }

    float r1 = hash(seed * 91.7);
    float r2 = hash(seed * 53.3);
    vec2 jitter = vec2(r1, r2) - 0.5;
    float life;
    vec3 center;
    float size;
    vec4 colour;
    if (RenderPass == 0) {
        // Tongues rising from the anchor, narrowing, from pale yellow to the marker's colour.
        life = fract(ParticleTime * (1.1 + 0.5 * r1) + seed + offset);
        center = vec3(jitter.x * 0.35 * (1.0 - life), life * height, jitter.y * 0.35 * (1.0 - life));
        size = height * 0.45 * (1.0 - 0.7 * life);
        float alpha = 0.85 * (1.0 - life);
        colour = vec4(mix(vec3(1.0, 0.95, 0.6), look.rgb, life) * alpha, alpha);
    } else if (RenderPass == 1) {
        // A slowly pulsing halo around the flame.
        life = fract(ParticleTime * 0.35 + seed + offset);
        center = vec3(jitter.x * 0.2, height * 0.35, jitter.y * 0.2);
        size = height * (1.1 + 0.15 * sin(6.2832 * life));
        colour = vec4(look.rgb * 0.12, 0.0);
    } else if (RenderPass == 2) {
        // Dark smoke above the flame, widening as it rises.
        life = fract(ParticleTime * (0.35 + 0.2 * r1) + seed + offset);
        center = vec3(jitter.x * 0.6 * life, height * (0.8 + 1.2 * life), jitter.y * 0.6 * life);
        size = height * (0.3 + 0.5 * life);
        float alpha = 0.5 * life * (1.0 - life);
        colour = vec4(vec3(0.12) * alpha, alpha);
    } else {
        // Sparks flying up and out, fading.
        life = fract(ParticleTime * (0.8 + 0.8 * r1) + seed + offset);
        center = vec3(jitter.x * 1.2 * life, height * (0.3 + 1.7 * life), jitter.y * 1.2 * life);
        size = 0.06 * height + 0.04;
        colour = vec4(mix(vec3(1.0, 0.9, 0.5), look.rgb, life) * (1.0 - life), 0.0);
    }
    vec4 view = ModelViewMat * vec4(anchor + center, 1.0);
    view.xy += (Position.xy - 0.5) * size;
    gl_Position = ProjMat * view;
    tint = colour * fade;
}
