/*
 * Contract for entities that are advanced by tick and read back through snapshot; damage defaults
 * to a miss, so entities that don't override it cannot be hurt.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.World;

import java.util.List;

interface SimulatedEntity {
    void tick(World world, List<Vec3> playerPositions, double deltaSeconds);

    default EntityDamageResult damage(double sourceX, double sourceY, double sourceZ, int amount) {
        return EntityDamageResult.miss();
    }

    NpcEntitySnapshot snapshot();

    String naturalKey();
}
