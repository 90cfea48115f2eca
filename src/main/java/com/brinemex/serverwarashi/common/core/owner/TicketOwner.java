/*
 * Carries an owner's display name and representative position alongside the key that identifies
 * it.
 */
package com.brinemex.serverwarashi.common.core.owner;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * 工单归属方的展示与聚合元数据。
 * <p>
 * 相等性与哈希码仅由 {@link #key()} 决定，因此工单负责方可作为稳定键用于聚合统计。
 * {@link #name()} 与 {@link #representativePos()} 可能因工单替换而变化，
 * 有意不参与 {@link #equals(Object) equals} 与 {@link #hashCode()}。
 */
public record TicketOwner(
        TicketOwnerKey key,
        String name,
        BlockPos representativePos
) {
    /**
     * Only the key is required. The name and representative position may be null, and toString
     * prints them as "null".
     */
    public TicketOwner {
        Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TicketOwner that && this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        // For example, the name "Steve" with position 10, 64, -3 prints as "Steve@(10, 64, -3)".
        String position = this.representativePos == null
                ? "null"
                : String.format("(%d, %d, %d)",
                this.representativePos.getX(),
                this.representativePos.getY(),
                this.representativePos.getZ());
        return this.name + "@" + position;
    }
}
