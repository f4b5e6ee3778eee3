/*
 * A sound type at a position; construction throws IllegalArgumentException on a null type or any
 * non-finite coordinate.
 */
package com.weldanix.multiplayer;

public record WorldSoundEvent(WorldSoundType type, double x, double y, double z) {
    public WorldSoundEvent {
        if (type == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Invalid world sound event.");
        }
    }
}
