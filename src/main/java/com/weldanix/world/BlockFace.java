/*
 * Names the six faces of a block, each holding the unit step to the neighbouring block across it,
 * such as TOP at +Y, NORTH at -Z and EAST at +X.
 */
package com.weldanix.world;

public enum BlockFace {
    TOP(0, 1, 0),
    BOTTOM(0, -1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    EAST(1, 0, 0),
    WEST(-1, 0, 0);

    private final int deltaX;
    private final int deltaY;
    private final int deltaZ;

    BlockFace(int deltaX, int deltaY, int deltaZ) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    public int deltaX() {
        return deltaX;
    }

    public int deltaY() {
        return deltaY;
    }

    public int deltaZ() {
        return deltaZ;
    }
}
