/*
 * Pairs a kind with an ID string that must parse as a resource location, so a null or unparsable
 * ID throws at construction. Instances sort by ID first, and by kind only when IDs are equal, with
 * ITEM before ENTITY.
 */
package com.brinemex.serverwarashi.common.modules.weakload;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record WeakEntityType(Kind kind, String id) implements Comparable<WeakEntityType> {
	public WeakEntityType {
		Objects.requireNonNull(kind, "kind");
		if (id == null || ResourceLocation.tryParse(id) == null) {
			throw new IllegalArgumentException("Invalid weak entity type ID: " + id);
		}
	}

	@Override
	public int compareTo(WeakEntityType other) {
		int idComparison = this.id.compareTo(other.id);
		return idComparison != 0 ? idComparison : this.kind.compareTo(other.kind);
	}

	public enum Kind {
		ITEM,
		ENTITY
	}
}
