/*
 * Shows one remote player from a stream of network states. Each view owns a Player and a skin
 * renderer, and accept stores the newest state by sequence as the target. On each tick, tick moves
 * the Player part of the way toward the target, straight for positions and by the shorter turn for
 * angles. Pose, held item and cape switch at once. snapToVehicle can then pin a seated player to
 * its vehicle seat.
 */
package com.weldanix.multiplayer;

import com.weldanix.game.Player;
import com.weldanix.game.PlayerPose;
import com.weldanix.math.Vec3;
import com.weldanix.render.SkinRenderer;

import java.awt.image.BufferedImage;

public final class RemotePlayerView {
    /**
     * Per-second rate for the exponential easing in tick. At dt = 1/60 s a tick covers about 21%
     * of the remaining gap (1 - e^-0.233), and at dt = 0.1 s about 75%.
     */
    private static final double INTERPOLATION_SPEED = 14.0;

    private final String accountId;
    private final String username;
    private final Player player;
    private final SkinRenderer skinRenderer;

    private NetworkPlayerState target;
    private double actionSwing;
    /**
     * Set from the initial state, so only newer states are accepted after it.
     */
    private long lastSequence = -1L;
    /**
     * -1 means unknown; the setter raises any lower value to -1.
     */
    private int pingMilliseconds = -1;

    public RemotePlayerView(
            PlayerIdentity identity,
            NetworkPlayerState initialState,
            BufferedImage defaultSkin
    ) {
        this.accountId = identity.accountId();
        this.username = identity.username();
        BufferedImage skin = identity.skin() == null ? defaultSkin : identity.skin();
        this.skinRenderer = new SkinRenderer(skin);
        this.skinRenderer.setCape(initialState.cape());
        this.player = new Player(initialState.x(), initialState.y(), initialState.z());
        this.target = initialState;
        this.lastSequence = initialState.sequence();
        // Applied directly, so a new view appears exactly at its first reported state rather than
        // easing in from the origin.
        apply(initialState);
    }

    public String accountId() {
        return accountId;
    }

    public String username() {
        return username;
    }

    public Player player() {
        return player;
    }

    public SkinRenderer skinRenderer() {
        return skinRenderer;
    }

    public double actionSwing() {
        return actionSwing;
    }

    public String heldItemId() {
        return target.heldItemId();
    }

    public int pingMilliseconds() {
        return pingMilliseconds;
    }

    public void setPingMilliseconds(int pingMilliseconds) {
        this.pingMilliseconds = Math.max(-1, pingMilliseconds);
    }

    public void accept(NetworkPlayerState state) {
        // Equal or older sequences are ignored, so duplicate or reordered packets cannot pull the
        // target back. With lastSequence 5, sequence 4 is ignored and sequence 6 is kept.
        if (state.sequence() <= lastSequence) {
            return;
        }
        lastSequence = state.sequence();
        target = state;
    }

    public void tick(double deltaSeconds) {
        // A negative delta is treated as zero, which gives an amount of 0 and leaves the view
        // where it is.
        double amount = 1.0 - Math.exp(-INTERPOLATION_SPEED * Math.max(0.0, deltaSeconds));
        NetworkPlayerState current = new NetworkPlayerState(
                accountId,
                lerp(player.x(), target.x(), amount),
                lerp(player.y(), target.y(), amount),
                lerp(player.z(), target.z(), amount),
                lerpAngle(player.yawDegrees(), target.yawDegrees(), amount),
                lerpAngle(player.bodyYawDegrees(), target.bodyYawDegrees(), amount),
                lerpAngle(player.pitchDegrees(), target.pitchDegrees(), amount),
                lerp(player.bobPhase(), target.bobPhase(), amount),
                lerp(player.movementAmount(), target.movementAmount(), amount),
                target.pose(),
                lerp(actionSwing, target.actionSwing(), amount),
                target.heldItemId(),
                target.cape(),
                target.sequence()
        );
        apply(current);
    }

    /**
     * Places the player at the seat and faces the body along the vehicle. Movement is zeroed and
     * the pose is forced to SITTING, while head yaw, pitch, bob and swing come from the latest
     * target.
     */
    public void snapToVehicle(Vec3 seatPosition, double vehicleYawDegrees) {
        if (seatPosition == null) {
            return;
        }
        player.applyNetworkState(
                seatPosition.x(),
                seatPosition.y(),
                seatPosition.z(),
                target.yawDegrees(),
                vehicleYawDegrees,
                target.pitchDegrees(),
                target.bobPhase(),
                0.0,
                PlayerPose.SITTING
        );
        actionSwing = target.actionSwing();
    }

    private void apply(NetworkPlayerState state) {
        player.applyNetworkState(
                state.x(),
                state.y(),
                state.z(),
                state.yawDegrees(),
                state.bodyYawDegrees(),
                state.pitchDegrees(),
                state.bobPhase(),
                state.movementAmount(),
                state.pose()
        );
        actionSwing = state.actionSwing();
        skinRenderer.setCape(state.cape());
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double lerpAngle(double start, double end, double amount) {
        // IEEEremainder keeps the difference within -180..180, so turning from 350 to 10 takes +20
        // degrees instead of -340. The result is not wrapped, so it can pass 360.
        double difference = Math.IEEEremainder(end - start, 360.0);
        return start + difference * amount;
    }
}
