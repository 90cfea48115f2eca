/*
 * Connects the shared map overlay API to Xaero's world map. register adds the integration and then
 * verifies Xaero's GuiMap shape; on failure it disables the integration under ID instead of
 * letting the error propagate. isMapOpen walks the public parent field of each screen, so a menu
 * opened over the map still counts as the map being open.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapOverlayIntegration;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import xaero.map.gui.GuiMap;

public final class XaeroMapIntegration implements MapOverlayIntegration {
    /**
     * Bounds the parent walk, so isMapOpen checks at most this many screens.
     */
    private static final int MAX_PARENT_DEPTH = 16;
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("serverwarashi", "xaero");
    /**
     * Caches one lookup per screen class. getField finds only public fields, inherited ones
     * included, and keeps the field only if its type is a Screen and it can be made accessible.
     */
    private static final ClassValue<Optional<Field>> PARENT_FIELDS =
            new ClassValue<>() {
                @Override
                protected Optional<Field> computeValue(Class<?> type) {
                    try {
                        final Field field = type.getField("parent");
                        return Screen.class.isAssignableFrom(field.getType()) && field.trySetAccessible()
                                ? Optional.of(field) : Optional.empty();
                    } catch (NoSuchFieldException exception) {
                        return Optional.empty();
                    }
                }
            };

    public static void register() {
        // Registration comes first, so a failed check disables an integration the API already
        // knows about.
        MapOverlayApi.register(new XaeroMapIntegration());
        try {
            XaeroMapAccess.verifyCompatibility();
        } catch (Throwable throwable) {
            disable("compatibility check", throwable);
        }
    }

    public static void disable(String phase, Throwable throwable) {
        MapOverlayApi.disable(ID, phase, throwable);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public boolean isMapOpen(Screen screen) {
        return hasMapAncestor(screen, candidate -> candidate instanceof GuiMap);
    }

    static boolean hasMapAncestor(Screen screen, Predicate<Screen> isMap) {
        // Identity comparison stops on repeated instances, so a parent cycle such as A to B to A
        // ends with false.
        final Set<Screen> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // The walk ends at a null parent, at a class without a usable parent field, or after 16
        // screens.
        for (Screen current = screen; current != null && depth < MAX_PARENT_DEPTH;
             current = parent(current), depth++) {
            if (!visited.add(current)) return false;
            if (isMap.test(current)) return true;
        }
        return false;
    }

    private static Screen parent(Screen screen) {
        final Optional<Field> field = PARENT_FIELDS.get(screen.getClass());
        if (field.isEmpty()) return null;
        try {
            final Object parent = field.get().get(screen);
            // A parent field holding null or a non-Screen ends the walk.
            return parent instanceof Screen parentScreen ? parentScreen : null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Cannot read Xaero screen parent from " + screen.getClass().getName(), exception);
        }
    }
}
