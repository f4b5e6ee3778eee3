/*
 * Stores one 16x16 column of block ids and two 0..15 light channels in flat byte arrays, with
 * per-column caches of the highest sky-blocking and weather-blocking block and a cached occupied Y
 * range. Edits through setBlock raise the mesh flag and the persistence flag and bump
 * meshRevision, while setGeneratedBlock only keeps the caches in step. Height caches grow at once
 * when a blocker is placed, are marked stale when the top blocker is removed, and are rescanned on
 * the next query. clearDirty(long) clears only when the revision still matches, so an edit made
 * after the caller read meshRevision keeps the chunk dirty.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

import java.util.Arrays;

public final class Chunk {
    private final ChunkPos position;
    /**
     * Block ids, one unsigned byte per cell, laid out by index(): x fastest, then z, then the Y
     * layer, 256 cells per layer; 98304 bytes give 384 layers.
     */
    private final byte[] blocks = new byte[98304];
    /**
     * Light level 0..15 per cell in the same layout as blocks; whiteBlockLight is a second,
     * independent channel.
     */
    private final byte[] blockLight = new byte[blocks.length];
    private final byte[] whiteBlockLight = new byte[blocks.length];
    /**
     * Per column (index z*16+x), the highest Y whose block blocks sky light, or -65 when none;
     * trusted only while the matching dirty flag is false.
     */
    private final int[] skyBlockingHeights = new int[256];
    private final int[] weatherBlockingHeights = new int[256];
    /**
     * Surface height per column set by setNaturalSurfaceHeight, -65 until set.
     */
    private final int[] naturalSurfaceHeights = new int[skyBlockingHeights.length];
    /**
     * True when a column's cached height may be too high because its top blocker was removed;
     * loadBlocks sets every column true.
     */
    private final boolean[] skyBlockingHeightDirty = new boolean[skyBlockingHeights.length];
    private final boolean[] weatherBlockingHeightDirty = new boolean[skyBlockingHeights.length];
    /**
     * dirty asks for a new mesh; persistenceDirty asks for a save, and loadBlocks sets the first
     * but clears the second.
     */
    private boolean dirty;
    private boolean persistenceDirty;
    /**
     * Bumped by each real setBlock change, markDirty and loadBlocks, so a reader can tell whether
     * anything changed since it last looked.
     */
    private long meshRevision;
    /**
     * Bounds start inverted, min at the top and max at -65, so the first placed block sets both;
     * an empty chunk reports this inverted pair.
     */
    private int minOccupiedY = GameConfig.MAX_WORLD_Y;
    private int maxOccupiedY = -65;
    /**
     * Set when a block on an edge layer is cleared; until refreshOccupiedBounds rescans, the
     * bounds may be wider than the real blocks.
     */
    private boolean occupiedBoundsDirty;
    /**
     * Number of cells with nonzero light in each channel, kept in step by the setters so
     * hasBlockLight needs no scan.
     */
    private int blockLightCount;
    private int whiteBlockLightCount;
    /**
     * One-shot flag raised by markFreshlyGenerated and consumed by takeFreshlyGenerated.
     */
    private boolean freshlyGenerated;

    /**
     * Height caches start at -65 with their dirty flags false, and the incremental updates in
     * setBlock and setGeneratedBlock build on that.
     */
    public Chunk(ChunkPos position) {
        this.position = position;
        Arrays.fill(skyBlockingHeights, -65);
        Arrays.fill(weatherBlockingHeights, -65);
        Arrays.fill(naturalSurfaceHeights, -65);
    }

    public ChunkPos position() {
        return position;
    }

    /**
     * Coordinates outside the chunk or world height read as AIR instead of throwing; the byte is
     * read unsigned so ids up to 255 come back intact.
     */
    public BlockType getBlock(int localX, int y, int localZ) {
        if (!isValidLocal(localX, y, localZ)) {
            return BlockType.AIR;
        }
        return BlockType.fromId(Byte.toUnsignedInt(blocks[index(localX, y, localZ)]));
    }

    /**
     * Returns false for out-of-range or unchanged cells and for non-AIR types that are not world
     * blocks; true means the chunk changed and needs both remeshing and saving.
     */
    public boolean setBlock(int localX, int y, int localZ, BlockType blockType) {
        if (!isValidLocal(localX, y, localZ) || blockType != BlockType.AIR && !blockType.worldBlock()) {
            return false;
        }
        int index = index(localX, y, localZ);
        byte blockId = (byte) blockType.id();
        // The id is compared as a signed byte, the same form it is stored in.
        if (blocks[index] == blockId) {
            return false;
        }
        BlockType previous = BlockType.fromId(Byte.toUnsignedInt(blocks[index]));
        blocks[index] = blockId;
        // The previous type is passed so that removing a column's top blocker can be detected.
        updateSkyBlockingHeight(localX, y, localZ, previous, blockType);
        updateWeatherBlockingHeight(localX, y, localZ, previous, blockType);
        // Placing a block can only widen the occupied range, never narrow it.
        if (blockType != BlockType.AIR) {
            minOccupiedY = Math.min(minOccupiedY, y);
            maxOccupiedY = Math.max(maxOccupiedY, y);
        }
        // Clearing a block on an edge layer may shrink the range, but other blocks can remain on
        // that layer, so the exact bounds are left to a later rescan.
        if (previous != BlockType.AIR && blockType == BlockType.AIR && (y == minOccupiedY || y == maxOccupiedY)) {
            occupiedBoundsDirty = true;
        }
        dirty = true;
        persistenceDirty = true;
        meshRevision++;
        return true;
    }

    /** Terrain storage path that leaves the dirty and persistence flags untouched. */
    void setGeneratedBlock(int localX, int y, int localZ, BlockType blockType) {
        if (!isValidLocal(localX, y, localZ)) {
            return;
        }
        // Unlike setBlock there is no worldBlock check, and neither meshRevision nor either flag
        // changes.
        int index = index(localX, y, localZ);
        BlockType previous = BlockType.fromId(Byte.toUnsignedInt(blocks[index]));
        if (previous == blockType) {
            return;
        }
        blocks[index] = (byte) blockType.id();
        updateSkyBlockingHeight(localX, y, localZ, previous, blockType);
        updateWeatherBlockingHeight(localX, y, localZ, previous, blockType);
        if (blockType != BlockType.AIR) {
            minOccupiedY = Math.min(minOccupiedY, y);
            maxOccupiedY = Math.max(maxOccupiedY, y);
        }
        if (previous != BlockType.AIR && blockType == BlockType.AIR && (y == minOccupiedY || y == maxOccupiedY)) {
            occupiedBoundsDirty = true;
        }
    }

    void markFreshlyGenerated() {
        freshlyGenerated = true;
    }

    /**
     * Returns the flag and resets it, so only the first call after generation sees true.
     */
    boolean takeFreshlyGenerated() {
        boolean generated = freshlyGenerated;
        freshlyGenerated = false;
        return generated;
    }

    public boolean dirty() {
        return dirty;
    }

    /**
     * Also bumps meshRevision so a clearDirty(long) with an older revision cannot cancel this
     * request.
     */
    public void markDirty() {
        dirty = true;
        meshRevision++;
    }

    /**
     * Clears without checking the revision.
     */
    public void clearDirty() {
        dirty = false;
    }

    /**
     * E.g. a caller reads revision 5, a setBlock then makes it 6, and this call returns false and
     * leaves the chunk dirty.
     */
    public boolean clearDirty(long expectedRevision) {
        if (meshRevision != expectedRevision) {
            return false;
        }
        dirty = false;
        return true;
    }

    public long meshRevision() {
        return meshRevision;
    }

    public int minOccupiedY() {
        // Rescans first if a removal left the bounds stale.
        refreshOccupiedBounds();
        return minOccupiedY;
    }

    public int maxOccupiedY() {
        refreshOccupiedBounds();
        return maxOccupiedY;
    }

    public boolean persistenceDirty() {
        return persistenceDirty;
    }

    public void clearPersistenceDirty() {
        persistenceDirty = false;
    }

    /**
     * Returns a copy; writes to it do not reach the chunk.
     */
    public byte[] copyBlocks() {
        return Arrays.copyOf(blocks, blocks.length);
    }

    public int getBlockLight(int localX, int y, int localZ) {
        if (!isValidLocal(localX, y, localZ)) {
            return 0;
        }
        return Byte.toUnsignedInt(blockLight[index(localX, y, localZ)]);
    }

    public boolean setBlockLight(int localX, int y, int localZ, int lightLevel) {
        if (!isValidLocal(localX, y, localZ)) {
            return false;
        }
        int index = index(localX, y, localZ);
        // Levels are clamped to 0..15, so 20 stores 15; the lit-cell count changes only when a
        // cell goes between zero and nonzero.
        byte level = (byte) Math.max(0, Math.min(15, lightLevel));
        if (blockLight[index] == level) {
            return false;
        }
        if (blockLight[index] == 0 && level != 0) {
            blockLightCount++;
        } else if (blockLight[index] != 0 && level == 0) {
            blockLightCount--;
        }
        blockLight[index] = level;
        return true;
    }

    public int getWhiteBlockLight(int localX, int y, int localZ) {
        if (!isValidLocal(localX, y, localZ)) {
            return 0;
        }
        return Byte.toUnsignedInt(whiteBlockLight[index(localX, y, localZ)]);
    }

    /**
     * Same rules as setBlockLight, applied to the separate white channel and its own count.
     */
    public boolean setWhiteBlockLight(int localX, int y, int localZ, int lightLevel) {
        if (!isValidLocal(localX, y, localZ)) {
            return false;
        }
        int index = index(localX, y, localZ);
        byte level = (byte) Math.max(0, Math.min(15, lightLevel));
        if (whiteBlockLight[index] == level) {
            return false;
        }
        if (whiteBlockLight[index] == 0 && level != 0) {
            whiteBlockLightCount++;
        } else if (whiteBlockLight[index] != 0 && level == 0) {
            whiteBlockLightCount--;
        }
        whiteBlockLight[index] = level;
        return true;
    }

    public boolean hasBlockLight() {
        // True if either channel has at least one lit cell.
        return blockLightCount > 0 || whiteBlockLightCount > 0;
    }

    public byte[] copyBlockLight() {
        return Arrays.copyOf(blockLight, blockLight.length);
    }

    public byte[] copyWhiteBlockLight() {
        return Arrays.copyOf(whiteBlockLight, whiteBlockLight.length);
    }

    public void clearBlockLight() {
        Arrays.fill(blockLight, (byte) 0);
        Arrays.fill(whiteBlockLight, (byte) 0);
        blockLightCount = 0;
        whiteBlockLightCount = 0;
    }

    public int highestSkyBlockingY(int localX, int localZ) {
        // No bounds check here: localX and localZ must be 0..15. A stale column is rescanned from
        // maxOccupiedY down and stops at the first block that blocks sky light, giving -65 if none
        // does.
        int columnIndex = localZ * 16 + localX;
        if (skyBlockingHeightDirty[columnIndex]) {
            int highest = -65;
            // Starting at maxOccupiedY() skips empty layers above, and that call also refreshes
            // stale bounds first.
            for (int y = maxOccupiedY(); y >= GameConfig.MIN_WORLD_Y; y--) {
                if (getBlock(localX, y, localZ).blocksSkyLight()) {
                    highest = y;
                    break;
                }
            }
            skyBlockingHeights[columnIndex] = highest;
            skyBlockingHeightDirty[columnIndex] = false;
        }
        return skyBlockingHeights[columnIndex];
    }

    public int highestWeatherBlockingY(int localX, int localZ) {
        // Same lazy scheme as highestSkyBlockingY, using solid() as the test.
        int columnIndex = localZ * 16 + localX;
        if (weatherBlockingHeightDirty[columnIndex]) {
            int highest = -65;
            for (int y = maxOccupiedY(); y >= GameConfig.MIN_WORLD_Y; y--) {
                if (getBlock(localX, y, localZ).solid()) {
                    highest = y;
                    break;
                }
            }
            weatherBlockingHeights[columnIndex] = highest;
            weatherBlockingHeightDirty[columnIndex] = false;
        }
        return weatherBlockingHeights[columnIndex];
    }

    /** Procedural terrain height before any edits; block changes do not update it. */
    void setNaturalSurfaceHeight(int localX, int localZ, int height) {
        // localX and localZ must be 0..15; there is no bounds check.
        naturalSurfaceHeights[localZ * 16 + localX] = height;
    }

    int naturalSurfaceHeight(int localX, int localZ) {
        return naturalSurfaceHeights[localZ * 16 + localX];
    }

    /**
     * Replaces every block from saved data: lights are zeroed, every height cache is marked stale
     * and the occupied range is rescanned at once. The result needs a mesh but already matches the
     * saved data, so only persistenceDirty is cleared. A wrong length throws before anything
     * changes.
     */
    public void loadBlocks(byte[] source) {
        if (source.length != blocks.length) {
            throw new IllegalArgumentException("Unexpected chunk block count: " + source.length);
        }
        System.arraycopy(source, 0, blocks, 0, blocks.length);
        Arrays.fill(blockLight, (byte) 0);
        Arrays.fill(whiteBlockLight, (byte) 0);
        blockLightCount = 0;
        whiteBlockLightCount = 0;
        Arrays.fill(skyBlockingHeightDirty, true);
        Arrays.fill(weatherBlockingHeightDirty, true);
        occupiedBoundsDirty = true;
        refreshOccupiedBounds();
        dirty = true;
        persistenceDirty = false;
        meshRevision++;
    }

    private static boolean isValidLocal(int localX, int y, int localZ) {
        // Which Y values are valid is decided by GameConfig.isWorldY.
        return localX >= 0 && localX < 16
                && localZ >= 0 && localZ < 16
                && GameConfig.isWorldY(y);
    }

    /**
     * E.g. localX 3, localZ 2 on Y layer 10 gives (10*16+2)*16+3 = 2595.
     */
    private static int index(int localX, int y, int localZ) {
        int yIndex = GameConfig.worldYToIndex(y);
        return (yIndex * 16 + localZ) * 16 + localX;
    }

    private void updateSkyBlockingHeight(int localX, int y, int localZ,
                                         BlockType previous, BlockType current) {
        int columnIndex = localZ * 16 + localX;
        // A new blocker can only raise the top, e.g. cached 40 and a block placed at 55 gives 55;
        // a stale column is left alone because its rescan will find the block anyway.
        if (current.blocksSkyLight() && !skyBlockingHeightDirty[columnIndex]) {
            skyBlockingHeights[columnIndex] = Math.max(skyBlockingHeights[columnIndex], y);
        } else if (previous.blocksSkyLight() && skyBlockingHeights[columnIndex] == y) {
            // Removing the top blocker may reveal another high overhang; recompute lazily.
            skyBlockingHeightDirty[columnIndex] = true;
        }
    }

    private void updateWeatherBlockingHeight(int localX, int y, int localZ,
                                             BlockType previous, BlockType current) {
        // Same as updateSkyBlockingHeight, with solid() as the test; removing a block below the
        // cached top leaves the cache unchanged.
        int columnIndex = localZ * 16 + localX;
        if (current.solid() && !weatherBlockingHeightDirty[columnIndex]) {
            weatherBlockingHeights[columnIndex] = Math.max(weatherBlockingHeights[columnIndex], y);
        } else if (previous.solid() && weatherBlockingHeights[columnIndex] == y) {
            weatherBlockingHeightDirty[columnIndex] = true;
        }
    }

    private void refreshOccupiedBounds() {
        // Scans each 256-cell layer from the bottom, stopping within a layer at its first non-AIR
        // byte; if no blocks remain the range stays inverted at MAX_WORLD_Y and -65.
        if (!occupiedBoundsDirty) {
            return;
        }
        minOccupiedY = GameConfig.MAX_WORLD_Y;
        maxOccupiedY = -65;
        int layerSize = 256;
        for (int yIndex = 0; yIndex < GameConfig.WORLD_HEIGHT; yIndex++) {
            int layerStart = yIndex * layerSize;
            boolean occupied = false;
            for (int index = layerStart; index < layerStart + layerSize; index++) {
                if (blocks[index] != (byte) BlockType.AIR.id()) {
                    occupied = true;
                    break;
                }
            }
            if (occupied) {
                int worldY = GameConfig.indexToWorldY(yIndex);
                minOccupiedY = Math.min(minOccupiedY, worldY);
                maxOccupiedY = Math.max(maxOccupiedY, worldY);
            }
        }
        occupiedBoundsDirty = false;
    }
}
