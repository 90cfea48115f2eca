#version 150

// A beam vertex: x and z relative to the mesh's origin, y a world height (the model-view matrix moves both to the
// camera); the colour is the chunk's danger colour, transparent at the beam's top.
in vec3 Position;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
}
