/*
 * Holds a saved position and view angles in degrees; valid rejects the record if any of its six
 * values is NaN or infinite.
 */
package com.weldanix.world;

public record SavedGuestPlayerTransform(double x, double y, double z, double yawDegrees, double bodyYawDegrees, double pitchDegrees) {
    public boolean valid() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.isFinite(yawDegrees) && Double.isFinite(bodyYawDegrees) && Double.isFinite(pitchDegrees);
    }
}
