/*
 * Holds block and light arrays for one chunk, the facing edge planes of its four horizontal
 * neighbours, and the chunk revision they were taken at, so a mesh can be built without touching
 * the live chunk. Local x or z one step outside 0..15 reads from the matching border plane, while
 * corners and anything farther read as AIR or light 0. Sky light is estimated from 18x18 height
 * grids that include a one-block apron. The constructor keeps the arrays it is given without
 * copying them, so later writes to them show through.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

public final class ChunkMeshSnapshot {
    private final ChunkPos position;
    /**
     * Chunk meshRevision the data was taken at; comparing it with the chunk's current revision
     * shows whether the chunk changed since.
     */
    private final long revision;
    private final int minOccupiedY;
    private final int maxOccupiedY;
    private final byte[] center;
    /**
     * Edge planes hold one byte per Y layer and position along the edge: north and south are
     * indexed by x, west and east by z (see planeIndex).
     */
    private final byte[] north;
    private final byte[] south;
    private final byte[] west;
    private final byte[] east;
    private final byte[] centerLight;
    private final byte[] northLight;
    private final byte[] southLight;
    private final byte[] westLight;
    private final byte[] eastLight;
    private final byte[] centerWhiteLight;
    private final byte[] northWhiteLight;
    private final byte[] southWhiteLight;
    private final byte[] westWhiteLight;
    private final byte[] eastWhiteLight;
    /**
     * 18x18 grids indexed by row z+1 and column x+1, covering local -1..16 on both axes.
     */
    private final int[] skyBlockingHeights;
    private final int[] naturalSurfaceHeights;

    ChunkMeshSnapshot(ChunkPos position, long revision, int minOccupiedY, int maxOccupiedY, byte[] center,
                      byte[] north, byte[] south, byte[] west, byte[] east,
                      byte[] centerLight, byte[] northLight, byte[] southLight,
                      byte[] westLight, byte[] eastLight,
                      byte[] centerWhiteLight, byte[] northWhiteLight, byte[] southWhiteLight,
                      byte[] westWhiteLight, byte[] eastWhiteLight,
                      int[] skyBlockingHeights, int[] naturalSurfaceHeights) {
        this.position = position;
        this.revision = revision;
        this.minOccupiedY = minOccupiedY;
        this.maxOccupiedY = maxOccupiedY;
        this.center = center;
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
        this.centerLight = centerLight;
        this.northLight = northLight;
        this.southLight = southLight;
        this.westLight = westLight;
        this.eastLight = eastLight;
        this.centerWhiteLight = centerWhiteLight;
        this.northWhiteLight = northWhiteLight;
        this.southWhiteLight = southWhiteLight;
        this.westWhiteLight = westWhiteLight;
        this.eastWhiteLight = eastWhiteLight;
        this.skyBlockingHeights = skyBlockingHeights;
        this.naturalSurfaceHeights = naturalSurfaceHeights;
    }

    public ChunkPos position() {
        return position;
    }

    public long revision() {
        return revision;
    }

    public int minOccupiedY() {
        return minOccupiedY;
    }

    public int maxOccupiedY() {
        return maxOccupiedY;
    }

    /**
     * North is z = -1, south z = 16, west x = -1 and east x = 16; diagonal corners such as (-1, y,
     * -1) fall through to AIR.
     */
    public BlockType getBlock(int localX, int y, int localZ) {
        if (!GameConfig.isWorldY(y)) {
            return BlockType.AIR;
        }
        if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
            return block(center[index(localX, y, localZ)]);
        }
        if (localZ == -1 && localX >= 0 && localX < 16) {
            return block(north[planeIndex(localX, y)]);
        }
        if (localZ == 16 && localX >= 0 && localX < 16) {
            return block(south[planeIndex(localX, y)]);
        }
        if (localX == -1 && localZ >= 0 && localZ < 16) {
            return block(west[planeIndex(localZ, y)]);
        }
        if (localX == 16 && localZ >= 0 && localZ < 16) {
            return block(east[planeIndex(localZ, y)]);
        }
        return BlockType.AIR;
    }

    /**
     * Same routing as getBlock over the light planes, returning 0 wherever getBlock returns AIR.
     */
    public int getBlockLight(int localX, int y, int localZ) {
        if (!GameConfig.isWorldY(y)) {
            return 0;
        }
        if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(centerLight[index(localX, y, localZ)]);
        }
        if (localZ == -1 && localX >= 0 && localX < 16) {
            return Byte.toUnsignedInt(northLight[planeIndex(localX, y)]);
        }
        if (localZ == 16 && localX >= 0 && localX < 16) {
            return Byte.toUnsignedInt(southLight[planeIndex(localX, y)]);
        }
        if (localX == -1 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(westLight[planeIndex(localZ, y)]);
        }
        if (localX == 16 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(eastLight[planeIndex(localZ, y)]);
        }
        return 0;
    }

    /**
     * Same routing over the white light planes.
     */
    public int getWhiteBlockLight(int localX, int y, int localZ) {
        if (!GameConfig.isWorldY(y)) {
            return 0;
        }
        if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(centerWhiteLight[index(localX, y, localZ)]);
        }
        if (localZ == -1 && localX >= 0 && localX < 16) {
            return Byte.toUnsignedInt(northWhiteLight[planeIndex(localX, y)]);
        }
        if (localZ == 16 && localX >= 0 && localX < 16) {
            return Byte.toUnsignedInt(southWhiteLight[planeIndex(localX, y)]);
        }
        if (localX == -1 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(westWhiteLight[planeIndex(localZ, y)]);
        }
        if (localX == 16 && localZ >= 0 && localZ < 16) {
            return Byte.toUnsignedInt(eastWhiteLight[planeIndex(localZ, y)]);
        }
        return 0;
    }

    /** Derived from the snapshot's one-block heightmap apron, so it may cross chunk borders. */
    public int getSkyLight(int localX, int y, int localZ) {
        if (!GameConfig.isWorldY(y) || localX < -1 || localX > 16
                || localZ < -1 || localZ > 16) {
            return 0;
        }
        // E.g. localX -1, localZ 16 gives column (16+1)*18 + 0 = 306.
        int stride = 18;
        int columnIndex = (localZ + 1) * stride + localX + 1;
        int highestBlocker = skyBlockingHeights[columnIndex];
        // Light falls by 2 for each block below the natural surface, with no reduction at or above
        // it.
        int depthBelowSurface = Math.max(0, naturalSurfaceHeights[columnIndex] - y);
        // Under a blocker the base is 11 rather than 15; e.g. blocker 70, surface 64, y 60 gives
        // depth 4 and 11-8 = 3, while y 80 gives 15.
        if (y <= highestBlocker) {
            return Math.max(0, 11 - depthBelowSurface * 2);
        }
        return Math.max(0, 15 - depthBelowSurface * 2);
    }

    private static BlockType block(byte id) {
        return BlockType.fromId(Byte.toUnsignedInt(id));
    }

    private static int index(int localX, int y, int localZ) {
        int yIndex = GameConfig.worldYToIndex(y);
        return (yIndex * 16 + localZ) * 16 + localX;
    }

    /**
     * Layer-major: the Y layer times 16 plus the position along the edge.
     */
    private static int planeIndex(int coordinate, int y) {
        return GameConfig.worldYToIndex(y) * 16 + coordinate;
    }
}
