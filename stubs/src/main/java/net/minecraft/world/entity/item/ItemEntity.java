// Stand-in for Minecraft's ItemEntity: an item stack lying in the level, in vanilla's 0.25-block box.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Null until setItem is called, unlike vanilla, whose item defaults to the empty stack.
     */
    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    @Override
    public AABB getBoundingBox() {
        return new AABB(getX() - 0.125, getY(), getZ() - 0.125, getX() + 0.125, getY() + 0.25, getZ() + 0.125);
    }
}
