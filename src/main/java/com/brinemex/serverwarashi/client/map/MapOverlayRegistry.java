/*
 * Keeps map overlay integrations keyed by id in registration order and switches off any
 * integration that throws. register rejects a second integration with an id already present;
 * isAnyMapOpen asks each enabled integration whether the screen is its map, disabling any that
 * fails and moving on to the next. Every method that reads or writes the map is synchronized on
 * the class, while isAnyMapOpen calls integrations on a copied list.
 */
package com.brinemex.serverwarashi.client.map;

import com.brinemex.serverwarashi.api.client.map.MapOverlayIntegration;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class MapOverlayRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ResourceLocation, RegisteredIntegration> INTEGRATIONS = new LinkedHashMap<>();

    private MapOverlayRegistry() {
    }

    /**
     * The id is read once and must be non-null; a duplicate throws rather than replacing the
     * earlier entry.
     */
    public static synchronized void register(MapOverlayIntegration integration) {
        Objects.requireNonNull(integration, "integration");
        ResourceLocation id = Objects.requireNonNull(integration.id(), "integration id");
        if (INTEGRATIONS.containsKey(id)) {
            throw new IllegalArgumentException("Map overlay integration already registered: " + id);
        }
        INTEGRATIONS.put(id, new RegisteredIntegration(integration));
    }

    public static boolean isAnyMapOpen(Screen screen) {
        // A null screen returns false without asking any integration.
        if (screen == null) {
            return false;
        }
        for (RegistryEntry entry : enabledSnapshot()) {
            try {
                if (entry.integration().isMapOpen(screen)) {
                    return true;
                }
            } catch (Throwable throwable) {
                disable(entry.id(), "map screen probe", throwable);
            }
        }
        return false;
    }

    public static synchronized boolean isEnabled(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        RegisteredIntegration registered = INTEGRATIONS.get(id);
        return registered != null && registered.enabled;
    }

    public static synchronized void disable(ResourceLocation id, String phase, Throwable throwable) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(throwable, "throwable");
        RegisteredIntegration registered = INTEGRATIONS.get(id);
        // Unknown or already disabled ids return quietly, so each integration's failure is logged
        // at most once.
        if (registered == null || !registered.enabled) {
            return;
        }
        // Nothing here sets enabled back to true, so a disabled integration stays off.
        registered.enabled = false;
        LOGGER.error("Disabling map overlay integration {} after a {} failure", id, phase, throwable);
    }

    /**
     * Copied under the lock so callers can loop and call integrations, and disable, without
     * holding it.
     */
    private static synchronized ArrayList<RegistryEntry> enabledSnapshot() {
        ArrayList<RegistryEntry> enabled = new ArrayList<>(INTEGRATIONS.size());
        INTEGRATIONS.forEach((id, registered) -> {
            if (registered.enabled) {
                enabled.add(new RegistryEntry(id, registered.integration));
            }
        });
        return enabled;
    }

    /**
     * Clears every entry, enabled or not.
     */
    static synchronized void resetForTests() {
        INTEGRATIONS.clear();
    }

    static synchronized int registeredCountForTests() {
        return INTEGRATIONS.size();
    }

    private static final class RegisteredIntegration {
        private final MapOverlayIntegration integration;
        private boolean enabled = true;

        private RegisteredIntegration(MapOverlayIntegration integration) {
            this.integration = integration;
        }
    }

    private record RegistryEntry(ResourceLocation id, MapOverlayIntegration integration) {
    }
}
