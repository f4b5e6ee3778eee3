/*
 * Reports whether a vehicle exit succeeded, with an x, y, z position.
 */
package com.weldanix.multiplayer;

public record VehicleExitUpdate(boolean successful, double x, double y, double z) {
}
