// Stand-in for Blaze3D's Uniform: a named uniform of a shader's declared type (int, float, matrix4x4) and count,
// keeping its values; as in vanilla, setting it with the other number kind fails.
package com.mojang.blaze3d.shaders;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

/**
 * Keeps a uniform's values in plain int or float arrays, picked by whether the declared type is
 * int, and sends nothing to GL, unlike Blaze3D, whose uniforms upload their values when the shader
 * is applied.
 */
public class Uniform extends AbstractUniform {
    private final String name;
    private final String type;
    private final int[] ints;
    private final float[] floats;

    /** A uniform holding {@code initial} (count values, or 16 for a matrix4x4). */
    public Uniform(String name, String type, float[] initial) {
        this.name = name;
        this.type = type;
        boolean isInt = type.equals("int");
        this.ints = isInt ? new int[initial.length] : null;
        this.floats = isInt ? null : initial.clone();
        for (int i = 0; isInt && i < initial.length; i++) {
            ints[i] = (int) initial[i];
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void set(float x) {
        setFloats(x);
    }

    @Override
    public void set(float x, float y) {
        setFloats(x, y);
    }

    @Override
    public void set(int x) {
        setInts(x);
    }

    @Override
    public void set(int x, int y) {
        setInts(x, y);
    }

    @Override
    public void set(Matrix4f matrix) {
        requireKind(floats, "matrix");
        matrix.get(floats);
    }

    /** The current values, in declaration order. */
    public List<Number> values() {
        List<Number> values = new ArrayList<>();
        if (ints != null) {
            for (int value : ints) {
                values.add(value);
            }
        } else {
            for (float value : floats) {
                values.add(value);
            }
        }
        return values;
    }

    private void setFloats(float... values) {
        requireKind(floats, "float");
        requireCount(values.length, floats.length);
        System.arraycopy(values, 0, floats, 0, values.length);
    }

    private void setInts(int... values) {
        requireKind(ints, "int");
        requireCount(values.length, ints.length);
        System.arraycopy(values, 0, ints, 0, values.length);
    }

    private void requireCount(int given, int count) {
        if (given > count) {
            throw new IndexOutOfBoundsException("Uniform " + name + " holds " + count + " values, set with " + given);
        }
    }

    private void requireKind(Object storage, String kind) {
        if (storage == null) {
            throw new IllegalStateException("Uniform " + name + " is declared " + type + " but set with " + kind);
        }
    }
}
