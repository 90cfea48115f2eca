// Stand-in for Minecraft's OwnableEntity: an entity a player owns (tamed animals).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
