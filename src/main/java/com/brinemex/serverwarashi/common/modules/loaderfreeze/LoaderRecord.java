/*
 * Immutable persisted state of one loader: its manual freeze flag and the first player recorded as
 * its placer. Each with-method returns this when nothing would change. shouldPersist is false only
 * for a record equal to EMPTY.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record LoaderRecord(boolean manuallyFrozen, Optional<UUID> placedBy) {
    static final LoaderRecord EMPTY = new LoaderRecord(false, Optional.empty());

    public LoaderRecord {
        placedBy = Objects.requireNonNull(placedBy, "placedBy");
    }

    LoaderRecord withManuallyFrozen(boolean manuallyFrozen) {
        return this.manuallyFrozen == manuallyFrozen
            ? this
            : new LoaderRecord(manuallyFrozen, this.placedBy);
    }

    /**
     * The first recorded placer wins; later ids are ignored while one is present.
     */
    LoaderRecord withPlacedByIfAbsent(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return this.placedBy.isPresent()
            ? this
            : new LoaderRecord(this.manuallyFrozen, Optional.of(playerId));
    }

    boolean shouldPersist() {
        return this.manuallyFrozen || this.placedBy.isPresent();
    }
}
