/*
 * Saved inventory slots, copied into an unmodifiable list; selectedSlot is stored unchecked.
 */
package com.weldanix.world;

import java.util.List;

public record SavedSurvivalInventory(int selectedSlot, List<SavedItemStack> slots) {
    public SavedSurvivalInventory {
        slots = List.copyOf(slots);
    }
}
