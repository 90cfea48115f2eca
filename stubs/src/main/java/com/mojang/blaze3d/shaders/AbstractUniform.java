// Stand-in for Blaze3D's AbstractUniform: a uniform whose setters do nothing (what safeGetUniform hands out for
// a name the shader does not declare).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(int x) {
    }

    public void set(int x, int y) {
    }

    public void set(Matrix4f matrix) {
    }
}
