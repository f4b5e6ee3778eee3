/*
 * Places wild pig groups from the world seed, one chunk at a time. The world is split into
 * 64-block cells, and each cell's hash decides whether it holds a group, where the anchor is and
 * how many members follow. A group needs a PLAINS anchor, and each member must be on PLAINS,
 * within 2 blocks of the anchor's ground height, and inside the requested chunk, so neighbouring
 * chunks recompute the same cells and each keeps only its own members.
 */
package com.weldanix.world;

import java.util.ArrayList;
import java.util.List;

/** Seeded plains herds resolved independently by every chunk. */
final class PigSpawnGenerator {
    private static final int CELL_SIZE = 64;
    private static final int GROUP_MARGIN = 5;
    private static final long PIG_SALT = 0x2473_B9D1_6EA5_408FL;

    private PigSpawnGenerator() {
    }

    static List<NaturalPigSpawn> spawnsForChunk(ChunkPos chunkPosition, WorldSettings settings,
                                                TerrainWorldGenerator terrainGenerator) {
        int originX = chunkPosition.x() * 16;
        int originZ = chunkPosition.z() * 16;
        // Cells within 5 blocks of the chunk are scanned; chunk x 3 covers blocks 48 to 63,
        // widened to 43 to 68, which gives cells 0 and 1.
        int minCellX = Math.floorDiv(originX - GROUP_MARGIN, CELL_SIZE);
        int maxCellX = Math.floorDiv(originX + 15 + GROUP_MARGIN, CELL_SIZE);
        int minCellZ = Math.floorDiv(originZ - GROUP_MARGIN, CELL_SIZE);
        int maxCellZ = Math.floorDiv(originZ + 15 + GROUP_MARGIN, CELL_SIZE);
        List<NaturalPigSpawn> spawns = new ArrayList<>();
        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellRandom = coordinateHash(cellX, cellZ, settings.seed() ^ PIG_SALT);
                // A cell holds a group only when its hash mod 100 is below 48.
                if (Math.floorMod(cellRandom, 100L) >= 48L) {
                    continue;
                }
                // Anchors land 8 to 55 blocks into the cell, so members offset by up to 4 stay
                // inside it.
                int anchorX = cellX * CELL_SIZE + 8 + (int) Math.floorMod(cellRandom >>> 9, 48L);
                int anchorZ = cellZ * CELL_SIZE + 8 + (int) Math.floorMod(cellRandom >>> 23, 48L);
                BiomeType anchorBiome = terrainGenerator.biomeAt(anchorX, anchorZ, settings);
                if (anchorBiome != BiomeType.PLAINS) {
                    continue;
                }
                // Groups have two to four members.
                int groupSize = 2 + (int) Math.floorMod(cellRandom >>> 37, 3L);
                int anchorY = terrainGenerator.surfaceHeight(anchorX, anchorZ, settings);
                for (int index = 0; index < groupSize; index++) {
                    // Each member's hash comes from the cell hash and its index alone, so every
                    // chunk that scans the cell derives the same member.
                    long memberRandom = mix64(cellRandom + index * 0x9E3779B97F4A7C15L);
                    int spawnX = anchorX + (int) Math.floorMod(memberRandom, 9L) - 4;
                    int spawnZ = anchorZ + (int) Math.floorMod(memberRandom >>> 16, 9L) - 4;
                    if (!ChunkPos.fromBlock(spawnX, spawnZ).equals(chunkPosition)
                            || terrainGenerator.biomeAt(spawnX, spawnZ, settings) != BiomeType.PLAINS) {
                        continue;
                    }
                    int localGround = terrainGenerator.surfaceHeight(spawnX, spawnZ, settings);
                    if (Math.abs(localGround - anchorY) > 2) {
                        continue;
                    }
                    // The key uses only cell and index, so it repeats on every run with the same
                    // seed; y sits 1.01 above the surface height.
                    spawns.add(new NaturalPigSpawn(
                            "plains-pig:" + cellX + ":" + cellZ + ":" + index,
                            spawnX + 0.5,
                            localGround + 1.01,
                            spawnZ + 0.5,
                            mix64(memberRandom ^ PIG_SALT)));
                }
            }
        }
        return List.copyOf(spawns);
    }

    /**
     * Folds both cell coordinates into the salted seed with separate multipliers, then mixes the
     * result.
     */
    private static long coordinateHash(int x, int z, long seed) {
        return mix64(seed ^ x * 7146057691288625177L ^ z * 0x9E37_79B9_7F4A_7C15L);
    }

    /**
     * Scrambles the bits with alternating xor-shifts and multiplications so small input changes
     * spread across the whole value.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58_476D_1CE4_E5B9L;
        value ^= value >>> 27;
        value *= 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
