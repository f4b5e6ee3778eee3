/*
 * Coordinates the host sends to move a joined player.
 */
package com.weldanix.multiplayer;

public record PlayerTeleport(double x, double y, double z) {
}
