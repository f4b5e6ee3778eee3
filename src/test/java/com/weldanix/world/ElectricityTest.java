/*
 * Builds small circuits on a flat world whose surface lies one block below Y, joins block
 * connectors with wires, and steps block physics in 0.1 s ticks to watch power flow. Each test
 * gets a fresh world from openWorld, and closeWorld closes it. The helper connector finds a
 * block's endpoint of a given connector type, wire joins two endpoints and returns the wire found
 * at the first one, lit reads a bulb's powered flag, and runSeconds turns seconds into ticks.
 */
package com.weldanix.world;

import com.weldanix.math.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElectricityTest {
    private static final int Y = 11;
    private World world;

    @BeforeEach
    void openWorld() {
        // With the surface at Y - 1, every block placed at Y rests on the ground.
        world = new World(WorldSettings.devFlatWorld().withName("Power").withFlatSurfaceY(Y - 1));
        // Loads the chunks around the middle of the x 0 to 8 row before any block is set.
        world.primeChunks(new Vec3(4, Y, 0), 1);
    }

    @AfterEach
    void closeWorld() {
        world.close();
    }

    @Test
    void switchedGeneratorLightsABulbAndChargesABatteryThatKeepsItsOwnBulbLit() {
        assertTrue(world.setBlock(0, Y, 0, BlockType.powerGeneratorState(DoorFacing.EAST)));
        assertTrue(world.placePowerSwitch(2, Y, 0, BlockFace.TOP));
        assertTrue(world.placeLightBulb(4, Y, 0, BlockFace.TOP));
        assertTrue(world.setBlock(6, Y, 0, BlockType.powerBatteryState(BlockFace.TOP, DoorFacing.EAST)));
        assertTrue(world.placeLightBulb(8, Y, 0, BlockFace.TOP));
        // The chain is generator, switch, bulb at 4, then the bulb's passthrough to the battery at
        // 6, and the battery to the bulb at 8; feed is kept so the generator can be cut off later.
        ElectricWire feed = wire(0, ElectricConnectorType.OUTPUT, 2, ElectricConnectorType.INPUT);
        wire(2, ElectricConnectorType.OUTPUT, 4, ElectricConnectorType.INPUT);
        wire(4, ElectricConnectorType.PASSTHROUGH, 6, ElectricConnectorType.INPUT);
        wire(6, ElectricConnectorType.OUTPUT, 8, ElectricConnectorType.INPUT);

        // With the switch still open, one tick leaves the first bulb dark and the generator output
        // at 0.
        world.tickBlockPhysics(0.1);
        assertFalse(lit(4));
        assertEquals(0, world.generatorStatus(0, Y, 0).currentOutput());

        assertTrue(world.togglePowerSwitch(2, Y, 0));
        // Three seconds at 0.1 s per tick is 30 ticks.
        runSeconds(3.0);
        assertTrue(lit(4));
        assertTrue(world.generatorStatus(0, Y, 0).currentOutput() > 0);
        BatteryStatus charging = world.batteryStatus(6, Y, 0);
        assertTrue(charging.storedPower() > 0.0);
        assertTrue(lit(8));

        // With the generator cut off, the bulb behind the switch goes dark and the battery drains
        // into its own bulb.
        assertTrue(world.removeElectricWire(feed.id()));
        runSeconds(1.0);
        assertFalse(lit(4));
        assertTrue(lit(8));
        // The stored power is compared with the earlier snapshot, which was taken while charging.
        assertTrue(world.batteryStatus(6, Y, 0).storedPower() < charging.storedPower());
    }

    @Test
    void wiresMayNotJoinTwoPowerSourcesThroughAnAnchor() {
        assertTrue(world.setBlock(0, Y, 0, BlockType.powerGeneratorState(DoorFacing.EAST)));
        assertTrue(world.setBlock(4, Y, 0, BlockType.powerGeneratorState(DoorFacing.WEST)));
        // The anchor sits on the ground block at Y - 1, between the two generators.
        ElectricEndpoint groundAnchor = ElectricEndpoint.anchor(2, Y - 1, 0, BlockFace.TOP);
        assertTrue(world.addElectricWire(connector(0, ElectricConnectorType.OUTPUT), groundAnchor));

        // The second generator's output may not reach the same anchor, so the wire list keeps only
        // the first wire.
        assertFalse(world.addElectricWire(connector(4, ElectricConnectorType.OUTPUT), groundAnchor));
        assertEquals(1, world.electricWires().size());
    }

    private ElectricWire wire(int fromX, ElectricConnectorType from, int toX, ElectricConnectorType to) {
        assertTrue(world.addElectricWire(connector(fromX, from), connector(toX, to)));
        return world.findElectricWireAtConnector(connector(fromX, from));
    }

    private ElectricEndpoint connector(int x, ElectricConnectorType type) {
        // orElseThrow makes the test fail if the block has no connector of that type.
        return ElectricEndpoint.connectorsFor(world.getBlock(x, Y, 0), x, Y, 0).stream()
                .filter(endpoint -> endpoint.connector() == type).findFirst().orElseThrow();
    }

    private boolean lit(int x) {
        return world.getBlock(x, Y, 0).lightBulbPowered();
    }

    private void runSeconds(double seconds) {
        // Rounding turns the seconds into a whole tick count, for example 3.0 into 30 and 1.0 into
        // 10.
        for (int tick = 0; tick < Math.round(seconds * 10); tick++) {
            world.tickBlockPhysics(0.1);
        }
    }
}
