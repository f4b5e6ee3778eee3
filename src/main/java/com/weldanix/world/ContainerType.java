/*
 * Lists the container kinds with their slot counts and maps a block type to the container it
 * opens, or to null for blocks that have none.
 */
package com.weldanix.world;

public enum ContainerType {
    CHEST(27),
    FURNACE(3),
    SPINNING_WHEEL(2),
    COLOR_STATION(2),
    BARREL(9);

    private final int slots;

    ContainerType(int slots) {
        this.slots = slots;
    }

    public int slots() {
        return slots;
    }

    public static ContainerType forBlock(BlockType blockType) {
        // Broken carts share the 27-slot chest layout; a null block fails every check and returns
        // null.
        if (blockType == BlockType.CHEST || blockType != null && blockType.isBrokenCart()) {
            return CHEST;
        }
        if (blockType == BlockType.BARREL) {
            return BARREL;
        }
        if (blockType != null && blockType.isFurnace()) {
            return FURNACE;
        }
        if (blockType == BlockType.SPINNING_WHEEL) {
            return SPINNING_WHEEL;
        }
        if (blockType == BlockType.COLOR_STATION) {
            return COLOR_STATION;
        }
        return null;
    }
}
