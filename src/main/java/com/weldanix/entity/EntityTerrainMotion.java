/*
 * Resolves vertical motion and standing heights for an entity modelled as a box of the given half
 * width, rising from its feet at y to y + height. applyGravity adds gravity and moves in small
 * substeps until the box hits a solid. standYAt and horizontalYAt look for a standing height near
 * a given y, with horizontalYAt allowing a step up of one block. Every test goes through collides,
 * which asks the world whether that box meets a solid. No state is kept between calls, so the
 * caller stores y and velocity and passes the returned VerticalState back in on the next tick.
 */
package com.weldanix.entity;

import com.weldanix.core.GameConfig;
import com.weldanix.world.ChunkPos;
import com.weldanix.world.World;

final class EntityTerrainMotion {
    /**
     * Downward acceleration in blocks per second squared; TERMINAL_VELOCITY is the fastest fall
     * speed allowed.
     */
    private static final double GRAVITY = 24.0;
    private static final double TERMINAL_VELOCITY = 32.0;
    /**
     * Largest allowed gap between the current y and a standing height; a full one-block step (1.0)
     * fits within it.
     */
    private static final double MAXIMUM_STEP_HEIGHT = 1.05;
    /**
     * Longest distance moved per substep, so a fast fall cannot skip over a thin floor.
     */
    private static final double VERTICAL_SUBSTEP = 0.18;

    private EntityTerrainMotion() {
    }

    record VerticalState(double y, double velocityY) {
    }

    static VerticalState applyGravity(World world, double x, double y, double z,
            double halfWidth, double height, double velocityY, double deltaSeconds) {
        // A supported entity keeps its y and gets zero vertical velocity, so any upward velocity
        // passed in while standing is dropped. Unloaded chunks read as air, so an entity in one
        // is held the same way instead of falling through the world.
        if (supported(world, x, y, z, halfWidth, height)
                || !world.isChunkLoaded(ChunkPos.fromBlock((int) Math.floor(x), (int) Math.floor(z)))) {
            return new VerticalState(y, 0.0);
        }
        // The velocity is clamped from below only. With deltaSeconds 0.05, each tick lowers it by
        // 1.2 until it reaches -32.
        velocityY = Math.max(-TERMINAL_VELOCITY, velocityY - GRAVITY * deltaSeconds);
        double displacement = velocityY * deltaSeconds;
        // The move is split into equal substeps of at most 0.18. A displacement of -0.5 gives
        // ceil(0.5 / 0.18) = 3 steps of about -0.167. The minimum of 1 keeps the division safe
        // when the displacement is zero.
        int iterations = Math.max(1, (int) Math.ceil(Math.abs(displacement) / VERTICAL_SUBSTEP));
        double step = displacement / iterations;
        double nextY = y;
        for (int index = 0; index < iterations; index += 1) {
            double candidate = nextY + step;
            if (!collides(world, x, candidate, z, halfWidth, height)) {
                nextY = candidate;
                continue;
            }
            // Only a fall is closed by bisection down onto the floor. A rising entity that hits a
            // ceiling stays at its last free substep.
            if (step < 0.0) {
                nextY = highestFreeY(world, x, nextY, candidate, z, halfWidth, height);
            }
            // Any hit, whether on a floor or a ceiling, stops vertical motion.
            velocityY = 0.0;
            break;
        }
        return new VerticalState(nextY, velocityY);
    }

