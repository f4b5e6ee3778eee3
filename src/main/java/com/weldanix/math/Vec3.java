/*
 * Immutable double-precision 3D vector; every operation returns a new or unchanged instance.
 */
package com.weldanix.math;

public record Vec3(double x, double y, double z) {
    public Vec3 add(Vec3 other) {
        return new Vec3(x + other.x, y + other.y, z + other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 multiply(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * A zero vector has no direction and stays zero.
     */
    public Vec3 normalize() {
        double length = length();
        // Only an exact 0.0 length skips the division. For example, (3,0,4) has length 5 and
        // becomes (0.6,0,0.8).
        return length == 0.0 ? this : multiply(1.0 / length);
    }
}
