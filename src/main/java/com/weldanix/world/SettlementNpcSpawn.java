/*
 * Where a settlement NPC appears, under a stable key, with its trade seed.
 */
package com.weldanix.world;

public record SettlementNpcSpawn(
        String naturalKey,
        double x,
        double y,
        double z,
        long tradeSeed) {
}
