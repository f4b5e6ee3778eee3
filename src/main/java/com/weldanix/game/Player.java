/*
 * Simulates one player: view and body angles, walking and flying movement with axis-by-axis
 * collision against world blocks and trucks, seated or lying poses on furniture and vehicle seats,
 * and survival stats for health, hunger, exhaustion and experience. Each frame, update moves the
 * body from Input and records the horizontal distance actually travelled. updateSurvivalNeeds then
 * turns that distance into sprint exhaustion and ticks regeneration or starvation, and
 * updateDamageFeedback decays the hurt timer. The pose and the vehicle flag gate most actions, and
 * leaving a pose restores a saved exit point. Angles are held in radians and exchanged in degrees
 * with SavedPlayer and network state.
 */
package com.weldanix.game;

import com.weldanix.input.Input;
import com.weldanix.input.InputAction;
import com.weldanix.math.Vec3;
import com.weldanix.world.BlockType;
import com.weldanix.world.DoorFacing;
import com.weldanix.world.SavedPlayer;
import com.weldanix.world.World;

public final class Player {
    public static final int MAX_HEALTH = 20;
    public static final int MAX_HUNGER = 20;
    /**
     * Exhaustion builds up in hungerExhaustion, and each 4.0 of it removes one hunger point.
     * Sprinting 40 blocks (40 × 0.1) or breaking 20 blocks (20 × 0.2) therefore costs one point.
     */
    private static final double EXHAUSTION_PER_HUNGER_POINT = 4.0;
    private static final double SPRINT_EXHAUSTION_PER_METER = 0.100;
    private static final double JUMP_EXHAUSTION = 0.050;
    private static final double SPRINT_JUMP_EXHAUSTION = 0.200;
    private static final double BLOCK_BREAK_EXHAUSTION = 0.200;
    /**
     * At hunger 0 the player takes 1 damage per 10 s. At full hunger with health missing, 1 health
     * returns every 2 s.
     */
    private static final double STARVATION_DAMAGE_INTERVAL_SECONDS = 10.0;
    private static final double FULL_HUNGER_REGEN_INTERVAL_SECONDS = 2.0;
    /**
     * Length of the hurt timer that damage sets; hurtFlash divides by it to get a 0–1 strength.
     */
    private static final double HURT_ANIMATION_SECONDS = 0.42;

    private double x;
    private double y;
    private double z;
    /**
     * Radians. The body yaw lags the view yaw through updateBodyYaw, and turn keeps pitch within
     * ±89°.
     */
    private double yaw;
    private double bodyYaw;
    private double pitch;
    /**
     * Upward speed in blocks per second. Walking reduces it by gravity of 27 per second², and
     * landings, ceiling hits and every pose or flight change reset it to 0.
     */
    private double verticalVelocity;
    private double bobPhase;
    /**
     * Smoothed 0–1 movement strength that eases toward the input length each update; it is exposed
     * alongside bobPhase.
     */
    private double movementAmount;
    /**
     * System.nanoTime of the last jump press while flight is allowed, used to detect a double tap.
     * A value of 0 means no press is pending.
     */
    private long lastJumpPressNanos;
    private boolean collisionsEnabled = true;
    private boolean flying;
    private boolean onGround;
    private PlayerPose pose = PlayerPose.STANDING;
    /**
     * Block coordinates of the seat or bed in use. update re-reads this block each frame and
     * stands the player up if it no longer matches the pose.
     */
    private int furnitureX;
    private int furnitureY;
    private int furnitureZ;
    /**
     * Where the player returns to on leaving furniture or a vehicle. It is captured only when
     * entering from standing, or on first boarding a vehicle, so hopping between seats keeps the
     * first exit point.
     */
    private double furnitureExitX;
    private double furnitureExitY;
    private double furnitureExitZ;
    /**
     * Fixed body heading while seated or lying; eyePosition also uses it to offset the eye when
     * lying.
     */
    private double poseYaw;
    private boolean usingVehicleSeat;
    /**
     * -1 while not in a vehicle; useVehicleSeat refuses ids below 1.
     */
    private long vehicleId = -1L;
    private int health = MAX_HEALTH;
    private int hunger = MAX_HUNGER;
    private int experienceLevel;
    private double experienceProgress;
    /**
     * Leftover exhaustion not yet converted into a lost hunger point, plus timers building toward
     * the next starvation hit or regeneration tick.
     */
    private double hungerExhaustion;
    private double starvationSeconds;
    private double healthRegenerationSeconds;
    private double hurtAnimationSeconds;
    private boolean sprinting;
    /**
     * Set by update and consumed and reset by updateSurvivalNeeds to charge sprint exhaustion.
     */
    private double horizontalDistanceMovedLastUpdate;

