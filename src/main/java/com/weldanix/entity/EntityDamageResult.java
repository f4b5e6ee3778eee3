/*
 * Damage outcome: hit and killed flags plus the entity snapshot, null on a miss.
 */
package com.weldanix.entity;

public record EntityDamageResult(boolean hit, boolean killed, NpcEntitySnapshot entity) {
    public static EntityDamageResult miss() {
        return new EntityDamageResult(false, false, null);
    }
}
