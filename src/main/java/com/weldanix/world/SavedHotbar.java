/*
 * Saved hotbar state; List.copyOf stores an unmodifiable copy and rejects null blocks.
 */
package com.weldanix.world;

import java.util.List;

public record SavedHotbar(int selectedSlot, List<BlockType> blocks) {
    public SavedHotbar {
        blocks = List.copyOf(blocks);
    }
}
