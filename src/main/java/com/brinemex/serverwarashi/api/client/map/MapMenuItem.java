/*
 * Immutable menu entry whose label is copied on construction and on every read, so no caller can
 * change the stored text.
 */
package com.brinemex.serverwarashi.api.client.map;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record MapMenuItem(Component label, boolean active, Runnable action) {
    public MapMenuItem {
        label = Objects.requireNonNull(label, "label").copy();
        action = Objects.requireNonNull(action, "action");
    }

    @Override
    public Component label() { return label.copy(); }
}
