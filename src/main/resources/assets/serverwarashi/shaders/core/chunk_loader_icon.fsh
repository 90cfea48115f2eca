#version 150

// The vertex colour is a flag: white means a working loader (green icon), black an inactive one (grey icon).
// A dark-rimmed diamond; output premultiplied.
in vec2 local;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float d = abs(local.x) + abs(local.y);
    if (d > 1.0) discard;
    vec3 fill = vertexColor.r > 0.5 ? vec3(0.25, 0.9, 0.45) : vec3(0.55, 0.57, 0.6);
    vec3 rgb = d > 0.75 ? vec3(0.05) : fill;
    fragColor = vec4(rgb, 1.0);
}
