/*
 * Holds a rift's position, expiry time and destination; both methods compare the expiry with a
 * millisecond clock the caller supplies.
 */
package com.weldanix.world;

public record RiftSnapshot(long id, double x, double y, double z, long expiresAtMillis,
                           WorldDimension targetDimension, double targetX, double targetY, double targetZ) {
    public boolean active(long nowMillis) {
        return expiresAtMillis > nowMillis;
    }

    public double remainingSeconds(long nowMillis) {
        // Clamped at 0 once expired; e.g. 1,500 ms left gives 1.5.
        return Math.max(0.0, (expiresAtMillis - nowMillis) / 1000.0);
    }
}
