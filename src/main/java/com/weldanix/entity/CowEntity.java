/*
 * A cow is a passive animal of type COW that can be built fresh or rebuilt from a stored snapshot.
 */
package com.weldanix.entity;

final class CowEntity extends PassiveAnimalEntity {
    CowEntity(long id, double x, double y, double z, double homeX, double homeY, double homeZ, long seed, String naturalKey) {
        super(id, EntityType.COW, x, y, z, homeX, homeY, homeZ, seed, naturalKey);
    }

    static CowEntity fromSnapshot(NpcEntitySnapshot snapshot) {
        CowEntity cow = new CowEntity(snapshot.id(), snapshot.x(), snapshot.y(), snapshot.z(), snapshot.homeX(),
                snapshot.homeY(), snapshot.homeZ(), snapshot.tradeSeed(), snapshot.naturalKey());
        // Construction takes only id, position, home, the snapshot's tradeSeed as behaviour seed
        // and the key; the whole snapshot then goes to restore.
        cow.restore(snapshot);
        return cow;
    }
}
