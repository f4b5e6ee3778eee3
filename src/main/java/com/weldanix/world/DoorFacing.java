package com.weldanix.world;

/** Horizontal orientation of a door. */
public enum DoorFacing {
    NORTH,
    SOUTH,
    EAST,
    WEST
}
