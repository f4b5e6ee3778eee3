/*
 * Places small cow herds deterministically from the world seed. The world is split into 72-block
 * cells, and a cell gets a herd when its hash falls in 36 of 100 residues and its anchor lies in
 * plains. Each member is kept only if it lands in the requested chunk, in plains and within 2
 * blocks of the anchor's surface height. Because each cell is hashed on its own, every chunk that
 * a herd overlaps derives the same herd.
 */
package com.weldanix.world;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic herd placement in plains. Fixed-size cells enumerate every neighbouring
 * group that can reach the requested chunk; only the selected chunk's member samples are returned.
 */
final class CowSpawnGenerator {
    private static final int CELL_SIZE = 72;
    private static final int GROUP_MARGIN = 5;
    private static final long COW_SALT = 0x6b17c49e2a83d5f1L;

    private CowSpawnGenerator() {
    }

    static List<NaturalCowSpawn> spawnsForChunk(
            ChunkPos chunkPosition, WorldSettings settings, TerrainWorldGenerator terrain) {
        final int baseX = chunkPosition.x() * 16;
        final int baseZ = chunkPosition.z() * 16;
        // The cell range is widened by GROUP_MARGIN because members sit up to 4 blocks from their
        // anchor; e.g. chunk x 4 spans blocks 64..79, giving cells floorDiv(59,72)=0 to
        // floorDiv(84,72)=1.
        final int minCellX = Math.floorDiv(baseX - GROUP_MARGIN, CELL_SIZE);
        final int maxCellX = Math.floorDiv(baseX + 16 - 1 + GROUP_MARGIN, CELL_SIZE);
        final int minCellZ = Math.floorDiv(baseZ - GROUP_MARGIN, CELL_SIZE);
        final int maxCellZ = Math.floorDiv(baseZ + 16 - 1 + GROUP_MARGIN, CELL_SIZE);
        var result = new ArrayList<NaturalCowSpawn>();

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long random = coordinateHash(cellX, cellZ, settings.seed() ^ COW_SALT);
                if (Math.floorMod(random, 100L) >= 36L) continue;
                // The anchor lies 8..63 blocks into its cell on each axis, taken from different
                // bit ranges of the same hash.
                int anchorX = cellX * CELL_SIZE + 8 + (int) Math.floorMod(random >>> 9, 56L);
                int anchorZ = cellZ * CELL_SIZE + 8 + (int) Math.floorMod(random >>> 23, 56L);
                if (terrain.biomeAt(anchorX, anchorZ, settings) != BiomeType.PLAINS) continue;
                // Herd size is 2 or 3.
                int groupSize = 2 + (int) Math.floorMod(random >>> 37, 2L);
                int anchorY = terrain.surfaceHeight(anchorX, anchorZ, settings);

                for (int index = 0; index < groupSize; index++) {
                    // Each member mixes the cell hash with its own index, so a member's position
                    // and id depend only on its cell and index.
                    long memberRandom = mix64(random + index * 0x9e3779b97f4a7c15L);
                    // Offsets run from -4 to 4 on each axis.
                    int spawnX = anchorX + (int) Math.floorMod(memberRandom, 9L) - 4;
                    int spawnZ = anchorZ + (int) Math.floorMod(memberRandom >>> 16, 9L) - 4;
                    // Members outside this chunk are skipped here and returned when their own
                    // chunk is requested.
                    if (!ChunkPos.fromBlock(spawnX, spawnZ).equals(chunkPosition)) continue;
                    if (terrain.biomeAt(spawnX, spawnZ, settings) != BiomeType.PLAINS) continue;
                    int surfaceY = terrain.surfaceHeight(spawnX, spawnZ, settings);
                    // Drops members more than 2 blocks above or below the anchor's surface.
                    if (Math.abs(surfaceY - anchorY) > 2) continue;
                    // Spawns at the centre of the block, just above the surface.
                    result.add(new NaturalCowSpawn(
                            "plains-cow:" + cellX + ":" + cellZ + ":" + index,
                            spawnX + 0.5, surfaceY + 1.01, spawnZ + 0.5,
                            mix64(memberRandom ^ COW_SALT)));
                }
            }
        }
        return List.copyOf(result);
    }

    private static long coordinateHash(int x, int z, long seed) {
        // Combines seed and cell coordinates with large odd multipliers before mixing, so
        // neighbouring cells give unrelated values.
        return mix64(seed ^ ((long) x * 0x632be59bd9b4e019L)
                ^ ((long) z * 0x9e3779b97f4a7c15L));
    }

    private static long mix64(long value) {
        // Xor-shifts and multiplies spread each input bit across the whole 64-bit result.
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
