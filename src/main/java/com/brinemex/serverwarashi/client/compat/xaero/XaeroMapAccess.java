/*
 * Reads private state of Xaero's GuiMap through reflection. It looks up the fields once when the
 * class loads, checking the exact type and access of each. view turns the camera and map-processor
 * fields into a View, and rightClickTarget turns the right-click fields into a chunk target.
 * verifyCompatibility checks that the expected methods exist, and any mismatch surfaces as
 * IllegalStateException.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.api.client.map.MapTarget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.world.MapWorld;

final class XaeroMapAccess {
    /**
     * Resolved in the static initializer, so a missing or retyped field fails on first use of this
     * class and is wrapped in ExceptionInInitializerError.
     */
    private static final Fields FIELDS = resolveFields();

    private XaeroMapAccess() {}

    /**
     * Calling this also triggers class initialisation, so field resolution is checked at the same
     * moment as these method signatures.
     */
    static void verifyCompatibility() {
        requireReturn(method("init"), void.class);
        requireReturn(method("render", GuiGraphics.class, int.class, int.class, float.class), void.class);
        requireReturn(method("getRightClickOptions"), ArrayList.class);
    }

    static View view(GuiMap screen) {
        final MapProcessor processor = value(FIELDS.processor(), screen, MapProcessor.class);
        final MapWorld mapWorld = processor.getMapWorld();
        // The dimension is null when the processor has no map world or no current dimension; the
        // heatmap renderer skips drawing in that case.
        final ResourceLocation dimension = mapWorld == null || mapWorld.getCurrentDimensionId() == null
                ? null : mapWorld.getCurrentDimensionId().location();
        final ViewFields fields = FIELDS.view();
        return new View(
                dimension,
                new Camera(
                        number(fields.cameraX(), screen),
                        number(fields.cameraZ(), screen),
                        number(fields.scale(), screen)
                )
        );
    }

    static MapTarget rightClickTarget(GuiMap screen) {
        final ClickFields fields = FIELDS.click();
        final Object dimension = value(fields.dimension(), screen);
        // A null or non-ResourceKey value means no right-click is pending, and the caller receives
        // null.
        if (dimension instanceof ResourceKey<?> key) {
            return new MapTarget(key.location(),
                    integer(fields.x(), screen) >> 4,
                    integer(fields.z(), screen) >> 4);
        }
        return null;
    }

    private static Fields resolveFields() {
        final ViewFields view = new ViewFields(
                field("cameraX", double.class),
                field("cameraZ", double.class),
                field("scale", double.class)
        );
        final ClickFields click = new ClickFields(
                field("rightClickX", int.class),
                field("rightClickZ", int.class),
                field("rightClickDim", ResourceKey.class)
        );
        return new Fields(view, field("mapProcessor", MapProcessor.class), click);
    }

    /**
     * The type must match exactly, not as a subtype. getDeclaredField searches GuiMap itself and
     * no superclass, so a field moved into a parent class counts as missing.
     */
    private static Field field(String name, Class<?> expectedType) {
        try {
            final Field field = GuiMap.class.getDeclaredField(name);
            if (field.getType() != expectedType) {
                throw new IllegalStateException("Unexpected type for Xaero GuiMap field " + name);
            }
            if (!field.trySetAccessible()) {
                throw new IllegalStateException("Cannot access Xaero GuiMap field " + name);
            }
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Missing Xaero GuiMap field " + name, exception);
        }
    }

    /**
     * Like field lookup, this finds only methods declared on GuiMap with exactly these parameter
     * types.
     */
    private static Method method(String name, Class<?>... parameters) {
        try {
            return GuiMap.class.getDeclaredMethod(name, parameters);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Missing Xaero GuiMap method " + name, exception);
        }
    }

    private static void requireReturn(Method method, Class<?> expectedType) {
        if (method.getReturnType() != expectedType) {
            throw new IllegalStateException(
                    "Unexpected return type for Xaero GuiMap method " + method.getName());
        }
    }

    private static Object value(Field field, GuiMap screen) {
        try {
            return field.get(screen);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read Xaero GuiMap field " + field.getName(), exception);
        }
    }

    /**
     * The cast throws ClassCastException if the field holds some other type, and it passes null
     * through unchanged.
     */
    private static <T> T value(Field field, GuiMap screen, Class<T> type) {
        return type.cast(value(field, screen));
    }

    /**
     * getDouble also widens numeric primitives, but field() has already required an exact double.
     */
    private static double number(Field field, GuiMap screen) {
        try {
            return field.getDouble(screen);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read Xaero GuiMap field " + field.getName(), exception);
        }
    }

    private static int integer(Field field, GuiMap screen) {
        try {
            return field.getInt(screen);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read Xaero GuiMap field " + field.getName(), exception);
        }
    }

    record View(ResourceLocation dimension, Camera camera) {}
    record Camera(double x, double z, double scale) {}

    private record Fields(ViewFields view, Field processor, ClickFields click) {}
    private record ViewFields(Field cameraX, Field cameraZ, Field scale) {}
    private record ClickFields(Field x, Field z, Field dimension) {}
}
