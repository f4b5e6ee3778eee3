/*
 * Client-side view of one networked NPC. It keeps the newest snapshot as a target and owns a
 * Player that serves as the rendered pose. accept drops snapshots older than the last one seen,
 * and tick eases the pose toward the target each frame, while the constructor and snapToTarget
 * jump straight to it. Name, type, hurt flash and truck state are read directly from the target,
 * but seat positions come from the smoothed pose. The pose is always set to STANDING.
 */
package com.weldanix.render;

import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckSeat;
import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.math.Vec3;

import java.awt.image.BufferedImage;

final class NpcRenderView {
    // Rate of the exponential smoothing toward the latest network snapshot, per second.
    private static final double INTERPOLATION_SPEED = 13.0;

    private final long entityId;
    private final Player player;
    private final SkinRenderer skinRenderer;
    private NpcEntitySnapshot target;
    private long lastSequence = -1L;

    NpcRenderView(NpcEntitySnapshot initial, BufferedImage skin) {
        entityId = initial.id();
        player = new Player(initial.x(), initial.y(), initial.z());
        // Null when no skin image is given, so callers of skinRenderer must handle a null result.
        skinRenderer = skin == null ? null : new SkinRenderer(skin);
        target = initial;
        apply(initial);
        lastSequence = initial.sequence();
    }

    long entityId() { return entityId; }
    String name() { return target.name(); }
    EntityType type() { return target.type(); }
    double hurtFlash() { return target.hurtFlash(); }
    int truckColorIndex() { return target.truck().colorIndex(); }
    double truckSteering() { return target.truck().steering(); }
    double truckWheelRotation() { return target.truck().wheelRotation(); }
    boolean truckHeadlightsOn() { return target.truck().headlightsOn(); }

    /**
     * Returns null unless this is a truck the account is aboard; the driving account gets DRIVER
     * and any other occupant PASSENGER.
     */
    TruckSeat truckSeatFor(String accountId) {
        if (target.type() != EntityType.TRUCK || !target.truck().occupiedBy(accountId)) return null;
        return target.truck().driving(accountId) ? TruckSeat.DRIVER : TruckSeat.PASSENGER;
    }

    /**
     * The seat offset is rotated by the smoothed body yaw: at yaw 0 the driver sits at x - 0.52, z
     * + 0.20, and the passenger at x + 0.52, z + 0.20, both 0.54 above the origin.
     */
    Vec3 truckSeatPosition(TruckSeat seat) {
        double yaw = Math.toRadians(player.bodyYawDegrees());
        double side = seat == TruckSeat.DRIVER ? -0.52 : 0.52;
        double forward = 0.20;
        return new Vec3(
                player.x() + side * Math.cos(yaw) + forward * Math.sin(yaw),
                player.y() + 0.54,
                player.z() - side * Math.sin(yaw) + forward * Math.cos(yaw));
    }
    Player player() { return player; }
    SkinRenderer skinRenderer() { return skinRenderer; }

    void accept(NpcEntitySnapshot snapshot) {
        // The strict comparison lets a snapshot with an equal sequence replace the target.
        if (snapshot.sequence() < lastSequence) return;
        lastSequence = snapshot.sequence();
        target = snapshot;
    }

    void tick(double deltaSeconds) {
        // Exponential easing that does not depend on frame rate: at 60 fps, 1 - e^(-13/60) ≈ 0.195
        // of the remaining gap closes per frame; a negative delta is clamped to 0, which leaves
        // the pose unchanged.
        double factor = 1.0 - Math.exp(-INTERPOLATION_SPEED * Math.max(0.0, deltaSeconds));
        player.applyNetworkState(
                lerp(player.x(), target.x(), factor),
                lerp(player.y(), target.y(), factor),
                lerp(player.z(), target.z(), factor),
                lerpAngle(player.yawDegrees(), target.yawDegrees(), factor),
                lerpAngle(player.bodyYawDegrees(), target.bodyYawDegrees(), factor),
                lerpAngle(player.pitchDegrees(), target.pitchDegrees(), factor),
                lerp(player.bobPhase(), target.bobPhase(), factor),
                lerp(player.movementAmount(), target.movementAmount(), factor),
                PlayerPose.STANDING
        );
    }

    void snapToTarget() { apply(target); }

    private void apply(NpcEntitySnapshot snapshot) {
        player.applyNetworkState(snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yawDegrees(),
                snapshot.bodyYawDegrees(), snapshot.pitchDegrees(), snapshot.bobPhase(),
                snapshot.movementAmount(), PlayerPose.STANDING);
    }

    private static double lerp(double current, double target, double factor) {
        return current + (target - current) * factor;
    }

    private static double lerpAngle(double current, double target, double factor) {
        // IEEEremainder gives the signed shortest difference within ±180: from 350 to 10 the raw
        // difference -340 becomes +20, so the angle turns forward through 360, and the result is
        // not wrapped back into 0..360.
        return current + Math.IEEEremainder(target - current, 360.0) * factor;
    }
}
