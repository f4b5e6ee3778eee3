/*
 * Steps a Player at 60 updates per second against a real flat world, feeding key presses through
 * one shared Input, and measures the distances and heights it reaches. Each test opens a fresh
 * world and closes it afterwards.
 */
package com.weldanix.game;

import com.weldanix.input.Input;
import com.weldanix.math.Vec3;
import com.weldanix.world.World;
import com.weldanix.world.WorldSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Walking, sprinting, looking, jumping and creative flight on a flat world (surface Y 4, so
 * the feet rest at Y 5).
 */
class PlayerMovementTest {
    /**
     * 60 updates per second, so 60 run steps make one second.
     */
    private static final double STEP = 1.0 / 60.0;
    private World world;
    private final Input input = new Input();

    @BeforeEach
    void openWorld() {
        world = new World(WorldSettings.devFlatWorld().withFlatSurfaceY(4));
        // Loads chunks around the spawn point so the player has ground under them.
        world.primeChunks(new Vec3(0.5, 5, 0.5), 2);
    }

    @AfterEach
    void closeWorld() {
        world.close();
    }

    @Test
    void walksSprintsTurnsAndJumpsOnTheGround() {
        Player player = new Player(0.5, 5.0, 0.5);
        // A few steps first, so the player settles before any key is pressed.
        run(player, 5);
        input.setKey(KeyEvent.VK_W, true);
        run(player, 60);
        double walked = player.z() - 0.5;
        input.setKey(KeyEvent.VK_CONTROL, true);
        run(player, 60);
        // Subtracts the walked distance, leaving only the second second of travel.
        double sprinted = player.z() - 0.5 - walked;
        // Walking covers about 4.6 blocks per second, sprinting about 7.2.
        assertEquals(4.6, walked, 0.05, "one second of walking along +Z at yaw 0");
        assertEquals(7.2, sprinted, 0.05, "one second of sprinting");
        input.releaseAll();

        // A quarter turn to the right makes forward +X.
        player.turn(Math.PI / 2, 0.0);
        double zBefore = player.z();
        input.setKey(KeyEvent.VK_W, true);
        run(player, 30);
        input.releaseAll();
        assertEquals(zBefore, player.z(), 1.0e-6);
        // 30 steps is half a second, so 2.3 blocks matches the walking speed, now along +X.
        assertEquals(2.3, player.x() - 0.5, 0.05);

        // A jump from the ground succeeds; the peak height is tracked over the next second.
        assertTrue(player.handleJumpPressed(false));
        double peak = 0.0;
        for (int step = 0; step < 60; step++) {
            run(player, 1);
            peak = Math.max(peak, player.y() - 5.0);
        }
        assertEquals(1.2, peak, 0.06, "a little over one block");
        assertEquals(5.0, player.y(), 0.01, "lands back on the ground");
    }

    @Test
    void doubleJumpTogglesCreativeFlight() {
        Player player = new Player(0.5, 5.0, 0.5);
        run(player, 5);
        player.handleJumpPressed(true);
        // With true passed, the second press returns false but switches flying on.
        assertFalse(player.handleJumpPressed(true));
        assertTrue(player.flying());

        input.setKey(KeyEvent.VK_SPACE, true);
        run(player, 30);
        input.releaseAll();
        // Space climbs: 30 steps is 0.5 s, so 4 blocks at 8 blocks per second.
        assertEquals(9.0, player.y(), 0.05, "half a second up at 8 blocks per second");
        input.setKey(KeyEvent.VK_SHIFT, true);
        run(player, 15);
        input.releaseAll();
        // Shift descends: 15 steps is 0.25 s, so 2 blocks at the same speed.
        assertEquals(7.0, player.y(), 0.05);

        // Flight is taken away where it is not allowed, and the player falls back to the ground.
        player.setFlightAllowed(false);
        assertFalse(player.flying());
        // 1.5 seconds is long enough to fall the two blocks and land.
        run(player, 90);
        assertEquals(5.0, player.y(), 0.01);
    }

    private void run(Player player, int steps) {
        for (int step = 0; step < steps; step++) {
            player.update(STEP, input, world);
        }
    }
}
