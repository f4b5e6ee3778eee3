/*
 * Runs one humanoid NPC each tick. Gravity comes first; then the NPC stays idle when no player is
 * near, turns to watch the nearest player, or walks toward a point chosen around its home.
 * Destinations come from mix64 over the trade seed, the id and a count of decisions, so they
 * repeat for the same values. snapshot exports the pose along with a sequence counter that goes up
 * when the NPC moves or turns. fromSnapshot restores the pose and sequence, while the target,
 * timer, vertical velocity and decision count start fresh.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.World;

import java.util.List;

final class HumanoidNpc implements SimulatedEntity {
    /**
     * Every terrain call uses this fixed box, whatever the type.
     */
    private static final double HALF_WIDTH = 0.29;
    private static final double HEIGHT = 1.80;
    /**
     * Compared against the squared 3D distance to the nearest player, so no square root is needed.
     */
    private static final double ACTIVE_DISTANCE_SQUARED = 72.0 * 72.0;

    private final long id;
    private final EntityType type;
    private final String name;
    private final NpcBehaviorMode behavior;
    private final double homeX;
    private final double homeY;
    private final double homeZ;
    private final long tradeSeed;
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
    private double thinkSeconds;
    private double velocityY;
    private long decisions;
    /**
     * Goes up whenever the position or facing changes in a way others should see.
     */
    private long sequence;

    HumanoidNpc(long id, EntityType type, NpcBehaviorMode behavior, String name,
            double x, double y, double z, double homeX, double homeY, double homeZ,
            long tradeSeed, String naturalKey) {
        this.id = id;
        this.type = type;
        this.behavior = behavior;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.tradeSeed = tradeSeed;
        this.naturalKey = naturalKey == null ? "" : naturalKey;
        this.targetX = x;
        this.targetZ = z;
        // Gives a starting facing from 0 to 359 degrees, taken from the id and seed; the hash is
        // cut to int before floorMod.
        this.yawDegrees = Math.floorMod((int) mix64(id ^ tradeSeed), 360);
        this.bodyYawDegrees = yawDegrees;
    }

    /**
     * The snapshot's hurtFlash and truck fields are not used.
     */
    static HumanoidNpc fromSnapshot(NpcEntitySnapshot snapshot) {
        HumanoidNpc npc = new HumanoidNpc(snapshot.id(), snapshot.type(), snapshot.behavior(),
                snapshot.name(), snapshot.x(), snapshot.y(), snapshot.z(), snapshot.homeX(),
                snapshot.homeY(), snapshot.homeZ(), snapshot.tradeSeed(), snapshot.naturalKey());
        npc.yawDegrees = snapshot.yawDegrees();
        npc.bodyYawDegrees = snapshot.bodyYawDegrees();
        npc.pitchDegrees = snapshot.pitchDegrees();
        npc.bobPhase = snapshot.bobPhase();
        npc.movementAmount = snapshot.movementAmount();
        npc.sequence = snapshot.sequence();
        return npc;
    }

    @Override
    public void tick(World world, List<Vec3> playerTargets, double deltaSeconds) {
        // Gravity runs first, so the horizontal move below starts from the updated y.
        EntityTerrainMotion.VerticalState verticalState = EntityTerrainMotion.applyGravity(world,
                x, y, z, HALF_WIDTH, HEIGHT, velocityY, deltaSeconds);
        // Only a vertical change larger than 0.0001 counts as visible.
        if (Math.abs(verticalState.y() - y) > 0.0001) {
            sequence += 1L;
        }
        y = verticalState.y();
        velocityY = verticalState.velocityY();

        Vec3 player = nearestPlayer(playerTargets);
        // With no player in range, only the walk animation winds down. The target and timer stay
        // as they are.
        if (player == null || distanceSquared(player.x(), player.y(), player.z()) > ACTIVE_DISTANCE_SQUARED) {
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 8.0);
            return;
        }

        double playerGroundDistance = Math.hypot(player.x() - x, player.z() - z);
        // Watch range is measured on the ground plane: 5.5 for NATURAL and 8 for the other modes.
        boolean watchPlayer = playerGroundDistance <= (behavior == NpcBehaviorMode.NATURAL ? 5.5 : 8.0);
        // STATIONARY NPCs always face the player. While watching, the NPC stops and the timer is
        // capped at 0.35 s, so it picks a new destination soon after the player moves off.
        if (behavior == NpcBehaviorMode.STATIONARY || watchPlayer) {
            lookAt(player, deltaSeconds, true);
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 10.0);
            targetX = x;
            targetZ = z;
            thinkSeconds = Math.min(thinkSeconds, 0.35);
            sequence += 1L;
            return;
        }

        thinkSeconds -= deltaSeconds;
        // A new destination is picked when the timer runs out or the target is within 0.35.
        if (thinkSeconds <= 0.0 || Math.hypot(targetX - x, targetZ - z) < 0.35) {
            chooseDestination(world);
        }

        double deltaX = targetX - x;
        double deltaZ = targetZ - z;
        double distance = Math.hypot(deltaX, deltaZ);
        if (distance < 0.08) {
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 8.0);
            return;
        }

        // A yaw of 0 faces +z and 90 faces +x. The body turns at 170°/s and the head follows the
        // body at 230°/s.
        double desiredYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));
        bodyYawDegrees = approachAngle(bodyYawDegrees, desiredYaw, deltaSeconds * 170.0);
        yawDegrees = approachAngle(yawDegrees, bodyYawDegrees, deltaSeconds * 230.0);
        pitchDegrees = approach(pitchDegrees, 0.0, deltaSeconds * 90.0);

        // Speeds in blocks per second depend only on behavior, not on the type's walk speed.
        double speed = behavior == NpcBehaviorMode.WANDERING ? 1.80 : 1.55;
        // The step is clamped to the remaining distance so it never passes the target; at 1.55 and
        // 0.05 s it is 0.0775.
        double allowedStep = Math.min(distance, speed * deltaSeconds);
        double nextX = x + deltaX / distance * allowedStep;
        double nextZ = z + deltaZ / distance * allowedStep;
        // After a blocked move the target becomes the current spot and the timer is set to 0, so
        // the next tick picks a new destination.
        if (!moveTo(world, nextX, nextZ)) {
            targetX = x;
            targetZ = z;
            thinkSeconds = 0.0;
            movementAmount = approach(movementAmount, 0.0, deltaSeconds * 12.0);
            return;
        }
        movementAmount = approach(movementAmount, 1.0, deltaSeconds * 8.0);
        bobPhase += deltaSeconds * 9.2;
        sequence += 1L;
    }

    private void chooseDestination(World world) {
        decisions += 1L;
        // Each call advances decisions, so each pick draws a different value.
        long random = mix64(tradeSeed + id * 31L + decisions * 0x9e3779b97f4a7c15L);
        double maximumHomeRadius = behavior == NpcBehaviorMode.NATURAL ? 11.0 : 28.0;
        double distanceFromHome = Math.hypot(x - homeX, z - homeZ);
        // Beyond 1.25 times the radius (13.75 for NATURAL), the NPC heads straight home.
        if (distanceFromHome > maximumHomeRadius * 1.25) {
            targetX = homeX;
            targetZ = homeZ;
        } else {
            // The angle runs from 0 to 6.282 radians in thousandths. The radius runs from 2 to 2 +
            // 0.999 times the maximum, measured from home.
            double angle = Math.floorMod(random, 6_283L) / 1_000.0;
            double radius = 2.0 + (Math.floorMod(random >>> 19, 1_000L) / 1_000.0) * maximumHomeRadius;
            targetX = homeX + Math.sin(angle) * radius;
            targetZ = homeZ + Math.cos(angle) * radius;
        }

        // When the target has no standing spot near the current y, the NPC stays put until the
        // timer runs out.
        double ground = standYAt(world, targetX, targetZ, y);
        if (!Double.isFinite(ground)) {
            targetX = x;
            targetZ = z;
        }
        // Waits between 2.4 and 5.99 seconds before the next pick.
        thinkSeconds = 2.4 + Math.floorMod(random >>> 37, 360L) / 100.0;
    }

    private boolean moveTo(World world, double nextX, double nextZ) {
        double nextY = EntityTerrainMotion.horizontalYAt(world, nextX, y, nextZ,
                HALF_WIDTH, HEIGHT);
        if (!Double.isFinite(nextY)) {
            return false;
        }
        // A step up sets vertical velocity to zero.
        if (nextY > y) {
            velocityY = 0.0;
        }

        x = nextX;
        y = nextY;
        z = nextZ;
        return true;
    }

    private static double standYAt(World world, double x, double z, double aroundY) {
        return EntityTerrainMotion.standYAt(world, x, z, aroundY, HALF_WIDTH, HEIGHT);
    }

    /**
     * Pitch aims from an eye 1.55 above this NPC's feet to a point 1.62 above the target's y, and
     * the 0.001 floor keeps the distance above zero. The head turns at 220°/s. Once the head is
     * more than 52° off the body, the body turns at 110°/s toward a point 42° behind the head.
     */
    private void lookAt(Vec3 target, double deltaSeconds, boolean turnBodyWhenNeeded) {
        double deltaX = target.x() - x;
        double deltaZ = target.z() - z;
        double horizontalDistance = Math.max(0.001, Math.hypot(deltaX, deltaZ));
        double desiredYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));
        double desiredPitch = Math.toDegrees(Math.atan2(
                target.y() + 1.62 - (y + 1.55), horizontalDistance));
        yawDegrees = approachAngle(yawDegrees, desiredYaw, deltaSeconds * 220.0);
        pitchDegrees = approach(pitchDegrees, desiredPitch, deltaSeconds * 120.0);

        double headOffset = Math.IEEEremainder(yawDegrees - bodyYawDegrees, 360.0);
        if (turnBodyWhenNeeded && Math.abs(headOffset) > 52.0) {
            bodyYawDegrees = approachAngle(bodyYawDegrees,
                    yawDegrees - Math.copySign(42.0, headOffset),
                    deltaSeconds * 110.0);
        }
    }

    /**
     * Skips null entries; an empty list returns null.
     */
    private Vec3 nearestPlayer(List<Vec3> playerTargets) {
        Vec3 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Vec3 candidate : playerTargets) {
            if (candidate == null) {
                continue;
            }
            double distance = distanceSquared(candidate.x(), candidate.y(), candidate.z());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private double distanceSquared(double otherX, double otherY, double otherZ) {
        double deltaX = otherX - x;
        double deltaY = otherY - y;
        double deltaZ = otherZ - z;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    @Override
    public NpcEntitySnapshot snapshot() {
        return new NpcEntitySnapshot(id, type, behavior, name, x, y, z, yawDegrees,
                bodyYawDegrees, pitchDegrees, bobPhase, movementAmount, homeX, homeY, homeZ,
                tradeSeed, naturalKey, sequence);
    }

    @Override
    public String naturalKey() {
        return naturalKey;
    }

    /**
     * Moves at most maximumChange toward the target and snaps onto it once within reach. From 0.9
     * toward 0 with 0.4, the result is 0.5.
     */
    private static double approach(double current, double target, double maximumChange) {
        double delta = target - current;
        if (Math.abs(delta) <= maximumChange) {
            return target;
        }
        return current + Math.copySign(maximumChange, delta);
    }

    /**
     * IEEEremainder gives the shorter signed turn, between -180 and 180. Results are not wrapped:
     * from 350 toward 10 with a limit of 5, delta is 20 and the result is 355.
     */
    private static double approachAngle(double current, double target, double maximumChange) {
        double delta = Math.IEEEremainder(target - current, 360.0);
        if (Math.abs(delta) <= maximumChange) {
            return current + delta;
        }
        return current + Math.copySign(maximumChange, delta);
    }

    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
