/*
 * Holds the result of a block ray test in final fields set once by the constructor: a hit flag,
 * the struck cell, a second cell, the block type and face, the distance and the exact point. Only
 * accessors follow, and nothing is computed or checked.
 */
package com.weldanix.world;

import com.weldanix.math.Vec3;

public final class RaycastHit {
    /**
     * Shared by every miss() call. Its zeros, AIR, TOP and origin point are placeholders, so the
     * other fields carry no meaning unless hit() is true.
     */
    private static final RaycastHit MISS = new RaycastHit(false, 0, 0, 0, 0, 0, 0, BlockType.AIR, BlockFace.TOP, 0.0, new Vec3(0.0, 0.0, 0.0));

    private final boolean hit;
    private final int blockX;
    private final int blockY;
    private final int blockZ;
    /**
     * Stored as given; the constructor does not relate this cell to blockX/Y/Z or to face.
     */
    private final int placeX;
    private final int placeY;
    private final int placeZ;
    private final BlockType blockType;
    private final BlockFace face;
    private final double distance;
    private final Vec3 point;

    public RaycastHit(boolean hit, int blockX, int blockY, int blockZ, int placeX, int placeY, int placeZ,
                      BlockType blockType, BlockFace face, double distance, Vec3 point) {
        this.hit = hit;
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.placeX = placeX;
        this.placeY = placeY;
        this.placeZ = placeZ;
        this.blockType = blockType;
        this.face = face;
        this.distance = distance;
        this.point = point;
    }

    public static RaycastHit miss() {
        return MISS;
    }

    public boolean hit() {
        return hit;
    }

    public int blockX() {
        return blockX;
    }

    public int blockY() {
        return blockY;
    }

    public int blockZ() {
        return blockZ;
    }

    public int placeX() {
        return placeX;
    }

    public int placeY() {
        return placeY;
    }

    public int placeZ() {
        return placeZ;
    }

    public BlockType blockType() {
        return blockType;
    }

    public BlockFace face() {
        return face;
    }

    public double distance() {
        return distance;
    }

    public Vec3 point() {
        return point;
    }
}
