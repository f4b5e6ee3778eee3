/*
 * Checks trucks in the dev flat world: a driver and a passenger take seats, only the driver can
 * switch headlights, the truck moves along its yaw with the seats and exit point following it, and
 * without a driver it rolls to a stop. In survival the truck moves only with gas cans in its tank
 * compartment and burns fuel while driving. The drive helper sends the same control before every
 * 0.05 s world tick.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.ContainerType;
import com.weldanix.world.SavedItemStack;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TruckTest {
    private static final Vec3 ORIGIN = new Vec3(0.5, 4.01, 0.5);

    @Test
    void driverEntersDrivesSwitchesHeadlightsAndLeaves() {
        try (World world = new World(WorldSettings.devFlatWorld())) {
            world.primeChunks(ORIGIN, 1);
            // Spawns at the origin facing yaw 0.
            long truck = world.spawnTruck(0.5, 4.01, 0.5, 0.0, 3L);
            assertTrue(world.enterTruck(truck, "driver", TruckSeat.DRIVER).successful());
            assertTrue(world.enterTruck(truck, "rider", TruckSeat.PASSENGER).successful());
            // The passenger's headlight request fails; only the driver's succeeds.
            assertFalse(world.toggleTruckHeadlights(truck, "rider").successful());
            assertTrue(world.toggleTruckHeadlights(truck, "driver").successful());

            // Full throttle for two seconds.
            drive(world, truck, 1.0, 2.0);
            NpcEntitySnapshot moved = world.entity(truck).orElseThrow();
            // Yaw 0 drives along +Z, and the driver sits 0.52 to the truck's left.
            assertTrue(moved.z() > 5.0);
            // Driving straight along +Z leaves x exactly unchanged.
            assertEquals(0.5, moved.x(), 1.0e-9);
            assertTrue(moved.truck().headlightsOn());
            TruckRiderState driver = world.truckRiderState("driver").orElseThrow();
            assertEquals(TruckSeat.DRIVER, driver.seat());
            // At yaw 0 the driver sits at -0.52 in x and +0.20 in z from the truck's position.
            assertEquals(moved.x() - 0.52, driver.position().x(), 1.0e-9);
            assertEquals(moved.z() + 0.20, driver.position().z(), 1.0e-9);

            // Leaving puts the driver 1.75 blocks to the truck's -X side and frees the seat.
            Vec3 exit = world.leaveTruck("driver");
            assertEquals(moved.x() - 1.75, exit.x(), 1.0e-9);
            assertTrue(world.truckRiderState("driver").isEmpty());
            // Without a driver the throttle is ignored and the truck rolls to a stop.
            drive(world, truck, 1.0, 4.0);
            // Four seconds is long enough to coast from full speed to exactly zero.
            assertEquals(0.0, world.entity(truck).orElseThrow().truck().speed());
        }
    }

    @Test
    void survivalTruckNeedsAGasCanAndBurnsIt() {
        // Survival mode makes the truck depend on fuel.
        try (World world = new World(WorldSettings.devFlatWorld().withGameMode(WorldSettings.GameMode.SURVIVAL))) {
            world.primeChunks(ORIGIN, 1);
            long truck = world.spawnTruck(0.5, 4.01, 0.5, 0.0, 3L);
            // The block position of the compartment this test fills as the fuel tank.
            BlockPosition tank = world.truckCompartmentPosition(truck, true).orElseThrow();
            // Starts with an empty tank: no cans in any slot.
            assertTrue(world.updateContainer(tank(tank, 0)));
            world.enterTruck(truck, "driver", TruckSeat.DRIVER);

            // Without fuel the truck stays put, so z is still exactly 0.5.
            drive(world, truck, 1.0, 1.0);
            assertEquals(0.5, world.entity(truck).orElseThrow().z());

            // One gas can in the first slot.
            assertTrue(world.updateContainer(tank(tank, 1)));
            drive(world, truck, 1.0, 1.0);
            NpcEntitySnapshot moved = world.entity(truck).orElseThrow();
            assertTrue(moved.z() > 1.5);
            double fuel = world.truckRiderState("driver").orElseThrow().fuelUnits();
            // After one second of driving, the fuel left must be above zero and below 120 units.
            assertTrue(fuel > 0.0 && fuel < 120.0);
        }
    }

    /**
     * Builds a nine-slot barrel snapshot with the given cans in slot 0 and empty stacks elsewhere;
     * cans of 0 gives an all-empty tank.
     */
    private static BlockContainerSnapshot tank(BlockPosition position, int cans) {
        List<SavedItemStack> slots = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            slots.add(slot == 0 && cans > 0 ? new SavedItemStack("voxel2:gas_can", cans) : new SavedItemStack("", 0));
        }
        return new BlockContainerSnapshot(position, ContainerType.BARREL, slots, 0.0, 0.0, 0.0);
    }

    private static void drive(World world, long truck, double throttle, double seconds) {
        // Rounds seconds to whole 0.05 s steps, so 2.0 seconds is 40 ticks, each with the control
        // sent again first.
        for (int step = 0; step < Math.round(seconds / 0.05); step++) {
            world.controlTruck(truck, "driver", throttle, 0.0);
            world.tickEntities(List.of(ORIGIN), 0.05);
        }
    }
}
