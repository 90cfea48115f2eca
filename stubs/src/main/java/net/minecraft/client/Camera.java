// Stand-in for Minecraft's Camera: where the frame is seen from (the player's eyes in first person).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Entity entity;
    private final Vec3 position;
    private final boolean detached;

    public Camera(Entity entity, Vec3 position, boolean detached) {
        this.entity = entity;
        this.position = position;
        this.detached = detached;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean isDetached() {
        return detached;
    }

    public Entity getEntity() {
        return entity;
    }
}
