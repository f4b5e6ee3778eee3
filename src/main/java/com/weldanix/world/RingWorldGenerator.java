/*
 * Fills chunks for a world shaped as a band: terrain exists only for |z| up to 1024, while every
 * noise term wraps in x every 65,536 blocks, so the x axis closes into a loop. generate first lays
 * each column's rock, soil, water and rim wall from surfaceHeight and biomeAt. It then places
 * trees and grass in a second pass that recomputes those same functions instead of reading the
 * chunk, so features line up across chunk borders. Every random choice comes from the seed xored
 * with a salt and the coordinates.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

public final class RingWorldGenerator implements WorldGenerator {
    /**
     * Beyond this |z| surfaceHeight returns -65 and generateColumn writes nothing.
     */
    public static final int HALF_TERRAIN_WIDTH = 1024;
    public static final int HALF_CIRCUMFERENCE = 32768;
    /**
     * periodicNoise wraps x modulo this value, so the x axis closes into a loop of 65,536 blocks.
     */
    public static final int CIRCUMFERENCE_BLOCKS = HALF_CIRCUMFERENCE * 2;
    /**
     * Columns with their surface below 63 get water up to 63; trees and grass need the surface
     * strictly above it.
     */
    private static final int WATER_LEVEL = 63;
    /**
     * Each salt is xored into the seed so every noise or hash stream differs for the same world
     * seed.
     */
    private static final long TERRAIN_SALT = 0x4a72c9e15d308bf6L;
    private static final long DETAIL_SALT = 0x197a52d8ce436bf1L;
    private static final long BIOME_SALT = 0x6d20f48a31c975beL;
    private static final long TREE_SALT = 0x2c83e14f7a956db0L;

    @Override
    public void generate(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                generateColumn(chunk, localX, localZ, worldX, worldZ, settings);
            }
        }
        // Runs after all columns are filled, because leaves and grass only go into cells that are
        // still air.
        generateVegetation(chunk, settings);
    }

    @Override
    public int surfaceHeight(int worldX, int worldZ, WorldSettings settings) {
        if (Math.abs(worldZ) > HALF_TERRAIN_WIDTH) {
            return -65;
        }
        double edge = Math.abs(worldZ) / (double) HALF_TERRAIN_WIDTH;
        double broad = periodicNoise(worldX, worldZ, 3, 430.0, settings.seed() ^ TERRAIN_SALT);
        double detail = periodicNoise(worldX, worldZ, 11, 96.0, settings.seed() ^ DETAIL_SALT);
        // Zero until |z| passes 82% of the half width (about 840), growing to 5.4 blocks lower at
        // the rim.
        double valley = Math.max(0.0, edge - 0.82) * 30.0;
        // Both noise values stay within [-1, 1], so heights span 48 to 87; e.g. broad 0.5 and
        // detail -0.25 at z 0 give 70 + round(5.5) = 76.
        return 70 + (int) Math.round(broad * 13.0 + detail * 4.0 - valley);
    }

    @Override
    public BiomeType biomeAt(int worldX, int worldZ, WorldSettings settings) {
        double climate = periodicNoise(worldX, worldZ, 2, 710.0, settings.seed() ^ BIOME_SALT);
        double moisture = periodicNoise(worldX, worldZ, 7, 510.0, settings.seed() ^ 0xda41e9146392eb7cL);
        // Checks run in order, so cold wins over everything; e.g. climate 0.6 with moisture 0.6 is
        // not dry enough for desert and becomes jungle.
        if (climate < -0.48) {
            return BiomeType.SNOW;
        }
        if (climate > 0.56 && moisture < -0.08) {
            return BiomeType.DESERT;
        }
        if (moisture > 0.48) {
            return BiomeType.JUNGLE;
        }
        return moisture > 0.08 ? BiomeType.FOREST : BiomeType.PLAINS;
    }

    private void generateColumn(Chunk chunk, int localX, int localZ, int worldX, int worldZ, WorldSettings settings) {
        if (Math.abs(worldZ) > HALF_TERRAIN_WIDTH) {
            return;
        }
        int surfaceY = surfaceHeight(worldX, worldZ, settings);
        BiomeType biome = biomeAt(worldX, worldZ, settings);
        boolean flooded = surfaceY < WATER_LEVEL;

        // From the bottom: bedrock at MIN_WORLD_Y, hardstone below y 0, stone, then four filler
        // blocks under the top block.
        for (int y = GameConfig.MIN_WORLD_Y; y <= surfaceY; y++) {
            BlockType block;
            if (y == GameConfig.MIN_WORLD_Y) {
                block = BlockType.BEDROCK;
            } else if (y < 0) {
                block = BlockType.HARDSTONE;
            } else if (y < surfaceY - 4) {
                block = BlockType.STONE;
            } else if (y < surfaceY) {
                // Filler is sand under deserts and under any flooded column, whatever its biome.
                block = (biome == BiomeType.DESERT || flooded) ? BlockType.SAND : BlockType.DIRT;
            } else {
                block = switch (biome) {
                    case SNOW -> BlockType.SNOW_GRASS;
                    case JUNGLE -> BlockType.JUNGLE_GRASS;
                    case DESERT -> BlockType.SAND;
                    // Snow and jungle tops stay grass even when flooded; only the remaining
                    // non-desert biomes turn to sand.
                    default -> flooded ? BlockType.SAND : BlockType.GRASS;
                };
            }
            chunk.setGeneratedBlock(localX, y, localZ, block);
        }

        // Runs only when the surface is below the water level; otherwise the range is empty.
        for (int y = surfaceY + 1; y <= WATER_LEVEL; y++) {
            chunk.setGeneratedBlock(localX, y, localZ, BlockType.WATER);
        }

        // The outer rows (|z| 1021 to 1024) get a wall of wool, glass and wool above land or
        // water; e.g. surface 60 gives railBase 63 and blocks at 64, 65 and 66.
        if (Math.abs(worldZ) >= HALF_TERRAIN_WIDTH - 3) {
            int railBase = Math.max(surfaceY, WATER_LEVEL);
            for (int y = railBase + 1; y <= railBase + 3; y++) {
                chunk.setGeneratedBlock(localX, y, localZ, y == railBase + 2 ? BlockType.GLASS : BlockType.LIGHT_GRAY_WOOL);
            }
        }
    }

    /**
     * Tree sites lie on one 7-block grid, so every chunk sees the same trees. Sites are sampled 4
     * blocks beyond the chunk on each side (2 of jitter, 2 of canopy), so canopies of trees rooted
     * just outside can still be written. setFeatureBlock drops any blocks outside this chunk.
     */
    private void generateVegetation(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        // Starts at the multiple of 7 at or below baseZ - 4; e.g. baseZ 16 gives 7, then 14, 21,
        // 28 and 35.
        for (int worldZ = Math.floorDiv(baseZ - 4, 7) * 7; worldZ < baseZ + 16 + 4; worldZ += 7) {
            for (int worldX = Math.floorDiv(baseX - 4, 7) * 7; worldX < baseX + 16 + 4; worldX += 7) {
                // worldX and worldZ are multiples of 7, so / 7 is exact even for negatives and
                // gives a stable grid cell index.
                long hash = hash(worldX / 7, worldZ / 7, settings.seed() ^ TREE_SALT);
                // Jitter is -2 to +2; the z jitter and the chance roll read later bits of the same
                // hash.
                int treeX = worldX + (int) Math.floorMod(hash, 5L) - 2;
                int treeZ = worldZ + (int) Math.floorMod(hash >>> 9, 5L) - 2;
                // Keeps trees at least 20 blocks inside the rim, away from the rail wall.
                if (Math.abs(treeZ) >= HALF_TERRAIN_WIDTH - 20) {
                    continue;
                }
                int surfaceY = surfaceHeight(treeX, treeZ, settings);
                if (surfaceY <= WATER_LEVEL) {
                    continue;
                }
                // Draws 0 to 99 from bits 17 and up; e.g. plains at 18 accepts 18 of the 100
                // values.
                if (Math.floorMod(hash >>> 17, 100L) >= treeChance(biomeAt(treeX, treeZ, settings))) {
                    continue;
                }
                BiomeType biome = biomeAt(treeX, treeZ, settings);
                BlockType log = biome == BiomeType.JUNGLE ? BlockType.JUNGLE_LOG : biome == BiomeType.SNOW ? BlockType.SNOW_LOG : BlockType.LOG;
                BlockType leaves = biome == BiomeType.JUNGLE ? BlockType.JUNGLE_LEAVES : biome == BiomeType.SNOW ? BlockType.SNOW_LEAVES : BlockType.LEAVES;
                int height = biome == BiomeType.JUNGLE ? 7 : 5;
                // Trunks overwrite whatever is present, including leaves of a tree placed earlier.
                for (int y = 1; y <= height; y++) {
                    setFeatureBlock(chunk, treeX, surfaceY + y, treeZ, log, true);
                }
                // Four leaf layers, from two below the trunk top to one above it. The top layer is
                // a full 3x3, and the lower ones are 5x5 minus the four corners where |dx|+|dz| is
                // 4.
                for (int y = surfaceY + height - 2; y <= surfaceY + height + 1; y++) {
                    int radius = y == surfaceY + height + 1 ? 1 : 2;
                    for (int dz = -radius; dz <= radius; dz++) {
                        for (int dx = -radius; dx <= radius; dx++) {
                            if (Math.abs(dx) + Math.abs(dz) <= radius + 1) {
                                // Passing false keeps this tree's trunk, which was written first,
                                // since leaves only fill air.
                                setFeatureBlock(chunk, treeX + dx, y, treeZ + dz, leaves, false);
                            }
                        }
                    }
                }
            }
        }

        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                int surfaceY = surfaceHeight(worldX, worldZ, settings);
                // Grass goes only on dry land more than 16 blocks from the rim, in roughly one
                // column in 37. Like leaves, it only fills air, so it never replaces a trunk.
                if (surfaceY > WATER_LEVEL && Math.abs(worldZ) < HALF_TERRAIN_WIDTH - 16) {
                    // A separate salt keeps grass placement on a different hash stream from the
                    // tree sites.
                    long hash = hash(worldX, worldZ, settings.seed() ^ 0x5907c29ef52adb60L);
                    if (Math.floorMod(hash, 37L) == 0L) {
                        setFeatureBlock(chunk, worldX, surfaceY + 1, worldZ,
                                biomeAt(worldX, worldZ, settings) == BiomeType.JUNGLE ? BlockType.TALL_GRASS : BlockType.SHORT_GRASS, false);
                    }
                }
            }
        }
    }

    /**
     * Percent chance per tree site; desert and any unlisted biome get 0, so they never grow trees.
     */
    private static int treeChance(BiomeType biome) {
        return switch (biome) {
            case PLAINS -> 18;
            case SNOW, FOREST -> 58;
            case JUNGLE -> 78;
            default -> 0;
        };
    }

    private static void setFeatureBlock(Chunk chunk, int worldX, int worldY, int worldZ,
                                        BlockType block, boolean replace) {
        if (!GameConfig.isWorldY(worldY) || !ChunkPos.fromBlock(worldX, worldZ).equals(chunk.position())) {
            return;
        }
        // floorMod maps negative coordinates into 0..15; e.g. worldX -1 becomes local 15.
        int localX = Math.floorMod(worldX, 16);
        int localZ = Math.floorMod(worldZ, 16);
        BlockType current = chunk.getBlock(localX, worldY, localZ);
        if (replace || current == BlockType.AIR) {
            chunk.setGeneratedBlock(localX, worldY, localZ, block);
        }
    }

    private static double periodicNoise(int x, int z, int harmonic, double zScale, long seed) {
        // Maps x onto a full turn, so x and x + 65,536 give the same angle; e.g. x 16,384 is a
        // quarter turn, and floorMod handles negative x.
        double angle = Math.floorMod(x, CIRCUMFERENCE_BLOCKS) * Math.PI * 2.0 / CIRCUMFERENCE_BLOCKS;
        // Both phases depend only on the seed, so each salted stream shifts its waves by a fixed
        // offset.
        double phaseA = unit(seed) * Math.PI * 2.0;
        double phaseB = unit(seed ^ 0x9e3779b97f4a7c15L) * Math.PI * 2.0;
        // Whole-number harmonics make every term repeat exactly around the loop; z enters
        // linearly, so the secondary term repeats every 2π·zScale blocks in z and nothing wraps
        // there.
        double primary = Math.sin(angle * harmonic + phaseA);
        double secondary = Math.sin(angle * (harmonic + 3) + z / zScale + phaseB);
        double cross = Math.cos(angle * (harmonic + 7) - z / (zScale * 0.63) + phaseA * 0.5);
        // Weights sum to 1.0, so the result stays within [-1, 1].
        return primary * 0.52 + secondary * 0.31 + cross * 0.17;
    }

    private static long hash(int x, int z, long seed) {
        // Multiplication binds tighter than ^, so this is seed ^ (x·K1) ^ (z·K2), with the ints
        // widened to long before multiplying.
        long value = seed ^ x * 0x9e3779b97f4a7c15L ^ z * 0xc2b2ae3d27d4eb4fL;
        // Xor-shift and multiply rounds spread every input bit across the result.
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static double unit(long value) {
        // Uses the low and high halves of value as the two coordinates.
        long hash = hash((int) value, (int) (value >>> 32), value);
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1).
        return (hash >>> 11) * (1.0 / (1L << 53));
    }
}
