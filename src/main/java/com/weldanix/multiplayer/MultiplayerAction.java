/*
 * Immutable description of one block-level player action for multiplayer: a type, a block
 * position, the inventory slot used, and the block type, face and door facing the action needs.
 * Each static factory fills the fields its action does not use with fixed values (AIR, TOP, SOUTH)
 * instead of leaving them unset, so every field is populated whichever type is built.
 */
package com.weldanix.multiplayer;

import com.weldanix.world.BlockFace;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;

public record MultiplayerAction(
        Type type,
        int blockX,
        int blockY,
        int blockZ,
        BlockType blockType,
        BlockFace blockFace,
        DoorFacing facing,
        int inventorySlot
) {
    /**
     * The type decides which of blockType, blockFace and facing carry real data rather than
     * placeholders.
     */
    public enum Type {
        START_BREAK,
        CANCEL_BREAK,
        BREAK,
        PLACE_BLOCK,
        TOGGLE_DOOR,
        TOGGLE_POWER_SWITCH,
        PLACE_DOOR,
        PLACE_TORCH,
        PLACE_LIGHT_BULB,
        PLACE_POWER_SWITCH,
        PLACE_FURNITURE
    }

    public static MultiplayerAction startBreak(int x, int y, int z, int inventorySlot) {
        return breakAction(Type.START_BREAK, x, y, z, inventorySlot);
    }

    public static MultiplayerAction cancelBreak(int x, int y, int z, int inventorySlot) {
        return breakAction(Type.CANCEL_BREAK, x, y, z, inventorySlot);
    }

    public static MultiplayerAction breakBlock(int x, int y, int z, int inventorySlot) {
        return breakAction(Type.BREAK, x, y, z, inventorySlot);
    }

    /**
     * Shared by the three break stages so START_BREAK, CANCEL_BREAK and BREAK differ only in type
     * and carry the same placeholder block, face and facing.
     */
    private static MultiplayerAction breakAction(Type type, int x, int y, int z, int inventorySlot) {
        return new MultiplayerAction(type, x, y, z, BlockType.AIR, BlockFace.TOP, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction placeBlock(int x, int y, int z, BlockType blockType, int inventorySlot) {
        return new MultiplayerAction(Type.PLACE_BLOCK, x, y, z, blockType, BlockFace.TOP, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction toggleDoor(int x, int y, int z, int inventorySlot) {
        return new MultiplayerAction(Type.TOGGLE_DOOR, x, y, z, BlockType.AIR, BlockFace.TOP, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction togglePowerSwitch(int x, int y, int z, int inventorySlot) {
        return new MultiplayerAction(Type.TOGGLE_POWER_SWITCH, x, y, z, BlockType.AIR, BlockFace.TOP, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction placeDoor(int x, int y, int z, DoorFacing facing, int inventorySlot) {
        // Doors use facing for orientation and always record BlockType.DOOR with face TOP.
        return new MultiplayerAction(Type.PLACE_DOOR, x, y, z, BlockType.DOOR, BlockFace.TOP, facing, inventorySlot);
    }

    public static MultiplayerAction placeTorch(int x, int y, int z, BlockFace face, int inventorySlot) {
        // Torch, bulb and switch placement carry the caller's face and a placeholder facing
        // instead.
        return new MultiplayerAction(Type.PLACE_TORCH, x, y, z, BlockType.TORCH, face, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction placeLightBulb(int x, int y, int z, BlockFace face, int inventorySlot) {
        return new MultiplayerAction(Type.PLACE_LIGHT_BULB, x, y, z, BlockType.LIGHT_BULB, face, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction placePowerSwitch(int x, int y, int z, BlockFace face, int inventorySlot) {
        // The recorded block type is POWER_SWITCH_OFF, not a caller-chosen type.
        return new MultiplayerAction(Type.PLACE_POWER_SWITCH, x, y, z, BlockType.POWER_SWITCH_OFF, face, DoorFacing.SOUTH, inventorySlot);
    }

    public static MultiplayerAction placeFurniture(int x, int y, int z, BlockType blockType, DoorFacing facing, int inventorySlot) {
        // Furniture is the only placement carrying both a caller-chosen block type and a facing.
        return new MultiplayerAction(Type.PLACE_FURNITURE, x, y, z, blockType, BlockFace.TOP, facing, inventorySlot);
    }
}
