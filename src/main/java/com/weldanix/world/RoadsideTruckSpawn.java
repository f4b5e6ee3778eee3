/*
 * Record of a truck spawn's key, position, yaw, colour index and loot seed.
 */
package com.weldanix.world;

public record RoadsideTruckSpawn(String naturalKey, double x, double y, double z,
                                 double yawDegrees, int colorIndex, long lootSeed) {
}
