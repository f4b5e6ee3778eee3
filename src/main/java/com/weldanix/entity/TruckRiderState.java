/*
 * Record holding a rider's truck id, seat, position, yaw, speed and fuel.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;

public record TruckRiderState(long truckId, TruckSeat seat, Vec3 position, double yawDegrees, double speed, double fuelUnits) {
}
