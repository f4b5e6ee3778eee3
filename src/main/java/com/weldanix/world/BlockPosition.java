/*
 * Immutable integer x, y, z block coordinate with value-based equality.
 */
package com.weldanix.world;

public record BlockPosition(int x, int y, int z) {

}
