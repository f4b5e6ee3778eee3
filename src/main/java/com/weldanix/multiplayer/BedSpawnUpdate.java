/*
 * Carries the outcome of a bed interaction: acceptance, whether sleeping is allowed, the bed's
 * root block and a message.
 */
package com.weldanix.multiplayer;

import com.weldanix.world.BlockPosition;

public record BedSpawnUpdate(boolean interactionAccepted, boolean sleepAllowed, BlockPosition bedRoot,
        String message) {
}