    public Player(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Restores position, angles (converted from degrees) and survival stats, with the body facing
     * the view heading. Health and hunger are taken as stored. The pose, flight state and every
     * timer except starvation start at their defaults.
     */
    public static Player fromSaved(SavedPlayer saved) {
        Player player = new Player(saved.x(), saved.y(), saved.z());
        player.yaw = Math.toRadians(saved.yawDegrees());
        player.bodyYaw = player.yaw;
        player.pitch = Math.toRadians(saved.pitchDegrees());
        player.health = saved.health();
        player.hunger = saved.hunger();
        player.experienceLevel = saved.experienceLevel();
        player.experienceProgress = saved.experienceProgress();
        player.hungerExhaustion = saved.hungerExhaustion();
        player.starvationSeconds = saved.starvationSeconds();
        return player;
    }

    public SavedPlayer snapshot() {
        // Any non-standing pose, including a vehicle seat, saves the exit point instead. fromSaved
        // restores no pose, so the player reloads standing there.
        if (pose != PlayerPose.STANDING) {
            return new SavedPlayer(furnitureExitX, furnitureExitY, furnitureExitZ, yawDegrees(), pitchDegrees(), health, hunger, experienceLevel, experienceProgress, hungerExhaustion, starvationSeconds);
        }
        return new SavedPlayer(x, y, z, yawDegrees(), pitchDegrees(), health, hunger, experienceLevel, experienceProgress, hungerExhaustion, starvationSeconds);
    }

    public int health() {
        return health;
    }

    public int hunger() {
        return hunger;
    }

    public int experienceLevel() {
        return experienceLevel;
    }

    public double experienceProgress() {
        return experienceProgress;
    }

    public boolean damage(int amount) {
        // Clamps the amount into 0..health, so overkill leaves health at exactly 0. For example,
        // health 3 and amount 5 applies 3. Zero or negative damage returns false with no side
        // effects. A real hit resets regeneration progress and restarts the hurt timer.
        int appliedDamage = Math.min(health, Math.max(0, amount));
        if (appliedDamage <= 0) {
            return false;
        }
        health -= appliedDamage;
        healthRegenerationSeconds = 0.0;
        hurtAnimationSeconds = HURT_ANIMATION_SECONDS;
        return true;
    }

    public void heal(int amount) {
        health = Math.min(MAX_HEALTH, health + Math.max(0, amount));
    }

    public void consumeHunger(int amount) {
        // Dropping below full hunger loses regeneration progress. Reaching 0 discards the leftover
        // exhaustion, because addHungerExhaustion accrues nothing at 0.
        hunger = Math.max(0, hunger - Math.max(0, amount));
        if (hunger < MAX_HUNGER) {
            healthRegenerationSeconds = 0.0;
        }
        if (hunger == 0) {
            hungerExhaustion = 0.0;
        }
    }

    public void restoreHunger(int amount) {
        hunger = Math.min(MAX_HUNGER, hunger + Math.max(0, amount));
        if (hunger > 0) {
            starvationSeconds = 0.0;
        }
    }

    public void addExperience(double amount) {
        // Ignores NaN, infinite and non-positive amounts. Progress is a fraction of one level, and
        // the loop carries any overflow: progress 0.7 plus 1.6 gives 2.3, which adds two levels
        // and leaves about 0.3.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return;
        }
        experienceProgress += amount;
        while (experienceProgress >= 1.0) {
            experienceProgress -= 1.0;
            experienceLevel += 1;
        }
    }

