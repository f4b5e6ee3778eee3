/*
 * Fixes the animal type to RABBIT and rebuilds a rabbit from a saved snapshot.
 */
package com.weldanix.entity;

final class RabbitEntity extends PassiveAnimalEntity {
    RabbitEntity(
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
        super(id, EntityType.RABBIT, x, y, z, homeX, homeY, homeZ, behaviorSeed, naturalKey);
    }

    /**
     * Passes id, position, home, tradeSeed as the behavior seed and the natural key to the
     * constructor.
     */
    static RabbitEntity fromSnapshot(NpcEntitySnapshot snapshot) {
        RabbitEntity rabbit = new RabbitEntity(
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
        rabbit.restore(snapshot);
        return rabbit;
    }
}
