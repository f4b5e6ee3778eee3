/*
 * Checks mining from three sides: break times from MiningRules with and without tools, and the
 * item each block state drops through ItemRegistry.forDrop. It also runs a survival break in a
 * real World: the drop is spawned, collected into the inventory, and the pickaxe loses durability.
 * A last test rebuilds a roof lower and reads sky light and weather exposure above and below it.
 */
package com.weldanix.item;

import com.weldanix.math.Vec3;
import com.weldanix.render.AssetPack;
import com.weldanix.render.SkinRenderer;
import com.weldanix.ui.SurvivalInventory;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.FurnitureType;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How long blocks take to break by hand and with tools, what they drop, and a survival break
 * in a world that drops the block into the inventory and wears the tool.
 */
class MiningRulesTest {
    /**
     * Looks up a registered item by id and fails the test at once if it is missing.
     */
    private static ItemDefinition item(String id) {
        return ItemRegistry.find(id).orElseThrow();
    }

    @Test
    void toolsSpeedUpOnlyTheBlocksTheyAreMadeFor() {
        // Expected times read as base seconds divided by a tool factor. Stone takes 2.4 s by hand
        // and 2.4 / 4.5 ≈ 0.533 s with a stone pickaxe, while an axe on stone leaves the hand time
        // unchanged.
        assertEquals(2.4, MiningRules.breakSeconds(BlockType.STONE, null), 1.0e-9);
        assertEquals(2.4 / 4.5, MiningRules.breakSeconds(BlockType.STONE, item(ItemRegistry.STONE_PICKAXE_ID)), 1.0e-9);
        assertEquals(2.4, MiningRules.breakSeconds(BlockType.STONE, item(ItemRegistry.STONE_AXE_ID)), 1.0e-9);
        assertEquals(1.8 / 2.4, MiningRules.breakSeconds(BlockType.LOG, item(ItemRegistry.WOODEN_AXE_ID)), 1.0e-9);
        assertEquals(0.85 / 3.8, MiningRules.breakSeconds(BlockType.DIRT, item(ItemRegistry.STONE_SHOVEL_ID)), 1.0e-9);
        assertEquals(0.45 / 4.5, MiningRules.breakSeconds(BlockType.GLASS, item(ItemRegistry.STONE_PICKAXE_ID)), 1.0e-9);
        // The torch expectation has no division, so a pickaxe does not shorten it; bedrock's
        // infinite time means it never breaks.
        assertEquals(0.18, MiningRules.breakSeconds(BlockType.TORCH_FLOOR, item(ItemRegistry.STONE_PICKAXE_ID)), 1.0e-9);
        assertEquals(Double.POSITIVE_INFINITY, MiningRules.breakSeconds(BlockType.BEDROCK, item(ItemRegistry.STONE_PICKAXE_ID)));
    }

    @Test
    void blockStatesDropTheirItem() {
        assertEquals(ItemRegistry.COAL_ID, ItemRegistry.forDrop(BlockType.COAL_ORE).orElseThrow().id());
        // Several states drop another state's item: a lit furnace gives the furnace, a barrel
        // gives planks, an open door half gives the door, and an east-facing couch gives the
        // north-facing couch's item.
        assertEquals(ItemRegistry.forBlock(BlockType.FURNACE), ItemRegistry.forDrop(BlockType.FURNACE_LIT));
        assertEquals(ItemRegistry.forBlock(BlockType.PLANKS), ItemRegistry.forDrop(BlockType.BARREL));
        assertEquals(ItemRegistry.forBlock(BlockType.STONE), ItemRegistry.forDrop(BlockType.STONE));
        assertEquals(ItemRegistry.forBlock(BlockType.DOOR), ItemRegistry.forDrop(BlockType.DOOR_NORTH_OPEN_TOP));
        assertEquals(ItemRegistry.forBlock(BlockType.furnitureState(FurnitureType.COUCH, DoorFacing.NORTH)),
                ItemRegistry.forDrop(BlockType.furnitureState(FurnitureType.COUCH, DoorFacing.EAST)));
        assertTrue(ItemRegistry.forDrop(BlockType.BEDROCK).isEmpty());
        assertTrue(ItemRegistry.forDrop(BlockType.AIR).isEmpty());
    }

    @Test
    void brokenStoneDropsIntoTheInventoryAndWearsThePickaxe() {
        // With the flat surface at y 4, the block at the origin lies below ground and is stone,
        // which the checks below rely on.
        World world = new World(WorldSettings.devFlatWorld().withFlatSurfaceY(4)
                .withGameMode(WorldSettings.GameMode.SURVIVAL));
        try {
            world.primeChunks(new Vec3(0.5, 5, 0.5), 1);
            SurvivalInventory inventory = new SurvivalInventory(new SkinRenderer(new AssetPack().defaultSkin()));
            inventory.addUpTo(item(ItemRegistry.STONE_PICKAXE_ID), 1);
            inventory.selectSlot(0);
            assertEquals(BlockType.STONE, world.getBlock(0, 0, 0));
            assertTrue(MiningRules.breakSeconds(BlockType.STONE, inventory.selectedStack().item())
                    < MiningRules.breakSeconds(BlockType.STONE, null));

            ItemDefinition drop = ItemRegistry.forDrop(world.getBlock(0, 0, 0)).orElseThrow();
            assertTrue(world.setBlock(0, 0, 0, BlockType.AIR));
            // The drop is spawned just above the emptied cell with zero velocity.
            // collectDroppedItems near that spot hands it to addUpTo and reports one item
            // collected.
            world.spawnDroppedItem(drop, 1, 0.5, 0.55, 0.5, 0.0, 0.0, 0.0, 0.0);
            // One point of wear leaves the pickaxe at the 159 remaining durability checked further
            // down.
            assertTrue(inventory.damageSelectedTool(1));
            assertEquals(1, world.collectDroppedItems(0.5, 0.0, 0.5, inventory::addUpTo));

            assertEquals(BlockType.AIR, world.getBlock(0, 0, 0));
            // Slot 0 holds the pickaxe, so the collected stone goes to hotbar slot 1.
            assertEquals(BlockType.STONE, inventory.hotbarBlock(1));
            assertEquals(159, inventory.selectedStack().remainingDurability());
            // setBlock returns false at y -64, where bedrock sits.
            assertFalse(world.setBlock(0, -64, 0, BlockType.AIR), "bedrock stays");
        } finally {
            world.close();
        }
    }

    @Test
    void aRoofTakenDownAndBuiltLowerShadesOnlyBelowItsNewHeight() {
        try (World world = new World(WorldSettings.devFlatWorld())) {
            world.primeChunks(new Vec3(0.5, 4.0, 0.5), 0);
            assertTrue(world.setBlock(0, 10, 0, BlockType.STONE));
            // Placing and then removing the stone at y 10 must leave no shadow, so sky light at y
            // 8, above the lower roof, stays at the full 15.
            assertTrue(world.setBlock(0, 10, 0, BlockType.AIR));
            assertTrue(world.setBlock(0, 6, 0, BlockType.STONE));
            assertEquals(15, world.skyLightAt(0, 8, 0));
            assertTrue(world.isExposedToWeather(0, 8, 0));
            // Just below the new roof at y 6, sky light falls to 11.
            assertEquals(11, world.skyLightAt(0, 5, 0));
        }
    }
}
