/*
 * Generates a seeded road network over a grid of 224-block cells and writes its pieces into one
 * chunk at a time. The pieces are road surface, tunnels, docks, power poles and lines, roadside
 * barrels and carts, truck spawn points, and small roadside houses with their electric wiring.
 * Each cell owns one route heading east and one heading south. Each route is a quadratic curve
 * between jittered per-cell nodes, and each gets a height-and-mode profile sampled from the
 * terrain. Every feature is re-derived from seed hashes and terrain queries, and setStructureBlock
 * drops writes outside the current chunk, so neighbouring chunks agree on features that straddle
 * their border. Routes and profiles are memoised in per-thread LRU caches.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in static constants and the two thread-local caches; callers use only the
 * package-private static entry points.
 */
final class RoadNetworkGenerator {
    /**
     * Side length in blocks of the square network cells; each cell holds one route node, placed at
     * least 49.28 blocks inside the cell.
     */
    private static final int NETWORK_CELL_SIZE = 224;
    /**
     * Number of straight segments that approximate each curve for distance queries, so 19 sample
     * points are stored per route.
     */
    private static final int CURVE_STEPS = 18;
    /**
     * Number of intervals in a route profile, so grades and modes are stored at 49 evenly spaced
     * values of t from 0 to 1.
     */
    private static final int PROFILE_STEPS = 48;

    /**
     * How many profile steps on each side of a tunnel run are blended into the tunnel's
     * straight-line grade.
     */
    private static final int APPROACH_PROFILE_STEPS = 5;

    /**
     * Target spacing in blocks between poles; it also sets the search margin around a chunk, and
     * twice its value is the longest span a line may be drawn across.
     */
    private static final int POLE_SPACING = 32;
    private static final int POLE_HEIGHT = 7;
    private static final double ROAD_HALF_WIDTH = 2.65;
    /**
     * Half-width reported by isUtilityCorridorAt, and also the margin by which nearestOnRoute
     * widens a route's bounding box before any segment math. It therefore has to stay at least as
     * large as every other half-width tested against nearest distances.
     */
    private static final double UTILITY_CORRIDOR_HALF_WIDTH = 9.0;
    private static final double POLE_OFFSET = 6.0;

    private static final int TUNNEL_CLEARANCE = 5;

    /**
     * Upper bound on how many profile steps of dock are built out from each shore into a run of
     * water.
     */
    private static final int DOCK_WATER_PROFILE_STEPS = 4;

    /**
     * Number of beach steps behind a shore that are also turned into dock deck at the same height.
     */
    private static final int DOCK_BEACH_PROFILE_STEPS = 2;

    /**
     * Spacing in blocks, measured along the route, between dock support posts.
     */
    private static final int DOCK_SUPPORT_SPACING = 6;
    private static final double DOCK_HALF_WIDTH = 1.65;
    private static final double FISHING_PLATFORM_HALF_WIDTH = 2.8;

    private static final double BARREL_OFFSET = 4.65;
    private static final double CART_OFFSET = 5.05;

    private static final double TRUCK_OFFSET = 7.15;
    private static final double BUILDING_OFFSET = 15.0;
    private static final int BUILDING_MARGIN = 26;
    private static final int ROADSIDE_MARGIN = 12;
    /**
     * Maximum entries kept in each per-thread cache; the least recently used entry is evicted once
     * this is exceeded.
     */
    private static final int ROUTE_CACHE_LIMIT = 4096;
    /**
     * Distinct salts keep the hash streams for nodes, each route direction and each roadside
     * feature independent, even though they all start from the same seed or route hash.
     */
    private static final long NODE_SALT = 0x41e72468a31db95fL;
    private static final long EAST_ROUTE_SALT = 8003946112101140430L;
    private static final long SOUTH_ROUTE_SALT = 3009669547588717245L;
    private static final long ROADSIDE_BARREL_SALT = 0x4c825d37a9e61bf3L;
    private static final long ROADSIDE_CART_SALT = 0x71d3a94ce5206b8fL;
    private static final long ROADSIDE_BUILDING_SALT = 0x3a7e91c42db568f0L;

    private static final long ROADSIDE_TRUCK_SALT = 0x168f31dca7429b65L;

