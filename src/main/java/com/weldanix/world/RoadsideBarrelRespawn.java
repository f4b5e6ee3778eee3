/*
 * Pairs a barrel position with a respawn time and a cycle count, both clamped to be non-negative.
 */
package com.weldanix.world;

record RoadsideBarrelRespawn(BlockPosition position, long respawnAtMillis, int cycle) {
    RoadsideBarrelRespawn {
        respawnAtMillis = Math.max(0L, respawnAtMillis);
        cycle = Math.max(0, cycle);
    }
}
