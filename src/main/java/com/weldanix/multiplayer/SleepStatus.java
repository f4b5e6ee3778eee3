/*
 * Sleep tally plus night-skip flags; sleepers clamp to at least 0 and total players to at least 1.
 */
package com.weldanix.multiplayer;

public record SleepStatus(
    int sleepingPlayers,
    int totalPlayers,
    boolean skippingNight,
    boolean nightSkipped
) {
    public SleepStatus {
        sleepingPlayers = Math.max(0, sleepingPlayers);
        totalPlayers = Math.max(1, totalPlayers);
    }
}
