/*
 * Holds an NPC's state as an immutable value and fills in defaults for missing fields. The full
 * constructor carries the hurt flash and truck state, and the two shorter ones fill in an empty
 * truck and, when it is left out, a zero hurt flash.
 */
package com.weldanix.entity;

public record NpcEntitySnapshot(
        long id,
        EntityType type,
        NpcBehaviorMode behavior,
        String name,
        double x,
        double y,
        double z,
        double yawDegrees,
        double bodyYawDegrees,
        double pitchDegrees,
        double bobPhase,
        double movementAmount,
        double homeX,
        double homeY,
        double homeZ,
        long tradeSeed,
        String naturalKey,
        double hurtFlash,
        TruckSnapshot truck,
        long sequence) {

    /**
     * type gets its default before name reads type.displayName(), so a null type with a blank name
     * gives the farmer's display name. A non-blank name is stripped, and hurtFlash is clamped to
     * 0..1.
     */
    public NpcEntitySnapshot {
        type = type == null ? EntityType.FARMER : type;
        behavior = behavior == null ? NpcBehaviorMode.NATURAL : behavior;
        name = name == null || name.isBlank() ? type.displayName() : name.strip();
        naturalKey = naturalKey == null ? "" : naturalKey;
        hurtFlash = Math.max(0.0, Math.min(1.0, hurtFlash));
        truck = truck == null ? TruckSnapshot.empty() : truck;
    }

    /**
     * Sets hurtFlash to 0 and uses an empty truck.
     */
    public NpcEntitySnapshot(
            long id,
            EntityType type,
            NpcBehaviorMode behavior,
            String name,
            double x,
            double y,
            double z,
            double yawDegrees,
            double bodyYawDegrees,
            double pitchDegrees,
            double bobPhase,
            double movementAmount,
            double homeX,
            double homeY,
            double homeZ,
            long tradeSeed,
            String naturalKey,
            long sequence) {
        this(id, type, behavior, name, x, y, z, yawDegrees, bodyYawDegrees, pitchDegrees,
                bobPhase, movementAmount, homeX, homeY, homeZ, tradeSeed, naturalKey, 0.0,
                TruckSnapshot.empty(), sequence);
    }

    /**
     * Uses an empty truck and passes hurtFlash on to be clamped.
     */
    public NpcEntitySnapshot(
            long id,
            EntityType type,
            NpcBehaviorMode behavior,
            String name,
            double x,
            double y,
            double z,
            double yawDegrees,
            double bodyYawDegrees,
            double pitchDegrees,
            double bobPhase,
            double movementAmount,
            double homeX,
            double homeY,
            double homeZ,
            long tradeSeed,
            String naturalKey,
            double hurtFlash,
            long sequence) {
        this(id, type, behavior, name, x, y, z, yawDegrees, bodyYawDegrees, pitchDegrees,
                bobPhase, movementAmount, homeX, homeY, homeZ, tradeSeed, naturalKey,
                hurtFlash, TruckSnapshot.empty(), sequence);
    }
}
