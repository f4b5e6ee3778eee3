/*
 * Pairs two world rule flags: keeping inventory on death, and cheats.
 */
package com.weldanix.multiplayer;

public record WorldRulesUpdate(boolean keepInventoryOnDeath, boolean canUseCheats) {
}
