// Stand-in for Blaze3D's VertexFormat: the named elements a vertex carries, and the draw modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<String> elements;

    VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    /** Element names as a shader sees them: Position, UV0, Color. */
    public List<String> getElementAttributeNames() {
        return elements;
    }

    public boolean contains(String element) {
        return elements.contains(element);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public enum Mode {
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
