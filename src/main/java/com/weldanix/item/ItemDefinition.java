/*
 * Describes an item type: its stack limit, icon and placement blocks, tool type and mining speed,
 * icon glyph, durability and the hunger it restores. The shorter constructors fill the missing
 * trailing components with ToolType.NONE, speed 1.0, the BLOCK icon, and zero durability and
 * hunger. The compact constructor rejects null references and invalid numbers, so every instance
 * holds these rules; damageable and food report whether durability and hunger are positive.
 */
package com.weldanix.item;

import com.weldanix.world.BlockType;

import java.util.Objects;

public record ItemDefinition(String id, String displayName, int maxStackSize, BlockType iconBlock, BlockType placementBlock,
                             ToolType toolType, double miningSpeed, ItemIcon icon, int maxDurability,
                             int hungerRestored) {
    public ItemDefinition(String id, String displayName, int maxStackSize, BlockType iconBlock, BlockType placementBlock) {
        this(id, displayName, maxStackSize, iconBlock, placementBlock, ToolType.NONE, 1.0, ItemIcon.BLOCK, 0, 0);
    }

    public ItemDefinition(String id, String displayName, int maxStackSize, BlockType iconBlock, BlockType placementBlock,
                          ToolType toolType, double miningSpeed) {
        this(id, displayName, maxStackSize, iconBlock, placementBlock, toolType, miningSpeed, ItemIcon.BLOCK, 0, 0);
    }

    public ItemDefinition(String id, String displayName, int maxStackSize, BlockType iconBlock, BlockType placementBlock,
                          ToolType toolType, double miningSpeed, ItemIcon icon) {
        this(id, displayName, maxStackSize, iconBlock, placementBlock, toolType, miningSpeed, icon, 0, 0);
    }

    public ItemDefinition(String id, String displayName, int maxStackSize, BlockType iconBlock, BlockType placementBlock,
                          ToolType toolType, double miningSpeed, ItemIcon icon, int maxDurability) {
        this(id, displayName, maxStackSize, iconBlock, placementBlock, toolType, miningSpeed, icon, maxDurability, 0);
    }

    /**
     * Null checks run before the blank-id check, so a null id fails with a NullPointerException,
     * not an IllegalArgumentException.
     */
    public ItemDefinition {
        id = Objects.requireNonNull(id, "id");
        displayName = Objects.requireNonNull(displayName, "displayName");
        iconBlock = Objects.requireNonNull(iconBlock, "iconBlock");
        placementBlock = Objects.requireNonNull(placementBlock, "placementBlock");
        toolType = Objects.requireNonNull(toolType, "toolType");
        icon = Objects.requireNonNull(icon, "icon");
        if (id.isBlank()) throw new IllegalArgumentException("Item id cannot be blank");
        if (maxStackSize < 1) throw new IllegalArgumentException("Item stack size must be positive");
        // 1.0 is the lowest speed allowed; NaN and infinities are rejected as well.
        if (!Double.isFinite(miningSpeed) || miningSpeed < 1.0) {
            throw new IllegalArgumentException("Item mining speed must be finite and at least one");
        }
        if (maxDurability < 0) throw new IllegalArgumentException("Item durability cannot be negative");
        // An item with durability can't stack, since it needs a stack size of exactly 1.
        if (maxDurability > 0 && maxStackSize != 1) {
            throw new IllegalArgumentException("Damageable items must have a stack size of one");
        }
        if (hungerRestored < 0) throw new IllegalArgumentException("Food hunger restoration cannot be negative");
    }

    /**
     * Zero durability means the item never wears out.
     */
    public boolean damageable() {
        return maxDurability > 0;
    }

    /**
     * Zero hunger means the item isn't edible.
     */
    public boolean food() {
        return hungerRestored > 0;
    }
}