    /**
     * Tries ground blocks at floor(aroundY) and the two below it. It returns the first height that
     * is within step range, stands on a solid block and leaves the whole box clear; otherwise it
     * returns NaN. For aroundY 64.3 it tests 65.01, then 64.01, then skips 63.01 because that is
     * 1.29 away.
     */
    static double standYAt(World world, double x, double z, double aroundY,
            double halfWidth, double height) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int start = (int) Math.floor(aroundY);
        for (int ground = start; ground >= start - 2; ground -= 1) {
            // Both the ground block and the block two above it must be valid world heights.
            if (!GameConfig.isWorldY(ground) || !GameConfig.isWorldY(ground + 2)) {
                continue;
            }
            // The standing height sits 0.01 above the top face of the ground block.
            double standingY = ground + 1.01;
            if (Math.abs(standingY - aroundY) > MAXIMUM_STEP_HEIGHT) {
                continue;
            }
            if (world.getBlock(blockX, ground, blockZ).solid()
                    && !collides(world, x, standingY, z, halfWidth, height)) {
                return standingY;
            }
        }
        return Double.NaN;
    }

    /**
     * Returns the y to use after a horizontal move to (x, z), or NaN if the move is not allowed.
     * If the ground under the centre is higher than currentY, it steps onto that ground. If the
     * ground is lower, the entity keeps currentY, so gravity lowers it on a later tick. If neither
     * works, it tries a one-block step up, which must be both clear and supported.
     */
    static double horizontalYAt(World world, double x, double currentY, double z,
            double halfWidth, double height) {
        double centerStandingY = centerStandingYAt(world, x, currentY, z);
        // When no ground lies within step range under the centre column, for example at a drop
        // deeper than about one block, the result is NaN.
        if (!Double.isFinite(centerStandingY)) {
            return Double.NaN;
        }
        // The 0.05 margin keeps an entity already standing at about that height from being treated
        // as stepping up.
        if (centerStandingY > currentY + 0.05) {
            return collides(world, x, centerStandingY, z, halfWidth, height)
                    ? Double.NaN : centerStandingY;
        }
        if (!collides(world, x, currentY, z, halfWidth, height)) {
            return currentY;
        }
        double steppedY = currentY + 1.0;
        if (steppedY - currentY <= MAXIMUM_STEP_HEIGHT
                && !collides(world, x, steppedY, z, halfWidth, height)
                && supported(world, x, steppedY, z, halfWidth, height)) {
            return steppedY;
        }
        return Double.NaN;
    }

    /**
     * Checks only the single block column under the centre point, not the full box. It needs a
     * solid ground block with two non-solid blocks above it, within the same three-block scan and
     * step limit as standYAt.
     */
    private static double centerStandingYAt(World world, double x, double aroundY, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int start = (int) Math.floor(aroundY);
        for (int ground = start; ground >= start - 2; ground -= 1) {
            double standingY = ground + 1.01;
            if (GameConfig.isWorldY(ground)
                    && GameConfig.isWorldY(ground + 2)
                    && !(Math.abs(standingY - aroundY) > MAXIMUM_STEP_HEIGHT)
                    && world.getBlock(blockX, ground, blockZ).solid()
                    && !world.getBlock(blockX, ground + 1, blockZ).solid()
                    && !world.getBlock(blockX, ground + 2, blockZ).solid()) {
                return standingY;
            }
        }
        return Double.NaN;
    }

    /**
     * Counts as standing when the box, moved 0.045 down, would meet a solid.
     */
    private static boolean supported(World world, double x, double y, double z,
            double halfWidth, double height) {
        return collides(world, x, y - 0.045, z, halfWidth, height);
    }

    private static boolean collides(World world, double x, double y, double z,
            double halfWidth, double height) {
        return world.intersectsSolid(x - halfWidth, y, z - halfWidth,
                x + halfWidth, y + height, z + halfWidth);
    }

    // Bisects between a free and a colliding height to find the last free position.
    private static double highestFreeY(World world, double x, double freeY, double collidingY,
            double z, double halfWidth, double height) {
        double lowFree = freeY;
        double highBlocked = collidingY;
        // Twelve halvings shrink the range by a factor of 4096, so a 0.18 substep narrows to about
        // 0.00004. Returning lowFree means the result is always a tested free height, or the
        // original freeY.
        for (int iteration = 0; iteration < 12; iteration += 1) {
            double candidate = (lowFree + highBlocked) * 0.5;
            if (collides(world, x, candidate, z, halfWidth, height)) {
                highBlocked = candidate;
            } else {
                lowFree = candidate;
            }
        }
        return lowFree;
    }
}