    public void update(double deltaSeconds, Input input, World world) {
        // In a vehicle the player does not move itself. movementAmount only decays toward 0, by
        // the fraction min(1, 12·dt) per call.
        if (usingVehicleSeat) {
            sprinting = false;
            horizontalDistanceMovedLastUpdate = 0.0;
            verticalVelocity = 0.0;
            movementAmount += (0.0 - movementAmount) * Math.min(1.0, deltaSeconds * 12.0);
            return;
        }
        if (pose != PlayerPose.STANDING) {
            sprinting = false;
            horizontalDistanceMovedLastUpdate = 0.0;
            // The furniture block may change while in use, so it is checked against the pose each
            // frame: SITTING needs a seat and LYING needs a bed.
            BlockType furniture = world.getBlock(furnitureX, furnitureY, furnitureZ);
            boolean validFurniture = pose == PlayerPose.SITTING ? furniture.isSeat() : furniture.isBed();
            if (!validFurniture) {
                stopUsingFurniture();
            } else {
                verticalVelocity = 0.0;
                movementAmount += (0.0 - movementAmount) * Math.min(1.0, deltaSeconds * 12.0);
                bodyYaw = poseYaw;
            }
            return;
        }

        // Yaw 0 faces +Z, and the right vector is forward turned a quarter turn. At yaw 0, forward
        // in (x, z) is (0, 1) and right is (1, 0).
        double forwardX = Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = -Math.sin(yaw);

        // Analog controller axes and keys add together, so the combined input can exceed 1; it is
        // capped below.
        double forwardAmount = input.controllerMoveForward();
        double rightAmount = input.controllerMoveX();
        if (input.isDown(InputAction.MOVE_FORWARD)) {
            forwardAmount += 1.0;
        }
        if (input.isDown(InputAction.MOVE_BACKWARD)) {
            forwardAmount -= 1.0;
        }
        if (input.isDown(InputAction.MOVE_RIGHT)) {
            rightAmount += 1.0;
        }
        if (input.isDown(InputAction.MOVE_LEFT)) {
            rightAmount -= 1.0;
        }

        double moveX = forwardX * forwardAmount + rightX * rightAmount;
        double moveZ = forwardZ * forwardAmount + rightZ * rightAmount;
        double horizontalLength = Math.sqrt(moveX * moveX + moveZ * moveZ);
        // Diagonal keys give a length of √2 ≈ 1.41, which is scaled back to 1 so diagonals are no
        // faster. Analog input under 1 keeps its partial speed.
        if (horizontalLength > 1.0) {
            moveX /= horizontalLength;
            moveZ /= horizontalLength;
            horizontalLength = 1.0;
        }

        double previousX = x;
        double previousZ = z;
        // Sprinting needs actual movement input and walking rather than flying; updateWalking
        // reads this flag for its speed.
        sprinting = !flying && horizontalLength > 0.0 && input.isDown(InputAction.SPRINT);

        if (flying) {
            updateFlying(deltaSeconds, input, world, moveX, moveZ);
        } else {
            updateWalking(deltaSeconds, input, world, moveX, moveZ);
        }
        // Measures the displacement left after collisions, not the intended one, so sprinting into
        // a wall costs no exhaustion.
        horizontalDistanceMovedLastUpdate = Math.hypot(x - previousX, z - previousZ);

        // Eases toward the input length by the fraction min(1, 10·dt). The bob phase advances only
        // while there is input, and faster on foot than in flight.
        movementAmount += (horizontalLength - movementAmount) * Math.min(1.0, deltaSeconds * 10.0);
        if (horizontalLength > 0.0) {
            bobPhase += deltaSeconds * (flying ? 5.0 : 10.5);
        }
        updateBodyYaw(deltaSeconds, horizontalLength > 0.0);
    }

    /**
     * Returns true only when a ground jump starts, so the caller can then call recordJumpActivity.
     */
    public boolean handleJumpPressed(boolean flightAllowed) {
        if (usingVehicleSeat) {
            return false;
        }
        // A jump press while seated or lying stands the player up instead of jumping; in a vehicle
        // it does nothing.
        if (pose != PlayerPose.STANDING) {
            stopUsingFurniture();
            return false;
        }
        if (flightAllowed) {
            long now = System.nanoTime();
            // Two presses within 0.4 s toggle flight. Clearing the timestamp makes a third quick
            // press start a new pair instead of toggling back.
            if (now - lastJumpPressNanos <= 400_000_000L) {
                flying = !flying;
                verticalVelocity = 0.0;
                onGround = false;
                lastJumpPressNanos = 0L;
                return false;
            }
            lastJumpPressNanos = now;
        } else {
            // Without flight permission, any jump press ends flying.
            flying = false;
            lastJumpPressNanos = 0L;
        }

        if (!flying && onGround) {
            // A start speed of 8.2 against gravity of 27 peaks near 8.2² / (2·27) ≈ 1.25 blocks.
            verticalVelocity = 8.2;
            onGround = false;
            return true;
        }
        return false;
    }

