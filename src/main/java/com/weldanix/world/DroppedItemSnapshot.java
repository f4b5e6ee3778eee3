/*
 * Carries one dropped item's id, item kind, stack size, damage and position, with count and damage
 * forced into the ranges the item allows.
 */
package com.weldanix.world;

import com.weldanix.item.ItemDefinition;

import java.util.Objects;

/** Immutable view of a dropped item entity. */
public record DroppedItemSnapshot(
        long id,
        ItemDefinition item,
        int count,
        int damage,
        double x,
        double y,
        double z) {
    public DroppedItemSnapshot(long id, ItemDefinition item, int count, double x, double y, double z) {
        this(id, item, count, 0, x, y, z);
    }

    public DroppedItemSnapshot {
        item = Objects.requireNonNull(item, "item");
        // Count is clamped to 1 through maxStackSize, so for a 64-stack item a count of 0 becomes
        // 1 and 99 becomes 64.
        count = Math.max(1, Math.min(item.maxStackSize(), count));
        damage = item.damageable() ? Math.max(0, Math.min(item.maxDurability() - 1, damage)) : 0;
    }
}
