/*
 * Saved stack whose constructor maps a null id to empty first, then clamps count at zero and
 * zeroes damage for blank ids.
 */
package com.weldanix.world;

public record SavedItemStack(String itemId, int count, int damage) {
    public SavedItemStack(String itemId, int count) {
        this(itemId, count, 0);
    }

    public SavedItemStack {
        itemId = itemId == null ? "" : itemId;
        count = Math.max(0, count);
        damage = itemId.isBlank() ? 0 : Math.max(0, damage);
    }
}
