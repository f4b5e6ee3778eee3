/*
 * The two truck seats; TruckEntity places DRIVER at local x -0.52 and PASSENGER at +0.52.
 */
package com.weldanix.entity;

public enum TruckSeat {
   DRIVER,
   PASSENGER;
}
