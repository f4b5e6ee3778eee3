/*
 * Holds textile constants, three flax per wool plus spin and colour durations in seconds, and
 * looks up wool items through ItemRegistry by block type or colour index.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;

import java.util.Optional;

public final class TextileRegistry {
    public static final int FLAX_PER_WOOL = 3;
    public static final double SPIN_SECONDS = 2.5;
    public static final double COLOR_SECONDS = 1.25;

    private TextileRegistry() {
    }

    public static boolean isFlax(ItemDefinition item) {
        // Matches by exact id string, not by definition identity.
        return item != null && item.id().equals("voxel2:flax");
    }

    public static boolean isWool(ItemDefinition item) {
        return item != null && item.placementBlock().isWool();
    }

    public static Optional<ItemDefinition> whiteWool() {
        return ItemRegistry.forBlock(BlockType.WHITE_WOOL);
    }

    public static Optional<ItemDefinition> wool(int colorIndex) {
        return ItemRegistry.forBlock(BlockType.woolByColorIndex(colorIndex));
    }
}
