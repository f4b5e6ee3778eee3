/*
 * Runs one wandering animal per instance. Each tick applies gravity first, then does one of four
 * things: flees from the last damage source, idles when no player is within 64 blocks, turns to
 * watch a player within 5.5 blocks, or walks toward a destination picked around its home point.
 * All steps go through moveToward and moveTo, which refuse to leave the type's natural biome or to
 * enter a spot with no finite standing height. Random choices come from mix64 over the seed, id
 * and counters, so the same seed and history give the same choices. The sequence counter rises on
 * falls, moves, watching and damage, and each snapshot carries it.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.World;

import java.util.List;

abstract class PassiveAnimalEntity implements SimulatedEntity {
    /**
     * Compared against squared 3D distance, so this is a 64-block radius with no square root.
     */
    private static final double ACTIVE_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Also divides hurtSeconds in snapshot, so the reported flash runs from 1 right after a hit
     * down to 0.
     */
    private static final double HURT_FLASH_SECONDS = 0.42;
    /**
     * Any damage during this window returns a miss.
     */
    private static final double HURT_COOLDOWN_SECONDS = 0.38;
    /**
     * While fleeSeconds is positive, tick only flees and skips watching and wandering.
     */
    private static final double FLEE_SECONDS = 5.5;

    private final long id;
    private final EntityType type;
    private final double homeX;
    private final double homeY;
    private final double homeZ;
    private final long behaviorSeed;
    private final String naturalKey;

    private double x;
    private double y;
    private double z;
    private double yawDegrees;
    private double bodyYawDegrees;
    private double pitchDegrees;
    private double bobPhase;
    private double movementAmount;
    private double targetX;
    private double targetZ;
    /**
     * When this runs out on a wander tick, a new destination is chosen.
     */
    private double thinkSeconds;
    private double watchSeconds;
    private double hurtSeconds;
    private double damageCooldownSeconds;
    private double fleeSeconds;
    /**
     * The point the animal runs from; flee moves it around the animal when a step is blocked.
     */
    private double threatX;
    private double threatZ;
    private double velocityY;
    private int health;
    /**
     * Counts chooseDestination calls and feeds its random value, so repeated choices differ.
     */
    private long decisions;
    private long sequence;

    PassiveAnimalEntity(
            long id,
            EntityType type,
            double x,
            double y,
            double z,
            double homeX,
            double homeY,
            double homeZ,
            long behaviorSeed,
            String naturalKey
    ) {
        if (type == null || !type.passiveAnimal()) {
            throw new IllegalArgumentException("Passive animals require an animal entity type.");
        }

        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.behaviorSeed = behaviorSeed;
        // A null key becomes an empty string, so naturalKey never returns null.
        this.naturalKey = naturalKey == null ? "" : naturalKey;
        // With the target at the spawn point, it is within 0.25, so the first wander tick picks a
        // destination at once.
        targetX = x;
        targetZ = z;
        // floorMod keeps the yaw in 0..359 even when the int cast is negative.
        yawDegrees = Math.floorMod((int) mix64(id ^ behaviorSeed), 360);
        bodyYawDegrees = yawDegrees;
        health = type.maximumHealth();
        // First think delay is 1.00 to 3.19 s; for example, seed 305 gives 305 mod 220 = 85, which
        // is 1.85 s.
        thinkSeconds = 1.0 + Math.floorMod(behaviorSeed, 220L) / 100.0;
    }

    /**
     * Copies only pose, animation and sequence; position, home and seed come from the constructor,
     * while health, timers and targets keep their constructor values.
     */
    final void restore(NpcEntitySnapshot snapshot) {
        yawDegrees = snapshot.yawDegrees();
        bodyYawDegrees = snapshot.bodyYawDegrees();
        pitchDegrees = snapshot.pitchDegrees();
        bobPhase = snapshot.bobPhase();
        movementAmount = snapshot.movementAmount();
        sequence = snapshot.sequence();
    }

    @Override
    public final void tick(World world, List<Vec3> playerPositions, double deltaSeconds) {
        // Gravity runs on every tick, before the flee, idle and watch branches can return.
        EntityTerrainMotion.VerticalState vertical = EntityTerrainMotion.applyGravity(
                world,
                x,
                y,
                z,
                type.halfWidth(),
                type.height(),
                velocityY,
                deltaSeconds
        );
        // Only height changes above 0.0001 count, so resting on the ground doesn't bump sequence.
        if (Math.abs(vertical.y() - y) > 0.0001) {
            sequence++;
        }
        y = vertical.y();
        velocityY = vertical.velocityY();

        // Timers are clamped at zero so they never go negative.
        hurtSeconds = Math.max(0.0, hurtSeconds - deltaSeconds);
        damageCooldownSeconds = Math.max(0.0, damageCooldownSeconds - deltaSeconds);
        if (fleeSeconds > 0.0) {
            fleeSeconds = Math.max(0.0, fleeSeconds - deltaSeconds);
            flee(world, deltaSeconds);
            return;
        }

        Vec3 nearest = nearestPlayer(playerPositions);
        // A missing player or one too far away leaves the animal in place while its movement eases
        // to 0 at 7 per second.
        if (nearest == null || distanceSquared(nearest) > ACTIVE_DISTANCE_SQUARED) {
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 7.0);
            return;
        }

        // Horizontal distance only, unlike the 3D range test above.
        double playerDistance = Math.hypot(nearest.x() - x, nearest.z() - z);
        if (playerDistance <= 5.5) {
            // Max keeps a longer remaining watch; a player who stays within 5.5 renews it to at
            // least 1.10 s on every tick.
            watchSeconds = Math.max(watchSeconds, 1.10);
        }

        if (watchSeconds > 0.0) {
            watchSeconds -= deltaSeconds;
            lookAt(nearest, deltaSeconds);
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 10.0);
            // Setting the target to the current spot makes wandering pick a fresh destination once
            // watching ends, within at most 0.60 s.
            targetX = x;
            targetZ = z;
            thinkSeconds = Math.min(thinkSeconds, 0.60);
            sequence++;
            return;
        }

        thinkSeconds -= deltaSeconds;
        // A new destination is picked when the timer expires or when the animal is within 0.25 of
        // its target.
        if (thinkSeconds <= 0.0 || Math.hypot(targetX - x, targetZ - z) < 0.25) {
            chooseDestination(world);
        }
        // Walking advances the gait at 8 per second, compared with 14 when fleeing.
        moveToward(world, targetX, targetZ, type.walkSpeed(), deltaSeconds, 8.0);
    }

    @Override
    public final EntityDamageResult damage(double sourceX, double sourceY, double sourceZ, int amount) {
        // Dead, cooling down or a non-positive amount: returns a miss and changes no state.
        if (health <= 0 || damageCooldownSeconds > 0.0 || amount <= 0) {
            return EntityDamageResult.miss();
        }

        health = Math.max(0, health - amount);
        hurtSeconds = HURT_FLASH_SECONDS;
        damageCooldownSeconds = HURT_COOLDOWN_SECONDS;
        fleeSeconds = FLEE_SECONDS;
        threatX = sourceX;
        threatZ = sourceZ;
        // Clearing both timers means the first wander tick after fleeing picks a new destination.
        watchSeconds = 0.0;
        thinkSeconds = 0.0;
        sequence++;
        // The second flag is true when this hit brought health to exactly 0.
        return new EntityDamageResult(true, health == 0, snapshot());
    }

    private void flee(World world, double deltaSeconds) {
        double awayX = x - threatX;
        double awayZ = z - threatZ;
        double distance = Math.hypot(awayX, awayZ);
        // When standing on the threat point, the animal runs along its current body facing.
        if (distance < 0.05) {
            double angle = Math.toRadians(bodyYawDegrees);
            awayX = Math.sin(angle);
            awayZ = Math.cos(angle);
            distance = 1.0;
        }

        // The aim point is 3 blocks away and is recomputed every tick; each step covers only speed
        // times deltaSeconds.
        double destinationX = x + awayX / distance * 3.0;
        double destinationZ = z + awayZ / distance * 3.0;
        if (!moveToward(world, destinationX, destinationZ, type.fleeSpeed(), deltaSeconds, 14.0)) {
            // Rotate the imaginary threat so blocked animals naturally slide along walls.
            long random = mix64(behaviorSeed + sequence * -7046029254386353131L);
            double turn = Math.floorMod(random, 2L) == 0L ? -52.0 : 52.0;
            // The new threat lies 2 blocks opposite the rotated direction, so the next flee heads
            // 52 degrees off the blocked one.
            double angle = Math.atan2(awayX, awayZ) + Math.toRadians(turn);
            threatX = x - Math.sin(angle) * 2.0;
            threatZ = z - Math.cos(angle) * 2.0;
        }
    }

    /**
     * Turns the body, then the head, and steps at most speed times deltaSeconds; returns false
     * only when moveTo rejects the step.
     */
    private boolean moveToward(
            World world,
            double destinationX,
            double destinationZ,
            double speed,
            double deltaSeconds,
            double gaitSpeed
    ) {
        double deltaX = destinationX - x;
        double deltaZ = destinationZ - z;
        double distance = Math.hypot(deltaX, deltaZ);
        // Within 0.06 counts as arrived: returns true without moving.
        if (distance < 0.06) {
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 7.0);
            return true;
        }

        // atan2(x, z) gives 0 degrees facing +Z and 90 degrees facing +X.
        double desiredYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));
        // The body turns at up to 180 degrees per second and the head follows at 220, so the head
        // catches up.
        bodyYawDegrees = approachAngle(bodyYawDegrees, desiredYaw, deltaSeconds * 180.0);
        yawDegrees = approachAngle(yawDegrees, bodyYawDegrees, deltaSeconds * 220.0);
        pitchDegrees = approach(pitchDegrees, 0.0, deltaSeconds * 90.0);

        // min prevents overshoot; for example, speed 4 and delta 0.05 give a 0.2 step, cut to 0.1
        // if only 0.1 remains.
        double amount = Math.min(distance, speed * deltaSeconds);
        if (!moveTo(world, x + deltaX / distance * amount, z + deltaZ / distance * amount)) {
            targetX = x;
            targetZ = z;
            // A blocked step clears the target and timer, so the next wander tick picks again.
            thinkSeconds = 0.0;
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 10.0);
            return false;
        }

        movementAmount = approach(movementAmount, 1.0, deltaSeconds * 9.0);
        bobPhase += deltaSeconds * gaitSpeed;
        sequence++;
        return true;
    }

    private void chooseDestination(World world) {
        decisions++;
        long random = mix64(behaviorSeed + id * 37L + decisions * -7046029254386353131L);
        double homeDistance = Math.hypot(x - homeX, z - homeZ);
        // More than 16 blocks from home horizontally sends the animal straight home.
        if (homeDistance > 16.0) {
            targetX = homeX;
            targetZ = homeZ;
        } else {
            // Angle is 0 to 6.282 rad and radius is 2.00 to 12.99, each taken from different bits
            // of one random value.
            double angle = Math.floorMod(random, 6283L) / 1000.0;
            double radius = 2.0 + Math.floorMod(random >>> 18, 1100L) / 100.0;
            targetX = homeX + Math.sin(angle) * radius;
            targetZ = homeZ + Math.cos(angle) * radius;
        }

        int targetBlockX = (int) Math.floor(targetX);
        int targetBlockZ = (int) Math.floor(targetZ);
        // A target in another biome, or with no finite standing height near the current y, falls
        // back to the current spot, which forces a re-pick next wander tick.
        if (world.biomeAt(targetBlockX, targetBlockZ) != type.naturalBiome()
                || !Double.isFinite(standYAt(world, targetX, targetZ, y))) {
            targetX = x;
            targetZ = z;
        }
        // Next think delay is 2.20 to 5.49 s.
        thinkSeconds = 2.2 + Math.floorMod(random >>> 39, 330L) / 100.0;
    }

    /**
     * Commits the move only when the next column is in the natural biome and the terrain gives a
     * finite height; otherwise the position is left unchanged.
     */
    private boolean moveTo(World world, double nextX, double nextZ) {
        int blockX = (int) Math.floor(nextX);
        int blockZ = (int) Math.floor(nextZ);
        if (world.biomeAt(blockX, blockZ) != type.naturalBiome()) {
            return false;
        }

        double nextY = EntityTerrainMotion.horizontalYAt(
                world,
                nextX,
                y,
                nextZ,
                type.halfWidth(),
                type.height()
        );
        if (!Double.isFinite(nextY)) {
            return false;
        }
        // Stepping up cancels vertical velocity.
        if (nextY > y) {
            velocityY = 0.0;
        }
        x = nextX;
        y = nextY;
        z = nextZ;
        return true;
    }

    private double standYAt(World world, double atX, double atZ, double aroundY) {
        return EntityTerrainMotion.standYAt(
                world,
                atX,
                atZ,
                aroundY,
                type.halfWidth(),
                type.height()
        );
    }

    private void lookAt(Vec3 player, double deltaSeconds) {
        double deltaX = player.x() - x;
        double deltaZ = player.z() - z;
        // The horizontal distance is floored at 0.001 for a player directly overhead.
        double horizontal = Math.max(0.001, Math.hypot(deltaX, deltaZ));
        double desiredYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));
        // Aims from the animal's eye at a point 1.25 above the player's position.
        double desiredPitch = Math.toDegrees(Math.atan2(player.y() + 1.25 - (y + type.eyeHeight()), horizontal));

        yawDegrees = approachAngle(yawDegrees, desiredYaw, deltaSeconds * 190.0);
        pitchDegrees = approach(pitchDegrees, desiredPitch, deltaSeconds * 95.0);
        // The head-to-body difference lies in -180..180; past 45 degrees the body turns to trail
        // the head by 35.
        double difference = Math.IEEEremainder(yawDegrees - bodyYawDegrees, 360.0);
        if (Math.abs(difference) > 45.0) {
            bodyYawDegrees = approachAngle(
                    bodyYawDegrees,
                    yawDegrees - Math.copySign(35.0, difference),
                    deltaSeconds * 85.0
            );
        }
    }

    /**
     * Null entries are skipped; an empty list returns null, which tick treats as out of range.
     */
    private Vec3 nearestPlayer(List<Vec3> playerPositions) {
        Vec3 nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Vec3 player : playerPositions) {
            if (player == null) {
                continue;
            }
            double distance = distanceSquared(player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    private double distanceSquared(Vec3 point) {
        double deltaX = point.x() - x;
        double deltaY = point.y() - y;
        double deltaZ = point.z() - z;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    @Override
    public final NpcEntitySnapshot snapshot() {
        // Mode is always NATURAL; the hurt value is the flash fraction left.
        return new NpcEntitySnapshot(
                id,
                type,
                NpcBehaviorMode.NATURAL,
                type.displayName(),
                x,
                y,
                z,
                yawDegrees,
                bodyYawDegrees,
                pitchDegrees,
                bobPhase,
                movementAmount,
                homeX,
                homeY,
                homeZ,
                behaviorSeed,
                naturalKey,
                hurtSeconds / HURT_FLASH_SECONDS,
                sequence
        );
    }

    @Override
    public final String naturalKey() {
        return naturalKey;
    }

    /**
     * Moves by at most maximumChange and snaps to the target when close; for example, 0.3 toward 0
     * with a limit of 0.35 gives 0.
     */
    private static double approach(double current, double target, double maximumChange) {
        double difference = target - current;
        return Math.abs(difference) <= maximumChange
                ? target
                : current + Math.copySign(maximumChange, difference);
    }

    private static double approachAngle(double current, double target, double maximumChange) {
        // IEEEremainder gives the shortest signed turn, so 350 to 10 turns +20, not -340; results
        // are not wrapped into 0..360.
        double difference = Math.IEEEremainder(target - current, 360.0);
        return Math.abs(difference) <= maximumChange
                ? current + difference
                : current + Math.copySign(maximumChange, difference);
    }

    /**
     * A deterministic bit mixer: the same input always gives the same output.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
