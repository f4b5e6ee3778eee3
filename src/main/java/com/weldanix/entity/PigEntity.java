/*
 * Fixes the animal type to PIG and rebuilds a pig from a saved snapshot.
 */
package com.weldanix.entity;

final class PigEntity extends PassiveAnimalEntity {
    PigEntity(
            long id,
            double x,
            double y,
            double z,
            double homeX,
            double homeY,
            double homeZ,
            long behaviorSeed,
            String naturalKey
    ) {
        super(id, EntityType.PIG, x, y, z, homeX, homeY, homeZ, behaviorSeed, naturalKey);
    }

    /**
     * Passes id, position, home, tradeSeed as the behavior seed and the natural key to the
     * constructor.
     */
    static PigEntity fromSnapshot(NpcEntitySnapshot snapshot) {
        PigEntity pig = new PigEntity(
                snapshot.id(),
                snapshot.x(),
                snapshot.y(),
                snapshot.z(),
                snapshot.homeX(),
                snapshot.homeY(),
                snapshot.homeZ(),
                snapshot.tradeSeed(),
                snapshot.naturalKey()
        );
        // Restores pose, animation and sequence after construction.
        pig.restore(snapshot);
        return pig;
    }
}
