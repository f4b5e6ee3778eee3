/*
 * Tests survival health. Starvation kills the player within 1000 simulated seconds, and respawn
 * restores a new player's health and hunger at the given point. In a survival flat world a bed
 * claimed by one account becomes its respawn point and refuses a second account, and the claim
 * ends once the bed's root block is broken.
 */
package com.weldanix.game;

import com.weldanix.math.Vec3;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.FurnitureType;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerHealthTest {
    @Test
    void starvingPlayerDiesAndRespawnsWithFullHealthAndHunger() {
        Player player = new Player(0.5, 11.0, 0.5);
        // Drains hunger by the largest int, so all of it goes in one call.
        player.consumeHunger(Integer.MAX_VALUE);
        int seconds = 0;
        // The cap of 1000 one-second updates ends the loop even if starvation never kills.
        while (!player.dead() && seconds < 1000) {
            player.updateSurvivalNeeds(1.0, false);
            seconds++;
        }
        assertTrue(player.dead());

        player.respawn(4.5, 11.01, 6.5);
        assertFalse(player.dead());
        // A new player's health and hunger are the values respawn must restore.
        Player fresh = new Player(0.0, 0.0, 0.0);
        assertEquals(fresh.health(), player.health());
        assertEquals(fresh.hunger(), player.hunger());
        assertEquals(new Vec3(4.5, 11.01, 6.5), new Vec3(player.x(), player.y(), player.z()));
    }

    @Test
    void claimedBedIsTheRespawnPointUntilItIsBroken() {
        // A surface at Y 10 puts the bed at Y 11, on top of the grass.
        World world = new World(WorldSettings.devFlatWorld().withName("Beds").withFlatSurfaceY(10)
                .withGameMode(WorldSettings.GameMode.SURVIVAL));
        try {
            world.primeChunks(new Vec3(0, 11, 0), 1);
            assertTrue(world.placeFurniture(0, 11, 0, FurnitureType.BED, DoorFacing.NORTH));
            // The bed's root, the block whose removal later clears the claim.
            BlockPosition root = world.bedRootAt(0, 11, 0).orElseThrow();

            assertTrue(world.claimRespawnBed("1001", 0, 11, 0).claimed());
            assertEquals(Optional.of(root), world.respawnBedFor("1001"));
            // A second account cannot claim a bed that is already claimed.
            assertFalse(world.claimRespawnBed("1002", 0, 11, 0).claimed());

            assertTrue(world.setBlock(root.x(), root.y(), root.z(), BlockType.AIR));
            assertEquals(Optional.empty(), world.respawnBedFor("1001"));
        } finally {
            world.close();
        }
    }
}
