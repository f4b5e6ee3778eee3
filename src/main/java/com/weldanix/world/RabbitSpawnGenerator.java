/*
 * Places wild rabbit groups from the world seed, chunk by chunk, on a grid of 52-block cells. Each
 * cell's hash sets whether it holds a group, the anchor spot and the member count. A group needs a
 * SNOW anchor, and each member must stand on SNOW, within 2 blocks of the anchor's ground height,
 * and inside the requested chunk, so every chunk can work alone and neighbours agree on shared
 * cells.
 */
package com.weldanix.world;

import java.util.ArrayList;
import java.util.List;

/** Seeded snow-biome rabbit groups resolved independently by every generated chunk. */
final class RabbitSpawnGenerator {
    private static final int CELL_SIZE = 52;
    private static final int GROUP_MARGIN = 5;
    private static final long RABBIT_SALT = 0x5AD8_F137_C2E6_409BL;

    private RabbitSpawnGenerator() {
    }

    static List<NaturalRabbitSpawn> spawnsForChunk(ChunkPos chunkPosition, WorldSettings settings,
                                                   TerrainWorldGenerator terrainGenerator) {
        int originX = chunkPosition.x() * 16;
        int originZ = chunkPosition.z() * 16;
        // Scans cells within 5 blocks of the chunk; chunk x -1 covers blocks -16 to -1, widened to
        // -21 to 4, and floorDiv maps that to cells -1 and 0.
        int minCellX = Math.floorDiv(originX - GROUP_MARGIN, CELL_SIZE);
        int maxCellX = Math.floorDiv(originX + 15 + GROUP_MARGIN, CELL_SIZE);
        int minCellZ = Math.floorDiv(originZ - GROUP_MARGIN, CELL_SIZE);
        int maxCellZ = Math.floorDiv(originZ + 15 + GROUP_MARGIN, CELL_SIZE);
        List<NaturalRabbitSpawn> spawns = new ArrayList<>();
        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellRandom = coordinateHash(cellX, cellZ, settings.seed() ^ RABBIT_SALT);
                // Only cells whose hash mod 100 is below 62 hold a group.
                if (Math.floorMod(cellRandom, 100L) >= 62L) {
                    continue;
                }
                // Anchors land 7 to 44 blocks into the cell, so members offset by up to 4 stay
                // between 3 and 48.
                int anchorX = cellX * CELL_SIZE + 7 + (int) Math.floorMod(cellRandom >>> 9, 38L);
                int anchorZ = cellZ * CELL_SIZE + 7 + (int) Math.floorMod(cellRandom >>> 23, 38L);
                if (terrainGenerator.biomeAt(anchorX, anchorZ, settings) != BiomeType.SNOW) {
                    continue;
                }
                // Each group has two to four members.
                int groupSize = 2 + (int) Math.floorMod(cellRandom >>> 37, 3L);
                int anchorY = terrainGenerator.surfaceHeight(anchorX, anchorZ, settings);
                for (int index = 0; index < groupSize; index++) {
                    // Derived from the cell hash and index only, so the same rabbit appears
                    // whichever chunk evaluates the cell.
                    long memberRandom = mix64(cellRandom + index * 0x9E3779B97F4A7C15L);
                    int spawnX = anchorX + (int) Math.floorMod(memberRandom, 9L) - 4;
                    int spawnZ = anchorZ + (int) Math.floorMod(memberRandom >>> 16, 9L) - 4;
                    if (!ChunkPos.fromBlock(spawnX, spawnZ).equals(chunkPosition)
                            || terrainGenerator.biomeAt(spawnX, spawnZ, settings) != BiomeType.SNOW) {
                        continue;
                    }
                    int localGround = terrainGenerator.surfaceHeight(spawnX, spawnZ, settings);
                    if (Math.abs(localGround - anchorY) > 2) {
                        continue;
                    }
                    // The key names cell and index, so it repeats for the same seed; y is 1.01
                    // above the surface height.
                    spawns.add(new NaturalRabbitSpawn(
                            "snow-rabbit:" + cellX + ":" + cellZ + ":" + index,
                            spawnX + 0.5,
                            localGround + 1.01,
                            spawnZ + 0.5,
                            mix64(memberRandom ^ RABBIT_SALT)));
                }
            }
        }
        return List.copyOf(spawns);
    }

    /**
     * Combines the two coordinates with the salted seed through separate multipliers before
     * mixing.
     */
    private static long coordinateHash(int x, int z, long seed) {
        return mix64(seed ^ x * 7146057691288625177L ^ z * 0x9E37_79B9_7F4A_7C15L);
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the result.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58_476D_1CE4_E5B9L;
        value ^= value >>> 27;
        value *= 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