    /**
     * Per-thread route cache. The LinkedHashMap is built in access order (third argument true), so
     * every lookup moves an entry to the end, and removeEldestEntry drops the least recently used
     * entry once an insert pushes the size past 4096. Because it is thread-local, threads never
     * share entries and no locking is needed.
     */
    private static final ThreadLocal<Map<RouteKey, RoadRoute>> ROUTE_CACHE = ThreadLocal.withInitial(
            () -> new LinkedHashMap<RouteKey, RoadRoute>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<RouteKey, RoadRoute> eldest) {
                    return size() > ROUTE_CACHE_LIMIT;
                }
            });

    /**
     * Same LRU scheme for profiles. The key holds the route hash plus the settings that feed
     * terrain queries, so changing any of those yields a freshly computed profile rather than a
     * cached one.
     */
    private static final ThreadLocal<Map<ProfileKey, RouteProfile>> PROFILE_CACHE =
            ThreadLocal.withInitial(() -> new LinkedHashMap<ProfileKey, RouteProfile>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ProfileKey, RouteProfile> eldest) {
                    return size() > ROUTE_CACHE_LIMIT;
                }
            });

    private RoadNetworkGenerator() {
    }

    /**
     * Road carving runs first. The air a surface road clears above itself would otherwise be able
     * to erase pole or line blocks that share a column.
     */
    static void generate(Chunk chunk, WorldSettings settings, TerrainWorldGenerator terrain) {
        generateRoadSurface(chunk, settings, terrain);
        generatePowerInfrastructure(chunk, settings, terrain);
    }

    /**
     * Tries to place carts and barrels for each active route near the chunk, then clears the sites
     * of trucks that truckSpawnsForChunk reports for this chunk. Routes are gathered with a
     * 12-block margin so objects offset from a route just outside the chunk still get a chance.
     * Anything that lands outside this chunk is dropped by setStructureBlock.
     */
    static void generateRoadsideSpawns(Chunk chunk, WorldSettings settings, TerrainWorldGenerator terrain) {
        int originX = chunk.position().x() * 16;
        int originZ = chunk.position().z() * 16;
        int maxX = originX + 16 - 1;
        int maxZ = originZ + 16 - 1;
        for (RoadRoute route : routesNear(originX - ROADSIDE_MARGIN, originZ - ROADSIDE_MARGIN,
                maxX + ROADSIDE_MARGIN, maxZ + ROADSIDE_MARGIN, settings.seed())) {
            RouteProfile routeProfile = profile(route, settings, terrain);
            if (!routeProfile.active()) {
                continue;
            }

            // Forty percent of routes get a cart; floorMod keeps the remainder in 0..99 even when
            // the hash is negative.
            long cartHash = mix(route.hash() ^ ROADSIDE_CART_SALT);
            boolean hasCart = Math.floorMod(cartHash, 100L) < 40L;
            double cartRouteT = 0.24 + unit(mix(cartHash)) * 0.52;
            // The cart gets three tries at t in [0.18, 0.82). After the loop, cartRouteT holds the
            // last value tried, placed or not, and the barrel logic below steers away from it.
            if (hasCart) {
                for (int attempt = 0; attempt < 3; attempt++) {
                    long attemptHash = mix(cartHash + attempt * 0x632be59bd9b4e019L);
                    cartRouteT = 0.18 + unit(attemptHash) * 0.64;
                    if (placeRoadsideSpawn(chunk, route, routeProfile, cartRouteT, CART_OFFSET,
                            true, attemptHash, settings, terrain)) {
                        break;
                    }
                }
            }

            // Barrel count: a 72 percent chance of one, plus an independent 16 percent chance of
            // one more read from higher hash bits, giving 0, 1 or 2 barrels.
            long barrelHash = mix(route.hash() ^ ROADSIDE_BARREL_SALT);
            int barrelCount = Math.floorMod(barrelHash, 100L) < 72L ? 1 : 0;
            if (Math.floorMod(barrelHash >>> 11, 100L) < 16L) {
                barrelCount++;
            }
            for (int barrelIndex = 0; barrelIndex < barrelCount; barrelIndex++) {
                long barrelPlacementHash = mix(barrelHash + barrelIndex * -7046029254386353131L);
                // A single barrel lands anywhere in [0.18, 0.82). With two, the first lands in
                // [0.18, 0.28) and the second in [0.76, 0.86), near opposite ends of the route.
                double barrelRouteT = barrelCount == 1
                        ? 0.18 + unit(barrelPlacementHash) * 0.64
                        : 0.18 + barrelIndex * 0.58 + unit(barrelPlacementHash) * 0.10;
                // A barrel within 0.15 of the cart is pushed 0.19 past the cart on the same side,
                // clamped to [0.12, 0.88]. For example, a cart at 0.50 and a barrel at 0.40 moves
                // the barrel to 0.31.
                if (hasCart && Math.abs(barrelRouteT - cartRouteT) < 0.15) {
                    barrelRouteT = barrelRouteT < cartRouteT
                            ? Math.max(0.12, cartRouteT - 0.19)
                            : Math.min(0.88, cartRouteT + 0.19);
                }
                // The first attempt uses the planned t; the fallback picks a fresh t in [0.14,
                // 0.86) and does not apply the cart spacing rule.
                for (int attempt = 0; attempt < 2; attempt++) {
                    long attemptHash = mix(barrelPlacementHash + attempt * 1609587929392839161L);
                    double attemptRouteT = attempt == 0
                            ? barrelRouteT
                            : 0.14 + unit(attemptHash) * 0.72;
                    if (placeRoadsideSpawn(chunk, route, routeProfile, attemptRouteT, BARREL_OFFSET,
                            false, attemptHash, settings, terrain)) {
                        break;
                    }
                }
            }
        }

        // Trucks are only cleared here; their spawn records come from truckSpawnsForChunk, so both
        // paths must keep deriving identical positions.
        for (RoadsideTruckSpawn truckSpawn : truckSpawnsForChunk(chunk.position(), settings, terrain)) {
            clearTruckSite(chunk, truckSpawn);
        }
    }

    /**
     * Returns at most one truck per route. Twenty-four percent of active routes qualify, and up to
     * four spots at t in [0.16, 0.84) are tried, keeping the first that passes every check. The
     * returned list is unmodifiable.
     */
    static List<RoadsideTruckSpawn> truckSpawnsForChunk(ChunkPos chunkPosition, WorldSettings settings,
                                                        TerrainWorldGenerator terrain) {
        int originX = chunkPosition.x() * 16;
        int originZ = chunkPosition.z() * 16;
        int maxX = originX + 16 - 1;
        int maxZ = originZ + 16 - 1;
        List<RoadsideTruckSpawn> spawns = new ArrayList<>();
        for (RoadRoute route : routesNear(originX - ROADSIDE_MARGIN, originZ - ROADSIDE_MARGIN,
                maxX + ROADSIDE_MARGIN, maxZ + ROADSIDE_MARGIN, settings.seed())) {
            RouteProfile routeProfile = profile(route, settings, terrain);
            long routeHash = mix(route.hash() ^ ROADSIDE_TRUCK_SALT);
            if (!routeProfile.active() || Math.floorMod(routeHash, 100L) >= 24L) {
                continue;
            }
            for (int attempt = 0; attempt < 4; attempt++) {
                long attemptHash = mix(routeHash + attempt * -7046029254386353131L);
                double routeT = 0.16 + unit(attemptHash) * 0.68;
                if (routeProfile.modeAt(routeT) != RoadMode.NORMAL) {
                    continue;
                }
                Point center = pointAt(route, routeT);
                Point tangent = tangentAt(route, routeT);
                double length = Math.hypot(tangent.x(), tangent.z());
                if (length < 0.001) {
                    continue;
                }
                // The default side comes from bit 0 of the route hash, the same rule that picks
                // the house side; bit 3 of the attempt hash flips it.
                double side = (route.hash() & 1L) == 0L ? -1.0 : 1.0;
                if ((attemptHash & 8L) != 0L) {
                    side = -side;
                }
                // (-tangentZ, tangentX) divided by the tangent length is a unit normal, so the
                // truck centre sits 7.15 blocks from the centreline.
                double offsetX = -tangent.z() / length * side;
                double offsetZ = tangent.x() / length * side;
                int centerX = (int) Math.round(center.x() + offsetX * TRUCK_OFFSET);
                int centerZ = (int) Math.round(center.z() + offsetZ * TRUCK_OFFSET);
                int localX = Math.floorMod(centerX, 16);
                int localZ = Math.floorMod(centerZ, 16);
                // Local coordinates must lie in 3..12 so the area cleared at offsets ±2 around the
                // centre stays inside this chunk. The spot must also be road-capable ground that
                // is not itself road.
                if (!ChunkPos.fromBlock(centerX, centerZ).equals(chunkPosition)
                        || localX < 3 || localX > 12 || localZ < 3 || localZ > 12
                        || !terrain.supportsRoad(centerX, centerZ, settings)
                        || roadAt(centerX, centerZ, settings, terrain) != null) {
                    continue;
                }
                int groundY = terrain.naturalSurfaceHeight(centerX, centerZ, settings);
                // The ground must be within 2 blocks of the road grade at that t, and the whole
                // truck footprint must be level.
                if (Math.abs(groundY - routeProfile.gradeAt(routeT)) > 2
                        || !truckSiteIsLevel(centerX, centerZ, groundY,
                        tangent.x() / length, tangent.z() / length, terrain, settings)) {
                    continue;
                }
                // Yaw is atan2(x, z) in degrees, so a tangent along +Z gives 0 and one along +X
                // gives 90. Bit 0 turns the truck around, and IEEEremainder keeps the result
                // within [-180, 180].
                double carYaw = Math.toDegrees(Math.atan2(tangent.x(), tangent.z()));
                if ((attemptHash & 1L) != 0L) {
                    carYaw = Math.IEEEremainder(carYaw + 180.0, 360.0);
                }
                // The id depends only on the route hash, so it is the same whichever chunk
                // computes it. The variant is 0..7 from bits 16 and up, and the spawn height sits
                // just above the ground block's top face.
                spawns.add(new RoadsideTruckSpawn(
                        "road-truck:" + Long.toUnsignedString(route.hash(), 16),
                        centerX + 0.5, groundY + 1.01, centerZ + 0.5,
                        carYaw, (int) Math.floorMod(attemptHash >>> 16, 8L), mix(attemptHash ^ route.hash())));
                break;
            }
        }
        return List.copyOf(spawns);
    }

    /**
     * spawn.y() is the natural surface plus 1.01, so flooring gives the first block above ground.
     * Four layers from there upward are set to air over the square within two blocks of the
     * centre.
     */
    private static void clearTruckSite(Chunk chunk, RoadsideTruckSpawn spawn) {
        int centerX = (int) Math.floor(spawn.x());
        int groundY = (int) Math.floor(spawn.y());
        int centerZ = (int) Math.floor(spawn.z());
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                if (x * x + z * z > 8) {
                    continue;
                }
                for (int y = groundY; y <= groundY + 3; y++) {
                    setStructureBlock(chunk, centerX + x, y, centerZ + z, BlockType.AIR);
                }
            }
        }
    }

    /**
     * Samples a 5 by 3 grid: five points along the heading and three across it, using right =
     * (forwardZ, -forwardX). Each sample must be road-capable and within one block of centerY. On
     * diagonal headings, rounding can map two samples onto the same block.
     */
    private static boolean truckSiteIsLevel(int centerX, int centerZ, int centerY,
                                            double forwardX, double forwardZ,
                                            TerrainWorldGenerator terrain, WorldSettings settings) {
        double rightX = forwardZ;
        double rightZ = -forwardX;
        for (int depth = -2; depth <= 2; depth++) {
            for (int across = -1; across <= 1; across++) {
                int x = (int) Math.round(centerX + across * rightX + depth * forwardX);
                int z = (int) Math.round(centerZ + across * rightZ + depth * forwardZ);
                if (!terrain.supportsRoad(x, z, settings)
                        || Math.abs(terrain.naturalSurfaceHeight(x, z, settings) - centerY) > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each chunk rebuilds the plan for every nearby route and writes only the blocks inside
     * itself, so a house spanning several chunks is assembled piece by piece.
     */
    static void generateRoadsideBuildings(Chunk chunk, WorldSettings settings, TerrainWorldGenerator terrain) {
        int originX = chunk.position().x() * 16;
        int originZ = chunk.position().z() * 16;
        int maxX = originX + 16 - 1;
        int maxZ = originZ + 16 - 1;
        for (RoadRoute route : routesNear(originX - BUILDING_MARGIN, originZ - BUILDING_MARGIN,
                maxX + BUILDING_MARGIN, maxZ + BUILDING_MARGIN, settings.seed())) {
            RoadsideBuildingPlan plan = roadsideBuildingPlan(route, settings, terrain);
            if (plan != null) {
                buildRoadsideBuilding(chunk, plan, terrain, settings);
            }
        }
    }

    /**
     * Mirrors the powered-house layout in buildRoadsideBuilding: generator at local (6, 1, 0),
     * bulb at (0, 4, 0), switch at (2, 2, -3). If either method moves a block, wires will point at
     * the wrong positions. With a switch, power runs generator to switch to bulb; otherwise it
     * runs from generator straight to bulb.
     */
    static List<GeneratedWire> generatedBuildingWiresForChunk(ChunkPos chunkPosition, WorldSettings settings,
                                                              TerrainWorldGenerator terrain) {
        int originX = chunkPosition.x() * 16;
        int originZ = chunkPosition.z() * 16;
        int maxX = originX + 16 - 1;
        int maxZ = originZ + 16 - 1;
        List<GeneratedWire> wires = new ArrayList<>();
        for (RoadRoute route : routesNear(originX - BUILDING_MARGIN, originZ - BUILDING_MARGIN,
                maxX + BUILDING_MARGIN, maxZ + BUILDING_MARGIN, settings.seed())) {
            RoadsideBuildingPlan plan = roadsideBuildingPlan(route, settings, terrain);
            if (plan == null || !plan.powered()) {
                continue;
            }
            BlockPosition generatorPosition = transformedPosition(plan, 6, 1, 0);
            BlockPosition bulbPosition = transformedPosition(plan, 0, 4, 0);
            BlockType generatorBlock = BlockType.powerGeneratorState(
                    rotateFacing(DoorFacing.WEST, plan.facing()));
            ElectricEndpoint generatorOutput = connector(
                    generatorBlock, generatorPosition, ElectricConnectorType.OUTPUT);
            ElectricEndpoint bulbInput = connector(
                    BlockType.LIGHT_BULB_CEILING_OFF, bulbPosition, ElectricConnectorType.INPUT);
            if (plan.switched()) {
                BlockPosition switchPosition = transformedPosition(plan, 2, 2, -3);
                DoorFacing localFacing = rotateFacing(DoorFacing.SOUTH, plan.facing());
                BlockType switchBlock = BlockType.powerSwitchState(attachmentFace(localFacing), true);
                ElectricEndpoint switchInput = connector(switchBlock, switchPosition, ElectricConnectorType.INPUT);
                ElectricEndpoint switchOutput = connector(switchBlock, switchPosition, ElectricConnectorType.OUTPUT);
                // addGeneratedWire keeps a wire if either endpoint lies in this chunk, so a wire
                // crossing a chunk border appears in both chunks' lists.
                addGeneratedWire(wires, chunkPosition, generatorOutput, switchInput);
                addGeneratedWire(wires, chunkPosition, switchOutput, bulbInput);
            } else {
                addGeneratedWire(wires, chunkPosition, generatorOutput, bulbInput);
            }
        }
        return List.copyOf(wires);
    }

    /**
     * Returns null unless the route is active, falls in the 48 percent chosen by its building
     * hash, and the site passes every check. The centre sits 15 blocks from the route point at t
     * in [0.22, 0.78), on the side chosen by bit 0 of the route hash. That is the side opposite
     * the power poles.
     */
    private static RoadsideBuildingPlan roadsideBuildingPlan(RoadRoute route, WorldSettings settings,
                                                             TerrainWorldGenerator terrain) {
        RouteProfile profile = profile(route, settings, terrain);
        long hash = mix(route.hash() ^ ROADSIDE_BUILDING_SALT);
        if (!profile.active() || Math.floorMod(hash, 100L) >= 48L) {
            return null;
        }
        double routeT = 0.22 + unit(mix(hash)) * 0.56;
        if (profile.modeAt(routeT) != RoadMode.NORMAL) {
            return null;
        }
        Point center = pointAt(route, routeT);
        Point tangent = tangentAt(route, routeT);
        double tangentLength = Math.hypot(tangent.x(), tangent.z());
        if (tangentLength < 0.001) {
            return null;
        }
        double side = (route.hash() & 1L) == 0L ? -1.0 : 1.0;
        double normalX = -tangent.z() / tangentLength * side;
        double normalZ = tangent.x() / tangentLength * side;
        int centerX = (int) Math.round(center.x() + normalX * BUILDING_OFFSET);
        int centerZ = (int) Math.round(center.z() + normalZ * BUILDING_OFFSET);
        // The house is turned to face back toward the road, so its door and gravel path end up on
        // the road side.
        DoorFacing facing = cardinalFacing(-normalX, -normalZ);
        int maximumY = Integer.MIN_VALUE;
        int minimumY = Integer.MAX_VALUE;
        // Checks the whole 11 by 11 footprint: every column must be road-capable and off the road,
        // and the highest and lowest natural heights may differ by at most 2. The loop returns
        // null as soon as that spread exceeds 2.
        for (int localZ = -5; localZ <= 5; localZ++) {
            for (int localX = -5; localX <= 5; localX++) {
                int[] transformed = transform(localX, localZ, facing);
                int worldX = centerX + transformed[0];
                int worldZ = centerZ + transformed[1];
                if (!terrain.supportsRoad(worldX, worldZ, settings)
                        || roadAt(worldX, worldZ, settings, terrain) != null) {
                    return null;
                }
                int columnY = terrain.naturalSurfaceHeight(worldX, worldZ, settings);
                maximumY = Math.max(maximumY, columnY);
                minimumY = Math.min(minimumY, columnY);
                if (maximumY - minimumY > 2) {
                    return null;
                }
            }
        }
        // The flags read different hash bit ranges: powered 52 percent, switched 68 percent of
        // powered houses, loot 58 percent. The style, 0..2, picks the materials.
        boolean powered = Math.floorMod(hash >>> 17, 100L) < 52L;
        boolean switched = powered && Math.floorMod(hash >>> 25, 100L) < 68L;
        boolean loot = Math.floorMod(hash >>> 33, 100L) < 58L;
        int style = (int) Math.floorMod(hash >>> 41, 3L);
        // groundY is the highest natural height in the footprint, so the floor never sits below
        // the terrain and lower columns get filled with stone up to it.
        return new RoadsideBuildingPlan(centerX, centerZ, maximumY, facing,
                style, powered, switched, loot, hash);
    }

    private static void buildRoadsideBuilding(Chunk chunk, RoadsideBuildingPlan plan,
                                              TerrainWorldGenerator terrain, WorldSettings settings) {
        BlockType wall = plan.style() == 1 ? BlockType.JUNGLE_PLANKS : BlockType.PLANKS;
        // Style 0 gives a brown roof, style 1 a green roof with jungle plank walls, and anything
        // else a gray roof.
        BlockType roof = switch (plan.style()) {
            case 0 -> BlockType.BROWN_WOOL;
            case 1 -> BlockType.GREEN_WOOL;
            default -> BlockType.GRAY_WOOL;
        };
        // For each column, stone fills from just above the natural surface up to the floor, eight
        // layers above the floor are cleared, and the floor is laid with a stone rim and wall
        // material inside. Clearing happens before walls and roof are placed, so it cannot erase
        // them.
        for (int localZ = -5; localZ <= 5; localZ++) {
            for (int localX = -5; localX <= 5; localX++) {
                int[] transformed = transform(localX, localZ, plan.facing());
                int worldX = plan.centerX() + transformed[0];
                int worldZ = plan.centerZ() + transformed[1];
                int naturalY = terrain.naturalSurfaceHeight(worldX, worldZ, settings);
                for (int y = naturalY + 1; y < plan.groundY(); y++) {
                    setStructureBlock(chunk, worldX, y, worldZ, BlockType.STONE);
                }
                for (int y = plan.groundY() + 1; y <= plan.groundY() + 8; y++) {
                    setStructureBlock(chunk, worldX, y, worldZ, BlockType.AIR);
                }
                BlockType floorBlock = Math.abs(localX) == 5 || Math.abs(localZ) == 5
                        ? BlockType.STONE : wall;
                placeBuildingBlock(chunk, plan, localX, 0, localZ, floorBlock);
            }
        }

        // Walls form the ring where |x| or |z| is 4, inside the 11 by 11 floor, four blocks high.
        // The doorway is the gap at local (0, 4) for heights 1 and 2, and corners are logs.
        // Windows sit at height 2: three wide on the walls at x = ±4, and single panes at x = ±2
        // on the walls at z = ±4.
        for (int height = 1; height <= 4; height++) {
            for (int localZ = -4; localZ <= 4; localZ++) {
                for (int localX = -4; localX <= 4; localX++) {
                    if (Math.abs(localX) != 4 && Math.abs(localZ) != 4) {
                        continue;
                    }
                    boolean doorway = localZ == 4 && localX == 0 && height <= 2;
                    if (doorway) {
                        continue;
                    }
                    boolean corner = Math.abs(localX) == 4 && Math.abs(localZ) == 4;
                    boolean window = height == 2
                            && ((Math.abs(localX) == 4 && Math.abs(localZ) <= 1)
                            || (Math.abs(localZ) == 4 && Math.abs(localX) == 2));
                    BlockType block = corner ? BlockType.LOG : (window ? BlockType.GLASS : wall);
                    placeBuildingBlock(chunk, plan, localX, height, localZ, block);
                }
            }
        }
        // A flat roof layer at height 5 covers the full floor, overhanging the walls by one block.
        for (int localZ = -5; localZ <= 5; localZ++) {
            for (int localX = -5; localX <= 5; localX++) {
                placeBuildingBlock(chunk, plan, localX, 5, localZ, roof);
            }
        }
        // The ridge rises toward local z = 0: height 9 at z = 0, 8 at |z| = 1, 7 at |z| = 2, and 6
        // at |z| of 3 or 4.
        for (int localZ = -4; localZ <= 4; localZ++) {
            int peakHeight = 6 + Math.max(0, 3 - Math.abs(localZ));
            for (int localX = -4; localX <= 4; localX++) {
                placeBuildingBlock(chunk, plan, localX, peakHeight, localZ, roof);
            }
        }

        // A two-block door fills the gap left in the front wall: the lower half first, then the
        // upper half with the last flag set.
        placeBuildingBlock(chunk, plan, 0, 1, 4, BlockType.doorState(plan.facing(), false, false));
        placeBuildingBlock(chunk, plan, 0, 2, 4, BlockType.doorState(plan.facing(), false, true));
        // Furniture positions and facings are given in house-local terms; placeFurniture rotates
        // them to the house's facing.
        placeFurniture(chunk, plan, -2, -2, FurnitureType.BED, DoorFacing.SOUTH);
        placeFurniture(chunk, plan, 0, 0, FurnitureType.TABLE, DoorFacing.SOUTH);
        placeFurniture(chunk, plan, 0, 2, FurnitureType.CHAIR, DoorFacing.NORTH);
        if (plan.style() == 1) {
            placeFurniture(chunk, plan, 3, -2, FurnitureType.SINK, DoorFacing.SOUTH);
            placeFurniture(chunk, plan, -3, -2, FurnitureType.FRIDGE, DoorFacing.SOUTH);
        } else {
            placeFurniture(chunk, plan, -3, 1, FurnitureType.SIDE_TABLE, DoorFacing.SOUTH);
        }
        if (plan.loot()) {
            placeBuildingBlock(chunk, plan, 3, 1, 2, BlockType.CHEST);
        }
        // These positions must match generatedBuildingWiresForChunk. The generator stands at local
        // x = 6, outside the wall at x = 4 and the floor rim at x = 5.
        if (plan.powered()) {
            BlockType generator = BlockType.powerGeneratorState(
                    rotateFacing(DoorFacing.WEST, plan.facing()));
            placeBuildingBlock(chunk, plan, 6, 1, 0, generator);
            placeBuildingBlock(chunk, plan, 0, 4, 0, BlockType.LIGHT_BULB_CEILING_OFF);
            if (plan.switched()) {
                DoorFacing switchFacing = rotateFacing(DoorFacing.SOUTH, plan.facing());
                placeBuildingBlock(chunk, plan, 2, 2, -3,
                        BlockType.powerSwitchState(attachmentFace(switchFacing), true));
            }
        }

        // A three-wide gravel path at floor level runs from the floor edge at z = 5 out to z = 9,
        // toward the road.
        for (int localZ = 5; localZ <= 9; localZ++) {
            placeBuildingBlock(chunk, plan, 0, 0, localZ, BlockType.GRAVEL);
            placeBuildingBlock(chunk, plan, -1, 0, localZ, BlockType.GRAVEL);
            placeBuildingBlock(chunk, plan, 1, 0, localZ, BlockType.GRAVEL);
        }
    }

    /**
     * Places the piece one block above the floor. Multi-block furniture also gets its second block
     * at the offset reported by the primary state, and both share the rotated facing.
     */
    private static void placeFurniture(Chunk chunk, RoadsideBuildingPlan plan,
                                       int localX, int localZ, FurnitureType type,
                                       DoorFacing localFacing) {
        int[] transformed = transform(localX, localZ, plan.facing());
        DoorFacing facing = rotateFacing(localFacing, plan.facing());
        BlockType primary = BlockType.furnitureState(type, facing);
        int rootX = plan.centerX() + transformed[0];
        int rootY = plan.groundY() + 1;
        int rootZ = plan.centerZ() + transformed[1];
        setStructureBlock(chunk, rootX, rootY, rootZ, primary);
        if (primary.hasFurnitureSecondary()) {
            setStructureBlock(chunk, rootX + primary.furnitureSecondaryOffsetX(),
                    rootY + primary.furnitureSecondaryOffsetY(),
                    rootZ + primary.furnitureSecondaryOffsetZ(),
                    BlockType.furnitureSecondaryState(type, facing));
        }
    }

    /**
     * Converts house-local (x, height, z) to world coordinates, with height 0 at the floor level
     * groundY.
     */
    private static void placeBuildingBlock(Chunk chunk, RoadsideBuildingPlan plan,
                                           int localX, int height, int localZ, BlockType block) {
        int[] transformed = transform(localX, localZ, plan.facing());
        setStructureBlock(chunk, plan.centerX() + transformed[0], plan.groundY() + height,
                plan.centerZ() + transformed[1], block);
    }

    private static BlockPosition transformedPosition(RoadsideBuildingPlan plan,
                                                     int localX, int height, int localZ) {
        int[] transformed = transform(localX, localZ, plan.facing());
        return new BlockPosition(plan.centerX() + transformed[0], plan.groundY() + height,
                plan.centerZ() + transformed[1]);
    }

    /**
     * A null endpoint means the block has no connector of that type, and the wire is dropped.
     */
    private static void addGeneratedWire(List<GeneratedWire> wires, ChunkPos chunkPosition,
                                         ElectricEndpoint start, ElectricEndpoint end) {
        if (start == null || end == null
                || (!ChunkPos.fromBlock(start.blockX(), start.blockZ()).equals(chunkPosition)
                && !ChunkPos.fromBlock(end.blockX(), end.blockZ()).equals(chunkPosition))) {
            return;
        }
        wires.add(new GeneratedWire(start, end));
    }

    /**
     * Returns the first connector of the requested type that ElectricEndpoint lists for that block
     * at that position, or null when there is none.
     */
    private static ElectricEndpoint connector(BlockType block, BlockPosition position,
                                              ElectricConnectorType expected) {
        return ElectricEndpoint.connectorsFor(block, position.x(), position.y(), position.z()).stream()
                .filter(connector -> connector.connector() == expected)
                .findFirst()
                .orElse(null);
    }

    /**
     * Picks the dominant axis of the vector; ties go to X, and the zero vector yields EAST.
     */
    private static DoorFacing cardinalFacing(double x, double z) {
        if (Math.abs(x) >= Math.abs(z)) {
            return x >= 0.0 ? DoorFacing.EAST : DoorFacing.WEST;
        }
        return z >= 0.0 ? DoorFacing.SOUTH : DoorFacing.NORTH;
    }

    /**
     * Rotates house-local offsets so local +Z points along facing. For EAST, local (0, 1) becomes
     * world (1, 0); for NORTH it becomes (0, -1); SOUTH is the identity.
     */
    private static int[] transform(int localX, int localZ, DoorFacing facing) {
        return switch (facing) {
            case SOUTH -> new int[]{localX, localZ};
            case NORTH -> new int[]{-localX, -localZ};
            case EAST -> new int[]{localZ, -localX};
            case WEST -> new int[]{-localZ, localX};
        };
    }

    /**
     * Applies the same rotation to a facing. The building facing sets the number of quarter turns
     * (0 for SOUTH, 1 for EAST, 2 for NORTH, 3 for WEST), and each turn maps SOUTH to EAST to
     * NORTH to WEST and back to SOUTH. So rotateFacing(SOUTH, f) returns f, consistent with
     * transform.
     */
    private static DoorFacing rotateFacing(DoorFacing localFacing, DoorFacing buildingFacing) {
        int quarterTurns = switch (buildingFacing) {
            case SOUTH -> 0;
            case NORTH -> 2;
            case EAST -> 1;
            case WEST -> 3;
        };
        DoorFacing facing = localFacing;
        for (int turn = 0; turn < quarterTurns; turn++) {
            facing = switch (facing) {
                case SOUTH -> DoorFacing.EAST;
                case NORTH -> DoorFacing.WEST;
                case EAST -> DoorFacing.NORTH;
                case WEST -> DoorFacing.SOUTH;
            };
        }
        return facing;
    }

    /**
     * Maps each horizontal facing to the block face of the same name.
     */
    private static BlockFace attachmentFace(DoorFacing facing) {
        return switch (facing) {
            case SOUTH -> BlockFace.SOUTH;
            case NORTH -> BlockFace.NORTH;
            case EAST -> BlockFace.EAST;
            case WEST -> BlockFace.WEST;
        };
    }

    /**
     * sideOffset is the distance from the centreline, not a sign. Carts go opposite the poles, and
     * barrels switch to the pole side when bit 2 is set. The site is cleared before the block is
     * set, so the clearing cannot erase it.
     */
    private static boolean placeRoadsideSpawn(Chunk chunk, RoadRoute route, RouteProfile routeProfile,
                                              double requestedRouteT, double sideOffset, boolean cart,
                                              long attemptHash, WorldSettings settings,
                                              TerrainWorldGenerator terrain) {
        // The requested t is clamped to [0.08, 0.92], keeping objects away from the route ends,
        // which are nodes shared with other routes.
        double routeT = Math.max(0.08, Math.min(0.92, requestedRouteT));
        if (routeProfile.modeAt(routeT) != RoadMode.NORMAL) {
            return false;
        }
        Point center = pointAt(route, routeT);
        Point tangent = tangentAt(route, routeT);
        double tangentLength = Math.hypot(tangent.x(), tangent.z());
        if (tangentLength < 0.001) {
            return false;
        }
        double direction = (route.hash() & 1L) == 0L ? -1.0 : 1.0;
        if (!cart && (attemptHash & 4L) != 0L) {
            direction = -direction;
        }
        double normalX = -tangent.z() / tangentLength * direction;
        double normalZ = tangent.x() / tangentLength * direction;
        int blockX = (int) Math.round(center.x() + normalX * sideOffset);
        int blockZ = (int) Math.round(center.z() + normalZ * sideOffset);
        if (!terrain.supportsRoad(blockX, blockZ, settings)
                || roadAt(blockX, blockZ, settings, terrain) != null) {
            return false;
        }
        // Y is the natural surface of the chosen column; the object goes one block above it.
        int blockY = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
        if (Math.abs(blockY - routeProfile.gradeAt(routeT)) > 2
                || !roadsideSiteIsLevel(blockX, blockZ, blockY, terrain, settings)) {
            return false;
        }
        // The cart block's orientation follows the dominant axis of the road tangent.
        boolean cartAlongX = Math.abs(tangent.x()) >= Math.abs(tangent.z());
        clearRoadsideSite(chunk, blockX, blockZ, blockY, cart, cartAlongX, terrain, settings);
        setStructureBlock(chunk, blockX, blockY + 1, blockZ, cart
                ? (cartAlongX ? BlockType.BROKEN_CART_X : BlockType.BROKEN_CART_Z)
                : BlockType.BARREL);
        return true;
    }

    /**
     * With both loop ranges at zero, only the centre column is checked: it must be within one
     * block of roadSideY and road-capable.
     */
    private static boolean roadsideSiteIsLevel(int centerX, int centerZ, int roadSideY,
                                               TerrainWorldGenerator terrain, WorldSettings settings) {
        for (int z = -0; z <= 0; z++) {
            for (int x = -0; x <= 0; x++) {
                int height = terrain.naturalSurfaceHeight(centerX + x, centerZ + z, settings);
                if (Math.abs(height - roadSideY) > 1
                        || !terrain.supportsRoad(centerX + x, centerZ + z, settings)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A barrel clears its single column. A cart clears a 4 by 3 patch: depth -1..2 along the road
     * axis and three wide across it. Each column is cleared from just above its natural surface up
     * to two above the higher of that surface and roadSideY; for example, natural 64 and roadSideY
     * 65 clears 65..67.
     */
    private static void clearRoadsideSite(Chunk chunk, int centerX, int centerZ, int roadSideY,
                                          boolean cart, boolean cartAlongX,
                                          TerrainWorldGenerator terrain, WorldSettings settings) {
        int minimumDepth = cart ? -1 : 0;
        int maximumDepth = cart ? 2 : 0;
        int minimumAcross = cart ? -1 : 0;
        int maximumAcross = cart ? 1 : 0;
        for (int depth = minimumDepth; depth <= maximumDepth; depth++) {
            for (int across = minimumAcross; across <= maximumAcross; across++) {
                int blockX = centerX + (cartAlongX ? depth : across);
                int blockZ = centerZ + (cartAlongX ? across : depth);
                int naturalY = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
                int topY = Math.max(roadSideY + 2, naturalY + 2);
                for (int y = naturalY + 1; y <= topY; y++) {
                    setStructureBlock(chunk, blockX, y, blockZ, BlockType.AIR);
                }
            }
        }
    }

    /**
     * Tests the block's centre and returns null unless a visible route segment lies within the
     * half-width for its mode. That half-width is 2.65 for roads and tunnels, 1.65 for docks, and
     * 2.8 at pier-tip platforms.
     */
    static RoadSample roadAt(int blockX, int blockZ, WorldSettings settings, TerrainWorldGenerator terrain) {
        NearestRoute nearest = nearestRoute(blockX + 0.5, blockZ + 0.5, settings, terrain);
        if (nearest == null) {
            return null;
        }
        RouteProfile profile = profile(nearest.route(), settings, terrain);
        RoadMode mode = profile.modeAt(nearest.t());
        if (mode == RoadMode.NONE || mode == RoadMode.WATER) {
            return null;
        }
        boolean fishingPlatform = mode == RoadMode.DOCK && profile.dockPlatformAt(nearest.t());
        double maximumDistance = mode == RoadMode.DOCK
                ? (fishingPlatform ? FISHING_PLATFORM_HALF_WIDTH : DOCK_HALF_WIDTH)
                : ROAD_HALF_WIDTH;
        if (nearest.distance() > maximumDistance) {
            return null;
        }
        int surfaceY = profile.gradeAt(nearest.t());
        // On normal roads the surface never rises more than 2 above that column's natural height:
        // a grade of 70 over ground at 66 puts the road at 68. Tunnels and docks keep the profile
        // grade.
        if (mode == RoadMode.NORMAL) {
            int naturalY = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
            surfaceY = Math.min(surfaceY, naturalY + 2);
        }
        return new RoadSample(surfaceY, nearest.distance(), mode, fishingPlatform,
                nearest.t(), nearest.route().approximateLength(), nearest.route().hash());
    }

    /**
     * True within 9 blocks of any visible route segment, a band much wider than the road itself.
     */
    static boolean isUtilityCorridorAt(int blockX, int blockZ, WorldSettings settings,
                                       TerrainWorldGenerator terrain) {
        NearestRoute nearest = nearestRoute(blockX + 0.5, blockZ + 0.5, settings, terrain);
        return nearest != null && nearest.distance() <= UTILITY_CORRIDOR_HALF_WIDTH;
    }

    private static void generateRoadSurface(Chunk chunk, WorldSettings settings,
                                            TerrainWorldGenerator terrain) {
        int originX = chunk.position().x() * 16;
        int originZ = chunk.position().z() * 16;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int blockX = originX + localX;
                int blockZ = originZ + localZ;
                RoadSample road = roadAt(blockX, blockZ, settings, terrain);
                if (road == null) {
                    continue;
                }
                switch (road.mode()) {
                    case NORMAL -> generateSurfaceRoad(chunk, localX, localZ,
                            blockX, blockZ, road, settings, terrain);
                    case TUNNEL -> generateTunnelRoad(chunk, localX, localZ, road);
                    case DOCK -> generateDock(chunk, localX, localZ,
                            blockX, blockZ, road, settings, terrain);
                    // roadAt never returns WATER or NONE, so only the three modes above reach this
                    // switch.
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Fills up to three blocks of air or water under the road with dirt (never below y = -63),
     * lays the road block, then clears up to six above natural ground, capped at 320. When the
     * grade lies below the ground this carves a cut: a road at 60 under ground at 66 clears
     * 61..72.
     */
    private static void generateSurfaceRoad(Chunk chunk, int localX, int localZ,
                                            int blockX, int blockZ, RoadSample road,
                                            WorldSettings settings, TerrainWorldGenerator terrain) {
        int naturalY = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
        int roadY = road.surfaceY();
        for (int y = Math.max(-63, roadY - 3); y < roadY; y++) {
            BlockType existing = chunk.getBlock(localX, y, localZ);
            if (existing == BlockType.AIR || existing == BlockType.WATER) {
                chunk.setGeneratedBlock(localX, y, localZ, BlockType.DIRT);
            }
        }
        chunk.setGeneratedBlock(localX, roadY, localZ, BlockType.ROAD);

        int topY = Math.min(320, naturalY + 6);
        for (int y = roadY + 1; y <= topY; y++) {
            chunk.setGeneratedBlock(localX, y, localZ, BlockType.AIR);
        }
    }

    /**
     * Same fill under the road, but with hardstone. Headroom is 5 within 1.35 blocks of the
     * centreline and 4 farther out, giving a stepped ceiling. Nothing above the headroom is
     * touched.
     */
    private static void generateTunnelRoad(Chunk chunk, int localX, int localZ, RoadSample road) {
        int roadY = road.surfaceY();
        for (int y = Math.max(-63, roadY - 3); y < roadY; y++) {
            BlockType existing = chunk.getBlock(localX, y, localZ);
            if (existing == BlockType.AIR || existing == BlockType.WATER) {
                chunk.setGeneratedBlock(localX, y, localZ, BlockType.HARDSTONE);
            }
        }
        chunk.setGeneratedBlock(localX, roadY, localZ, BlockType.ROAD);
        int clearance = road.distance() < 1.35 ? TUNNEL_CLEARANCE : TUNNEL_CLEARANCE - 1;
        for (int offset = 1; offset <= clearance; offset++) {
            chunk.setGeneratedBlock(localX, roadY + offset, localZ, BlockType.AIR);
        }
    }

    /**
     * The deck is planks at the profile grade, with five blocks cleared above it.
     */
    private static void generateDock(Chunk chunk, int localX, int localZ,
                                     int blockX, int blockZ, RoadSample road,
                                     WorldSettings settings, TerrainWorldGenerator terrain) {
        int deckY = road.surfaceY();
        chunk.setGeneratedBlock(localX, deckY, localZ, BlockType.PLANKS);
        for (int offset = 1; offset <= 5; offset++) {
            chunk.setGeneratedBlock(localX, deckY + offset, localZ, BlockType.AIR);
        }

        // Distance along the route in blocks; a per-route phase from hash bits 9 and up shifts
        // which distances get posts. With length 300 at t = 0.4 the distance is 120, and a phase
        // of 3 gives (120 + 3) mod 6 = 3, so no post there.
        int distance = (int) Math.round(road.routeT() * road.routeLength());
        int sectorOffset = Math.floorMod(road.routeHash() >>> 9, DOCK_SUPPORT_SPACING);
        boolean support = Math.floorMod(distance + sectorOffset, DOCK_SUPPORT_SPACING) == 0;
        double requiredDistance = road.dockPlatform() ? 1.80 : 1.0;
        // Posts stand only away from the centreline, at least 1.0 blocks out (1.8 on pier-tip
        // platforms). They run as logs from just above the ground up to the deck.
        if (!support || road.distance() < requiredDistance) {
            return;
        }
        int terrainY = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
        for (int y = terrainY + 1; y < deckY; y++) {
            chunk.setGeneratedBlock(localX, y, localZ, BlockType.LOG);
        }
    }

    /**
     * Water takes precedence; after that, mountain terrain or a ridge turns the point into a
     * tunnel.
     */
    private static RoadMode roadMode(int blockX, int blockZ, WorldSettings settings,
                                     TerrainWorldGenerator terrain) {
        if (terrain.isRoadWater(blockX, blockZ, settings)) {
            return RoadMode.WATER;
        }
        if (terrain.isRoadMountain(blockX, blockZ, settings)
                || requiresRoadTunnel(blockX, blockZ, settings, terrain)) {
            return RoadMode.TUNNEL;
        }
        return RoadMode.NORMAL;
    }

    /**
     * Ridge test: the centre height minus the lowest of four heights five blocks away. For
     * example, 80 against 78, 77, 75 and 79 gives 5, which is at least 4, so a tunnel.
     */
    private static boolean requiresRoadTunnel(int blockX, int blockZ, WorldSettings settings,
                                              TerrainWorldGenerator terrain) {
        int center = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
        int sample = 5;
        int lowest = Math.min(
                Math.min(terrain.naturalSurfaceHeight(blockX - sample, blockZ, settings),
                        terrain.naturalSurfaceHeight(blockX + sample, blockZ, settings)),
                Math.min(terrain.naturalSurfaceHeight(blockX, blockZ - sample, settings),
                        terrain.naturalSurfaceHeight(blockX, blockZ + sample, settings)));
        return center - lowest >= 4;
    }

    /**
     * The search box reaches 32 blocks past the chunk so that poles and spans from routes just
     * outside are still written where they cross into this chunk.
     */
    private static void generatePowerInfrastructure(Chunk chunk, WorldSettings settings,
                                                    TerrainWorldGenerator terrain) {
        int searchMinX = chunk.position().x() * 16 - POLE_SPACING;
        int searchMinZ = chunk.position().z() * 16 - POLE_SPACING;
        int searchMaxX = searchMinX + 16 - 1 + POLE_SPACING * 2;
        int searchMaxZ = searchMinZ + 16 - 1 + POLE_SPACING * 2;
        for (RoadRoute route : routesNear(searchMinX, searchMinZ, searchMaxX, searchMaxZ, settings.seed())) {
            RouteProfile routeProfile = profile(route, settings, terrain);
            if (!routeProfile.active()) {
                continue;
            }
            List<PolePlacement> poles = polesFor(route, routeProfile, settings, terrain);
            for (PolePlacement pole : poles) {
                placePole(chunk, pole);
                if (pole.generator()) {
                    placeGenerator(chunk, pole, settings, terrain);
                }
            }
            // Lines join only poles with consecutive sequence numbers, so any skipped pole breaks
            // the line there. A line is also drawn only when every profile step between the two
            // poles allows power.
            for (int index = 1; index < poles.size(); index++) {
                PolePlacement previous = poles.get(index - 1);
                PolePlacement current = poles.get(index);
                if (current.sequence() == previous.sequence() + 1
                        && routeProfile.supportsPowerLineBetween(previous.routeT(), current.routeT())) {
                    placePowerLines(chunk, previous, current);
                }
            }
        }
    }

    /**
     * Uses intervals = max(2, ceil(length / 32)) and places poles at t = 1/intervals up to
     * (intervals - 1)/intervals, never at the route ends. A 200-block route gives 7 intervals and
     * at most 6 poles. Poles sit 6 blocks from the centreline, on the side chosen by bit 0 of the
     * route hash.
     */
    private static List<PolePlacement> polesFor(RoadRoute route, RouteProfile routeProfile,
                                                WorldSettings settings, TerrainWorldGenerator terrain) {
        int intervals = Math.max(2, (int) Math.ceil(approximateLength(route) / POLE_SPACING));
        List<PolePlacement> poles = new ArrayList<>(intervals - 1);
        double side = (route.hash() & 1L) == 0L ? 1.0 : -1.0;
        for (int sequence = 1; sequence < intervals; sequence++) {
            double routeT = (double) sequence / intervals;
            if (!routeProfile.modeAt(routeT).supportsPowerInfrastructure()) {
                continue;
            }
            Point center = pointAt(route, routeT);
            Point tangent = tangentAt(route, routeT);
            double tangentLength = Math.hypot(tangent.x(), tangent.z());
            if (tangentLength < 0.001) {
                continue;
            }
            double normalX = -tangent.z() / tangentLength * side;
            double normalZ = tangent.x() / tangentLength * side;
            int x = (int) Math.round(center.x() + normalX * POLE_OFFSET);
            int z = (int) Math.round(center.z() + normalZ * POLE_OFFSET);
            if (!terrain.supportsRoad(x, z, settings)) {
                continue;
            }
            int groundY = terrain.naturalSurfaceHeight(x, z, settings);
            // Skipped when the pole top would reach the world ceiling.
            if (groundY + POLE_HEIGHT >= GameConfig.MAX_WORLD_Y) {
                continue;
            }
            int topY = groundY + POLE_HEIGHT;
            // The crossarm runs across the road: a road along X gets the Z-oriented crossarm.
            boolean roadAlongX = Math.abs(tangent.x()) >= Math.abs(tangent.z());
            // About one pole in five gets a generator, chosen from the route hash and the sequence
            // number; floorMod keeps the test valid for negative hashes.
            boolean generator = Math.floorMod(route.hash() + sequence * 31L, 5L) == 0L;
            poles.add(new PolePlacement(sequence, routeT, x, groundY, z, topY,
                    roadAlongX, normalX, normalZ, generator));
        }
        return poles;
    }

    /**
     * The shaft runs from ground + 1 to topY - 1, which is six blocks for a height of 7, with the
     * crossarm at topY.
     */
    private static void placePole(Chunk chunk, PolePlacement placement) {
        for (int y = placement.groundY() + 1; y < placement.topY(); y++) {
            setStructureBlock(chunk, placement.x(), y, placement.z(), BlockType.POWER_POLE);
        }
        setStructureBlock(chunk, placement.x(), placement.topY(), placement.z(),
                placement.roadAlongX() ? BlockType.POWER_CROSSARM_Z : BlockType.POWER_CROSSARM_X);
    }

    /**
     * The generator sits three more blocks along the same normal, about nine blocks from the
     * centreline, and is skipped where the ground is not road-capable.
     */
    private static void placeGenerator(Chunk chunk, PolePlacement pole,
                                       WorldSettings settings, TerrainWorldGenerator terrain) {
        int x = (int) Math.round(pole.x() + pole.normalX() * 3.0);
        int z = (int) Math.round(pole.z() + pole.normalZ() * 3.0);
        if (!terrain.supportsRoad(x, z, settings)) {
            return;
        }
        int groundY = terrain.naturalSurfaceHeight(x, z, settings);
        setStructureBlock(chunk, x, groundY + 1, z, BlockType.POWER_GENERATOR);
    }

    /**
     * Draws one block per step along the longer axis, excluding both pole columns; spans of 1 or
     * less, or longer than 64, are skipped. Height follows a straight line between the tops minus
     * sin(πt) × 1.15. With both tops at 77 and 30 steps, the midpoint lands at round(75.85) = 76,
     * while t = 0.1 stays at 77.
     */
    private static void placePowerLines(Chunk chunk, PolePlacement first, PolePlacement second) {
        int dx = second.x() - first.x();
        int dz = second.z() - first.z();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        if (steps <= 1 || steps > POLE_SPACING * 2) {
            return;
        }
        BlockType line = Math.abs(dx) >= Math.abs(dz) ? BlockType.POWER_LINE_X : BlockType.POWER_LINE_Z;
        for (int step = 1; step < steps; step++) {
            double t = step / (double) steps;
            int x = (int) Math.round(first.x() + dx * t);
            int z = (int) Math.round(first.z() + dz * t);
            double sag = Math.sin(Math.PI * t) * 1.15;
            int y = (int) Math.round(first.topY() + (second.topY() - first.topY()) * t - sag);
            setStructureBlock(chunk, x, y, z, line);
        }
    }

    /**
     * Drops writes whose y fails GameConfig.isWorldY or whose column lies in another chunk. This
     * is what lets the generators above loop over features that cross chunk borders.
     */
    private static void setStructureBlock(Chunk chunk, int blockX, int y, int blockZ, BlockType type) {
        if (!GameConfig.isWorldY(y)) {
            return;
        }
        ChunkPos position = ChunkPos.fromBlock(blockX, blockZ);
        if (!position.equals(chunk.position())) {
            return;
        }
        chunk.setGeneratedBlock(Math.floorMod(blockX, 16), y,
                Math.floorMod(blockZ, 16), type);
    }

    /**
     * The cache key holds the route hash and the settings that shape terrain; on a miss the
     * profile is built once and kept.
     */
    private static RouteProfile profile(RoadRoute route, WorldSettings settings,
                                        TerrainWorldGenerator terrain) {
        ProfileKey key = new ProfileKey(route.hash(), settings.seed(), settings.seaLevel(),
                settings.biomeSize(), settings.terrainScalePercent());
        return PROFILE_CACHE.get().computeIfAbsent(key, unused -> createProfile(route, settings, terrain));
    }

    /**
     * Samples mode, natural height, water level and beach flag at 49 points along the curve, with
     * the grade starting at natural height. A route with no non-water sample is inactive and every
     * mode becomes NONE. Otherwise docks are laid out, tunnel runs graded and slopes limited, in
     * that order.
     */
    private static RouteProfile createProfile(RoadRoute route, WorldSettings settings,
                                              TerrainWorldGenerator terrain) {
        int[] regularGrade = new int[PROFILE_STEPS + 1];
        RoadMode[] modes = new RoadMode[PROFILE_STEPS + 1];
        int[] naturalSurface = new int[PROFILE_STEPS + 1];
        int[] waterSurface = new int[PROFILE_STEPS + 1];
        boolean[] beachControl = new boolean[PROFILE_STEPS + 1];
        boolean[] tunnelApproachControl = new boolean[PROFILE_STEPS + 1];
        boolean active = false;
        for (int step = 0; step <= PROFILE_STEPS; step++) {
            double routeT = step / (double) PROFILE_STEPS;
            Point point = pointAt(route, routeT);
            int blockX = (int) Math.round(point.x());
            int blockZ = (int) Math.round(point.z());
            modes[step] = roadMode(blockX, blockZ, settings, terrain);
            naturalSurface[step] = terrain.naturalSurfaceHeight(blockX, blockZ, settings);
            waterSurface[step] = terrain.naturalWaterLevel(blockX, blockZ, settings);
            beachControl[step] = terrain.isRoadBeach(blockX, blockZ, settings);
            regularGrade[step] = naturalSurface[step];
            active |= modes[step] != RoadMode.WATER;
        }
        if (!active) {
            for (int index = 0; index <= PROFILE_STEPS; index++) {
                modes[index] = RoadMode.NONE;
            }
            return new RouteProfile(false, regularGrade, modes);
        }

        configureOceanDocks(modes, regularGrade, waterSurface, beachControl);
        configureTunnelGrades(modes, regularGrade, naturalSurface, tunnelApproachControl);
        limitGradeSlope(route, regularGrade, modes, tunnelApproachControl);
        // This reset undoes slope limiting on plain road steps, and the next loop does the same
        // for docks. Limited grades therefore persist only on tunnels and their approaches, though
        // dock grades still act as neighbours during limiting.
        for (int index = 0; index <= PROFILE_STEPS; index++) {
            if (modes[index] == RoadMode.NORMAL && !tunnelApproachControl[index]) {
                regularGrade[index] = naturalSurface[index];
            }
        }
        for (int index = 0; index <= PROFILE_STEPS; index++) {
            if (modes[index] == RoadMode.DOCK) {
                regularGrade[index] = waterSurface[index] + 1;
            }
        }
        return new RouteProfile(true, regularGrade, modes);
    }

    /**
     * Walks each maximal run of WATER steps, turns the whole run to NONE, then builds docks out
     * from each shore. With land on both sides each shore gets min(4, (length - 1) / 2) steps, so
     * at least one step stays open: a run of 7 gets 3 per side, and a run of 1 gets none. A run
     * touching a route end gets up to 4 steps from its only shore. The deck sits one above the
     * water at the run's first step.
     */
    private static void configureOceanDocks(RoadMode[] modes, int[] regularGrade,
                                            int[] waterSurface, boolean[] beachControl) {
        int step = 0;
        while (step <= PROFILE_STEPS) {
            if (modes[step] != RoadMode.WATER) {
                step++;
                continue;
            }
            int start = step;
            while (step + 1 <= PROFILE_STEPS && modes[step + 1] == RoadMode.WATER) {
                step++;
            }
            int end = step;
            boolean landBeforeRun = start > 0 && modes[start - 1] != RoadMode.WATER;
            boolean landAfterRun = end < PROFILE_STEPS && modes[end + 1] != RoadMode.WATER;
            int length = end - start + 1;

            int docks = landBeforeRun && landAfterRun
                    ? Math.min(DOCK_WATER_PROFILE_STEPS, Math.max(0, (length - 1) / 2))
                    : Math.min(DOCK_WATER_PROFILE_STEPS, length);
            int localDeckY = waterSurface[start] + 1;

            for (int index = start; index <= end; index++) {
                modes[index] = RoadMode.NONE;
            }
            if (landBeforeRun) {
                for (int index = start; index < start + docks; index++) {
                    modes[index] = RoadMode.DOCK;
                    regularGrade[index] = localDeckY;
                }
                // Up to two beach steps behind the shore also become deck at the same height.
                configureBeachApproach(modes, regularGrade, beachControl,
                        start - 1, -1, localDeckY);
            }
            if (landAfterRun) {
                for (int index = end; index > end - docks; index--) {
                    modes[index] = RoadMode.DOCK;
                    regularGrade[index] = localDeckY;
                }
                configureBeachApproach(modes, regularGrade, beachControl,
                        end + 1, 1, localDeckY);
            }
            step++;
        }
    }

    /**
     * Stops at the array bounds, at the first non-beach step, or at a tunnel step.
     */
    private static void configureBeachApproach(RoadMode[] modes, int[] regularGrade,
                                               boolean[] beachControl, int firstIndex,
                                               int direction, int localDeckY) {
        int index = firstIndex;
        for (int step = 0; step < DOCK_BEACH_PROFILE_STEPS; step++) {
            if (index < 0 || index > PROFILE_STEPS
                    || !beachControl[index]
                    || modes[index] == RoadMode.TUNNEL) {
                return;
            }
            modes[index] = RoadMode.DOCK;
            regularGrade[index] = localDeckY;
            index += direction;
        }
    }

    /**
     * For each maximal run of TUNNEL steps, finds the farthest NORMAL step within five steps on
     * each side, falling back to the run's own end, and grades the whole window as a straight line
     * between the natural heights at its ends. Every step in the window is marked as approach.
     * Example: a tunnel at 10..14 with normal steps around it gives the window 5..19, and heights
     * 64 and 70 put step 12 at 64 + 6 × 7/14 = 67.
     */
    private static void configureTunnelGrades(RoadMode[] modes, int[] regularGrade,
                                              int[] naturalSurface,
                                              boolean[] tunnelApproachControl) {
        int step = 0;
        while (step <= PROFILE_STEPS) {
            if (modes[step] != RoadMode.TUNNEL) {
                step++;
                continue;
            }
            int start = step;
            while (step + 1 <= PROFILE_STEPS && modes[step + 1] == RoadMode.TUNNEL) {
                step++;
            }
            int end = step;

            int approachStart = Math.max(0, start - APPROACH_PROFILE_STEPS);
            while (approachStart < start && modes[approachStart] != RoadMode.NORMAL) {
                approachStart++;
            }
            int approachEnd = Math.min(PROFILE_STEPS, end + APPROACH_PROFILE_STEPS);
            while (approachEnd > end && modes[approachEnd] != RoadMode.NORMAL) {
                approachEnd--;
            }
            int startSurface = naturalSurface[approachStart];
            int endSurface = naturalSurface[approachEnd];
            for (int index = approachStart; index <= approachEnd; index++) {
                double amount = approachEnd == approachStart
                        ? 0.0
                        : (index - approachStart) / (double) (approachEnd - approachStart);
                regularGrade[index] = (int) Math.round(startSurface
                        + (endSurface - startSurface) * amount);
                tunnelApproachControl[index] = true;
            }
            step++;
        }
    }

    /**
     * Caps the grade change between neighbouring controlled steps at stepRise = max(1,
     * floor(length / 48)), which is 5 for a 240-block route. Two rounds of forward and backward
     * sweeps let the limits spread both ways. A step is only limited against a neighbour that is
     * also controlled.
     */
    private static void limitGradeSlope(RoadRoute route, int[] grade, RoadMode[] modes,
                                        boolean[] tunnelApproachControl) {
        int stepRise = Math.max(1, (int) Math.floor(route.approximateLength() / PROFILE_STEPS));
        for (int iteration = 0; iteration < 2; iteration++) {
            for (int step = 1; step <= PROFILE_STEPS; step++) {
                if (slopeControlled(modes[step], tunnelApproachControl[step])
                        && slopeControlled(modes[step - 1], tunnelApproachControl[step - 1])) {
                    grade[step] = clamp(grade[step], grade[step - 1] - stepRise,
                            grade[step - 1] + stepRise);
                }
            }
            for (int step = PROFILE_STEPS - 1; step >= 0; step--) {
                if (slopeControlled(modes[step], tunnelApproachControl[step])
                        && slopeControlled(modes[step + 1], tunnelApproachControl[step + 1])) {
                    grade[step] = clamp(grade[step], grade[step + 1] - stepRise,
                            grade[step + 1] + stepRise);
                }
            }
        }
    }

    /**
     * Controlled steps are visible ones that are tunnel, dock or tunnel approach; plain road steps
     * follow the terrain instead.
     */
    private static boolean slopeControlled(RoadMode mode, boolean tunnelApproachControl) {
        return mode.visible() && (mode != RoadMode.NORMAL || tunnelApproachControl);
    }

    /**
     * Checks the east and south routes of the 3 by 3 cells around the point, 18 routes in all. It
     * keeps the closest point whose route is active and whose mode at that t is visible; on equal
     * distances the earlier candidate stays.
     */
    private static NearestRoute nearestRoute(double blockX, double blockZ, WorldSettings settings,
                                             TerrainWorldGenerator terrain) {
        int centerCellX = Math.floorDiv((int) Math.floor(blockX), NETWORK_CELL_SIZE);
        int centerCellZ = Math.floorDiv((int) Math.floor(blockZ), NETWORK_CELL_SIZE);
        NearestRoute nearest = null;
        for (int cellZ = centerCellZ - 1; cellZ <= centerCellZ + 1; cellZ++) {
            for (int cellX = centerCellX - 1; cellX <= centerCellX + 1; cellX++) {
                RoadRoute east = route(cellX, cellZ, true, settings.seed());
                RouteProfile eastProfile = profile(east, settings, terrain);
                NearestRoute eastCandidate = nearestOnRoute(east, blockX, blockZ);
                if (eastProfile.active()
                        && eastCandidate != null
                        && eastProfile.modeAt(eastCandidate.t()).visible()) {
                    nearest = nearer(nearest, eastCandidate);
                }
                RoadRoute south = route(cellX, cellZ, false, settings.seed());
                RouteProfile southProfile = profile(south, settings, terrain);
                NearestRoute southCandidate = nearestOnRoute(south, blockX, blockZ);
                if (southProfile.active()
                        && southCandidate != null
                        && southProfile.modeAt(southCandidate.t()).visible()) {
                    nearest = nearer(nearest, southCandidate);
                }
            }
        }
        return nearest;
    }

    private static NearestRoute nearer(NearestRoute current, NearestRoute candidate) {
        return candidate != null && (current == null || current.distance() > candidate.distance())
                ? candidate : current;
    }

    /**
     * Returns null when the point is more than 9 blocks outside the route's bounding box on either
     * axis. Otherwise it projects the point onto each of the 18 segments, clamped to the segment,
     * and keeps the nearest, interpolating t linearly inside that segment. For segment
     * (0,0)-(10,0) and point (4,3), amount is 0.4 and distance is 3; as segment 3, t = 2/18 +
     * 0.4/18 ≈ 0.133. Near-zero segments use their start point.
     */
    private static NearestRoute nearestOnRoute(RoadRoute route, double blockX, double blockZ) {
        if (blockX < route.minX() - UTILITY_CORRIDOR_HALF_WIDTH
                || blockX > route.maxX() + UTILITY_CORRIDOR_HALF_WIDTH
                || blockZ < route.minZ() - UTILITY_CORRIDOR_HALF_WIDTH
                || blockZ > route.maxZ() + UTILITY_CORRIDOR_HALF_WIDTH) {
            return null;
        }
        NearestRoute nearest = null;
        double previousX = route.sampleX()[0];
        double previousZ = route.sampleZ()[0];
        for (int step = 1; step <= CURVE_STEPS; step++) {
            double t1 = step / (double) CURVE_STEPS;
            double currentX = route.sampleX()[step];
            double currentZ = route.sampleZ()[step];
            double dx = currentX - previousX;
            double dz = currentZ - previousZ;
            double lengthSquared = dx * dx + dz * dz;
            double amount = lengthSquared <= 0.0001
                    ? 0.0
                    : clamp01(((blockX - previousX) * dx + (blockZ - previousZ) * dz) / lengthSquared);
            double closestX = previousX + dx * amount;
            double closestZ = previousZ + dz * amount;
            double distance = Math.hypot(blockX - closestX, blockZ - closestZ);
            if (nearest == null || distance < nearest.distance()) {
                double t0 = (step - 1) / (double) CURVE_STEPS;
                nearest = new NearestRoute(route, t0 + (t1 - t0) * amount, distance);
            }
            previousX = currentX;
            previousZ = currentZ;
        }
        return nearest;
    }

    /**
     * Returns both routes of every cell overlapping the box, plus one extra cell on each side,
     * since a route can reach in from a neighbouring cell. For a chunk at the origin with margin
     * 12, cells -2..1 on each axis give 32 routes.
     */
    private static List<RoadRoute> routesNear(int minX, int minZ, int maxX, int maxZ, long seed) {
        int minCellX = Math.floorDiv(minX, NETWORK_CELL_SIZE) - 1;
        int maxCellX = Math.floorDiv(maxX, NETWORK_CELL_SIZE) + 1;
        int minCellZ = Math.floorDiv(minZ, NETWORK_CELL_SIZE) - 1;
        int maxCellZ = Math.floorDiv(maxZ, NETWORK_CELL_SIZE) + 1;
        List<RoadRoute> routes = new ArrayList<>((maxCellX - minCellX + 1) * 4);
        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                routes.add(route(cellX, cellZ, true, seed));
                routes.add(route(cellX, cellZ, false, seed));
            }
        }
        return routes;
    }

    private static RoadRoute route(int cellX, int cellZ, boolean east, long seed) {
        RouteKey key = new RouteKey(seed, cellX, cellZ, east);
        return ROUTE_CACHE.get().computeIfAbsent(key, RoadNetworkGenerator::createRoute);
    }

    /**
     * An east route joins this cell's node to the next cell east; a south route joins it to the
     * next cell south. The control point is the midpoint pushed along the unit normal by an offset
     * in [-42.56, 42.56), and the length floor of 1 avoids division by zero. The curve is sampled
     * at 19 points to get the bounding box and the polyline length.
     */
    private static RoadRoute createRoute(RouteKey key) {
        int cellX = key.cellX();
        int cellZ = key.cellZ();
        boolean east = key.east();
        long seed = key.seed();
        Point start = node(cellX, cellZ, seed);
        Point end = node(cellX + (east ? 1 : 0), cellZ + (east ? 0 : 1), seed);
        long routeHash = mix(seed
                ^ (east ? EAST_ROUTE_SALT : SOUTH_ROUTE_SALT)
                ^ cellX * -7046029254386353131L
                ^ cellZ * -4417276706812531889L);
        double offset = (unit(routeHash) - 0.5) * NETWORK_CELL_SIZE * 0.38;
        double dx = end.x() - start.x();
        double dz = end.z() - start.z();
        double length = Math.max(1.0, Math.hypot(dx, dz));
        Point control = new Point(
                (start.x() + end.x()) * 0.5 - dz / length * offset,
                (start.z() + end.z()) * 0.5 + dx / length * offset);
        double[] sampleX = new double[CURVE_STEPS + 1];
        double[] sampleZ = new double[CURVE_STEPS + 1];
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double approximateLength = 0.0;
        double previousX = start.x();
        double previousZ = start.z();
        for (int step = 0; step <= CURVE_STEPS; step++) {
            double t = step / (double) CURVE_STEPS;
            double inverse = 1.0 - t;
            double sampledX = inverse * inverse * start.x()
                    + 2.0 * inverse * t * control.x()
                    + t * t * end.x();
            double sampledZ = inverse * inverse * start.z()
                    + 2.0 * inverse * t * control.z()
                    + t * t * end.z();
            sampleX[step] = sampledX;
            sampleZ[step] = sampledZ;
            minX = Math.min(minX, sampledX);
            maxX = Math.max(maxX, sampledX);
            minZ = Math.min(minZ, sampledZ);
            maxZ = Math.max(maxZ, sampledZ);
            if (step > 0) {
                approximateLength += Math.hypot(sampledX - previousX, sampledZ - previousZ);
            }
            previousX = sampledX;
            previousZ = sampledZ;
        }
        return new RoadRoute(key, start, control, end, routeHash,
                sampleX, sampleZ, minX, maxX, minZ, maxZ, approximateLength);
    }

    /**
     * Each coordinate lies in [49.28, 174.72) within its cell, a range of 125.44; the second
     * coordinate reuses the hash after one more mix.
     */
    private static Point node(int cellX, int cellZ, long seed) {
        long hash = mix(seed ^ NODE_SALT
                ^ cellX * 0x632be59bd9b4e019L
                ^ cellZ * -7723592293110705685L);
        double margin = 49.28;
        double range = NETWORK_CELL_SIZE - margin * 2.0;
        return new Point(cellX * (double) NETWORK_CELL_SIZE + margin + unit(hash) * range,
                cellZ * (double) NETWORK_CELL_SIZE + margin + unit(mix(hash)) * range);
    }

    /**
     * Evaluates the quadratic Bézier (1-t)²·start + 2(1-t)t·control + t²·end.
     */
    private static Point pointAt(RoadRoute route, double t) {
        double inverse = 1.0 - t;
        return new Point(
                inverse * inverse * route.start().x()
                        + 2.0 * inverse * t * route.control().x()
                        + t * t * route.end().x(),
                inverse * inverse * route.start().z()
                        + 2.0 * inverse * t * route.control().z()
                        + t * t * route.end().z());
    }

    /**
     * Derivative of the curve, 2(1-t)(control - start) + 2t(end - control). Callers skip points
     * where its length is below 0.001.
     */
    private static Point tangentAt(RoadRoute route, double t) {
        return new Point(
                2.0 * (1.0 - t) * (route.control().x() - route.start().x())
                        + 2.0 * t * (route.end().x() - route.control().x()),
                2.0 * (1.0 - t) * (route.control().z() - route.start().z())
                        + 2.0 * t * (route.end().z() - route.control().z()));
    }

    private static double approximateLength(RoadRoute route) {
        return route.approximateLength();
    }

    /**
     * Scrambles a 64-bit value with xor-shifts and two multiplies so that nearby inputs give
     * unrelated outputs; every random choice here derives from it.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales them by 2⁻⁵³, giving a double in [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The result of roadAt. surfaceY is the road block height, distance is the distance from the
     * centreline, and routeT, routeLength and routeHash let callers derive positions along the
     * route.
     */
    record RoadSample(int surfaceY, double distance, RoadMode mode, boolean dockPlatform,
                      double routeT, double routeLength, long routeHash) {
    }

    /**
     * NORMAL, TUNNEL and DOCK get built. WATER is the raw sampled state, and NONE marks removed
     * water steps and inactive routes.
     */
    private enum RoadMode {
        NORMAL,
        TUNNEL,
        DOCK,
        WATER,
        NONE;

        boolean visible() {
            return this != WATER && this != NONE;
        }

        boolean supportsPowerInfrastructure() {
            return this == NORMAL || this == TUNNEL;
        }
    }

    private record Point(double x, double z) {
    }

    /**
     * The sample arrays hold 19 curve points; the bounds are those samples' box, and
     * approximateLength is the polyline length through them.
     */
    private record RoadRoute(RouteKey key, Point start, Point control, Point end, long hash,
                             double[] sampleX, double[] sampleZ,
                             double minX, double maxX, double minZ, double maxZ,
                             double approximateLength) {
    }

    private record RouteKey(long seed, int cellX, int cellZ, boolean east) {
    }

    private record ProfileKey(long routeHash, long seed, int seaLevel, int biomeSize,
                              int terrainScalePercent) {
    }

    /**
     * grade and modes each hold 49 entries, indexed by profile step.
     */
    private record RouteProfile(boolean active, int[] grade, RoadMode[] modes) {
        /**
         * Interpolates linearly between steps. For t = 0.51, position is 24.48; with grade 60 at
         * step 24 and 65 at step 25, the result is round(62.4) = 62. At t = 1, both indices are
         * 48.
         */
        int gradeAt(double t) {
            double position = clamp01(t) * PROFILE_STEPS;
            int lower = Math.min(PROFILE_STEPS, (int) Math.floor(position));
            int upper = Math.min(PROFILE_STEPS, lower + 1);
            double amount = position - lower;
            return (int) Math.round(grade[lower] + (grade[upper] - grade[lower]) * amount);
        }

        /**
         * Uses the nearest step, so a mode covers t within half a step either side.
         */
        RoadMode modeAt(double t) {
            int step = Math.min(PROFILE_STEPS, (int) Math.round(clamp01(t) * PROFILE_STEPS));
            return modes[step];
        }

        /**
         * A dock step counts as a pier-tip platform when it is at either route end or next to a
         * NONE step. The end checks come first, so the neighbour lookups never leave the array.
         */
        boolean dockPlatformAt(double t) {
            int step = Math.min(PROFILE_STEPS, (int) Math.round(clamp01(t) * PROFILE_STEPS));
            if (modes[step] != RoadMode.DOCK) {
                return false;
            }
            return step == 0 || step == PROFILE_STEPS
                    || modes[step - 1] == RoadMode.NONE
                    || modes[step + 1] == RoadMode.NONE;
        }

        /**
         * Checks every step from the floor of the smaller t to the ceiling of the larger one,
         * inclusive, so partially covered steps count too.
         */
        boolean supportsPowerLineBetween(double firstT, double secondT) {
            int lower = Math.max(0, (int) Math.floor(Math.min(firstT, secondT) * PROFILE_STEPS));
            int upper = Math.min(PROFILE_STEPS,
                    (int) Math.ceil(Math.max(firstT, secondT) * PROFILE_STEPS));
            for (int step = lower; step <= upper; step++) {
                if (!modes[step].supportsPowerInfrastructure()) {
                    return false;
                }
            }
            return true;
        }
    }

    private record NearestRoute(RoadRoute route, double t, double distance) {
    }

    /**
     * sequence is the pole's interval index, used to detect gaps. normalX and normalZ form the
     * unit vector from the road toward the pole side.
     */
    private record PolePlacement(
            int sequence, double routeT, int x, int groundY, int z, int topY,
            boolean roadAlongX, double normalX, double normalZ, boolean generator) {
    }

    record GeneratedWire(ElectricEndpoint start, ElectricEndpoint end) {
    }

    /**
     * groundY is the floor height, the highest natural height in the footprint; hash is the
     * building hash that the flags were drawn from.
     */
    private record RoadsideBuildingPlan(
            int centerX, int centerZ, int groundY, DoorFacing facing, int style,
            boolean powered, boolean switched, boolean loot, long hash) {
    }
}
