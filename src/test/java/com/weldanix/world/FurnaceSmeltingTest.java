/*
 * Places a furnace on a flat world and fills it through updateContainer with two sand in slot 0,
 * one coal in slot 1 and an empty output in slot 2. It then ticks 12 simulated seconds and checks
 * that all the sand became two glass in the output slot. The finally block closes the world even
 * when an assertion fails.
 */
package com.weldanix.world;

import com.weldanix.math.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FurnaceSmeltingTest {
    @Test
    void furnaceBurnsCoalToTurnSandIntoGlassInItsOutputSlot() {
        World world = new World(WorldSettings.devFlatWorld().withName("Furnace").withFlatSurfaceY(10));
        try {
            world.primeChunks(new Vec3(0, 11, 0), 1);
            assertTrue(world.setBlock(0, 11, 0, BlockType.FURNACE));
            BlockContainerSnapshot empty = world.containerSnapshot(0, 11, 0).orElseThrow();
            // The new snapshot keeps the position and type of the empty one and replaces only its
            // slots.
            assertTrue(world.updateContainer(new BlockContainerSnapshot(empty.position(), empty.type(),
                    List.of(new SavedItemStack("voxel2:sand", 2), new SavedItemStack("voxel2:coal", 1),
                            new SavedItemStack("", 0)), 0, 0, 0)));

            // Two items take twice the smelting time; the world steps at most 0.1 s per tick.
            for (int tick = 0; tick < 120; tick++) {
                world.tickBlockPhysics(0.1);
            }

            List<SavedItemStack> slots = world.containerSnapshot(0, 11, 0).orElseThrow().slots();
            assertEquals(0, slots.get(0).count());
            assertEquals(new SavedItemStack("voxel2:glass", 2), slots.get(2));
        } finally {
            world.close();
        }
    }
}