    public void recordJumpActivity() {
        // Uses the sprint flag from the latest update, so the cost is 0.2 for a sprint jump and
        // 0.05 otherwise.
        addHungerExhaustion(sprinting ? SPRINT_JUMP_EXHAUSTION : JUMP_EXHAUSTION);
    }

    public void recordBlockBreakActivity() {
        addHungerExhaustion(BLOCK_BREAK_EXHAUSTION);
    }

    /**
     * Meant to run after update each frame, since it reads the distance update recorded. When
     * allowSprintDrain is false the distance is still cleared but costs nothing.
     */
    public void updateSurvivalNeeds(double deltaSeconds, boolean allowSprintDrain) {
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            return;
        }
        if (allowSprintDrain && sprinting && horizontalDistanceMovedLastUpdate > 0.0) {
            addHungerExhaustion(horizontalDistanceMovedLastUpdate * SPRINT_EXHAUSTION_PER_METER);
        }
        horizontalDistanceMovedLastUpdate = 0.0;

        // Regeneration runs only at full hunger while alive and hurt. The loop handles large
        // steps: 5 s from a zero timer heals 2 and leaves 1 s.
        if (hunger == MAX_HUNGER && health > 0 && health < MAX_HEALTH) {
            healthRegenerationSeconds += deltaSeconds;
            while (healthRegenerationSeconds >= FULL_HUNGER_REGEN_INTERVAL_SECONDS && health < MAX_HEALTH) {
                heal(1);
                healthRegenerationSeconds -= FULL_HUNGER_REGEN_INTERVAL_SECONDS;
            }
        } else {
            healthRegenerationSeconds = 0.0;
        }

