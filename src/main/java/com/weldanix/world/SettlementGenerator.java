/*
 * Places settlements deterministically on a grid of 352-block cells. A hash of the world seed and
 * the cell coordinates decides whether a cell holds a settlement and where its center lies, and
 * terrain samples reject centers on uneven or non-plains ground. generate and farmerSpawnsForChunk
 * rebuild the plan of every cell whose settlement could reach the chunk, keeping no state between
 * calls. generatePlan writes ground, paths, fountain, lights and houses in that order, and every
 * block goes through setStructureBlock, which drops writes outside the chunk being built. Chest
 * contents come separately from the chest's own position in initialChestLoot.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;

import java.util.ArrayList;
import java.util.List;

final class SettlementGenerator {
    private static final int CELL_SIZE = 352;
    /**
     * Radius of the flattened ground circle, and the distance by which a chunk's cell search is
     * widened on each side.
     */
    private static final int SETTLEMENT_RADIUS = 32;
    private static final int SETTLEMENT_CHANCE_PERCENT = 18;
    /**
     * Centers fall 56 to 295 blocks into their cell, so centers in neighbouring cells are at least
     * 113 blocks apart on that axis and their 32-block circles cannot overlap.
     */
    private static final int CENTER_MARGIN = 56;
    private static final int HOUSE_DISTANCE = 20;
    /**
     * Separate salts give the settlement roll and the chest loot unrelated hash streams for the
     * same coordinates.
     */
    private static final long SETTLEMENT_SALT = 0x4a3d7c19e652bf81L;
    private static final long CHEST_LOOT_SALT = 0x6f28b4d193ac750eL;

    private SettlementGenerator() {
    }

    static void generate(Chunk chunk, WorldSettings settings, TerrainWorldGenerator terrain) {
        int originX = chunk.position().x() * 16;
        int originZ = chunk.position().z() * 16;
        // Widening by SETTLEMENT_RADIUS finds every settlement whose center is within 32 blocks of
        // the chunk on each axis. Chunk x = 0 spans 0..15, so cells floorDiv(-32, 352) = -1
        // through floorDiv(47, 352) = 0 are checked.
        int minCellX = Math.floorDiv(originX - SETTLEMENT_RADIUS, CELL_SIZE);
        int maxCellX = Math.floorDiv(originX + 16 - 1 + SETTLEMENT_RADIUS, CELL_SIZE);
        int minCellZ = Math.floorDiv(originZ - SETTLEMENT_RADIUS, CELL_SIZE);
        int maxCellZ = Math.floorDiv(originZ + 16 - 1 + SETTLEMENT_RADIUS, CELL_SIZE);
        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                SettlementPlan plan = planForCell(cellX, cellZ, settings, terrain);
                if (plan != null) {
                    generatePlan(chunk, plan);
                }
            }
        }
    }

    /**
     * Reports one farmer per settlement, standing on the east road six blocks from the center.
     * Only the chunk containing that block returns it, so each farmer comes from exactly one
     * chunk; the key is built from the cell coordinates and stays the same across calls.
     */
    static List<SettlementNpcSpawn> farmerSpawnsForChunk(
            ChunkPos chunkPosition,
            WorldSettings settings,
            TerrainWorldGenerator terrain) {
        int originX = chunkPosition.x() * 16;
        int originZ = chunkPosition.z() * 16;
        int minCellX = Math.floorDiv(originX - SETTLEMENT_RADIUS, CELL_SIZE);
        int maxCellX = Math.floorDiv(originX + 16 - 1 + SETTLEMENT_RADIUS, CELL_SIZE);
        int minCellZ = Math.floorDiv(originZ - SETTLEMENT_RADIUS, CELL_SIZE);
        int maxCellZ = Math.floorDiv(originZ + 16 - 1 + SETTLEMENT_RADIUS, CELL_SIZE);
        List<SettlementNpcSpawn> spawns = new ArrayList<>();
        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                SettlementPlan plan = planForCell(cellX, cellZ, settings, terrain);
                if (plan == null) {
                    continue;
                }
                int x = plan.centerX() + 6;
                int z = plan.centerZ();
                ChunkPos spawnChunk = ChunkPos.fromBlock(x, z);
                if (!spawnChunk.equals(chunkPosition)) {
                    continue;
                }
                spawns.add(new SettlementNpcSpawn(
                        "settlement:" + cellX + ":" + cellZ + ":farmer",
                        x + 0.5,
                        plan.groundY() + 1.01,
                        z + 0.5,
                        mix64(plan.random() ^ 0x2b7e151628aed2a6L)));
            }
        }
        // The result is unmodifiable and empty when no farmer falls in this chunk.
        return List.copyOf(spawns);
    }

    /**
     * The loot depends only on the chest position and the world seed, so the same chest always
     * gets the same contents. Each count reads different bits of one hash: 1-3 apples, 2-5 coal,
     * 2-6 sticks, 3-7 planks, and one wooden tool when bits 25 onward give a value below 58 out of
     * 100.
     */
    static BlockContainerSnapshot initialChestLoot(BlockPosition position, WorldSettings settings) {
        List<SavedItemStack> slots = new ArrayList<>(ContainerType.CHEST.slots());
        // Every slot starts as an empty stack with a blank id, which the placement loop below
        // treats as free.
        for (int index = 0; index < ContainerType.CHEST.slots(); index++) {
            slots.add(new SavedItemStack("", 0));
        }

        long random = coordinateHash(position.x(), position.y(), position.z(), settings.seed() ^ CHEST_LOOT_SALT);
        List<LootEntry> loot = new ArrayList<>();

        // Items the registry cannot find are skipped by addLoot instead of failing.
        addLoot(loot, ItemRegistry.find("voxel2:apple").orElse(null), 1 + (int) Math.floorMod(random, 3L));
        addLoot(loot, ItemRegistry.find("voxel2:coal").orElse(null), 2 + (int) Math.floorMod(random >>> 7, 4L));
        addLoot(loot, ItemRegistry.find("voxel2:stick").orElse(null), 2 + (int) Math.floorMod(random >>> 13, 5L));
        addLoot(loot, ItemRegistry.forBlock(BlockType.PLANKS).orElse(null), 3 + (int) Math.floorMod(random >>> 19, 5L));
        if (Math.floorMod(random >>> 25, 100L) < 58L) {
            String toolId = switch ((int) Math.floorMod(random >>> 31, 3L)) {
                case 0 -> "voxel2:wooden_pickaxe";
                case 1 -> "voxel2:wooden_axe";
                default -> "voxel2:wooden_shovel";
            };
            addLoot(loot, ItemRegistry.find(toolId).orElse(null), 1);
        }

        long placementRandom = random;
        // Each entry takes its start slot from a fresh mix64 step; when that slot is taken, the
        // search moves five slots on, wrapping at the end.
        for (LootEntry entry : loot) {
            placementRandom = mix64(placementRandom + 0x9e3779b97f4a7c15L);
            int slot = Math.floorMod(placementRandom, slots.size());
            while (!slots.get(slot).itemId().isBlank()) {
                slot = (slot + 5) % slots.size();
            }
            slots.set(slot, new SavedItemStack(entry.item().id(), entry.count()));
        }
        return new BlockContainerSnapshot(position, ContainerType.CHEST, slots, 0.0, 0.0, 0.0);
    }

    /**
     * Drops null items and non-positive counts, and clamps the count to the item's stack limit.
     */
    private static void addLoot(List<LootEntry> loot, ItemDefinition item, int count) {
        if (item != null && count > 0) {
            loot.add(new LootEntry(item, Math.min(item.maxStackSize(), count)));
        }
    }

    /**
     * Returns null when the cell has no settlement. Past the 18% roll, a center is rejected within
     * 128 blocks of the world origin, when the circle plus two blocks would cross the world edge,
     * or when the terrain around it is not flat, dry plains.
     */
    private static SettlementPlan planForCell(int cellX, int cellZ, WorldSettings settings, TerrainWorldGenerator terrain) {
        long random = coordinateHash(cellX, 0, cellZ, settings.seed() ^ SETTLEMENT_SALT);
        // The unsigned shift keeps the value non-negative, so results 0 to 17 pass: 18 chances in
        // 100.
        if (Math.floorMod(random >>> 17, 100L) >= SETTLEMENT_CHANCE_PERCENT) {
            return null;
        }

        int usableSize = CELL_SIZE - CENTER_MARGIN * 2;
        // usableSize is 240; for cellX = 1 and random mod 240 = 10, centerX = 352 + 56 + 10 = 418.
        int centerX = cellX * CELL_SIZE + CENTER_MARGIN + Math.floorMod(random, usableSize);
        int centerZ = cellZ * CELL_SIZE + CENTER_MARGIN + Math.floorMod(random >>> 9, usableSize);
        if (Math.hypot(centerX, centerZ) < 128.0) {
            return null;
        }
        if (Math.abs(centerX) + SETTLEMENT_RADIUS + 2 > settings.worldRadiusBlocks()
                || Math.abs(centerZ) + SETTLEMENT_RADIUS + 2 > settings.worldRadiusBlocks()) {
            return null;
        }

        int groundY = terrain.surfaceHeight(centerX, centerZ, settings);
        int min = groundY;
        int max = groundY;
        // Samples a 9 by 9 grid at 7-block spacing covering 28 blocks each way; any sample off dry
        // plains rejects the cell.
        for (int offsetZ = -28; offsetZ <= 28; offsetZ += 7) {
            for (int offsetX = -28; offsetX <= 28; offsetX += 7) {
                int x = centerX + offsetX;
                int z = centerZ + offsetZ;
                if (!terrain.isDryPlains(x, z, settings)) {
                    return null;
                }
                int y = terrain.surfaceHeight(x, z, settings);
                min = Math.min(min, y);
                max = Math.max(max, y);
                // Rejects when the spread across all samples so far exceeds 5, or one sample is
                // more than 4 from the center height.
                if (max - min > 5 || Math.abs(y - groundY) > 4) {
                    return null;
                }
            }
        }

        // Three or four houses; with three, one of the four slots, chosen by bits 34 onward, stays
        // empty, and -1 means none is skipped.
        int houseCount = 3 + (int) Math.floorMod(random >>> 27, 2L);
        int omittedHouse = houseCount == 3 ? (int) Math.floorMod(random >>> 34, 4L) : -1;
        return new SettlementPlan(centerX, centerZ, groundY, random, houseCount, omittedHouse);
    }

    /**
     * The order matters: ground preparation lays grass and clears 14 blocks of air, then paths
     * replace grass with gravel, and houses come last so their floors overwrite the road beneath
     * them.
     */
    private static void generatePlan(Chunk chunk, SettlementPlan plan) {
        prepareSettlementGround(chunk, plan);
        placePaths(chunk, plan);
        placeFountain(chunk, plan);
        placePathLights(chunk, plan);

        // Four slots 20 blocks north, south, west and east of the center, each with its door
        // toward the center.
        HousePlacement[] houses = {
                new HousePlacement(0, -HOUSE_DISTANCE, DoorFacing.SOUTH),
                new HousePlacement(0, HOUSE_DISTANCE, DoorFacing.NORTH),
                new HousePlacement(-HOUSE_DISTANCE, 0, DoorFacing.EAST),
                new HousePlacement(HOUSE_DISTANCE, 0, DoorFacing.WEST)
        };

        // A shared quarter-turn rotation varies which slot is skipped and where each style lands;
        // for one turn, the north house at (0, -20) facing SOUTH moves to (-20, 0) facing EAST,
        // still facing the center.
        int rotation = (int) Math.floorMod(plan.random() >>> 41, 4L);
        int built = 0;
        for (int index = 0; index < houses.length; index++) {
            if (index == plan.omittedHouse()) {
                continue;
            }
            HousePlacement placement = rotatePlacement(houses[index], rotation);
            // Styles go 0, 1, 2, and a fourth house reuses style 0.
            int style = built % 3;
            buildHouse(chunk, plan, placement, style, mix64(plan.random() + (long) index * 0x9e3779b97f4a7c15L));
            built++;
            if (built >= plan.houseCount()) {
                break;
            }
        }
    }

    /**
     * Visits only this chunk's columns inside the circle, so no chunk check is needed. Below
     * ground only air becomes dirt, filling up to six blocks of gaps while keeping existing
     * blocks.
     */
    private static void prepareSettlementGround(Chunk chunk, SettlementPlan plan) {
        int originX = chunk.position().x() * 16;
        int originZ = chunk.position().z() * 16;
        int radiusSquared = SETTLEMENT_RADIUS * SETTLEMENT_RADIUS;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = originX + localX;
                int worldZ = originZ + localZ;
                int dx = worldX - plan.centerX();
                int dz = worldZ - plan.centerZ();
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                for (int y = plan.groundY() - 6; y < plan.groundY(); y++) {
                    if (GameConfig.isWorldY(y) && chunk.getBlock(localX, y, localZ) == BlockType.AIR) {
                        chunk.setGeneratedBlock(localX, y, localZ, BlockType.DIRT);
                    }
                }
                chunk.setGeneratedBlock(localX, plan.groundY(), localZ, BlockType.GRASS);
                for (int y = plan.groundY() + 1; y <= plan.groundY() + 14; y++) {
                    chunk.setGeneratedBlock(localX, y, localZ, BlockType.AIR);
                }
            }
        }
    }

    /**
     * Covers the whole settlement and relies on setStructureBlock to drop blocks outside this
     * chunk.
     */
    private static void placePaths(Chunk chunk, SettlementPlan plan) {
        int radiusSquared = 29 * 29;
        for (int dz = -29; dz <= 29; dz++) {
            for (int dx = -29; dx <= 29; dx++) {
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                // Two crossing roads three blocks wide reach out 29 blocks, and a plaza disc of
                // radius 9 surrounds the center.
                boolean road = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
                boolean plaza = dx * dx + dz * dz <= 9 * 9;
                if (road || plaza) {
                    setStructureBlock(chunk, plan.centerX() + dx, plan.groundY(), plan.centerZ() + dz, BlockType.GRAVEL);
                }
            }
        }
    }

    /**
     * A 7 by 7 basin one block above ground with a stone rim around 5 by 5 water; the pillar then
     * replaces the center water, and wool caps it at four blocks up.
     */
    private static void placeFountain(Chunk chunk, SettlementPlan plan) {
        int y = plan.groundY() + 1;
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                boolean rim = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                setStructureBlock(chunk, plan.centerX() + dx, y, plan.centerZ() + dz, rim ? BlockType.STONE : BlockType.WATER);
            }
        }
        for (int height = 1; height <= 3; height++) {
            setStructureBlock(chunk, plan.centerX(), plan.groundY() + height, plan.centerZ(), BlockType.STONE);
        }
        setStructureBlock(chunk, plan.centerX(), plan.groundY() + 4, plan.centerZ(), BlockType.LIGHT_BLUE_WOOL);
    }

    private static void placePathLights(Chunk chunk, SettlementPlan plan) {
        // Offsets such as (-8, -3) lie inside the plaza disc (64 + 9 <= 81) but off the roads, and
        // the set maps onto itself under a quarter turn.
        int[][] posts = {
                {-8, -3},
                {8, 3},
                {-3, 8},
                {3, -8}
        };
        for (int[] post : posts) {
            int x = plan.centerX() + post[0];
            int z = plan.centerZ() + post[1];
            setStructureBlock(chunk, x, plan.groundY() + 1, z, BlockType.LOG);
            setStructureBlock(chunk, x, plan.groundY() + 2, z, BlockType.LOG);
            setStructureBlock(chunk, x, plan.groundY() + 3, z, BlockType.TORCH_FLOOR);
        }
    }

    /**
     * Offsets are given with the door side at dz = +4 and rotated by placeHouseBlock. A 9 by 9
     * floor has a stone border, perimeter walls rise four blocks with log corners, glass at height
     * 2 and a two-block door gap, and four roof layers at heights 5 to 8 narrow in dx from 5 to 2
     * while overhanging one block in dz.
     */
    private static void buildHouse(
            Chunk chunk,
            SettlementPlan plan,
            HousePlacement placement,
            int style,
            long random) {
        int centerX = plan.centerX() + placement.xOffset();
        int centerZ = plan.centerZ() + placement.zOffset();
        BlockType walls = style == 1 ? BlockType.JUNGLE_PLANKS : BlockType.PLANKS;
        // Roof color comes from the low bits of this house's hash; style 1 builds walls from
        // jungle planks instead of planks.
        BlockType roof = switch ((int) Math.floorMod(random, 4L)) {
            case 0 -> BlockType.RED_WOOL;
            case 1 -> BlockType.BROWN_WOOL;
            case 2 -> BlockType.GRAY_WOOL;
            default -> BlockType.GREEN_WOOL;
        };

        for (int dz = -4; dz <= 4; dz++) {
            for (int dx = -4; dx <= 4; dx++) {
                BlockType floor = dx == -4 || dx == 4 || dz == -4 || dz == 4 ? BlockType.STONE : walls;
                placeHouseBlock(chunk, centerX, plan.groundY(), centerZ, placement.facing(), dx, 0, dz, floor);
            }
        }

        for (int height = 1; height <= 4; height++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dx = -4; dx <= 4; dx++) {
                    boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                    if (!wall) {
                        continue;
                    }
                    boolean door = dz == 4 && dx == 0 && height <= 2;
                    if (door) {
                        continue;
                    }
                    boolean corner = Math.abs(dx) == 4 && Math.abs(dz) == 4;
                    boolean window = height == 2
                            && ((Math.abs(dx) == 4 && Math.abs(dz) == 1) || (Math.abs(dz) == 4 && Math.abs(dx) == 2));
                    BlockType block = corner ? BlockType.LOG : window ? BlockType.GLASS : walls;
                    placeHouseBlock(chunk, centerX, plan.groundY(), centerZ, placement.facing(), dx, height, dz, block);
                }
            }
        }

        for (int roofLayer = 0; roofLayer <= 3; roofLayer++) {
            int span = 5 - roofLayer;
            for (int dz = -5; dz <= 5; dz++) {
                for (int dx = -span; dx <= span; dx++) {
                    placeHouseBlock(chunk, centerX, plan.groundY(), centerZ, placement.facing(), dx, 5 + roofLayer, dz, roof);
                }
            }
        }

        // The two door halves fill the gap left in the front wall.
        placeHouseBlock(chunk, centerX, plan.groundY(), centerZ, placement.facing(), 0, 1, 4, BlockType.doorState(placement.facing(), false, false));
        placeHouseBlock(chunk, centerX, plan.groundY(), centerZ, placement.facing(), 0, 2, 4, BlockType.doorState(placement.facing(), false, true));
        furnishHouse(chunk, centerX, plan.groundY(), centerZ, placement.facing(), style);
    }

    /**
     * Each style has its own layout given in the house frame; furniture facings are in that frame
     * too and turned to world facings by placeFurniture.
     */
    private static void furnishHouse(Chunk chunk, int centerX, int groundY, int centerZ, DoorFacing houseFacing, int style) {
        if (style == 0) {
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -2, -2, FurnitureType.BED, DoorFacing.SOUTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 0, 0, FurnitureType.TABLE, DoorFacing.SOUTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 0, 2, FurnitureType.CHAIR, DoorFacing.NORTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -3, 1, FurnitureType.SIDE_TABLE, DoorFacing.SOUTH);
            placeHouseBlock(chunk, centerX, groundY, centerZ, houseFacing, 3, 1, 2, BlockType.CHEST);
            return;
        }
        if (style == 1) {
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -3, -2, FurnitureType.FRIDGE, DoorFacing.SOUTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 3, -2, FurnitureType.SINK, DoorFacing.SOUTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 0, 0, FurnitureType.TABLE, DoorFacing.SOUTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 0, 2, FurnitureType.CHAIR, DoorFacing.NORTH);
            placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -2, 2, FurnitureType.BED, DoorFacing.NORTH);
            placeHouseBlock(chunk, centerX, groundY, centerZ, houseFacing, 3, 1, 2, BlockType.CHEST);
            return;
        }
        placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -2, -1, FurnitureType.COUCH, DoorFacing.EAST);
        placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 2, -2, FurnitureType.BED, DoorFacing.SOUTH);
        placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 1, 1, FurnitureType.SIDE_TABLE, DoorFacing.SOUTH);
        placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, -3, 2, FurnitureType.FRIDGE, DoorFacing.NORTH);
        placeFurniture(chunk, centerX, groundY, centerZ, houseFacing, 3, 2, FurnitureType.SINK, DoorFacing.NORTH);
        placeHouseBlock(chunk, centerX, groundY, centerZ, houseFacing, 3, 1, 0, BlockType.CHEST);
    }

    /**
     * The secondary block's offsets come from the already rotated primary state, so they are added
     * without transforming again.
     */
    private static void placeFurniture(
            Chunk chunk,
            int centerX,
            int groundY,
            int centerZ,
            DoorFacing houseFacing,
            int localX,
            int localZ,
            FurnitureType type,
            DoorFacing facing) {
        int[] world = transform(localX, localZ, houseFacing);
        DoorFacing worldFacing = rotateFacing(facing, houseFacing);
        BlockType primary = BlockType.furnitureState(type, worldFacing);
        int baseX = centerX + world[0];
        int baseY = groundY + 1;
        int baseZ = centerZ + world[1];
        setStructureBlock(chunk, baseX, baseY, baseZ, primary);
        if (!primary.hasFurnitureSecondary()) {
            return;
        }
        setStructureBlock(
                chunk,
                baseX + primary.furnitureSecondaryOffsetX(),
                baseY + primary.furnitureSecondaryOffsetY(),
                baseZ + primary.furnitureSecondaryOffsetZ(),
                BlockType.furnitureSecondaryState(type, worldFacing));
    }

    private static void placeHouseBlock(
            Chunk chunk,
            int centerX,
            int groundY,
            int centerZ,
            DoorFacing facing,
            int dx,
            int height,
            int dz,
            BlockType block) {
        int[] world = transform(dx, dz, facing);
        setStructureBlock(chunk, centerX + world[0], groundY + height, centerZ + world[1], block);
    }

    /**
     * Drops blocks outside the world height or outside this chunk; floorMod maps negative world
     * coordinates to local ones, so x = -1 becomes 15 in chunk -1.
     */
    private static void setStructureBlock(Chunk chunk, int x, int y, int z, BlockType type) {
        if (!GameConfig.isWorldY(y)) {
            return;
        }
        ChunkPos target = ChunkPos.fromBlock(x, z);
        if (!target.equals(chunk.position())) {
            return;
        }
        chunk.setGeneratedBlock(Math.floorMod(x, 16), y, Math.floorMod(z, 16), type);
    }

    /**
     * Each quarter turn maps (x, z) to (z, -x) and turns the facing one step SOUTH, EAST, NORTH,
     * WEST.
     */
    private static HousePlacement rotatePlacement(HousePlacement placement, int rotation) {
        int x = placement.xOffset();
        int z = placement.zOffset();
        DoorFacing facing = placement.facing();
        for (int rotationIndex = 0; rotationIndex < rotation; rotationIndex++) {
            int nextX = z;
            z = -x;
            x = nextX;
            facing = rotateQuarter(facing);
        }
        return new HousePlacement(x, z, facing);
    }

    /**
     * Maps house-local offsets so local +dz points along facing; under EAST the door offset (0, 4)
     * becomes (4, 0).
     */
    private static int[] transform(int dx, int dz, DoorFacing facing) {
        return switch (facing) {
            case SOUTH -> new int[] {dx, dz};
            case NORTH -> new int[] {-dx, -dz};
            case EAST -> new int[] {dz, -dx};
            case WEST -> new int[] {-dz, dx};
        };
    }

    /**
     * Applies the quarter turns that take SOUTH to base; a NORTH chair in an EAST house turns once
     * to WEST, matching transform, which maps local -dz to world -x.
     */
    private static DoorFacing rotateFacing(DoorFacing value, DoorFacing base) {
        int rotations = switch (base) {
            case SOUTH -> 0;
            case EAST -> 1;
            case NORTH -> 2;
            case WEST -> 3;
        };
        DoorFacing result = value;
        for (int index = 0; index < rotations; index++) {
            result = rotateQuarter(result);
        }
        return result;
    }

    private static DoorFacing rotateQuarter(DoorFacing value) {
        return switch (value) {
            case SOUTH -> DoorFacing.EAST;
            case EAST -> DoorFacing.NORTH;
            case NORTH -> DoorFacing.WEST;
            case WEST -> DoorFacing.SOUTH;
        };
    }

    /**
     * Each coordinate is multiplied by its own 64-bit constant and XORed into the seed before the
     * final mix.
     */
    private static long coordinateHash(int x, int y, int z, long seed) {
        long value = seed;
        value ^= x * 0x9e3779b97f4a7c15L;
        value ^= y * 0xc2b2ae3d27d4eb4fL;
        value ^= z * 0x165667b19e3779f9L;
        return mix64(value);
    }

    /**
     * SplitMix64 finalizer: spreads every input bit across the whole result.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * random is the cell hash, reused by later steps through different bit ranges.
     */
    private record SettlementPlan(
            int centerX,
            int centerZ,
            int groundY,
            long random,
            int houseCount,
            int omittedHouse) {
    }

    /**
     * Offset from the settlement center and the direction the door faces.
     */
    private record HousePlacement(int xOffset, int zOffset, DoorFacing facing) {
    }

    private record LootEntry(ItemDefinition item, int count) {
    }
}
