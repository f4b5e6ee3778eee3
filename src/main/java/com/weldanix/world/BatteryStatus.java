/*
 * Immutable battery reading with a fixed default capacity; chargeFraction clamps stored power over
 * capacity to 0..1, and secondsRemaining divides stored power by output power.
 */
package com.weldanix.world;

/** Immutable view of a battery's charge and power flow. */
public record BatteryStatus(
        double storedPower,
        double capacity,
        int inputPower,
        int outputPower,
        int maximumOutput
) {
    public static final double CAPACITY = 24_000.0;
    public static final int MAXIMUM_INPUT = 100;
    public static final int MAXIMUM_OUTPUT = 100;

    public static BatteryStatus empty() {
        return new BatteryStatus(0.0, CAPACITY, 0, 0, MAXIMUM_OUTPUT);
    }

    public double chargeFraction() {
        return Math.max(0.0, Math.min(1.0, storedPower / Math.max(1.0, capacity)));
    }

    public long secondsRemaining() {
        // Gives -1 when nothing is drawn; e.g. 24000 stored at output 100 gives 240.
        return outputPower <= 0 ? -1L : Math.max(0L, Math.round(storedPower / outputPower));
    }
}