        if (hunger > 0) {
            starvationSeconds = 0.0;
            return;
        }
        starvationSeconds += deltaSeconds;
        // Each 10 s at hunger 0 calls damage(1). Once health reaches 0 that call applies nothing,
        // but the timer still drains.
        while (starvationSeconds >= STARVATION_DAMAGE_INTERVAL_SECONDS) {
            damage(1);
            starvationSeconds -= STARVATION_DAMAGE_INTERVAL_SECONDS;
        }
    }

    public void updateDamageFeedback(double deltaSeconds) {
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            return;
        }
        // Counts down to 0. While the timer is above 0, hurtFlash and hurtShock give nonzero
        // values.
        hurtAnimationSeconds = Math.max(0.0, hurtAnimationSeconds - deltaSeconds);
    }

    public double hurtFlash() {
        // Equals 1 right after a hit and falls linearly to 0 over 0.42 s.
        return Math.max(0.0, Math.min(1.0, hurtAnimationSeconds / HURT_ANIMATION_SECONDS));
    }

    public double hurtShock() {
        // Rises and falls over the hit: sin(progress·π)·strength is 0 at both ends. For example,
        // strength 0.5 gives sin(π/2)·0.5 = 0.5.
        double strength = hurtFlash();
        double progress = 1.0 - strength;
        return Math.sin(progress * Math.PI) * strength;
    }

    public boolean dead() {
        return health <= 0;
    }

    /**
     * Restores full health and hunger and resets motion, pose, vehicle and timers. Experience and
     * the collision toggle are kept.
     */
    public void respawn(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        yaw = 0.0;
        bodyYaw = 0.0;
        pitch = 0.0;
        verticalVelocity = 0.0;
        bobPhase = 0.0;
        movementAmount = 0.0;
        lastJumpPressNanos = 0L;
        flying = false;
        onGround = false;
        pose = PlayerPose.STANDING;
        usingVehicleSeat = false;
        vehicleId = -1L;
        health = MAX_HEALTH;
        hunger = MAX_HUNGER;
        hungerExhaustion = 0.0;
        starvationSeconds = 0.0;
        healthRegenerationSeconds = 0.0;
        hurtAnimationSeconds = 0.0;
        sprinting = false;
        horizontalDistanceMovedLastUpdate = 0.0;
    }

    public void teleport(double x, double y, double z) {
        // Non-finite coordinates are ignored. Unlike respawn, survival stats and view angles are
        // kept. Any pose or vehicle is dropped without moving to the exit point.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        this.x = x;
        this.y = y;
        this.z = z;
        verticalVelocity = 0.0;
        movementAmount = 0.0;
        horizontalDistanceMovedLastUpdate = 0.0;
        bobPhase = 0.0;
        flying = false;
        onGround = false;
        pose = PlayerPose.STANDING;
        usingVehicleSeat = false;
        vehicleId = -1L;
        lastJumpPressNanos = 0L;
    }

    public void shiftHorizontal(double deltaX, double deltaZ) {
        // Adds the offset directly, with no collision check or world clamp, and leaves every other
        // field unchanged.
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)) {
            return;
        }
        x += deltaX;
        z += deltaZ;
    }

    public void setFlightAllowed(boolean flightAllowed) {
        // Acts only when flight is revoked from a flying player; granting permission does not
        // start flight.
        if (flightAllowed || !flying) {
            return;
        }
        flying = false;
        verticalVelocity = 0.0;
        lastJumpPressNanos = 0L;
    }

    public void turn(double yawDelta, double pitchDelta) {
        yaw += yawDelta;
        // The pitch delta is subtracted, so a positive delta looks down. The ±89° clamp keeps the
        // view short of straight up or down.
        pitch -= pitchDelta;
        double maxPitch = Math.toRadians(89.0);
        pitch = Math.max(-maxPitch, Math.min(maxPitch, pitch));
    }

    public Vec3 feetPosition() {
        return new Vec3(x, y, z);
    }

    public Vec3 eyePosition() {
        double eyeHeight = switch (pose) {
            case LYING -> 0.72;
            case SITTING -> 1.34;
            case STANDING -> 1.62;
        };
        if (pose == PlayerPose.LYING) {
            // When lying, the eye sits 0.58 blocks behind the stored position, opposite the
            // poseYaw heading.
            return new Vec3(x - Math.sin(poseYaw) * 0.58, y + eyeHeight, z - Math.cos(poseYaw) * 0.58);
        }
        return new Vec3(x, y + eyeHeight, z);
    }

    public Vec3 forwardVector() {
        double cosPitch = Math.cos(pitch);
        // Unit vector with +Y up and the same yaw convention as update; the components already
        // have length 1 before normalizing.
        return new Vec3(Math.sin(yaw) * cosPitch, Math.sin(pitch), Math.cos(yaw) * cosPitch).normalize();
    }

    public void toggleCollisions() {
        collisionsEnabled = !collisionsEnabled;
    }

    public boolean collisionsEnabled() {
        return collisionsEnabled;
    }

    public boolean flying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        // Setting the current value is a no-op. A real change clears vertical speed and any
        // pending double tap, and entering flight leaves the ground.
        if (this.flying == flying) {
            return;
        }
        this.flying = flying;
        verticalVelocity = 0.0;
        lastJumpPressNanos = 0L;
        if (flying) {
            onGround = false;
        }
    }

    public PlayerPose pose() {
        return pose;
    }

    public void useFurniture(int blockX, int blockY, int blockZ, BlockType furniture) {
        // Accepts only seat or bed blocks. Coming from a vehicle seat, the pose is already
        // SITTING, so the exit point recorded on boarding is kept.
        if (!furniture.isSeat() && !furniture.isBed()) {
            return;
        }

        usingVehicleSeat = false;
        vehicleId = -1L;
        if (pose == PlayerPose.STANDING) {
            furnitureExitX = x;
            furnitureExitY = y;
            furnitureExitZ = z;
        }
        furnitureX = blockX;
        furnitureY = blockY;
        furnitureZ = blockZ;
        pose = furniture.isBed() ? PlayerPose.LYING : PlayerPose.SITTING;
        poseYaw = yawForFacing(furniture.furnitureFacing());
        yaw = poseYaw;
        bodyYaw = poseYaw;
        pitch = 0.0;

        int rootX = blockX;
        int rootY = blockY;
        int rootZ = blockZ;
        // A secondary block of multi-block furniture subtracts its offsets to find the root block.
        if (furniture.isFurnitureSecondary()) {
            rootX -= furniture.furnitureSecondaryOffsetX();
            rootY -= furniture.furnitureSecondaryOffsetY();
            rootZ -= furniture.furnitureSecondaryOffsetZ();
        }

        if (furniture.isBed()) {
            // A bed centers the player between its root and secondary blocks. A root at (4, y, 7)
            // with offset (1, 0, 0) gives x = 4 + 0.5 + 0.5 = 5.0 and z = 7.5. A seat centers on
            // the clicked block.
            x = rootX + 0.5 + furniture.furnitureSecondaryOffsetX() * 0.5;
            y = rootY;
            z = rootZ + 0.5 + furniture.furnitureSecondaryOffsetZ() * 0.5;
        } else {
            x = blockX + 0.5;
            y = blockY;
            z = blockZ + 0.5;
        }
        verticalVelocity = 0.0;
        movementAmount = 0.0;
        flying = false;
        onGround = false;
        lastJumpPressNanos = 0L;
    }

    public void stopUsingFurniture() {
        // Does nothing while standing. It restores the exit point and turns the body toward the
        // view, but leaves usingVehicleSeat untouched.
        if (pose == PlayerPose.STANDING) {
            return;
        }
        x = furnitureExitX;
        y = furnitureExitY;
        z = furnitureExitZ;
        pose = PlayerPose.STANDING;
        bodyYaw = yaw;
        verticalVelocity = 0.0;
        movementAmount = 0.0;
        onGround = false;
        lastJumpPressNanos = 0L;
    }

    public void useVehicleSeat(long vehicleId, Vec3 seatPosition, double vehicleYawDegrees) {
        // Ids below 1 and null seats are ignored. Only the body and pose yaw follow the vehicle;
        // the view yaw stays free.
        if (vehicleId < 1L || seatPosition == null) {
            return;
        }
        if (!usingVehicleSeat) {
            furnitureExitX = x;
            furnitureExitY = y;
            furnitureExitZ = z;
        }
        usingVehicleSeat = true;
        this.vehicleId = vehicleId;
        pose = PlayerPose.SITTING;
        x = seatPosition.x();
        y = seatPosition.y();
        z = seatPosition.z();
        bodyYaw = Math.toRadians(vehicleYawDegrees);
        poseYaw = bodyYaw;
        verticalVelocity = 0.0;
        movementAmount = 0.0;
        flying = false;
        onGround = false;
        lastJumpPressNanos = 0L;
    }

    public void leaveVehicle(Vec3 exitPosition) {
        if (!usingVehicleSeat) {
            return;
        }
        // A null exit falls back to the point recorded on first boarding.
        x = exitPosition == null ? furnitureExitX : exitPosition.x();
        y = exitPosition == null ? furnitureExitY : exitPosition.y();
        z = exitPosition == null ? furnitureExitZ : exitPosition.z();
        usingVehicleSeat = false;
        vehicleId = -1L;
        pose = PlayerPose.STANDING;
        bodyYaw = yaw;
        verticalVelocity = 0.0;
        movementAmount = 0.0;
        onGround = false;
        lastJumpPressNanos = 0L;
    }

    public boolean usingVehicleSeat() {
        return usingVehicleSeat;
    }

    public long vehicleId() {
        return vehicleId;
    }

    public double bobPhase() {
        return bobPhase;
    }

    public double movementAmount() {
        return movementAmount;
    }

    public boolean overlapsPlayerBox(World world, int blockX, int blockY, int blockZ) {
        // The player box is 0.6 wide and 1.8 tall, with the feet at y. Strict comparisons mean a
        // block that only touches a face does not overlap.
        double halfWidth = 0.3;
        return blockX + 1.0 > x - halfWidth
                && blockX < x + halfWidth
                && blockY + 1.0 > y
                && blockY < y + 1.8
                && blockZ + 1.0 > z - halfWidth
                && blockZ < z + halfWidth;
    }

    public boolean canStandAt(World world, double x, double y, double z) {
        // Checks blocks and trucks at the given feet position even when collisions are toggled
        // off.
        return !wouldCollide(world, x, y, z);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double yawDegrees() {
        return Math.toDegrees(yaw);
    }

    public double bodyYawDegrees() {
        return Math.toDegrees(bodyYaw);
    }

    public double pitchDegrees() {
        return Math.toDegrees(pitch);
    }

    public void applyNetworkState(
        double x,
        double y,
        double z,
        double yawDegrees,
        double bodyYawDegrees,
        double pitchDegrees,
        double bobPhase,
        double movementAmount,
        PlayerPose pose
    ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = Math.toRadians(yawDegrees);
        this.bodyYaw = Math.toRadians(bodyYawDegrees);
        this.pitch = Math.toRadians(pitchDegrees);
        this.bobPhase = bobPhase;
        // Angles arrive in degrees, movementAmount is clamped to 0..1 and a null pose becomes
        // STANDING. poseYaw copies the body yaw so eyePosition places a lying remote player
        // correctly.
        this.movementAmount = Math.max(0.0, Math.min(1.0, movementAmount));
        this.pose = pose == null ? PlayerPose.STANDING : pose;
        this.poseYaw = this.bodyYaw;
        this.verticalVelocity = 0.0;
    }

    private void updateFlying(double deltaSeconds, Input input, World world, double moveX, double moveZ) {
        double moveY = 0.0;
        if (input.isDown(InputAction.JUMP_FLY_UP)) {
            moveY += 1.0;
        }
        if (input.isDown(InputAction.FLY_DOWN)) {
            moveY -= 1.0;
        }
        // Vertical input joins the horizontal vector before normalizing, so flight speed is the
        // same in every direction. For example, (1, 1, 0) has length √2, and each axis moves
        // speed·dt/√2. With no input the player hovers.
        double length = Math.sqrt(moveX * moveX + moveY * moveY + moveZ * moveZ);
        if (length <= 0.0) {
            return;
        }
        // 8 blocks per second, or 18 while the sprint key is held.
        double speed = input.isDown(InputAction.SPRINT) ? 18.0 : 8.0;
        double scale = speed * deltaSeconds / length;
        move(world, moveX * scale, moveY * scale, moveZ * scale);
    }

    private void updateWalking(double deltaSeconds, Input input, World world, double moveX, double moveZ) {
        double speed = sprinting ? 7.2 : 4.6;
        // X and Z move separately, so a wall that blocks one axis still lets the player slide
        // along the other. Speed is 4.6 blocks per second, or 7.2 when sprinting.
        moveAxis(world, moveX * speed * deltaSeconds, 0.0, 0.0);
        moveAxis(world, 0.0, 0.0, moveZ * speed * deltaSeconds);

        // Gravity is applied before the vertical move. A blocked downward move counts as landing,
        // which repeats every frame at rest because gravity keeps pushing down. A blocked upward
        // move is a ceiling hit and also zeroes the speed.
        verticalVelocity -= 27.0 * deltaSeconds;
        double verticalMove = verticalVelocity * deltaSeconds;
        boolean movedVertically = moveAxis(world, 0.0, verticalMove, 0.0);
        if (!movedVertically && verticalMove < 0.0) {
            onGround = true;
            verticalVelocity = 0.0;
        } else {
            onGround = false;
            if (!movedVertically) {
                verticalVelocity = 0.0;
            }
        }

        clampToWorld(world);
    }

    private void move(World world, double deltaX, double deltaY, double deltaZ) {
        // With collisions off, the player moves straight through blocks but is still clamped to
        // the world.
        if (!collisionsEnabled) {
            x += deltaX;
            y += deltaY;
            z += deltaZ;
            clampToWorld(world);
            return;
        }

        moveAxis(world, deltaX, 0.0, 0.0);
        moveAxis(world, 0.0, deltaY, 0.0);
        moveAxis(world, 0.0, 0.0, deltaZ);
        clampToWorld(world);
    }

    private boolean moveAxis(World world, double deltaX, double deltaY, double deltaZ) {
        if (deltaX == 0.0 && deltaY == 0.0 && deltaZ == 0.0) {
            // Zero motion reports false, which updateWalking treats as not landed because
            // verticalMove is then not negative.
            return false;
        }
        double nextX = x + deltaX;
        double nextY = y + deltaY;
        double nextZ = z + deltaZ;
        // A truck box the player already overlaps does not block, so a player inside a truck can
        // walk out; only a new truck overlap is refused. A blocked step is rejected whole, not
        // shortened, so the player can stop up to one step short of a wall.
        boolean currentTruckCollision = collisionsEnabled && wouldCollideWithTruck(world, x, y, z);
        boolean nextTruckCollision = collisionsEnabled && wouldCollideWithTruck(world, nextX, nextY, nextZ);
        if (collisionsEnabled
                && (wouldCollideWithBlocks(world, nextX, nextY, nextZ)
                || (nextTruckCollision && !currentTruckCollision))) {
            return false;
        }
        x = nextX;
        y = nextY;
        z = nextZ;
        return true;
    }

    private boolean wouldCollide(World world, double nextX, double nextY, double nextZ) {
        return wouldCollideWithBlocks(world, nextX, nextY, nextZ) || wouldCollideWithTruck(world, nextX, nextY, nextZ);
    }

    private static boolean wouldCollideWithBlocks(World world, double nextX, double nextY, double nextZ) {
        // Same 0.6-wide, 1.8-tall box as overlapsPlayerBox, passed to the world as min and max
        // corners.
        double halfWidth = 0.3;
        return world.intersectsSolid(
                nextX - halfWidth,
                nextY,
                nextZ - halfWidth,
                nextX + halfWidth,
                nextY + 1.8,
                nextZ + halfWidth
        );
    }

    private static boolean wouldCollideWithTruck(World world, double nextX, double nextY, double nextZ) {
        double halfWidth = 0.30;
        return world.intersectsTruck(
                nextX - halfWidth,
                nextY,
                nextZ - halfWidth,
                nextX + halfWidth,
                nextY + 1.8,
                nextZ + halfWidth
        );
    }

    private void clampToWorld(World world) {
        // Keeps x and z one block inside the world radius (radius 1000 allows −999..999) and keeps
        // y within fixed vertical bounds.
        double radius = world.settings().worldRadiusBlocks() - 1.0;
        x = Math.max(-radius, Math.min(radius, x));
        z = Math.max(-radius, Math.min(radius, z));
        y = Math.max(-63.9, Math.min(318.09999999999997, y));
    }

    private void updateBodyYaw(double deltaSeconds, boolean moving) {
        // While moving, the body turns toward the view at rate 9. When standing still, the body
        // stays put until the head is more than 62° off, then it is pulled to sit exactly 62°
        // behind. The factor 1 − e^(−rate·dt) does not depend on frame rate: dt 0.05 at rate 9
        // closes about 36% of the gap.
        double headOffset = wrapRadians(yaw - bodyYaw);
        double standingHeadLimit = Math.toRadians(62.0);
        double targetBodyYaw;
        double response;
        if (moving) {
            targetBodyYaw = yaw;
            response = 9.0;
        } else if (Math.abs(headOffset) > standingHeadLimit) {
            // copySign keeps the side, so a head turned 80° one way moves the target to 62°
            // behind, which is an 18° turn.
            targetBodyYaw = yaw - Math.copySign(standingHeadLimit, headOffset);
            response = 12.0;
        } else {
            return;
        }
        double turnAmount = 1.0 - Math.exp(-response * deltaSeconds);
        // Wrapping the difference makes the body take the shorter way around.
        bodyYaw = wrapRadians(bodyYaw + wrapRadians(targetBodyYaw - bodyYaw) * turnAmount);
    }

    private void addHungerExhaustion(double amount) {
        // Nothing accrues at hunger 0. The 1e-9 tolerance lets rounding sums such as 20 × 0.2 that
        // fall just under 4.0 still cost a point.
        if (!Double.isFinite(amount) || amount <= 0.0 || hunger <= 0) {
            return;
        }
        hungerExhaustion += amount;
        while (hungerExhaustion + 1.0e-9 >= EXHAUSTION_PER_HUNGER_POINT && hunger > 0) {
            hunger -= 1;
            hungerExhaustion = Math.max(0.0, hungerExhaustion - EXHAUSTION_PER_HUNGER_POINT);
        }
        if (hunger == 0) {
            hungerExhaustion = 0.0;
        }
    }

    private static double wrapRadians(double angle) {
        // Java's % keeps the sign of the dividend and gives −2π..2π; one shift maps that into
        // −π..π. For example, 3π/2 becomes −π/2.
        double wrapped = angle % (Math.PI * 2.0);
        if (wrapped > Math.PI) {
            wrapped -= Math.PI * 2.0;
        } else if (wrapped < -Math.PI) {
            wrapped += Math.PI * 2.0;
        }
        return wrapped;
    }

    private static double yawForFacing(DoorFacing facing) {
        // Matches forwardVector: SOUTH at yaw 0 looks along +Z, and EAST at π/2 along +X.
        return switch (facing) {
            case SOUTH -> 0.0;
            case EAST -> Math.PI * 0.5;
            case NORTH -> Math.PI;
            case WEST -> -Math.PI * 0.5;
        };
    }
}
