/*
 * Builds deterministic terrain for 16×16 chunks from a world seed. Layered value noise gives each
 * column its height, water level, biome and surface material; the column is then filled with
 * bedrock, stone, ore, soil and water, while ravines, cave entrances and noise caves carve air.
 * After the column pass, generate runs roads, surface features, three kinds of tree, settlements,
 * and roadside spawns and buildings, in that order, so each later step sees the blocks earlier
 * ones wrote. Every random choice hashes coordinates with the seed XORed with a per-feature salt,
 * so each chunk recomputes features that straddle its edges and writes only its own blocks. The
 * package-private queries give the road and settlement generators natural terrain without ponds or
 * roads.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

public final class TerrainWorldGenerator implements WorldGenerator {
    /**
     * Trees use a jittered grid with one candidate trunk per 7×7 cell. The canopy radius widens
     * the range of cells scanned, so leaves from trunks in neighbouring chunks still reach this
     * chunk.
     */
    private static final int TREE_CELL_SIZE = 7;
    private static final int TREE_CANOPY_RADIUS = 2;
    /**
     * Jungle canopy radius 3 matches the widest leaf layer that placeJungleTree builds.
     */
    private static final int JUNGLE_TREE_CELL_SIZE = 6;
    private static final int JUNGLE_CANOPY_RADIUS = 3;
    /**
     * Snow canopy radius 2 matches the widest ring that placeSnowTree builds.
     */
    private static final int SNOW_TREE_CELL_SIZE = 8;
    private static final int SNOW_CANOPY_RADIUS = 2;
    private static final int CACTUS_CELL_SIZE = 6;
    /**
     * Each of these grids holds at most one feature per cell, so a larger cell makes the feature
     * sparser. Ravines and cave entrances can reach past their own cell, so their samplers also
     * check the eight neighbouring cells.
     */
    private static final int SURFACE_ORE_NODE_CELL_SIZE = 72;
    private static final int POND_CELL_SIZE = 48;
    private static final int RAVINE_CELL_SIZE = 320;
    private static final int CAVE_ENTRANCE_CELL_SIZE = 176;
    /**
     * Between y = 8 and y = 0, stone turns to hardstone with rising probability. At y = 0 and
     * below it is all hardstone.
     */
    private static final int HARDSTONE_TRANSITION_TOP_Y = 8;
    private static final int HARDSTONE_FULL_Y = 0;
    /**
     * Columns whose ecology value falls below OCEAN_THRESHOLD become ocean. The band SHORE_WIDTH
     * wide just above it becomes beach.
     */
    private static final double OCEAN_THRESHOLD = -0.12;
    private static final double SHORE_WIDTH = 0.035;

    /**
     * Each salt is XORed into the seed to give a feature its own hash stream. Some salts feed more
     * than one noise or hash, so changing one reshapes everything that uses it for existing seeds.
     */
    private static final long CONTINENT_SALT = 0x17c6e3d945ab218fL;
    private static final long ISLAND_SALT = 0x35f18a6c2de947b1L;
    private static final long MOUNTAIN_SALT = 0x58a4f27b1d9c603eL;
    private static final long MOUNTAIN_WARP_SALT = 0x26d83f7419ab50ceL;
    private static final long MOUNTAIN_RIDGE_SALT = 0x6f4a2d90bc1753e8L;
    private static final long DETAIL_SALT = 0x6e91cb40a7532df8L;
    private static final long FOREST_SALT = 0x2dc8705b9f4316eaL;
    private static final long JUNGLE_SALT = 0x41d3b67a9e520fc4L;
    private static final long JUNGLE_TREE_SALT = 0x6b0e19f4c82735adL;
    private static final long JUNGLE_PLANT_SALT = 0x38c7e5a104d96bf2L;
    private static final long SNOW_SALT = 0x73a2c6491df508beL;
    private static final long SNOW_TREE_SALT = 0x4c8f2b615ae739d0L;
    private static final long DESERT_SALT = 0x1954db73a62ce8f1L;
    private static final long POND_SALT = 0x73b14de82690caf5L;
    private static final long BEDROCK_SALT = 0x49a703c1ed2865bfL;
    private static final long CACTUS_SALT = 0x32b6f809a54d71ceL;
    private static final long FLAX_PATCH_SALT = 0x5c8f21a47d396be0L;
    private static final long FLOWER_PATCH_SALT = 0x4dc12e7a9035bf68L;
    private static final long GRASS_PATCH_SALT = 0x68a9d4271cf305beL;
    private static final long SURFACE_ORE_NODE_SALT = 0x25f91b6ca438d07eL;
    private static final long CAVE_TUNNEL_A_SALT = 0x27f16c9a40d5be83L;
    private static final long CAVE_TUNNEL_B_SALT = 0x53a8e1d74bc2609fL;
    private static final long CAVE_CHAMBER_SALT = 0x7c420bd198ea356fL;
    private static final long CAVE_DETAIL_SALT = 0x16de8a35c2479fb0L;
    private static final long CAVE_CAVERN_SALT = 0x4a73d8e20c9516bfL;
    private static final long CAVE_ENTRANCE_SALT = 0x39c6e17a54bd820fL;
    private static final long RAVINE_SALT = 0x72b4f16d309aec85L;
    private static final long HARDSTONE_SALT = 0x5d29a0c8f17463beL;
    /**
     * These ore salts are written in decimal but are used exactly like the hex salts.
     */
    private static final long COAL_ORE_SALT = 8164155939178442175L;
    private static final long SILVER_ORE_SALT = 3014580127821218670L;
    private static final long GOLD_ORE_SALT = 5627448106049434335L;
    private static final long MITHRIL_ORE_SALT = 7180938565234722255L;
    private static final long ADAMANTIUM_ORE_SALT = 2290198289389823790L;
    private static final long RUNIC_ORE_SALT = 8792123515350831030L;

    @Override
    public void generate(Chunk chunk, WorldSettings settings) {
        // Chunk coordinate times 16 is the world coordinate of the chunk's minimum corner; local
        // offsets 0 to 15 are added to it.
        int chunkBaseX = chunk.position().x() * 16;
        int chunkBaseZ = chunk.position().z() * 16;

        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = chunkBaseX + localX;
                int worldZ = chunkBaseZ + localZ;
                // Each column is sampled once, with ponds applied, and then filled from the bottom
                // up.
                TerrainColumn column = sampleTerrain(worldX, worldZ, settings);
                generateColumn(chunk, localX, localZ, worldX, worldZ, column, settings);
            }
        }

        // Roads run before the surface features because those features test the chunk's real
        // blocks. Ore nodes refuse ROAD ground, and cacti and plants need sand or grass on top, so
        // nothing grows on a road.
        RoadNetworkGenerator.generate(chunk, settings, this);
        generateSurfaceFeatures(chunk, settings);
        generateTrees(chunk, settings);
        generateJungleTrees(chunk, settings);
        generateSnowTrees(chunk, settings);
        SettlementGenerator.generate(chunk, settings, this);
        RoadNetworkGenerator.generateRoadsideSpawns(chunk, settings, this);
        RoadNetworkGenerator.generateRoadsideBuildings(chunk, settings, this);
    }

    @Override
    public int surfaceHeight(int worldX, int worldZ, WorldSettings settings) {
        RoadNetworkGenerator.RoadSample road = RoadNetworkGenerator.roadAt(worldX, worldZ, settings, this);
        if (road != null) {
            return road.surfaceY();
        }
        return sampleTerrain(worldX, worldZ, settings).surfaceY;
    }

    @Override
    public BiomeType biomeAt(int worldX, int worldZ, WorldSettings settings) {
        // applyPond always keeps the base biome, so this matches the biome of sampleBaseTerrain.
        return sampleTerrain(worldX, worldZ, settings).biome;
    }

    /**
     * Pond columns fail this test: inside a pond the water stands above the gravel floor. Rocky
     * peaks and columns opened by a ravine or cave entrance also fail it.
     */
    boolean isDryPlains(int worldX, int worldZ, WorldSettings settings) {
        TerrainColumn column = sampleTerrain(worldX, worldZ, settings);
        return column.biome == BiomeType.PLAINS
                && column.waterLevel <= column.surfaceY
                && column.surface == TerrainSurface.NORMAL
                && !sampleCarvingColumn(worldX, worldZ, column, settings).opensSurface();
    }

    /**
     * Natural height ignores both roads and ponds, so road code can grade against the untouched
     * ground.
     */
    int naturalSurfaceHeight(int worldX, int worldZ, WorldSettings settings) {
        return sampleBaseTerrain(worldX, worldZ, settings).surfaceY;
    }

    /**
     * Only dry land in the listed biomes carries roads. Beaches and mountains are excluded by
     * biome, and ocean columns fail the water test first.
     */
    boolean supportsRoad(int worldX, int worldZ, WorldSettings settings) {
        TerrainColumn column = sampleBaseTerrain(worldX, worldZ, settings);
        if (column.waterLevel <= column.surfaceY) {
            return switch (column.biome) {
                case PLAINS, FOREST, DESERT, JUNGLE, SNOW -> true;
                default -> false;
            };
        }
        return false;
    }

    /**
     * Uses base terrain, so ponds do not count as water for roads.
     */
    boolean isRoadWater(int worldX, int worldZ, WorldSettings settings) {
        TerrainColumn column = sampleBaseTerrain(worldX, worldZ, settings);
        return column.waterLevel > column.surfaceY;
    }

    /**
     * Shallow-ocean columns also report BEACH even though they lie one block under sea level.
     */
    boolean isRoadBeach(int worldX, int worldZ, WorldSettings settings) {
        TerrainColumn column = sampleBaseTerrain(worldX, worldZ, settings);
        return column.biome == BiomeType.BEACH;
    }

    boolean isRoadMountain(int worldX, int worldZ, WorldSettings settings) {
        TerrainColumn column = sampleBaseTerrain(worldX, worldZ, settings);
        return column.waterLevel <= column.surfaceY && column.biome == BiomeType.MOUNTAINS;
    }

    /**
     * On dry land this equals the surface height; in ocean columns it is the sea level.
     */
    int naturalWaterLevel(int worldX, int worldZ, WorldSettings settings) {
        return sampleBaseTerrain(worldX, worldZ, settings).waterLevel;
    }

    private static void generateColumn(
            Chunk chunk,
            int localX,
            int localZ,
            int worldX,
            int worldZ,
            TerrainColumn column,
            WorldSettings settings) {
        // Ravine and entrance shapes depend only on x, z and the surface height, so they are
        // computed once per column and reused for every y.
        CarvingColumn carving = sampleCarvingColumn(worldX, worldZ, column, settings);
        for (int y = GameConfig.MIN_WORLD_Y; y <= column.surfaceY; y++) {
            chunk.setGeneratedBlock(localX, y, localZ, terrainBlock(worldX, y, worldZ, column, carving, settings));
        }

        // On dry land waterLevel equals surfaceY, so this loop writes nothing. In oceans and ponds
        // it fills the gap up to the water line.
        for (int y = column.surfaceY + 1; y <= column.waterLevel; y++) {
            chunk.setGeneratedBlock(localX, y, localZ, BlockType.WATER);
        }
    }

    private static BlockType terrainBlock(
            int worldX,
            int y,
            int worldZ,
            TerrainColumn column,
            CarvingColumn carving,
            WorldSettings settings) {
        // Blocks are resolved in a fixed precedence: bedrock, then carving, then surface layers,
        // then stone with ore. The bottom layer therefore always stays bedrock.
        if (y == GameConfig.MIN_WORLD_Y) {
            return BlockType.BEDROCK;
        }

        // Bedrock thins out over the four layers above the bottom.
        int bedrockDepth = y - GameConfig.MIN_WORLD_Y;
        if (bedrockDepth <= 4) {
            long roll = coordinateHash(worldX, y, worldZ, settings.seed() ^ BEDROCK_SALT);
            // The chance is 80% one layer above the bottom and drops by 20 per layer, to 20% four
            // layers up.
            int chance = (5 - bedrockDepth) * 20;
            if (Math.floorMod(roll, 100L) < chance) {
                return BlockType.BEDROCK;
            }
        }

        // Carving is checked before soil and stone, so caves and ravines cut through sand, dirt
        // and grass alike.
        if (shouldCarveTerrain(worldX, y, worldZ, column.surfaceY, carving, settings)) {
            return BlockType.AIR;
        }

        // Depth 0 is the surface block itself.
        int depth = column.surfaceY - y;
        if (column.surface == TerrainSurface.SAND && depth <= 4) {
            return BlockType.SAND;
        }
        if (column.surface == TerrainSurface.GRAVEL && depth <= 3) {
            return BlockType.GRAVEL;
        }
        if (column.biome == BiomeType.OCEAN && depth <= 3) {
            long detail = coordinateHash(worldX, 0, worldZ, settings.seed() ^ DETAIL_SALT);
            return Math.floorMod(detail, 100L) < 70L ? BlockType.GRAVEL : BlockType.SAND;
        }
        // NORMAL columns get grass on top and three dirt blocks below it. STONE surfaces (rocky
        // peaks) skip this and show bare stone at depth 0.
        if (column.surface == TerrainSurface.NORMAL) {
            if (depth == 0) {
                // Jungle and snow get their own grass block. The plant and tree code later tests
                // for these exact block types.
                return column.biome == BiomeType.JUNGLE
                        ? BlockType.JUNGLE_GRASS
                        : column.biome == BiomeType.SNOW ? BlockType.SNOW_GRASS : BlockType.GRASS;
            }
            if (depth <= 3) {
                return BlockType.DIRT;
            }
        }

        // Picks the host rock first and lets ore replace it, so ore in the transition band depends
        // on which host was rolled.
        BlockType hostBlock = stoneBlock(worldX, y, worldZ, settings.seed());
        return oreBlock(worldX, y, worldZ, depth, column.biome, hostBlock, settings.seed());
    }

    private static BlockType stoneBlock(int worldX, int y, int worldZ, long seed) {
        // Worked example at y = 4: chance = (8 − 4) × 100 / 8 = 50%. At y = 7, integer division
        // gives 12%.
        if (y <= HARDSTONE_FULL_Y) {
            return BlockType.HARDSTONE;
        }
        if (y >= HARDSTONE_TRANSITION_TOP_Y) {
            return BlockType.STONE;
        }

        int hardstoneChance = (HARDSTONE_TRANSITION_TOP_Y - y) * 100
                / (HARDSTONE_TRANSITION_TOP_Y - HARDSTONE_FULL_Y);
        long roll = coordinateHash(worldX, y, worldZ, seed ^ HARDSTONE_SALT);
        return Math.floorMod(roll, 100L) < hardstoneChance ? BlockType.HARDSTONE : BlockType.STONE;
    }

    private static BlockType oreBlock(int worldX, int y, int worldZ, int depth, BiomeType biome, BlockType hostBlock, long seed) {
        // Ore checks run from rarest and deepest to common, and the first match wins. Where veins
        // overlap, the block takes the earlier ore.
        if (hostBlock == BlockType.HARDSTONE) {
            // Runic ore forms only in hardstone under ocean columns at y ≤ −37. Adamantium needs
            // hardstone at y ≤ −41.
            if (biome == BiomeType.OCEAN && y <= -37 && isOreVein(worldX, y, worldZ, seed, RUNIC_ORE_SALT, 6, 52)) {
                return BlockType.RUNIC_ORE;
            }
            if (y <= -41 && isOreVein(worldX, y, worldZ, seed, ADAMANTIUM_ORE_SALT, 6, 34)) {
                return BlockType.ADAMANTIUM_ORE;
            }
            if (y <= 4 && isOreVein(worldX, y, worldZ, seed, MITHRIL_ORE_SALT, 6, 90)) {
                return BlockType.MITHRIL_ORE;
            }
            if (y <= 20 && isOreVein(worldX, y, worldZ, seed, GOLD_ORE_SALT, 5, 245)) {
                return BlockType.GOLD_ORE;
            }

            return hostBlock;
        }

        if (hostBlock != BlockType.STONE) {
            return hostBlock;
        }

        // Depth ≥ 7 puts silver below the desert's sand layer, which reaches depth 4.
        if (biome == BiomeType.DESERT && depth >= 7 && isOreVein(worldX, y, worldZ, seed, SILVER_ORE_SALT, 5, 390)) {
            return BlockType.SILVER_ORE;
        }
        if (y <= 4 && isOreVein(worldX, y, worldZ, seed, MITHRIL_ORE_SALT, 6, 90)) {
            return BlockType.MITHRIL_ORE;
        }
        if (y <= 20 && isOreVein(worldX, y, worldZ, seed, GOLD_ORE_SALT, 5, 245)) {
            return BlockType.GOLD_ORE;
        }

        if (depth >= 0) {
            // Of each 5³ cell of coal, 17.5% roll a vein within 24 blocks of the surface, 9% down
            // to depth 52, and 3.6% below that.
            int coalChance = depth <= 24 ? 1750 : depth <= 52 ? 900 : 360;
            if (isOreVein(worldX, y, worldZ, seed, COAL_ORE_SALT, 5, coalChance)) {
                return BlockType.COAL_ORE;
            }
        }

        return hostBlock;
    }

    private static boolean isOreVein(
            int worldX,
            int y,
            int worldZ,
            long seed,
            long salt,
            int cellSize,
            int chancePerTenThousand) {
        // The world is split into cubes of cellSize. Each cube passes with probability
        // chancePerTenThousand/10000 and then holds one ellipsoid blob.
        int cellX = Math.floorDiv(worldX, cellSize);
        int cellY = Math.floorDiv(y, cellSize);
        int cellZ = Math.floorDiv(worldZ, cellSize);
        long cellHash = coordinateHash(cellX, cellY, cellZ, seed ^ salt);
        if (Math.floorMod(cellHash, 10_000L) >= chancePerTenThousand) {
            return false;
        }

        // The centre lies in the middle 40% of the cell and the radius is 22–30% of the cell size.
        // The blob therefore never leaves its cell, so only the containing cell needs checking.
        // With cellSize 5, the radius is 1.1–1.5 blocks.
        double centerX = cellX * cellSize + cellSize * (0.30 + hashUnit(cellHash ^ 0x4f1bbcdc6762c7a5L) * 0.40);
        double centerY = cellY * cellSize + cellSize * (0.30 + hashUnit(cellHash ^ 0x6a09e667f3bcc909L) * 0.40);
        double centerZ = cellZ * cellSize + cellSize * (0.30 + hashUnit(cellHash ^ 0xbb67ae8584caa73bL) * 0.40);
        double radius = cellSize * (0.22 + hashUnit(cellHash ^ 0x3c6ef372fe94f82bL) * 0.08);
        double dx = worldX + 0.5 - centerX;
        // Scaling dy by 1.18 squashes the blob vertically, so veins are slightly flatter than they
        // are wide.
        double dy = (y + 0.5 - centerY) * 1.18;
        double dz = worldZ + 0.5 - centerZ;
        if (dx * dx + dy * dy + dz * dz > radius * radius) {
            return false;
        }

        // Shifting the salt gives a per-block stream apart from the cell stream. Dropping 12% of
        // the blocks inside the blob leaves ragged gaps.
        long shapeHash = coordinateHash(worldX, y, worldZ, seed ^ (salt << 1));
        return Math.floorMod(shapeHash, 100L) < 88L;
    }

    private static TerrainColumn sampleTerrain(int x, int z, WorldSettings settings) {
        TerrainColumn base = sampleBaseTerrain(x, z, settings);
        // Only dry columns can become ponds; ocean columns are returned unchanged.
        if (base.waterLevel > base.surfaceY) {
            return base;
        }
        return applyPond(x, z, base, settings);
    }

    private static TerrainColumn sampleBaseTerrain(int x, int z, WorldSettings settings) {
        double biomeSize = settings.biomeSize();
        // Ecology is a blend of 78% coarse and 22% fine noise. Low values become ocean, and the
        // same value later suppresses mountains near coasts.
        double coarseEcology = valueNoise(x, z, biomeSize * 3.15, settings.seed() ^ CONTINENT_SALT);
        double fineEcology = valueNoise(x, z, biomeSize * 1.35, settings.seed() ^ 0x2f8dc7b28b56431eL);
        double ecology = coarseEcology * 0.78 + fineEcology * 0.22;

        double distanceFromSpawn = Math.hypot(x, z);
        // Within 32 blocks of the origin the bonus is the full 1.08, fading to zero by 192. Noise
        // lies in [−1, 1), so ecology there is at least 0.08, above both the ocean and the beach
        // cut-offs.
        ecology += (1.0 - smoothstep(32.0, 192.0, distanceFromSpawn)) * 1.08;

        double islands = valueNoise(x, z, biomeSize * 0.48, settings.seed() ^ ISLAND_SALT);
        // Where the island noise is high, ecology rises by up to 0.27, raising small patches of
        // land inside oceans.
        ecology += smoothstep(0.54, 0.88, islands) * 0.27;

        // A setting of 100 gives a scale of 1.0.
        double terrainScale = settings.terrainScalePercent() / 100.0;
        double regionalShape = fractalNoise(x, z, 96.0, settings.seed() ^ DETAIL_SALT, 4);
        double localShape = fractalNoise(x, z, 27.0, settings.seed() ^ 0xdd2396814ea65bf0L, 3);
        int seaLevel = settings.seaLevel();

        if (ecology < OCEAN_THRESHOLD) {
            // depthFactor is 0 at ecology −0.64 and 1 at the threshold. Depth therefore runs from
            // 38 blocks down to 1. terrainScale is floored at 0.72 here, so low settings cannot
            // make oceans shallower than that fraction.
            double depthFactor = smoothstep(-0.64, OCEAN_THRESHOLD, ecology);
            double maxDepth = lerp(38.0, 1.0, depthFactor) * Math.max(0.72, terrainScale);
            double seabedNoise = regionalShape * lerp(3.0, 0.8, depthFactor) + localShape * 0.65;
            int surfaceY = (int) Math.round(seaLevel - maxDepth + seabedNoise);
            // The seabed stays between −58 and one block below sea level, so every ocean column
            // has at least one block of water.
            surfaceY = clamp(surfaceY, -58, seaLevel - 1);

            // Ecology between −0.165 and −0.12 becomes a sandy shelf one block deep. It is
            // labelled BEACH even though it is under water.
            boolean shallowOcean = ecology > OCEAN_THRESHOLD - 0.045;
            if (shallowOcean) {
                surfaceY = seaLevel - 1;
            }
            return new TerrainColumn(
                    surfaceY,
                    seaLevel,
                    shallowOcean ? BiomeType.BEACH : BiomeType.OCEAN,
                    shallowOcean ? TerrainSurface.SAND : TerrainSurface.GRAVEL,
                    false);
        }

        double warpScale = biomeSize * 1.55;
        double warpStrength = biomeSize * 0.24;
        // The domain warp shifts the sample point by up to biomeSize × 0.24 blocks, giving
        // mountain regions irregular outlines. All the mountain noises below read the same warped
        // point.
        int warpedX = x + (int) Math.round(valueNoise(x, z, warpScale, settings.seed() ^ MOUNTAIN_WARP_SALT) * warpStrength);
        int warpedZ = z + (int) Math.round(valueNoise(x, z, warpScale, settings.seed() ^ 0x4db07ee83356a19cL) * warpStrength);
        double mountainRegions = fractalNoise(warpedX, warpedZ, biomeSize * 0.82, settings.seed() ^ MOUNTAIN_SALT, 4);
        double broadMountainRegions = mountainRegions * 0.76
                + valueNoise(warpedX, warpedZ, biomeSize * 1.48, settings.seed() ^ 0xb149e4f63b38c07cL) * 0.24;
        double highland = smoothstep(0.11, 0.64, broadMountainRegions);
        // Highland is a 0–1 weight. It drops to zero where ecology is −0.02 or less, keeping
        // mountains off the coasts.
        highland *= smoothstep(-0.02, 0.34, ecology);

        // Ridged noise peaks where its base noise crosses zero, giving long spines. Raising the
        // summit weight to 1.32 sharpens the tops.
        double mountainSpines = ridgedFractalNoise(warpedX, warpedZ, 112.0, settings.seed() ^ MOUNTAIN_RIDGE_SALT, 4);
        double summitShape = smoothstep(0.42, 0.90, mountainSpines);
        summitShape = Math.pow(summitShape, 1.32);

        double jaggedness = ridgedFractalNoise(warpedX, warpedZ, 31.0, settings.seed() ^ 0xde945b21782ea7d0L, 3);
        // The fade is 0 at the ocean threshold and reaches 1 at ecology 0.08. It flattens both
        // rolling and mountain relief towards the shore.
        double shorelineFade = smoothstep(OCEAN_THRESHOLD, OCEAN_THRESHOLD + 0.20, ecology);
        double rollingRelief = (regionalShape * 5.5 + localShape * 2.0) * shorelineFade * lerp(1.0, 0.48, highland);
        // At highland 1 the body adds 30 blocks and the ridges up to 88 more; at highland 0.5 the
        // body adds 9.75.
        double mountainBody = highland * (9.0 + highland * 21.0);
        double ridgeLift = highland * summitShape * (34.0 + highland * 54.0);
        double jaggedLift = highland * (jaggedness - 0.52) * lerp(5.0, 15.0, summitShape);
        // Clamping at zero stops negative jaggedness from cutting below the base surface.
        double highlandRelief = Math.max(0.0, mountainBody + ridgeLift + jaggedLift) * terrainScale * shorelineFade;

        double baseHeight = lerp(0.5, 5.0, shorelineFade);
        // Inland, the base sits 0.5 to 5 blocks above sea level, rising with shorelineFade.
        int surfaceY = (int) Math.round(seaLevel + baseHeight + rollingRelief + highlandRelief);
        surfaceY = clamp(surfaceY, -58, 302);

        // For ecology between −0.12 and −0.085 the computed height is discarded. The beach sits at
        // sea level up to two above it, with water level equal to the surface so no water is
        // placed.
        if (ecology < OCEAN_THRESHOLD + SHORE_WIDTH) {
            int beachHeight = clamp(seaLevel + (int) Math.round(localShape * 0.55), seaLevel, seaLevel + 2);
            return new TerrainColumn(beachHeight, beachHeight, BiomeType.BEACH, TerrainSurface.SAND, false);
        }

        // A column is mountain once highland passes 0.10 or its relief passes 5.5 blocks.
        boolean mountains = highlandRelief > 5.5 || highland > 0.10;
        if (mountains) {
            // Rocky peaks get a STONE surface, so they have no grass or dirt and fail every tree
            // and plant check.
            boolean rockyPeak = highlandRelief > 13.0 || surfaceY >= seaLevel + 16 || (summitShape > 0.48 && highland > 0.22);
            return new TerrainColumn(
                    surfaceY,
                    surfaceY,
                    BiomeType.MOUNTAINS,
                    rockyPeak ? TerrainSurface.STONE : TerrainSurface.NORMAL,
                    false);
        }

        // Biomes are tried in a fixed order: desert, snow, jungle, then forest or plains. A column
        // that qualifies for several takes the first.
        double desert = fractalNoise(x, z, biomeSize * 0.92, settings.seed() ^ DESERT_SALT, 3);
        if (desert > 0.24) {
            return new TerrainColumn(surfaceY, surfaceY, BiomeType.DESERT, TerrainSurface.SAND, false);
        }

        double snow = fractalNoise(x, z, biomeSize * 0.88, settings.seed() ^ SNOW_SALT, 4);
        double coldBelt = valueNoise(x, z, biomeSize * 1.30, settings.seed() ^ 0xe7458c923bea117cL);
        // Snow also needs the cold-belt noise below 0.18, so snow regions are cut by a second
        // field.
        if (snow > 0.10 && coldBelt < 0.18) {
            return new TerrainColumn(surfaceY, surfaceY, BiomeType.SNOW, TerrainSurface.NORMAL, true);
        }

        double jungle = fractalNoise(x, z, biomeSize * 0.82, settings.seed() ^ JUNGLE_SALT, 4);
        double jungleRain = valueNoise(x, z, biomeSize * 1.36, settings.seed() ^ 0x83a76cf53ca41f88L);
        // Jungle also needs the rain noise above −0.24.
        if (jungle > 0.18 && jungleRain > -0.24) {
            return new TerrainColumn(surfaceY, surfaceY, BiomeType.JUNGLE, TerrainSurface.NORMAL, true);
        }

        double forest = fractalNoise(x, z, biomeSize * 0.74, settings.seed() ^ FOREST_SALT, 3);
        BiomeType biome = forest > -0.02 ? BiomeType.FOREST : BiomeType.PLAINS;
        boolean treesAllowed = highland < 0.18;
        return new TerrainColumn(surfaceY, surfaceY, biome, TerrainSurface.NORMAL, treesAllowed);
    }

    private static TerrainColumn applyPond(int x, int z, TerrainColumn base, WorldSettings settings) {
        // Only plains and forest columns can hold ponds.
        if (base.biome != BiomeType.PLAINS && base.biome != BiomeType.FOREST) {
            return base;
        }

        int cellX = Math.floorDiv(x, POND_CELL_SIZE);
        int cellZ = Math.floorDiv(z, POND_CELL_SIZE);
        long cellHash = coordinateHash(cellX, 0, cellZ, settings.seed() ^ POND_SALT);
        // About 4% of 48×48 cells hold a pond. The roll reads bits 17 and up, apart from the low
        // bits used for the centre.
        if (Math.floorMod(cellHash >>> 17, 100L) >= 4L) {
            return base;
        }

        // The centre lies 9 to 38 blocks into the cell and the radius is 4–7, plus a 2-block bank.
        // A pond therefore reaches at most 9 blocks from its centre and stays inside its own cell.
        int centerX = cellX * POND_CELL_SIZE + 9 + (int) Math.floorMod(cellHash, POND_CELL_SIZE - 18L);
        int centerZ = cellZ * POND_CELL_SIZE + 9 + (int) Math.floorMod(cellHash >>> 7, POND_CELL_SIZE - 18L);
        int radius = 4 + (int) Math.floorMod(cellHash >>> 13, 4L);
        double distance = Math.hypot(x - centerX, z - centerZ);
        if (distance > radius + 2.0) {
            return base;
        }

        // Every column of a pond reads the same centre sample, so they all agree on the water
        // height. A column is skipped if the centre is not plains or forest, not 4–15 blocks above
        // sea level, or more than 3 blocks off this column's height.
        TerrainColumn center = sampleBaseTerrain(centerX, centerZ, settings);
        if ((center.biome != BiomeType.PLAINS && center.biome != BiomeType.FOREST)
                || center.surfaceY < settings.seaLevel() + 4
                || center.surfaceY > settings.seaLevel() + 15
                || Math.abs(base.surfaceY - center.surfaceY) > 3) {
            return base;
        }

        // Water sits one block below the centre's ground.
        int waterY = center.surfaceY - 1;
        if (distance <= radius) {
            // The inner 58% of the radius is 3 deep and the rest 2; with radius 6, distance 3 <
            // 3.48 gives 3. Math.min keeps ground that is already lower.
            int depth = distance < radius * 0.58 ? 3 : 2;
            int floorY = Math.min(base.surfaceY, waterY - depth);
            return new TerrainColumn(floorY, waterY, base.biome, TerrainSurface.GRAVEL, false);
        }

        // The bank climbs one block per block outside the radius, starting at waterY + 1. With
        // radius 4 and distance 5.3, the bank is at waterY + 3. Math.min means the bank only ever
        // lowers terrain.
        int bankY = waterY + 1 + (int) Math.ceil(distance - radius);
        int carvedSurface = Math.min(base.surfaceY, bankY);
        return new TerrainColumn(carvedSurface, carvedSurface, base.biome, TerrainSurface.NORMAL, base.treesAllowed);
    }

    private void generateTrees(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        // Cells are scanned up to TREE_CANOPY_RADIUS beyond the chunk, so trunks just outside
        // still place their leaves inside. setTreeBlock drops any block outside this chunk.
        int minCellX = Math.floorDiv(baseX - TREE_CANOPY_RADIUS, TREE_CELL_SIZE);
        int maxCellX = Math.floorDiv(baseX + 16 - 1 + TREE_CANOPY_RADIUS, TREE_CELL_SIZE);
        int minCellZ = Math.floorDiv(baseZ - TREE_CANOPY_RADIUS, TREE_CELL_SIZE);
        int maxCellZ = Math.floorDiv(baseZ + 16 - 1 + TREE_CANOPY_RADIUS, TREE_CELL_SIZE);

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                // treeHash salts with FOREST_SALT, the salt also used for the forest biome noise,
                // though with different inputs.
                long cellHash = treeHash(cellX, cellZ, settings.seed());
                int treeX = cellX * TREE_CELL_SIZE + Math.floorMod(cellHash, TREE_CELL_SIZE);
                int treeZ = cellZ * TREE_CELL_SIZE + Math.floorMod(cellHash >>> 7, TREE_CELL_SIZE);

                // The cheap corridor check runs before any terrain sampling.
                if (RoadNetworkGenerator.isUtilityCorridorAt(treeX, treeZ, settings, this)) {
                    continue;
                }

                TerrainColumn column = sampleTerrain(treeX, treeZ, settings);
                if (column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL
                        || !column.treesAllowed) {
                    continue;
                }

                int chance;
                // 76% of forest cells and 6% of plains cells grow a tree. Other biomes are skipped
                // here because they have their own tree passes.
                if (column.biome == BiomeType.FOREST) {
                    chance = 76;
                } else if (column.biome == BiomeType.PLAINS) {
                    chance = 6;
                } else {
                    continue;
                }

                if (Math.floorMod(cellHash >>> 15, 100L) >= chance) {
                    continue;
                }

                // Keeps a 7×7 area around the world origin free of trunks.
                if (Math.abs(treeX) < 4 && Math.abs(treeZ) < 4) {
                    continue;
                }

                int trunkHeight = 4 + (int) Math.floorMod(cellHash >>> 23, 3L);
                // The canopy radius is left as a margin so the top leaves stay below MAX_WORLD_Y.
                if (column.surfaceY + trunkHeight + TREE_CANOPY_RADIUS >= GameConfig.MAX_WORLD_Y) {
                    continue;
                }

                // A trunk standing over a ravine or cave mouth would float, so those cells are
                // skipped.
                if (sampleCarvingColumn(treeX, treeZ, column, settings).opensSurface()) {
                    continue;
                }

                if (!canPlaceTree(treeX, treeZ, settings)) {
                    continue;
                }

                placeTree(chunk, treeX, column.surfaceY, treeZ, trunkHeight, cellHash);
            }
        }
    }

    private boolean canPlaceTree(int treeX, int treeZ, WorldSettings settings) {
        // Every column in the 5×5 around the trunk must be dry plains or forest with a NORMAL
        // surface. This keeps canopies off ponds, beaches, sand and biome edges. Heights are not
        // compared here.
        for (int zOffset = -TREE_CANOPY_RADIUS; zOffset <= TREE_CANOPY_RADIUS; zOffset++) {
            for (int xOffset = -TREE_CANOPY_RADIUS; xOffset <= TREE_CANOPY_RADIUS; xOffset++) {
                TerrainColumn column = sampleTerrain(treeX + xOffset, treeZ + zOffset, settings);
                if ((column.biome != BiomeType.PLAINS && column.biome != BiomeType.FOREST)
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL) {
                    return false;
                }
            }
        }
        return true;
    }

    private void generateJungleTrees(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        int minCellX = Math.floorDiv(baseX - JUNGLE_CANOPY_RADIUS, JUNGLE_TREE_CELL_SIZE);
        // The extra +1 covers broad trees, whose 2×2 trunk pushes leaves radius + 1 blocks towards
        // +x and +z.
        int maxCellX = Math.floorDiv(
                baseX + 16 - 1 + JUNGLE_CANOPY_RADIUS + 1,
                JUNGLE_TREE_CELL_SIZE);
        int minCellZ = Math.floorDiv(baseZ - JUNGLE_CANOPY_RADIUS, JUNGLE_TREE_CELL_SIZE);
        int maxCellZ = Math.floorDiv(
                baseZ + 16 - 1 + JUNGLE_CANOPY_RADIUS + 1,
                JUNGLE_TREE_CELL_SIZE);

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellHash = coordinateHash(cellX, 0, cellZ, settings.seed() ^ JUNGLE_TREE_SALT);
                // 88% of jungle cells try a tree; the x offset uses the low bits and z uses bits 8
                // and up.
                if (Math.floorMod(cellHash >>> 18, 100L) >= 88L) {
                    continue;
                }

                int treeX = cellX * JUNGLE_TREE_CELL_SIZE + Math.floorMod(cellHash, JUNGLE_TREE_CELL_SIZE);
                int treeZ = cellZ * JUNGLE_TREE_CELL_SIZE + Math.floorMod(cellHash >>> 8, JUNGLE_TREE_CELL_SIZE);
                if (RoadNetworkGenerator.isUtilityCorridorAt(treeX, treeZ, settings, this)) {
                    continue;
                }

                TerrainColumn column = sampleTerrain(treeX, treeZ, settings);
                if (column.biome != BiomeType.JUNGLE
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL
                        || !column.treesAllowed) {
                    continue;
                }

                if (Math.abs(treeX) < 4 && Math.abs(treeZ) < 4) {
                    continue;
                }

                // 36% of jungle trees are broad, with a 2×2 trunk. Trunks are 8–12 blocks tall.
                boolean broadTree = Math.floorMod(cellHash >>> 31, 100L) < 36L;
                int trunkHeight = 8 + (int) Math.floorMod(cellHash >>> 39, 5L);
                // Jungle leaves reach topY + 2, so 3 blocks are left above the trunk.
                if (column.surfaceY + trunkHeight + 3 >= GameConfig.MAX_WORLD_Y) {
                    continue;
                }
                if (sampleCarvingColumn(treeX, treeZ, column, settings).opensSurface()) {
                    continue;
                }

                if (!canPlaceJungleTree(treeX, treeZ, column.surfaceY, broadTree, settings)) {
                    continue;
                }

                placeJungleTree(chunk, treeX, column.surfaceY, treeZ, trunkHeight, broadTree);
            }
        }
    }

    private boolean canPlaceJungleTree(int treeX, int treeZ, int surfaceY, boolean broadTree, WorldSettings settings) {
        int footprintRadius = broadTree ? 3 : 2;
        // The loops sample offsets −2, 0 and 2 on each axis, nine columns in all. Each must be dry
        // jungle with a NORMAL surface within 2 blocks of the trunk's height, which keeps trees
        // off steep slopes.
        for (int zOffset = -2; zOffset <= footprintRadius; zOffset += 2) {
            for (int xOffset = -2; xOffset <= footprintRadius; xOffset += 2) {
                TerrainColumn column = sampleTerrain(treeX + xOffset, treeZ + zOffset, settings);
                if (column.biome != BiomeType.JUNGLE
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL
                        || Math.abs(column.surfaceY - surfaceY) > 2) {
                    return false;
                }
            }
        }
        return true;
    }

    private void generateSnowTrees(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        int minCellX = Math.floorDiv(baseX - SNOW_CANOPY_RADIUS, SNOW_TREE_CELL_SIZE);
        int maxCellX = Math.floorDiv(baseX + 16 - 1 + SNOW_CANOPY_RADIUS, SNOW_TREE_CELL_SIZE);
        int minCellZ = Math.floorDiv(baseZ - SNOW_CANOPY_RADIUS, SNOW_TREE_CELL_SIZE);
        int maxCellZ = Math.floorDiv(baseZ + 16 - 1 + SNOW_CANOPY_RADIUS, SNOW_TREE_CELL_SIZE);

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellHash = coordinateHash(cellX, 0, cellZ, settings.seed() ^ SNOW_TREE_SALT);
                // 62% of snow cells try a tree; trunks are 6–9 blocks tall.
                if (Math.floorMod(cellHash >>> 18, 100L) >= 62L) {
                    continue;
                }

                int treeX = cellX * SNOW_TREE_CELL_SIZE + Math.floorMod(cellHash, SNOW_TREE_CELL_SIZE);
                int treeZ = cellZ * SNOW_TREE_CELL_SIZE + Math.floorMod(cellHash >>> 8, SNOW_TREE_CELL_SIZE);
                if (RoadNetworkGenerator.isUtilityCorridorAt(treeX, treeZ, settings, this)) {
                    continue;
                }

                TerrainColumn column = sampleTerrain(treeX, treeZ, settings);
                if (column.biome != BiomeType.SNOW
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL
                        || !column.treesAllowed) {
                    continue;
                }

                if (Math.abs(treeX) < 4 && Math.abs(treeZ) < 4) {
                    continue;
                }

                int trunkHeight = 6 + (int) Math.floorMod(cellHash >>> 31, 4L);
                if (column.surfaceY + trunkHeight + SNOW_CANOPY_RADIUS >= GameConfig.MAX_WORLD_Y) {
                    continue;
                }
                if (sampleCarvingColumn(treeX, treeZ, column, settings).opensSurface()) {
                    continue;
                }

                if (!canPlaceSnowTree(treeX, treeZ, column.surfaceY, settings)) {
                    continue;
                }

                placeSnowTree(chunk, treeX, column.surfaceY, treeZ, trunkHeight, cellHash);
            }
        }
    }

    private boolean canPlaceSnowTree(int treeX, int treeZ, int surfaceY, WorldSettings settings) {
        // Samples nine columns at offsets −2, 0 and 2 with the same dry, flat, same-biome rule as
        // jungle trees.
        for (int zOffset = -SNOW_CANOPY_RADIUS; zOffset <= SNOW_CANOPY_RADIUS; zOffset += 2) {
            for (int xOffset = -SNOW_CANOPY_RADIUS; xOffset <= SNOW_CANOPY_RADIUS; xOffset += 2) {
                TerrainColumn column = sampleTerrain(treeX + xOffset, treeZ + zOffset, settings);
                if (column.biome != BiomeType.SNOW
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.NORMAL
                        || Math.abs(column.surfaceY - surfaceY) > 2) {
                    return false;
                }
            }
        }
        return true;
    }

    private void generateSurfaceFeatures(Chunk chunk, WorldSettings settings) {
        // Cacti go first, then ore nodes, then plants. Each later step needs air above the ground,
        // so they never stack on one another.
        generateCacti(chunk, settings);
        generateSurfaceOreNodes(chunk, settings);
        generateGroundPlants(chunk, settings);
    }

    private void generateSurfaceOreNodes(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        // A node spreads one block around its centre, so the cell range is widened by one.
        int nodeRadius = 1;
        int minCellX = Math.floorDiv(baseX - nodeRadius, SURFACE_ORE_NODE_CELL_SIZE);
        int maxCellX = Math.floorDiv(baseX + 16 - 1 + nodeRadius, SURFACE_ORE_NODE_CELL_SIZE);
        int minCellZ = Math.floorDiv(baseZ - nodeRadius, SURFACE_ORE_NODE_CELL_SIZE);
        int maxCellZ = Math.floorDiv(baseZ + 16 - 1 + nodeRadius, SURFACE_ORE_NODE_CELL_SIZE);

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellHash = coordinateHash(cellX, 0, cellZ, settings.seed() ^ SURFACE_ORE_NODE_SALT);
                // 52% of 72×72 cells hold a node.
                if (Math.floorMod(cellHash >>> 18, 100L) >= 52L) {
                    continue;
                }

                int oreX = cellX * SURFACE_ORE_NODE_CELL_SIZE + Math.floorMod(cellHash, SURFACE_ORE_NODE_CELL_SIZE);
                int oreZ = cellZ * SURFACE_ORE_NODE_CELL_SIZE + Math.floorMod(cellHash >>> 8, SURFACE_ORE_NODE_CELL_SIZE);
                if (RoadNetworkGenerator.isUtilityCorridorAt(oreX, oreZ, settings, this)) {
                    continue;
                }

                TerrainColumn column = sampleTerrain(oreX, oreZ, settings);
                if (column.waterLevel > column.surfaceY
                        || sampleCarvingColumn(oreX, oreZ, column, settings).opensSurface()) {
                    continue;
                }

                // AIR means the biome has no surface ore (ocean).
                BlockType oreBlock = surfaceOreForBiome(column.biome, cellHash);
                if (oreBlock == BlockType.AIR) {
                    continue;
                }
                placeSurfaceOreNode(chunk, oreX, oreZ, column, oreBlock, cellHash, settings);
            }
        }
    }

    private void placeSurfaceOreNode(
            Chunk chunk,
            int oreX,
            int oreZ,
            TerrainColumn center,
            BlockType oreBlock,
            long cellHash,
            WorldSettings settings) {

        // The eight neighbours are listed in ring order. Stepping by 2 from an even start visits
        // the four orthogonal neighbours, and from an odd start the four diagonals.
        int[][] neighborOffsets = {
                {1, 0}, {1, 1}, {0, 1}, {-1, 1},
                {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
        };
        boolean centerPlaced = placeSurfaceOreBlock(chunk, oreX, oreZ, center, oreBlock, settings);

        int startNeighbor = Math.floorMod(cellHash >>> 27, neighborOffsets.length);
        // 3 to 5 extra blocks are tried. At 5 the walk wraps to its first neighbour, and that
        // second attempt fails because the block above is no longer air.
        int extraBlocks = 3 + (int) Math.floorMod(cellHash >>> 35, 3L);
        for (int index = 0; index < extraBlocks; index++) {
            int[] offset = neighborOffsets[(startNeighbor + index * 2) % neighborOffsets.length];
            placeSurfaceOreBlock(chunk, oreX + offset[0], oreZ + offset[1], center, oreBlock, settings);
        }

        // 72% of nodes whose centre block was placed get a second ore block stacked on top.
        if (centerPlaced && Math.floorMod(cellHash >>> 43, 100L) < 72L) {
            setSurfaceFeatureBlock(chunk, oreX, center.surfaceY + 2, oreZ, oreBlock);
        }
    }

    private boolean placeSurfaceOreBlock(
            Chunk chunk,
            int worldX,
            int worldZ,
            TerrainColumn center,
            BlockType oreBlock,
            WorldSettings settings) {
        if (RoadNetworkGenerator.isUtilityCorridorAt(worldX, worldZ, settings, this)) {
            return false;
        }
        TerrainColumn column = sampleTerrain(worldX, worldZ, settings);
        // Each block must share the centre's biome, be dry and lie within 2 blocks of the centre's
        // height. It sits on its own column's surface, so a node follows small slopes.
        if (column.biome != center.biome
                || column.waterLevel > column.surfaceY
                || Math.abs(column.surfaceY - center.surfaceY) > 2) {
            return false;
        }

        // The terrain checks run for every offset, but only blocks inside this chunk are written.
        // A node split across chunks is completed by the neighbouring chunk's pass.
        ChunkPos targetChunk = ChunkPos.fromBlock(worldX, worldZ);
        if (!targetChunk.equals(chunk.position())) {
            return false;
        }

        int localX = Math.floorMod(worldX, 16);
        int localZ = Math.floorMod(worldZ, 16);
        BlockType ground = chunk.getBlock(localX, column.surfaceY, localZ);
        // Requires solid ground that is not road, with air above, so ore never lands on water,
        // plants or another feature.
        if (!ground.solid() || ground == BlockType.ROAD || chunk.getBlock(localX, column.surfaceY + 1, localZ) != BlockType.AIR) {
            return false;
        }

        chunk.setGeneratedBlock(localX, column.surfaceY + 1, localZ, oreBlock);
        return true;
    }

    private static void setSurfaceFeatureBlock(Chunk chunk, int worldX, int worldY, int worldZ, BlockType block) {
        // Writes only into air, inside this chunk and within the world's height range.
        if (!GameConfig.isWorldY(worldY)) {
            return;
        }
        ChunkPos targetChunk = ChunkPos.fromBlock(worldX, worldZ);
        if (!targetChunk.equals(chunk.position())) {
            return;
        }

        int localX = Math.floorMod(worldX, 16);
        int localZ = Math.floorMod(worldZ, 16);
        if (chunk.getBlock(localX, worldY, localZ) == BlockType.AIR) {
            chunk.setGeneratedBlock(localX, worldY, localZ, block);
        }
    }

    private static BlockType surfaceOreForBiome(BiomeType biome, long cellHash) {
        // The biome roll reads bits 51 and up, apart from the bits used for placement. The switch
        // has no default, so every BiomeType constant needs a case here or it will not compile.
        int roll = (int) Math.floorMod(cellHash >>> 51, 100L);
        return switch (biome) {
            case PLAINS -> roll < 82 ? BlockType.COAL_ORE : BlockType.GOLD_ORE;
            case FOREST -> roll < 68 ? BlockType.COAL_ORE : BlockType.MITHRIL_ORE;
            case DESERT -> roll < 78 ? BlockType.SILVER_ORE : BlockType.GOLD_ORE;
            case JUNGLE -> roll < 58 ? BlockType.COAL_ORE : BlockType.ADAMANTIUM_ORE;
            case SNOW -> roll < 38 ? BlockType.COAL_ORE : BlockType.MITHRIL_ORE;
            // In mountains: gold below 42, mithril from 42 to 77, adamantium from 78.
            case MOUNTAINS -> roll < 42 ? BlockType.GOLD_ORE : roll < 78 ? BlockType.MITHRIL_ORE : BlockType.ADAMANTIUM_ORE;
            case OCEAN -> BlockType.AIR;
            // Beach columns always yield runic ore.
            case BEACH -> BlockType.RUNIC_ORE;
        };
    }

    private void generateCacti(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        // A cactus is a single column, so the range is not widened. Cells of 6 do not line up with
        // 16-block chunks, so the chunk test below is still needed.
        int minCellX = Math.floorDiv(baseX, CACTUS_CELL_SIZE);
        int maxCellX = Math.floorDiv(baseX + 16 - 1, CACTUS_CELL_SIZE);
        int minCellZ = Math.floorDiv(baseZ, CACTUS_CELL_SIZE);
        int maxCellZ = Math.floorDiv(baseZ + 16 - 1, CACTUS_CELL_SIZE);

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                long cellHash = coordinateHash(cellX, 0, cellZ, settings.seed() ^ CACTUS_SALT);
                // 30% of cells try a cactus.
                if (Math.floorMod(cellHash >>> 17, 100L) >= 30L) {
                    continue;
                }

                int cactusX = cellX * CACTUS_CELL_SIZE + Math.floorMod(cellHash, CACTUS_CELL_SIZE);
                int cactusZ = cellZ * CACTUS_CELL_SIZE + Math.floorMod(cellHash >>> 8, CACTUS_CELL_SIZE);
                if (RoadNetworkGenerator.isUtilityCorridorAt(cactusX, cactusZ, settings, this)) {
                    continue;
                }
                ChunkPos targetChunk = ChunkPos.fromBlock(cactusX, cactusZ);
                if (!targetChunk.equals(chunk.position())) {
                    continue;
                }

                TerrainColumn column = sampleTerrain(cactusX, cactusZ, settings);
                if (column.biome != BiomeType.DESERT
                        || column.waterLevel > column.surfaceY
                        || column.surface != TerrainSurface.SAND) {
                    continue;
                }

                int localX = Math.floorMod(cactusX, 16);
                int localZ = Math.floorMod(cactusZ, 16);
                // Needs sand still on top and air above, so a cactus is skipped where a road or
                // ore has replaced the surface.
                if (chunk.getBlock(localX, column.surfaceY, localZ) != BlockType.SAND
                        || chunk.getBlock(localX, column.surfaceY + 1, localZ) != BlockType.AIR) {
                    continue;
                }

                int heightRoll = (int) Math.floorMod(cellHash >>> 25, 100L);
                // 48% of cacti are 1 tall, 38% are 2 and 14% are 3. Growth stops at the first
                // block that is not air.
                int cactusHeight = heightRoll < 48 ? 1 : heightRoll < 86 ? 2 : 3;
                for (int offset = 1; offset <= cactusHeight; offset++) {
                    int cactusY = column.surfaceY + offset;
                    if (!GameConfig.isWorldY(cactusY) || chunk.getBlock(localX, cactusY, localZ) != BlockType.AIR) {
                        break;
                    }
                    chunk.setGeneratedBlock(localX, cactusY, localZ, BlockType.CACTUS);
                }
            }
        }
    }

    private void generateGroundPlants(Chunk chunk, WorldSettings settings) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;

        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                if (RoadNetworkGenerator.isUtilityCorridorAt(worldX, worldZ, settings, this)) {
                    continue;
                }
                TerrainColumn column = sampleTerrain(worldX, worldZ, settings);
                // Every column of the chunk is tested on its own: flax in deserts, undergrowth in
                // jungles, and flowers or grass elsewhere.
                if (column.biome == BiomeType.DESERT) {
                    if (column.waterLevel > column.surfaceY
                            || column.surface != TerrainSurface.SAND
                            || chunk.getBlock(localX, column.surfaceY, localZ) != BlockType.SAND
                            || chunk.getBlock(localX, column.surfaceY + 1, localZ) != BlockType.AIR) {
                        continue;
                    }

                    long plantHash = coordinateHash(worldX, column.surfaceY, worldZ, settings.seed() ^ FLAX_PATCH_SALT);
                    double patch = fractalNoise(worldX, worldZ, 14.0, settings.seed() ^ FLAX_PATCH_SALT, 2);
                    // Flax needs the patch noise above 0.34 and a 24% roll, so it grows in sparse
                    // clumps.
                    if (patch > 0.34 && Math.floorMod(plantHash >>> 21, 100L) < 24L) {
                        chunk.setGeneratedBlock(localX, column.surfaceY + 1, localZ, BlockType.FLAX);
                    }
                } else if (column.biome == BiomeType.JUNGLE) {
                    if (column.waterLevel > column.surfaceY
                            || column.surface != TerrainSurface.NORMAL
                            || chunk.getBlock(localX, column.surfaceY, localZ) != BlockType.JUNGLE_GRASS
                            || chunk.getBlock(localX, column.surfaceY + 1, localZ) != BlockType.AIR) {
                        continue;
                    }

                    long plantHash = coordinateHash(worldX, column.surfaceY, worldZ, settings.seed() ^ JUNGLE_PLANT_SALT);
                    double undergrowth = fractalNoise(worldX, worldZ, 10.0, settings.seed() ^ JUNGLE_PLANT_SALT, 3);
                    // Jungle floor is dense: 70% of blocks where the undergrowth noise exceeds
                    // −0.28. 62% of those plants are tall grass.
                    if (undergrowth > -0.28 && Math.floorMod(plantHash >>> 17, 100L) < 70L) {
                        BlockType plant = Math.floorMod(plantHash >>> 29, 100L) < 62L
                                ? BlockType.TALL_GRASS
                                : BlockType.SHORT_GRASS;
                        chunk.setGeneratedBlock(localX, column.surfaceY + 1, localZ, plant);
                    }
                } else {
                    // Mountain columns with a NORMAL surface count as foothills and share this
                    // branch with stricter thresholds. Snow columns also reach this branch, but
                    // their top is SNOW_GRASS, so the GRASS test leaves them bare.
                    boolean mountainFoothill = column.biome == BiomeType.MOUNTAINS
                            && column.surface == TerrainSurface.NORMAL;
                    if ((column.biome != BiomeType.PLAINS
                            && column.biome != BiomeType.FOREST
                            && !mountainFoothill)
                            || column.waterLevel > column.surfaceY
                            || column.surface != TerrainSurface.NORMAL
                            || chunk.getBlock(localX, column.surfaceY, localZ) != BlockType.GRASS
                            || chunk.getBlock(localX, column.surfaceY + 1, localZ) != BlockType.AIR) {
                        continue;
                    }

                    long plantHash = coordinateHash(worldX, column.surfaceY, worldZ, settings.seed() ^ GRASS_PATCH_SALT);
                    double flowerPatch = fractalNoise(worldX, worldZ, 18.0, settings.seed() ^ FLOWER_PATCH_SALT, 2);
                    double flowerThreshold = mountainFoothill ? 0.56 : 0.48;
                    int flowerChance = mountainFoothill ? 16 : 30;
                    // Flowers are tried first, and the continue keeps grass from being tried on
                    // the same block.
                    if (flowerPatch > flowerThreshold && Math.floorMod(plantHash >>> 19, 100L) < flowerChance) {
                        chunk.setGeneratedBlock(
                                localX,
                                column.surfaceY + 1,
                                localZ,
                                flowerForPatch(worldX, worldZ, settings.seed()));
                        continue;
                    }

                    double grassPatch = fractalNoise(worldX, worldZ, 13.0, settings.seed() ^ GRASS_PATCH_SALT, 2);
                    double grassThreshold = mountainFoothill ? 0.02 : -0.10;
                    int grassChance = mountainFoothill ? 20 : 28;
                    if (grassPatch > grassThreshold && Math.floorMod(plantHash >>> 31, 100L) < grassChance) {
                        chunk.setGeneratedBlock(localX, column.surfaceY + 1, localZ, BlockType.SHORT_GRASS);
                    }
                }
            }
        }
    }

    private static BlockType flowerForPatch(int worldX, int worldZ, long seed) {
        // Flowers in the same 9×9 patch share one colour, with each of the three colours equally
        // likely.
        int patchX = Math.floorDiv(worldX, 9);
        int patchZ = Math.floorDiv(worldZ, 9);
        long flowerHash = coordinateHash(patchX, 0, patchZ, seed ^ FLOWER_PATCH_SALT);
        return switch ((int) Math.floorMod(flowerHash, 3L)) {
            case 1 -> BlockType.YELLOW_FLOWER;
            case 2 -> BlockType.BLUE_FLOWER;
            default -> BlockType.FLOWER;
        };
    }

    private static CarvingColumn sampleCarvingColumn(int worldX, int worldZ, TerrainColumn column, WorldSettings settings) {
        // Water columns and columns within 96 blocks of the origin get no ravine or cave entrance.
        // Noise caves are tested separately and ignore this rule.
        if (column.waterLevel > column.surfaceY || Math.hypot(worldX, worldZ) < 96.0) {
            return CarvingColumn.NONE;
        }

        RavineColumn ravine = sampleRavineColumn(worldX, worldZ, column.surfaceY, settings);
        CaveEntranceColumn entrance = sampleCaveEntranceColumn(worldX, worldZ, column.surfaceY, settings);
        return new CarvingColumn(ravine, entrance);
    }

    private static RavineColumn sampleRavineColumn(int worldX, int worldZ, int surfaceY, WorldSettings settings) {
        int cellX = Math.floorDiv(worldX, RAVINE_CELL_SIZE);
        int cellZ = Math.floorDiv(worldZ, RAVINE_CELL_SIZE);
        RavineColumn closest = RavineColumn.NONE;
        double closestWidthRatio = Double.POSITIVE_INFINITY;

        // A ravine reaches at most 154 blocks from a centre that lies at least 76.8 blocks inside
        // its 320-block cell. It can cross into a neighbouring cell but no further.
        for (int zOffset = -1; zOffset <= 1; zOffset++) {
            for (int xOffset = -1; xOffset <= 1; xOffset++) {
                int candidateCellX = cellX + xOffset;
                int candidateCellZ = cellZ + zOffset;
                long cellHash = coordinateHash(
                        candidateCellX,
                        0,
                        candidateCellZ,
                        settings.seed() ^ RAVINE_SALT);
                // 30% of cells hold a ravine.
                if (Math.floorMod(cellHash >>> 17, 100L) >= 30L) {
                    continue;
                }

                double centerX = candidateCellX * RAVINE_CELL_SIZE + RAVINE_CELL_SIZE
                        * (0.24 + hashUnit(cellHash) * 0.52);
                double centerZ = candidateCellZ * RAVINE_CELL_SIZE + RAVINE_CELL_SIZE
                        * (0.24 + hashUnit(cellHash ^ 0x6a09e667f3bcc909L) * 0.52);
                // A ravine runs both ways from its centre, so half a turn covers every direction.
                double angle = hashUnit(cellHash ^ 0xbb67ae8584caa73bL) * Math.PI;
                double alongX = Math.cos(angle);
                double alongZ = Math.sin(angle);
                double dx = worldX + 0.5 - centerX;
                double dz = worldZ + 0.5 - centerZ;
                // along is the position on the ravine's axis and across is the perpendicular
                // offset from it.
                double along = dx * alongX + dz * alongZ;
                double halfLength = 92.0 + hashUnit(cellHash ^ 0x3c6ef372fe94f82bL) * 62.0;
                if (Math.abs(along) > halfLength) {
                    continue;
                }

                double across = -dx * alongZ + dz * alongX;
                double meanderPhase = hashUnit(cellHash ^ 0xa54ff53a5f1d36f1L) * Math.PI * 2.0;
                // The meander swings 7–15 blocks, plus a faster 2.5-block ripple.
                double meander = Math.sin(along / halfLength * Math.PI * 1.35 + meanderPhase)
                        * (7.0 + hashUnit(cellHash ^ 0x510e527fade682d1L) * 8.0);
                meander += Math.sin(along / halfLength * Math.PI * 3.1 - meanderPhase * 0.47) * 2.5;
                double offset = Math.abs(across - meander);
                // The taper is 1 at the middle and 0 at the ends, and width only narrows once the
                // taper drops below 0.20. At 90% of the half-length, 0.9^2.4 ≈ 0.78 gives a taper
                // of 0.22, still full width.
                double endTaper = 1.0 - Math.pow(Math.abs(along) / halfLength, 2.4);
                double width = 4.5 + hashUnit(cellHash ^ 0x9b05688c2b3e6c1fL) * 4.0;
                width *= smoothstep(0.0, 0.20, endTaper);
                width *= 0.88 + 0.16 * Math.sin(along * 0.055 + meanderPhase);
                if (width < 1.4 || offset > width + 1.0) {
                    continue;
                }

                // Where ravines overlap, the column follows the one it lies deepest inside
                // relative to that ravine's width.
                double widthRatio = offset / width;
                if (widthRatio >= closestWidthRatio) {
                    continue;
                }

                // Depth is 27–57 blocks, plus up to 8 more towards the middle of the length.
                double depth = 27.0 + hashUnit(cellHash ^ 0x1f83d9abfb41bd6bL) * 30.0
                        + (1.0 - Math.abs(along) / halfLength) * 8.0;
                closest = new RavineColumn(offset, width, depth, surfaceY);
                closestWidthRatio = widthRatio;
            }
        }

        return closest;
    }

    private static CaveEntranceColumn sampleCaveEntranceColumn(
            int worldX,
            int worldZ,
            int surfaceY,
            WorldSettings settings) {
        int cellX = Math.floorDiv(worldX, CAVE_ENTRANCE_CELL_SIZE);
        int cellZ = Math.floorDiv(worldZ, CAVE_ENTRANCE_CELL_SIZE);
        CaveEntranceColumn closest = CaveEntranceColumn.NONE;
        double closestRatio = Double.POSITIVE_INFINITY;

        for (int zOffset = -1; zOffset <= 1; zOffset++) {
            for (int xOffset = -1; xOffset <= 1; xOffset++) {
                int candidateCellX = cellX + xOffset;
                int candidateCellZ = cellZ + zOffset;
                long cellHash = coordinateHash(
                        candidateCellX,
                        0,
                        candidateCellZ,
                        settings.seed() ^ CAVE_ENTRANCE_SALT);
                // 34% of cells hold a cave entrance. It starts 22–78% of the way into its cell and
                // runs in any direction.
                if (Math.floorMod(cellHash >>> 19, 100L) >= 34L) {
                    continue;
                }

                double startX = candidateCellX * CAVE_ENTRANCE_CELL_SIZE + CAVE_ENTRANCE_CELL_SIZE
                        * (0.22 + hashUnit(cellHash) * 0.56);
                double startZ = candidateCellZ * CAVE_ENTRANCE_CELL_SIZE + CAVE_ENTRANCE_CELL_SIZE
                        * (0.22 + hashUnit(cellHash ^ 0x243f6a8885a308d3L) * 0.56);
                double angle = hashUnit(cellHash ^ 0x13198a2e03707344L) * Math.PI * 2.0;
                double alongX = Math.cos(angle);
                double alongZ = Math.sin(angle);
                double dx = worldX + 0.5 - startX;
                double dz = worldZ + 0.5 - startZ;
                double along = dx * alongX + dz * alongZ;
                double length = 62.0 + hashUnit(cellHash ^ 0xa4093822299f31d0L) * 28.0;
                // The entrance runs one way from its start, from 3.5 blocks behind it to a length
                // of 62–90 blocks.
                if (along < -3.5 || along > length) {
                    continue;
                }

                double acrossRaw = -dx * alongZ + dz * alongX;
                double wiggle = Math.sin(along / length * Math.PI * 1.6
                        + hashUnit(cellHash ^ 0x082efa98ec4e6c89L) * Math.PI * 2.0) * 3.2;
                double across = Math.abs(acrossRaw - wiggle);
                // The last 13 blocks blend into a chamber, widening the radius by up to 3.4 and
                // the vertical radius by up to 2.8.
                double chamberBlend = smoothstep(length - 13.0, length, along);
                double radius = 2.7 + hashUnit(cellHash ^ 0x452821e638d01377L) * 1.2
                        + chamberBlend * 3.4;
                if (across > radius + 0.8) {
                    continue;
                }

                double ratio = across / radius;
                if (ratio >= closestRatio) {
                    continue;
                }

                // Target depth grows 0.43 blocks per block travelled, so the tunnel slopes down.
                // 80 blocks in, it sits about 35.6 below the surface.
                double targetDepth = 1.2 + Math.max(0.0, along) * 0.43;
                double verticalRadius = 2.6 + chamberBlend * 2.8;
                closest = new CaveEntranceColumn(across, radius, targetDepth, verticalRadius, surfaceY);
                closestRatio = ratio;
            }
        }

        return closest;
    }

    private static boolean shouldCarveTerrain(
            int worldX,
            int y,
            int worldZ,
            int surfaceY,
            CarvingColumn carving,
            WorldSettings settings) {
        // Nothing is carved at y ≤ −59, so the lowest layers stay solid.
        if (y <= -59) {
            return false;
        }
        if (carving.ravine.carves(y) || carving.entrance.carves(y)) {
            return true;
        }
        return shouldCarveCave(worldX, y, worldZ, surfaceY, settings);
    }

    private static boolean shouldCarveCave(int worldX, int y, int worldZ, int surfaceY, WorldSettings settings) {
        int depth = surfaceY - y;
        // A 5-block roof is always kept, so noise caves never break the surface; only ravines and
        // entrances open it.
        if (depth < 5 || y <= -59) {
            return false;
        }

        // Over depths 5 to 38, depthBlend rises from 0 to 1, widening tunnels and lowering the
        // chamber threshold.
        double depthBlend = smoothstep(5.0, 38.0, depth);
        double tunnelThreshold = lerp(0.045, 0.105, depthBlend);
        double tunnelA = fractalNoise3D(
                worldX,
                y,
                worldZ,
                46.0,
                31.0,
                settings.seed() ^ CAVE_TUNNEL_A_SALT,
                3);
        // Tunnels form where two independent noise fields are both near zero. The crossing of
        // their two zero surfaces makes long winding tubes. The vertical scales are shorter than
        // the horizontal ones, so the tubes come out flatter than they are wide.
        if (Math.abs(tunnelA) < tunnelThreshold) {
            double tunnelB = fractalNoise3D(
                    worldX,
                    y,
                    worldZ,
                    39.0,
                    27.0,
                    settings.seed() ^ CAVE_TUNNEL_B_SALT,
                    3);
            if (Math.abs(tunnelB) < tunnelThreshold * 1.18) {
                return true;
            }
        }

        // Large caverns appear only 16 or more blocks down. Their mask threshold falls from 0.74
        // to 0.61 by depth 70, and detail noise below −0.31 leaves pillars standing.
        if (depth >= 16) {
            double cavernMask = fractalNoise3D(
                    worldX,
                    y,
                    worldZ,
                    118.0,
                    68.0,
                    settings.seed() ^ CAVE_CAVERN_SALT,
                    2);
            double cavernThreshold = lerp(0.74, 0.61, smoothstep(16.0, 70.0, depth));
            if (cavernMask > cavernThreshold) {
                double cavernDetail = fractalNoise3D(
                        worldX,
                        y,
                        worldZ,
                        43.0,
                        32.0,
                        settings.seed() ^ 0x94e7b1c4192a2d7eL,
                        3);
                if (cavernDetail > -0.31) {
                    return true;
                }
            }
        }

        double chamberMask = fractalNoise3D(
                worldX,
                y,
                worldZ,
                86.0,
                52.0,
                settings.seed() ^ CAVE_CHAMBER_SALT,
                2);
        // Chambers need the mask above 0.70 near the surface, easing to 0.59 deep down. The detail
        // noise then leaves only ragged pieces standing.
        double chamberThreshold = lerp(0.70, 0.59, depthBlend);
        if (chamberMask < chamberThreshold) {
            return false;
        }

        double chamberDetail = fractalNoise3D(
                worldX,
                y,
                worldZ,
                27.0,
                19.0,
                settings.seed() ^ CAVE_DETAIL_SALT,
                2);
        return chamberDetail > -0.12;
    }

    private static void placeTree(Chunk chunk, int treeX, int surfaceY, int treeZ, int trunkHeight, long cellHash) {
        int topY = surfaceY + trunkHeight;
        for (int y = surfaceY + 1; y <= topY; y++) {
            // Logs replace terrain. Leaves go only into air, so they never overwrite the trunk.
            setTreeBlock(chunk, treeX, y, treeZ, BlockType.LOG, true);
        }

        for (int yOffset = -2; yOffset <= 1; yOffset++) {
            // The two layers below the top are 5×5 without corners (21 blocks). The top layer and
            // the one above it are 3×3.
            int radius = yOffset <= -1 ? 2 : 1;
            int leafY = topY + yOffset;
            for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    if (radius == 2 && Math.abs(xOffset) == 2 && Math.abs(zOffset) == 2) {
                        continue;
                    }
                    setTreeBlock(chunk, treeX + xOffset, leafY, treeZ + zOffset, BlockType.LEAVES, false);
                }
            }
        }

        // Apples hang one block under the lowest leaf layer, two blocks out on each side, and each
        // appears with 28% chance. Each side reads its own bits of the cell hash (29, 36, 43 and
        // 50).
        int appleY = topY - 3;
        int[][] appleOffsets = {{-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        for (int index = 0; index < appleOffsets.length; index++) {
            if (Math.floorMod(cellHash >>> (29 + index * 7), 100L) >= 28L) {
                continue;
            }

            int appleX = treeX + appleOffsets[index][0];
            int appleZ = treeZ + appleOffsets[index][1];
            setTreeBlock(chunk, appleX, appleY, appleZ, BlockType.APPLE, false);
        }
    }

    private static void placeJungleTree(
            Chunk chunk,
            int treeX,
            int surfaceY,
            int treeZ,
            int trunkHeight,
            boolean broadTree) {
        // A broad tree's 2×2 trunk spans treeX..treeX+1 and treeZ..treeZ+1.
        int trunkSize = broadTree ? 2 : 1;
        int topY = surfaceY + trunkHeight;
        for (int xOffset = 0; xOffset < trunkSize; xOffset++) {
            for (int zOffset = 0; zOffset < trunkSize; zOffset++) {
                for (int y = surfaceY + 1; y <= topY; y++) {
                    setTreeBlock(chunk, treeX + xOffset, y, treeZ + zOffset, BlockType.JUNGLE_LOG, true);
                }
            }
        }

        int branchY = topY - 2;
        // Four branch logs stick out one block beyond the trunk on each side, two blocks below the
        // top.
        setTreeBlock(chunk, treeX - 1, branchY, treeZ, BlockType.JUNGLE_LOG, true);
        setTreeBlock(chunk, treeX + trunkSize, branchY, treeZ, BlockType.JUNGLE_LOG, true);
        setTreeBlock(chunk, treeX, branchY, treeZ - 1, BlockType.JUNGLE_LOG, true);
        setTreeBlock(chunk, treeX, branchY, treeZ + trunkSize, BlockType.JUNGLE_LOG, true);

        for (int yOffset = -3; yOffset <= 2; yOffset++) {
            // Layers topY−3 to topY−1 have radius 3, topY and topY+1 radius 2, and topY+2 radius
            // 1.
            int radius = yOffset <= -1 ? 3 : yOffset <= 1 ? 2 : 1;
            int leafY = topY + yOffset;
            int maxOffset = radius + trunkSize - 1;
            for (int zOffset = -radius; zOffset <= maxOffset; zOffset++) {
                for (int xOffset = -radius; xOffset <= maxOffset; xOffset++) {
                    // Distance is measured from the edge of the trunk footprint, so broad trees
                    // get a canopy one block wider. With a 2-wide trunk, xOffset 4 gives distance
                    // 3.
                    int horizontalDistanceX = xOffset < 0 ? -xOffset : Math.max(0, xOffset - trunkSize + 1);
                    int horizontalDistanceZ = zOffset < 0 ? -zOffset : Math.max(0, zOffset - trunkSize + 1);
                    if (horizontalDistanceX == radius && horizontalDistanceZ == radius) {
                        continue;
                    }
                    setTreeBlock(chunk, treeX + xOffset, leafY, treeZ + zOffset, BlockType.JUNGLE_LEAVES, false);
                }
            }
        }
    }

    private static void placeSnowTree(Chunk chunk, int treeX, int surfaceY, int treeZ, int trunkHeight, long cellHash) {
        int topY = surfaceY + trunkHeight;
        for (int y = surfaceY + 1; y <= topY; y++) {
            setTreeBlock(chunk, treeX, y, treeZ, BlockType.SNOW_LOG, true);
        }

        for (int layer = 0; layer < 6; layer++) {
            int leafY = topY + 1 - layer;
            // The canopy is conical: one leaf on top, then two rings of radius 1, then three rings
            // of radius 2 without corners.
            int radius = layer == 0 ? 0 : layer <= 2 ? 1 : 2;
            for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    if (radius == 2 && Math.abs(xOffset) == radius && Math.abs(zOffset) == radius) {
                        continue;
                    }
                    // The trunk column only gets leaves above the top log.
                    if (xOffset == 0 && zOffset == 0 && leafY <= topY) {
                        continue;
                    }
                    setTreeBlock(chunk, treeX + xOffset, leafY, treeZ + zOffset, BlockType.SNOW_LEAVES, false);
                }
            }
        }

        // Peaches sit at topY−3, inside the widest leaf ring. They pass replace = true so they
        // overwrite those leaves; each appears with 26% chance.
        int peachY = topY - 3;
        int[][] peachOffsets = {{-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        for (int index = 0; index < peachOffsets.length; index++) {
            if (Math.floorMod(cellHash >>> (37 + index * 6), 100L) >= 26L) {
                continue;
            }
            setTreeBlock(chunk, treeX + peachOffsets[index][0], peachY, treeZ + peachOffsets[index][1], BlockType.PEACH, true);
        }
    }

    private static void setTreeBlock(
            Chunk chunk,
            int worldX,
            int worldY,
            int worldZ,
            BlockType block,
            boolean replace) {
        if (!GameConfig.isWorldY(worldY)) {
            return;
        }

        ChunkPos targetChunk = ChunkPos.fromBlock(worldX, worldZ);
        if (!targetChunk.equals(chunk.position())) {
            return;
        }

        int localX = Math.floorMod(worldX, 16);
        int localZ = Math.floorMod(worldZ, 16);
        BlockType current = chunk.getBlock(localX, worldY, localZ);
        // Water is never overwritten, so canopies reaching over a pond leave the water intact.
        if (current == BlockType.WATER) {
            return;
        }

        // With replace, the block overwrites terrain and leaves (logs, peaches); without it, the
        // block only fills air.
        if (replace || current == BlockType.AIR) {
            chunk.setGeneratedBlock(localX, worldY, localZ, block);
        }
    }

    private static double fractalNoise(int x, int z, double scale, long seed, int octaves) {
        double value = 0.0;
        double amplitude = 1.0;
        double amplitudeSum = 0.0;
        double octaveScale = scale;

        // Each octave halves both amplitude and scale and uses its own seed. Dividing by the
        // amplitude sum keeps the result within [−1, 1); three octaves weigh 1, 0.5 and 0.25, a
        // sum of 1.75.
        for (int i = 0; i < octaves; i++) {
            value += valueNoise(x, z, octaveScale, seed + i * 0x9e3779b97f4a7c15L) * amplitude;
            amplitudeSum += amplitude;
            amplitude *= 0.5;
            octaveScale *= 0.5;
        }

        return value / amplitudeSum;
    }

    private static double ridgedFractalNoise(int x, int z, double scale, long seed, int octaves) {
        double value = 0.0;
        double amplitude = 1.0;
        double amplitudeSum = 0.0;
        double octaveScale = scale;

        for (int i = 0; i < octaves; i++) {
            double octave = valueNoise(x, z, octaveScale, seed + i * 0x9e3779b97f4a7c15L);
            // Each octave is turned into 1 − |n| squared, in [0, 1], which peaks sharply where the
            // noise crosses zero.
            double ridge = 1.0 - Math.abs(octave);
            value += ridge * ridge * amplitude;
            amplitudeSum += amplitude;
            amplitude *= 0.52;
            octaveScale *= 0.5;
        }

        return value / amplitudeSum;
    }

    /**
     * Lattice points every `scale` blocks get hashed values in [−1, 1). The point between them is
     * interpolated with the fade curve. Math.floor keeps negative coordinates on the correct
     * lattice cell.
     */
    private static double valueNoise(int x, int z, double scale, long seed) {
        double fx = x / scale;
        double fz = z / scale;
        int x0 = (int) Math.floor(fx);
        int z0 = (int) Math.floor(fz);
        int x1 = x0 + 1;
        int z1 = z0 + 1;

        double sx = fade(fx - x0);
        double sz = fade(fz - z0);

        double n00 = gridNoise(x0, z0, seed);
        double n10 = gridNoise(x1, z0, seed);
        double n01 = gridNoise(x0, z1, seed);
        double n11 = gridNoise(x1, z1, seed);
        double ix0 = lerp(n00, n10, sx);
        double ix1 = lerp(n01, n11, sx);
        return lerp(ix0, ix1, sz);
    }

    /**
     * Same octave scheme as fractalNoise, with separate horizontal and vertical scales halved
     * together.
     */
    private static double fractalNoise3D(int x, int y, int z, double horizontalScale, double verticalScale, long seed, int octaves) {
        double value = 0.0;
        double amplitude = 1.0;
        double amplitudeSum = 0.0;
        double octaveHorizontalScale = horizontalScale;
        double octaveVerticalScale = verticalScale;

        for (int i = 0; i < octaves; i++) {
            value += valueNoise3D(x, y, z, octaveHorizontalScale, octaveVerticalScale, seed + i * 0x9e3779b97f4a7c15L) * amplitude;
            amplitudeSum += amplitude;
            amplitude *= 0.5;
            octaveHorizontalScale *= 0.5;
            octaveVerticalScale *= 0.5;
        }

        return value / amplitudeSum;
    }

    private static double valueNoise3D(int x, int y, int z, double horizontalScale, double verticalScale, long seed) {
        double fx = x / horizontalScale;
        double fy = y / verticalScale;
        double fz = z / horizontalScale;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        int z0 = (int) Math.floor(fz);
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        int z1 = z0 + 1;

        double sx = fade(fx - x0);
        double sy = fade(fy - y0);
        double sz = fade(fz - z0);

        double n000 = gridNoise3D(x0, y0, z0, seed);
        double n100 = gridNoise3D(x1, y0, z0, seed);
        double n010 = gridNoise3D(x0, y1, z0, seed);
        double n110 = gridNoise3D(x1, y1, z0, seed);
        double n001 = gridNoise3D(x0, y0, z1, seed);
        double n101 = gridNoise3D(x1, y0, z1, seed);
        double n011 = gridNoise3D(x0, y1, z1, seed);
        double n111 = gridNoise3D(x1, y1, z1, seed);

        // Interpolates along x first, then z (the ix…0 and ix…1 pairs differ in z), and finally y.
        double ix00 = lerp(n000, n100, sx);
        double ix10 = lerp(n010, n110, sx);
        double ix01 = lerp(n001, n101, sx);
        double ix11 = lerp(n011, n111, sx);
        double iy0 = lerp(ix00, ix01, sz);
        double iy1 = lerp(ix10, ix11, sz);
        return lerp(iy0, iy1, sy);
    }

    private static double gridNoise3D(int x, int y, int z, long seed) {
        long hash = coordinateHash(x, y, z, seed);
        // The top 53 bits give a uniform double in [0, 1), which is then mapped to [−1, 1).
        return ((hash >>> 11) * (1.0 / (1L << 53)) * 2.0) - 1.0;
    }

    /**
     * The mixing matches coordinateHash with y = 0, so this returns the same value as gridNoise3D
     * at y = 0.
     */
    private static double gridNoise(int x, int z, long seed) {
        long n = seed;
        n ^= x * 0x9e3779b97f4a7c15L;
        n ^= z * 0xc2b2ae3d27d4eb4fL;
        n ^= n >>> 30;
        n *= 0xbf58476d1ce4e5b9L;
        n ^= n >>> 27;
        n *= 0x94d049bb133111ebL;
        n ^= n >>> 31;
        return ((n >>> 11) * (1.0 / (1L << 53)) * 2.0) - 1.0;
    }

    /**
     * Remixes a hash, usually a cell hash XORed with a constant, into a fresh uniform value in [0,
     * 1). One cell hash can thus yield several independent numbers.
     */
    private static double hashUnit(long hash) {
        long n = hash;
        n ^= n >>> 30;
        n *= 0xbf58476d1ce4e5b9L;
        n ^= n >>> 27;
        n *= 0x94d049bb133111ebL;
        n ^= n >>> 31;
        return (n >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Each int coordinate is widened to long before the multiply, so products wrap mod 2^64 and
     * negative coordinates hash as well as positive ones. The shift-multiply steps spread every
     * input bit across the result.
     */
    private static long coordinateHash(int x, int y, int z, long seed) {
        long n = seed;
        n ^= x * 0x9e3779b97f4a7c15L;
        n ^= y * 0x94d049bb133111ebL;
        n ^= z * 0xc2b2ae3d27d4eb4fL;
        n ^= n >>> 30;
        n *= 0xbf58476d1ce4e5b9L;
        n ^= n >>> 27;
        n *= 0x94d049bb133111ebL;
        return n ^ (n >>> 31);
    }

    private static long treeHash(int cellX, int cellZ, long seed) {
        return coordinateHash(cellX, 0, cellZ, seed ^ FOREST_SALT);
    }

    /**
     * The cubic 3t² − 2t³ has zero slope at 0 and 1, so value noise shows no creases along lattice
     * lines.
     */
    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Clamps to [0, 1] before easing; equal edges act as a hard step.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        if (edge0 == edge1) {
            return value < edge0 ? 0.0 : 1.0;
        }
        double t = Math.max(0.0, Math.min(1.0, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NORMAL gives grass and dirt, SAND a sand layer five blocks deep, GRAVEL four blocks of
     * gravel, and STONE bare rock at the top.
     */
    private enum TerrainSurface {
        NORMAL,
        SAND,
        GRAVEL,
        STONE
    }

    /**
     * On dry land waterLevel equals surfaceY; a larger waterLevel means water is placed above the
     * surface.
     */
    private record TerrainColumn(
            int surfaceY,
            int waterLevel,
            BiomeType biome,
            TerrainSurface surface,
            boolean treesAllowed) {
    }

    private record CarvingColumn(RavineColumn ravine, CaveEntranceColumn entrance) {
        private static final CarvingColumn NONE = new CarvingColumn(
                RavineColumn.NONE,
                CaveEntranceColumn.NONE);

        /**
         * True when a ravine or entrance carves the surface block itself, which trees and features
         * use to avoid gaping holes.
         */
        private boolean opensSurface() {
            return ravine.carves(ravine.surfaceY) || entrance.carves(entrance.surfaceY);
        }
    }

    private record RavineColumn(
            double distance,
            double width,
            double maximumDepth,
            int surfaceY) {
        /**
         * NONE has zero width, so it never carves.
         */
        private static final RavineColumn NONE = new RavineColumn(
                Double.POSITIVE_INFINITY,
                0.0,
                0.0,
                -64);

        private boolean carves(int y) {
            if (width <= 0.0) {
                return false;
            }

            double depth = surfaceY - y;
            if (depth < 0.0 || depth > maximumDepth) {
                return false;
            }

            // The cut narrows by up to 48% towards the floor. A sine ripple of ±6% with 2.5 cycles
            // roughens the walls. Example: width 6 at half depth gives 6 × 0.76 × 1.0 = 4.56
            // blocks.
            double depthFactor = depth / maximumDepth;
            double localWidth = width * (1.0 - depthFactor * 0.48);
            localWidth *= 0.94 + Math.sin(depthFactor * Math.PI * 5.0) * 0.06;
            // distance is the column's offset from the meandering centre line, not from the
            // straight axis.
            return distance <= localWidth;
        }
    }

    private record CaveEntranceColumn(
            double distance,
            double radius,
            double targetDepth,
            double verticalRadius,
            int surfaceY) {
        private static final CaveEntranceColumn NONE = new CaveEntranceColumn(
                Double.POSITIVE_INFINITY,
                0.0,
                0.0,
                0.0,
                -64);

        private boolean carves(int y) {
            if (radius <= 0.0) {
                return false;
            }

            // Carves inside an ellipse around targetY, scaled by radius across and by
            // verticalRadius up and down.
            double horizontal = distance / radius;
            double targetY = surfaceY - targetDepth;
            // At the mouth, targetDepth is 1.2. At y = surfaceY on the axis, vertical = 1.7 / 2.6
            // ≈ 0.65, inside the ellipse, so the surface block opens.
            double vertical = ((y + 0.5 - targetY) / verticalRadius);
            return horizontal * horizontal + vertical * vertical <= 1.0;
        }
    }
}
