package com.weldanix.world;

import com.weldanix.core.ChunkWorkService;
import com.weldanix.core.GameConfig;
import com.weldanix.entity.EntityDamageResult;
import com.weldanix.entity.EntityHit;
import com.weldanix.entity.EntityManager;
import com.weldanix.entity.EntityType;
import com.weldanix.entity.NpcBehaviorMode;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.entity.TruckInteractionResult;
import com.weldanix.entity.TruckRiderState;
import com.weldanix.entity.TruckSeat;
import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.item.SmeltingRecipe;
import com.weldanix.item.SmeltingRegistry;
import com.weldanix.item.TextileRegistry;
import com.weldanix.math.Vec3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class World implements AutoCloseable {
    /**
     * Upper bound on chunks held in cachedChunks. Once the map grows past this, removeEldestEntry
     * drops the least recently used chunk from memory. A dirty chunk is written by cacheAndSave
     * when it enters the cache, unless a falling column is active in it at that moment.
     */
    private static final int MEMORY_CHUNK_CACHE_LIMIT = 1024;
    /**
     * Caps background chunk tasks at worker parallelism times this value; with a parallelism of 4,
     * at most 8 chunk loads are in flight at once and the rest wait in pendingChunkLoads.
     */
    private static final int PENDING_LOADS_PER_WORKER = 2;
    /**
     * Most falling-column checks settled per tickBlockPhysics call; columns beyond this stay in
     * fallingColumnQueue for later ticks, which spreads the cost of a large cave-in over several
     * frames.
     */
    private static final int FALLING_COLUMNS_PER_TICK = 96;
    /**
     * Acceleration of falling columns in blocks per second squared. The distance fallen is 0.5 ×
     * 26 × t², so after 0.5 s a column has dropped 3.25 blocks and after 1 s it has dropped 13.
     */
    private static final double FALLING_BLOCK_GRAVITY = 26.0;
    /**
     * Downward acceleration applied to dropped items' vertical velocity each update, in blocks per
     * second squared.
     */
    private static final double DROPPED_ITEM_GRAVITY = 18.0;
    /**
     * Half the edge of the cube used to test dropped items against solid blocks, so each item
     * collides as a box 0.28 blocks wide.
     */
    private static final double DROPPED_ITEM_RADIUS = 0.14;
    /**
     * Age in seconds after which a dropped item is deleted; age only advances while the item's
     * chunk is loaded, so items in unloaded chunks keep their age.
     */
    private static final double DROPPED_ITEM_DESPAWN_SECONDS = 300.0;
    /**
     * When this many dropped items exist, spawning another evicts the oldest one at index 0 of
     * droppedItems.
     */
    private static final int MAX_DROPPED_ITEMS = 2048;
    /**
     * Budget of light queue entries handled per tickLighting call. Removals are drained first, and
     * spreads start only once no removal remains, so a dim-out finishes before brightening from
     * other sources resumes.
     */
    private static final int LIGHT_UPDATES_PER_TICK = 100_000;
    /**
     * Delay before a removed barrel reappears at its position, measured against the system clock
     * so it also elapses while the world is unloaded.
     */
    private static final long ROADSIDE_BARREL_RESPAWN_MILLIS = 120_000L;
    /**
     * Retry delay when a barrel's respawn spot is occupied or has no solid block below it.
     */
    private static final long BLOCKED_BARREL_RETRY_MILLIS = 30_000L;
    /**
     * Lifetime of a rift from the moment it is created; expired rifts are removed by tickRifts and
     * skipped by loadRifts and touchingRift.
     */
    private static final long RIFT_LIFETIME_MILLIS = 600_000L;
    /**
     * Replaced wholesale by applySettings and the network rule methods, because WorldSettings is
     * updated through with* copies.
     */
    private WorldSettings settings;
    private WorldGenerator generator;
    /**
     * Chunks inside the current streaming area. Only these are seen by getBlock, lighting and
     * meshing; any other position reads as air with zero light.
     */
    private final Map<ChunkPos, Chunk> loadedChunks = new HashMap<>();
    /**
     * Chunks that left the streaming area, or finished loading after it moved, kept for fast
     * reuse. The third constructor argument selects access order, so each get or put refreshes an
     * entry and the eldest entry is the least recently used one.
     */
    private final Map<ChunkPos, Chunk> cachedChunks = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ChunkPos, Chunk> eldest) {
            return size() > MEMORY_CHUNK_CACHE_LIMIT;
        }
    };
    /**
     * Positions waiting for a background load, sorted nearest-first by configureChunkStreaming and
     * consumed from the front by streamPendingChunks.
     */
    private final ArrayDeque<ChunkPos> pendingChunkLoads = new ArrayDeque<>();
    /**
     * Background loads that are running or queued, by chunk position. The stored request id lets
     * integrateCompletedChunkLoads ignore a result that belongs to a cancelled or replaced task.
     */
    private final Map<ChunkPos, InFlightChunkLoad> chunkLoadTasks = new HashMap<>();
    /**
     * Worker tasks append results from their own threads, which is why this one queue is
     * concurrent; only integrateCompletedChunkLoads drains it.
     */
    private final ConcurrentLinkedQueue<ChunkLoadResult> completedChunkLoads = new ConcurrentLinkedQueue<>();
    /**
     * Column keys waiting to be settled, in first-scheduled order; a key is queued only when it
     * first gets an entry in fallingColumnStarts.
     */
    private final ArrayDeque<Long> fallingColumnQueue = new ArrayDeque<>();
    /**
     * Lowest start height requested for each queued column key. It doubles as the membership test
     * that keeps a column from being queued twice.
     */
    private final Map<Long, Integer> fallingColumnStarts = new HashMap<>();
    /**
     * Columns currently in the air, at most one per column key; while present, their source cells
     * hold air and their blocks exist only in the FallingColumn.
     */
    private final Map<Long, FallingColumn> activeFallingColumns = new HashMap<>();
    /**
     * Chunks whose collision mesh should be rebuilt first because falling blocks left or landed in
     * them; consumers poll needsPriorityPhysicsMesh and clear the flag with
     * clearPriorityPhysicsMesh.
     */
    private final Set<ChunkPos> priorityPhysicsMeshChunks = new HashSet<>();
    /**
     * Cells whose light must be pushed outward to their neighbours, one entry per light channel.
     */
    private final ArrayDeque<LightPosition> pendingLightSpreads = new ArrayDeque<>();
    /**
     * Cells whose light was zeroed and whose neighbours must be dimmed or relit in turn, carrying
     * the level the cell had before.
     */
    private final ArrayDeque<LightRemoval> pendingLightRemovals = new ArrayDeque<>();
    /**
     * Chunks whose light changed during the current tick; they are marked for remeshing once in
     * flushLightDirtyChunks instead of on every single light write.
     */
    private final Set<ChunkPos> lightDirtyChunks = new HashSet<>();
    /**
     * Network block updates for chunks not in memory yet, keyed by networkBlockKey inside each
     * chunk. A later update for the same cell overwrites an earlier one, and all of them are
     * applied when the chunk is integrated.
     */
    private final Map<ChunkPos, Map<Long, BlockType>> pendingNetworkBlocks = new HashMap<>();
    /**
     * Host-side dropped items, oldest first, since new items are appended and eviction removes
     * index 0.
     */
    private final List<DroppedItemEntity> droppedItems = new ArrayList<>();
    /**
     * Inventories of container blocks, created lazily for world-generated and player-placed
     * containers and removed when the block stops being that container type.
     */
    private final Map<BlockPosition, BlockContainer> blockContainers = new HashMap<>();
    /**
     * Pending barrel respawns by position. A respawnAtMillis of 0 marks an entry that is not
     * waiting, while the cycle count is kept so later loot can vary.
     */
    private final Map<BlockPosition, RoadsideBarrelRespawn> roadsideBarrelRespawns = new HashMap<>();
    /**
     * Respawn beds keyed by the trimmed account id, mapping to the bed's primary block;
     * claimRespawnBed keeps each bed root to a single owner.
     */
    private final Map<String, BlockPosition> bedSpawns = new HashMap<>();
    /**
     * Live rifts; the list is replaced by a copy when exposed through rifts().
     */
    private final List<RiftSnapshot> rifts = new ArrayList<>();
    private final ElectricityNetwork electricity = new ElectricityNetwork();
    private final WorldStorage storage;
    private final ChunkWorkService workers;
    /**
     * True only for the constructors that create their own ChunkWorkService; close() shuts the
     * service down only in that case.
     */
    private final boolean ownsWorkers;
    /**
     * Non-null marks a client mirror. Many methods check it to skip simulation, persistence and
     * edits that only the host may make.
     */
    private final RemoteChunkSource remoteChunkSource;
    private final EntityManager entityManager;
    private final WorldDimension dimension;
    private BlockChangeListener blockChangeListener;
    private BedSpawnRemovalListener bedSpawnRemovalListener;
    /**
     * Chunk positions of the players that define the current streaming area; compared with new
     * centres to decide whether to reconfigure.
     */
    private List<ChunkPos> loadedCenters = List.of();
    /**
     * Chebyshev radius of the current streaming area. The value -1 together with empty centres
     * makes the next updateLoadedChunks reconfigure, because no real radius equals it.
     */
    private int loadedRadius = -1;
    /**
     * Incremented when load distances change; each background result carries the epoch it started
     * under, and results from an older epoch are discarded.
     */
    private long generationEpoch;
    /**
     * Source of unique request ids for background loads, so a result can be matched to the exact
     * task that produced it.
     */
    private long nextLoadRequestId;
    /**
     * Incremented whenever falling columns start, move or land, so callers can tell that collision
     * data may have changed.
     */
    private long physicsRevision;
    /**
     * Time of day in seconds, kept in the range 0 up to GameConfig.DAY_LENGTH_SECONDS by
     * positiveModulo.
     */
    private double worldTimeSeconds;
    /**
     * Immutable list rebuilt after every falling-column change, so readers can hold it across
     * ticks without seeing partial updates.
     */
    private List<FallingBlockRender> fallingBlockRenderSnapshot = List.of();
    /**
     * Immutable list of dropped items, rebuilt on the host after changes or replaced wholesale
     * from the network on a client.
     */
    private List<DroppedItemSnapshot> droppedItemRenderSnapshot = List.of();
    private long nextDroppedItemId = 1L;
    /**
     * Incremented on every snapshot rebuild, including when the list becomes empty, so callers can
     * tell that dropped items changed.
     */
    private long droppedItemRevision;
    /**
     * Incremented whenever any container's contents, processing state or existence changes.
     */
    private long containerRevision;
    /**
     * Countdown to the next electricity recalculation, which runs every 0.5 s.
     */
    private double electricityRefreshSeconds;
    /**
     * Countdown to the next barrel respawn check, which runs every 1 s.
     */
    private double roadsideBarrelCheckSeconds;
    /**
     * Set when a barrel respawn entry changes; saveRoadsideBarrelRespawns writes only while this
     * is set and clears it after a successful save.
     */
    private boolean roadsideBarrelRespawnsDirty;
    /**
     * Next id for a new rift; loadRifts moves it past every loaded id so ids are not reused.
     */
    private long nextRiftId = 1L;
    /**
     * Seconds until the host may spawn a rift; it keeps running down while a rift exists, but
     * spawning waits until none remain.
     */
    private double riftSpawnCountdownSeconds;
    /**
     * Incremented when rifts are added or expire, so callers can resend or redraw them.
     */
    private long riftRevision;

    /**
     * Standalone world with its own ChunkWorkService and no storage, so nothing is read from or
     * written to disk.
     */
    public World(WorldSettings settings) {
        this(settings, null, new ChunkWorkService(), true, null, WorldDimension.OVERWORLD);
    }

    /**
     * World backed by storage, with a private ChunkWorkService that close() shuts down.
     */
    public World(WorldSettings settings, WorldStorage storage) {
        this(settings, storage, new ChunkWorkService(), true, null, WorldDimension.OVERWORLD);
    }

    /**
     * Uses the caller's ChunkWorkService; close() leaves it running because this world does not
     * own it.
     */
    public World(WorldSettings settings, WorldStorage storage, ChunkWorkService workers) {
        this(settings, storage, workers, false, null, WorldDimension.OVERWORLD);
    }

    /**
     * Same as the shared-worker variant, but for a chosen dimension; a null dimension becomes
     * OVERWORLD.
     */
    public World(
            WorldSettings settings,
            WorldStorage storage,
            ChunkWorkService workers,
            WorldDimension dimension
    ) {
        this(settings, storage, workers, false, null, dimension);
    }

    /**
     * Client mirror: chunks come from the remote source, storage is absent, and the EntityManager
     * is told it is networked.
     */
    public World(WorldSettings settings, ChunkWorkService workers, RemoteChunkSource remoteChunkSource) {
        this(settings, null, workers, false, remoteChunkSource, WorldDimension.OVERWORLD);
    }

    /**
     * Order matters: dimension is assigned before createGenerator, which reads that field, and the
     * generator exists before the load steps run. The loaders do nothing without storage, and most
     * also skip a client mirror.
     */
    private World(
            WorldSettings settings,
            WorldStorage storage,
            ChunkWorkService workers,
            boolean ownsWorkers,
            RemoteChunkSource remoteChunkSource,
            WorldDimension dimension
    ) {
        // Survival worlds always run the day/night cycle whatever time mode was saved, and
        // applySettings keeps it that way by ignoring time changes in survival.
        this.settings = settings.gameMode() == WorldSettings.GameMode.SURVIVAL
                ? settings.withTimeMode(WorldSettings.TimeMode.CYCLE)
                : settings;
        this.storage = storage;
        this.workers = workers;
        this.ownsWorkers = ownsWorkers;
        this.remoteChunkSource = remoteChunkSource;
        this.dimension = dimension == null ? WorldDimension.OVERWORLD : dimension;
        this.entityManager = new EntityManager(storage, remoteChunkSource != null);
        this.generator = createGenerator(settings);
        // Saved time is wrapped into one day; a missing or non-finite value falls back to the
        // configured default time.
        this.worldTimeSeconds = loadWorldTime();
        loadDroppedItems();
        loadContainers();
        loadRoadsideBarrelRespawns();
        loadBedSpawns();
        loadElectricity();
        loadRifts();
        // First rift appears 45 to 90 seconds after load, derived from the seed and dimension so
        // it is repeatable per world.
        riftSpawnCountdownSeconds = initialRiftDelaySeconds();
        // Fixed time modes override the loaded time right away, pinning it to midday or midnight.
        applyFixedTimeMode();
    }

    public WorldSettings settings() {
        return settings;
    }

    public WorldDimension dimension() {
        return dimension;
    }

    public List<RiftSnapshot> rifts() {
        // Copy so callers do not see later additions or removals.
        return List.copyOf(rifts);
    }

    public long riftRevision() {
        return riftRevision;
    }

    /**
     * Runs every tick. Expiry applies on hosts and clients alike, but spawning runs only on the
     * host with at least one player, only when no rift exists and only once the countdown reaches
     * zero.
     */
    public void tickRifts(List<Vec3> playerPositions, double deltaSeconds) {
        long now = System.currentTimeMillis();
        // All rifts are judged against one timestamp, so a single pass removes every expired rift
        // together.
        boolean expired = rifts.removeIf(rift -> !rift.active(now));
        if (expired) {
            riftRevision++;
            saveRifts();
            // After the last rift expires, the next one waits 90 to 300 seconds, chosen by
            // nextRiftDelaySeconds.
            if (rifts.isEmpty()) {
                riftSpawnCountdownSeconds = nextRiftDelaySeconds(now);
            }
        }
        // Client mirrors and empty player lists stop here, so the countdown only runs on a host
        // with players present.
        if (remoteChunkSource != null || playerPositions == null || playerPositions.isEmpty()) {
            return;
        }
        // Negative deltas are ignored so the countdown never goes backwards.
        riftSpawnCountdownSeconds -= Math.max(0.0, deltaSeconds);
        if (!rifts.isEmpty() || riftSpawnCountdownSeconds > 0.0) {
            return;
        }
        // Players are tried in list order. spawnRiftNear returns a rift for every non-null
        // position because it has an unvalidated fallback, so the first non-null position ends the
        // loop.
        for (Vec3 position : playerPositions) {
            if (position != null && spawnRiftNear(position, null) != null) {
                break;
            }
        }
        // floorMod with 241 yields 0 to 240, so the next spawn waits 240 to 480 seconds.
        riftSpawnCountdownSeconds = 240.0
                + Math.floorMod(settings.seed() ^ now ^ nextRiftId * 73L, 241L);
    }

    /**
     * Picks up to 24 random spots 12 to 34 blocks around the position and places the rift on the
     * first dry, open surface found; when none qualifies it places the rift above the surface at
     * the position itself.
     */
    public RiftSnapshot spawnRiftNear(Vec3 position, RiftDestination destination) {
        if (position == null) {
            return null;
        }
        // Mixing nanoTime into the seed gives each call different candidate spots, while the
        // attempt offsets keep the 24 samples within one call distinct.
        long seed = settings.seed() ^ System.nanoTime() ^ nextRiftId * -7046029254386353131L;
        for (int attempt = 0; attempt < 24; attempt++) {
            long sample = mix(seed + attempt * 7146057691288625177L);
            // The top 53 bits of the sample, scaled by 2^-53, give a fraction in [0, 1), which is
            // then scaled to a full turn in radians.
            double angle = (sample >>> 11) * 0x1.0p-53d * Math.PI * 2.0;
            // floorMod with 23 adds 0 to 22, so candidates lie 12 to 34 blocks away horizontally.
            double distance = 12.0 + Math.floorMod(sample >>> 31, 23L);
            int blockX = (int) Math.floor(position.x() + Math.sin(angle) * distance);
            int blockZ = (int) Math.floor(position.z() + Math.cos(angle) * distance);
            int surfaceY = surfaceHeightAt(blockX, blockZ);
            // Rejects spots where the rift's space would leave the world height, lie outside the
            // horizontal limit, stand on water, or lack two air cells above the surface. getBlock
            // reports air for unloaded chunks, so in unloaded terrain only the height and limit
            // tests can reject a spot.
            if (!GameConfig.isWorldY(surfaceY + 4)
                    || !isInsideHorizontalLimit(blockX, blockZ)
                    || surfaceY < GameConfig.MIN_WORLD_Y
                    || getBlock(blockX, surfaceY, blockZ) == BlockType.WATER
                    || getBlock(blockX, surfaceY + 1, blockZ) != BlockType.AIR
                    || getBlock(blockX, surfaceY + 2, blockZ) != BlockType.AIR) {
                continue;
            }
            // The rift is centred in the block and its base sits on top of the surface block.
            return spawnRiftAt(blockX + 0.5, surfaceY + 1.0, blockZ + 0.5, destination);
        }
        // Fallback: the player's own column, used without the air and water checks.
        int fallbackY = surfaceHeightAt((int) Math.floor(position.x()), (int) Math.floor(position.z()));
        return spawnRiftAt(position.x(), fallbackY + 1.0, position.z(), destination);
    }

    /**
     * Creates a rift at the given point that leads to the other dimension, swapping OVERWORLD and
     * RINGWORLD, then saves the rift list at once so it survives a crash.
     */
    public RiftSnapshot spawnRiftAt(
            double x,
            double y,
            double z,
            RiftDestination destination
    ) {
        WorldDimension target = dimension == WorldDimension.OVERWORLD
                ? WorldDimension.RINGWORLD
                : WorldDimension.OVERWORLD;
        // Without a destination the target keeps this x, leaves y as NaN, and uses z = 0 in the
        // ringworld or keeps this z in the overworld.
        double targetX = destination == null ? x : destination.x();
        double targetY = destination == null ? Double.NaN : destination.y();
        double targetZ = destination == null
                ? target == WorldDimension.RINGWORLD ? 0.0 : z
                : destination.z();
        // The id is taken before incrementing, so ids start at 1 and increase by one per rift;
        // expiry is RIFT_LIFETIME_MILLIS from now.
        RiftSnapshot rift = new RiftSnapshot(
                nextRiftId++,
                x,
                y,
                z,
                System.currentTimeMillis() + RIFT_LIFETIME_MILLIS,
                target,
                targetX,
                targetY,
                targetZ
        );
        rifts.add(rift);
        riftRevision++;
        saveRifts();
        return rift;
    }

    /**
     * Finds the first active rift whose upright cylinder contains the position.
     */
    public Optional<RiftSnapshot> touchingRift(Vec3 position) {
        if (position == null) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        return rifts.stream()
                .filter(rift -> rift.active(now))
                .filter(rift -> {
                    double dx = position.x() - rift.x();
                    double dz = position.z() - rift.z();
                    // Squared horizontal distance at most 0.9025, so within 0.95 blocks of the
                    // rift's axis, with feet between 0.25 below the rift's base and 3.4 above it.
                    return dx * dx + dz * dz <= 0.9025
                            && position.y() >= rift.y() - 0.25
                            && position.y() <= rift.y() + 3.4;
                })
                .findFirst();
    }

    public List<NpcEntitySnapshot> entitySnapshots() {
        return entityManager.snapshots();
    }

    public Optional<NpcEntitySnapshot> entity(long entityId) {
        return entityManager.find(entityId);
    }

    public void replaceNetworkEntities(List<NpcEntitySnapshot> entities) {
        entityManager.replaceNetworkSnapshots(entities);
    }

    public long spawnFarmer(NpcBehaviorMode behavior, double x, double y, double z, long tradeSeed) {
        return entityManager.spawnFarmer(behavior, x, y, z, tradeSeed);
    }

    public long spawnPig(double x, double y, double z, long behaviorSeed) {
        return entityManager.spawnPig(x, y, z, behaviorSeed);
    }

    public long spawnCow(double x, double y, double z, long behaviorSeed) {
        return entityManager.spawnCow(x, y, z, behaviorSeed);
    }

    public long spawnRabbit(double x, double y, double z, long behaviorSeed) {
        return entityManager.spawnRabbit(x, y, z, behaviorSeed);
    }

    public long spawnTruck(double x, double y, double z, double yawDegrees, long appearanceSeed) {
        return entityManager.spawnTruck(x, y, z, yawDegrees, appearanceSeed);
    }

    public TruckInteractionResult enterTruck(long entityId, String accountId, TruckSeat seat) {
        return entityManager.enterTruck(entityId, accountId, seat);
    }

    public Vec3 leaveTruck(String accountId) {
        return entityManager.leaveTruck(accountId);
    }

    public void controlTruck(long entityId, String accountId, double throttle, double steering) {
        entityManager.controlTruck(entityId, accountId, throttle, steering);
    }

    public TruckInteractionResult toggleTruckHeadlights(long entityId, String accountId) {
        return entityManager.toggleTruckHeadlights(entityId, accountId);
    }

    public Optional<TruckRiderState> truckRiderState(String accountId) {
        return entityManager.riderState(accountId);
    }

    public Optional<BlockPosition> truckCompartmentPosition(long entityId, boolean fuelTank) {
        return entityManager.truckCompartmentPosition(entityId, fuelTank);
    }

    public boolean truckContainerPosition(BlockPosition position) {
        return entityManager.truckContainerPosition(position);
    }

    /**
     * Passes this world so entity logic can query terrain and standing heights while ticking.
     */
    public void tickEntities(List<Vec3> playerPositions, double deltaSeconds) {
        entityManager.tick(this, playerPositions, deltaSeconds);
    }

    public Optional<EntityHit> raycastEntity(Vec3 origin, Vec3 direction, double maximumDistance) {
        return entityManager.raycast(origin, direction, maximumDistance);
    }

    public boolean entityCloseEnough(long entityId, double x, double y, double z, double range) {
        return entityManager.closeEnough(entityId, x, y, z, range);
    }

    public boolean intersectsTruck(
            double minimumX,
            double minimumY,
            double minimumZ,
            double maximumX,
            double maximumY,
            double maximumZ
    ) {
        return entityManager.intersectsTruck(minimumX, minimumY, minimumZ, maximumX,
                maximumY, maximumZ);
    }

    /**
     * Applies damage through the EntityManager; when the hit kills a pig, cow or rabbit, one raw
     * meat item drops at the body, while farmers and trucks drop nothing.
     */
    public EntityDamageResult damageEntity(
            long entityId,
            double sourceX,
            double sourceY,
            double sourceZ,
            int amount
    ) {
        EntityDamageResult result = entityManager.damage(entityId, sourceX, sourceY, sourceZ, amount);
        if (!result.killed() || result.entity() == null) {
            return result;
        }
        EntityType type = result.entity().type();
        ItemDefinition drop = switch (type) {
            // orElseThrow makes a missing registry entry fail loudly here rather than drop
            // nothing.
            case PIG -> ItemRegistry.find("voxel2:raw_pig_meat").orElseThrow();
            case COW -> ItemRegistry.find("voxel2:raw_cow_meat").orElseThrow();
            case RABBIT -> ItemRegistry.find("voxel2:raw_rabbit_meat").orElseThrow();
            case FARMER, TRUCK -> null;
        };
        if (drop != null) {
            long id = result.entity().id();
            // The id gives a repeatable angle: id × 73 modulo 628, divided by 100, is 0 to 6.27
            // radians; for id 5 that is 365 / 100 = 3.65 radians.
            double angle = Math.floorMod(id * 73L, 628L) / 100.0;
            // The item starts at 48% of the body height, flies out at 0.42 blocks/s horizontally
            // and 2.0 upward, and can be picked up after 0.3 s.
            spawnDroppedItem(
                    drop,
                    1,
                    result.entity().x(),
                    result.entity().y() + type.height() * 0.48,
                    result.entity().z(),
                    Math.sin(angle) * 0.42,
                    2.0,
                    Math.cos(angle) * 0.42,
                    0.30
            );
        }
        return result;
    }

    /**
     * Searches outward from the preferred height in the order y, y+1, y−1, y+2, y−2 and so on up
     * to 12 blocks, and returns the first feet height with a solid floor and two free cells, or
     * NaN.
     */
    public double npcStandingY(double x, double z, double preferredY) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int centerY = (int) Math.floor(preferredY);
        for (int distance = 0; distance <= 12; distance++) {
            int firstY = centerY + distance;
            if (canNpcStandAt(blockX, firstY, blockZ)) {
                // The 0.01 offset keeps the feet just above the floor surface.
                return firstY + 0.01;
            }
            if (distance > 0) {
                int secondY = centerY - distance;
                if (canNpcStandAt(blockX, secondY, blockZ)) {
                    return secondY + 0.01;
                }
            }
        }
        // NaN means no standing spot exists within 12 blocks of the preferred height in this
        // column.
        return Double.NaN;
    }

    /**
     * A spot needs a solid block under the feet and non-solid cells at feet and head height.
     */
    private boolean canNpcStandAt(int blockX, int feetY, int blockZ) {
        return getBlock(blockX, feetY - 1, blockZ).solid()
                && !getBlock(blockX, feetY, blockZ).solid()
                && !getBlock(blockX, feetY + 1, blockZ).solid();
    }

    /**
     * Copies only distances, multiplayer mode, keep-inventory and cheat rules from the given
     * settings; time mode and day length are taken only outside survival. Seed, world type and
     * game mode are not taken.
     */
    public void applySettings(WorldSettings settings) {
        boolean reloadChunks = this.settings.renderDistanceChunks() != settings.renderDistanceChunks()
                || this.settings.loadDistanceChunks() != settings.loadDistanceChunks();
        WorldSettings updated = this.settings
                .withRenderDistanceChunks(settings.renderDistanceChunks())
                .withLoadDistanceChunks(settings.loadDistanceChunks())
                .withMultiplayerMode(settings.multiplayerMode())
                .withKeepInventoryOnDeath(settings.keepInventoryOnDeath())
                .withCanUseCheats(settings.canUseCheats());
        // Survival keeps its forced cycle, so time fields from the argument are ignored there.
        if (this.settings.gameMode() != WorldSettings.GameMode.SURVIVAL) {
            updated = updated
                    .withTimeMode(settings.timeMode())
                    .withDayLengthMinutes(settings.dayLengthMinutes());
        }
        this.settings = updated;
        // Fixed time modes snap the clock before saving, so the saved time matches the new mode.
        applyFixedTimeMode();
        saveSettings(false);
        // A changed distance discards every in-flight and pending load and bumps the epoch so late
        // results are ignored. Loaded chunks stay until the next updateLoadedChunks, which sees
        // empty centres and reconfigures.
        if (reloadChunks) {
            generationEpoch++;
            cancelChunkLoads();
            loadedCenters = List.of();
            loadedRadius = -1;
            pendingChunkLoads.clear();
        }
    }

    /**
     * Network-supplied rule; applied in memory only and not saved.
     */
    public void applyNetworkKeepInventoryOnDeath(boolean keepInventoryOnDeath) {
        settings = settings.withKeepInventoryOnDeath(keepInventoryOnDeath);
    }

    /**
     * Network-supplied rules; applied in memory only and not saved.
     */
    public void applyNetworkWorldRules(boolean keepInventoryOnDeath, boolean canUseCheats) {
        settings = settings
                .withKeepInventoryOnDeath(keepInventoryOnDeath)
                .withCanUseCheats(canUseCheats);
    }

    public void updateLoadedChunks(Vec3 playerFeetPosition) {
        updateLoadedChunks(List.of(playerFeetPosition));
    }

    /**
     * Main streaming entry point: derives one centre chunk per distinct player position,
     * reconfigures the area when centres or radius changed, integrates finished background loads,
     * then starts new ones.
     */
    public void updateLoadedChunks(List<Vec3> playerFeetPositions) {
        List<ChunkPos> centers = (playerFeetPositions == null ? List.<Vec3>of() : playerFeetPositions).stream()
                .filter(Objects::nonNull)
                .map(position -> ChunkPos.fromBlock(
                        (int) Math.floor(position.x()),
                        (int) Math.floor(position.z())
                ))
                .distinct()
                .toList();
        // With no usable positions, the area centres on chunk (0, 0) so something is still loaded.
        if (centers.isEmpty()) {
            centers = List.of(new ChunkPos(0, 0));
        }
        int radius = settings.loadDistanceChunks();
        // List equality depends on order, so the same players listed in a different order also
        // trigger a reconfiguration.
        if (!centers.equals(loadedCenters) || radius != loadedRadius) {
            configureChunkStreaming(centers, radius);
        }
        // When nothing is loaded yet, the centre chunks are loaded synchronously so players have
        // terrain under them before background loads finish.
        if (loadedChunks.isEmpty()) {
            for (ChunkPos center : centers) {
                if (isChunkInsideWorld(center)) {
                    ensureChunkLoaded(center);
                }
            }
        }
        // Finished loads are integrated first so their task slots are free before new loads are
        // submitted.
        integrateCompletedChunkLoads();
        streamPendingChunks();
    }

    /**
     * Blocking prime with a listener that ignores progress.
     */
    public void primeChunks(Vec3 playerFeetPosition, int radius) {
        primeChunks(playerFeetPosition, radius, (completed, total, position) -> { });
    }

    /**
     * Blocks the caller until every chunk within the square radius is loaded, reporting progress
     * nearest ring first. Cached chunks are reused, the rest load in parallel on workers, and
     * failed loads are retried synchronously.
     */
    public void primeChunks(Vec3 playerFeetPosition, int radius, ChunkPrimeListener listener) {
        ChunkPos center = ChunkPos.fromBlock(
                (int) Math.floor(playerFeetPosition.x()),
                (int) Math.floor(playerFeetPosition.z())
        );
        List<ChunkPos> positions = new ArrayList<>();
        // Ring r holds the positions at Chebyshev distance r, so radius 2 gives 1 + 8 + 16 = 25
        // positions before positions outside the world are filtered out.
        for (int ring = 0; ring <= radius; ring++) {
            for (int z = center.z() - ring; z <= center.z() + ring; z++) {
                for (int x = center.x() - ring; x <= center.x() + ring; x++) {
                    if (Math.max(Math.abs(x - center.x()), Math.abs(z - center.z())) != ring) {
                        continue;
                    }
                    ChunkPos position = new ChunkPos(x, z);
                    if (isChunkInsideWorld(position)) {
                        positions.add(position);
                    }
                }
            }
        }

        // Worker tasks get these snapshots so a concurrent applySettings cannot change what they
        // generate mid-load.
        WorldGenerator generatorSnapshot = generator;
        WorldSettings settingsSnapshot = settings;
        List<PrimeChunkLoad> loads = new ArrayList<>(positions.size());
        int completed = 0;
        for (ChunkPos position : positions) {
            // Positions that are already available count as done at once, so completed reaches
            // total even when nothing needs loading.
            if (loadedChunks.containsKey(position)) {
                completed++;
                listener.onChunkReady(completed, positions.size(), position);
                continue;
            }
            Chunk memoryChunk = cachedChunks.remove(position);
            if (memoryChunk != null) {
                integrateLoadedChunk(memoryChunk);
                completed++;
                listener.onChunkReady(completed, positions.size(), position);
                continue;
            }
            Future<Chunk> future = workers.submit(() -> loadOrGenerateChunkOffThread(
                    position,
                    generatorSnapshot,
                    settingsSnapshot
            ));
            loads.add(new PrimeChunkLoad(position, future));
        }

        // Results are awaited in submission order, so progress arrives ring by ring, and the
        // listener and integration run on the calling thread.
        for (PrimeChunkLoad load : loads) {
            try {
                integrateLoadedChunk(load.future.get());
                completed++;
                listener.onChunkReady(completed, positions.size(), load.position);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                for (PrimeChunkLoad pendingLoad : loads) {
                    pendingLoad.future.cancel(true);
                }
                break;
            } catch (ExecutionException ex) {
                System.err.println("Could not prime chunk " + load.position + ": " + ex.getCause());
                integrateLoadedChunk(loadOrGenerateChunkSync(load.position));
                completed++;
                listener.onChunkReady(completed, positions.size(), load.position);
            }
        }
    }

    public int surfaceHeightAt(int blockX, int blockZ) {
        return generator.surfaceHeight(blockX, blockZ, settings);
    }

    public BiomeType biomeAt(int blockX, int blockZ) {
        return generator.biomeAt(blockX, blockZ, settings);
    }

    /**
     * Combines the warm and white light channels into one value through encodeBlockLight.
     */
    public int blockLightAt(int blockX, int blockY, int blockZ) {
        int warmLight = getBlockLight(blockX, blockY, blockZ, false);
        int whiteLight = getBlockLight(blockX, blockY, blockZ, true);
        return encodeBlockLight(warmLight, whiteLight);
    }

    /**
     * Estimates sky light without propagation: light drops 2 per block below the natural surface,
     * capped at 11 under cover and 15 in the open. With surface 64 and y 60, depth is 4, giving 11
     * − 8 = 3 under a roof or 15 − 8 = 7 in the open.
     */
    public int skyLightAt(int blockX, int blockY, int blockZ) {
        if (!GameConfig.isWorldY(blockY)) {
            return 0;
        }
        Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(blockX, blockZ));
        // Loaded chunks keep the generator's surface heights from load time; unloaded columns ask
        // the generator directly.
        int naturalSurface = chunk == null
                ? generator.surfaceHeight(blockX, blockZ, settings)
                : chunk.naturalSurfaceHeight(Math.floorMod(blockX, 16),
                Math.floorMod(blockZ, 16));
        int highestBlocker = highestSkyBlockingY(blockX, blockZ);
        int depthBelowSurface = Math.max(0, naturalSurface - blockY);
        if (blockY <= highestBlocker) {
            return Math.max(0, 11 - depthBelowSurface * 2);
        }
        return Math.max(0, 15 - depthBelowSurface * 2);
    }

    /**
     * A cell is exposed when it lies above the highest weather-blocking block in its column; for
     * unloaded chunks the generated surface height is used instead.
     */
    public boolean isExposedToWeather(int blockX, int blockY, int blockZ) {
        if (!GameConfig.isWorldY(blockY)) {
            return false;
        }
        Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(blockX, blockZ));
        if (chunk == null) {
            return blockY > generator.surfaceHeight(blockX, blockZ, settings);
        }
        return blockY > chunk.highestWeatherBlockingY(
                Math.floorMod(blockX, 16),
                Math.floorMod(blockZ, 16)
        );
    }

    /**
     * Advances time in CYCLE mode so one full in-game day takes dayLengthMinutes of real time;
     * other modes re-pin the clock. Zero, negative and non-finite deltas are ignored.
     */
    public void tickTime(double deltaSeconds) {
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0) {
            return;
        }
        if (settings.timeMode() == WorldSettings.TimeMode.CYCLE) {
            double cycleSeconds = settings.dayLengthMinutes() * 60.0;
            // With a 20 minute day length, cycleSeconds is 1200, so each real second adds
            // DAY_LENGTH_SECONDS / 1200 of in-game time before wrapping into one day.
            worldTimeSeconds = positiveModulo(
                    worldTimeSeconds + deltaSeconds * GameConfig.DAY_LENGTH_SECONDS / cycleSeconds,
                    GameConfig.DAY_LENGTH_SECONDS
            );
        } else {
            applyFixedTimeMode();
        }
    }

    public double timeOfDaySeconds() {
        return worldTimeSeconds;
    }

    /**
     * Fraction of the day elapsed, from 0 up to but not including 1.
     */
    public double dayPhase() {
        return worldTimeSeconds / GameConfig.DAY_LENGTH_SECONDS;
    }

    /**
     * Sets the clock from a phase, wrapping it so 1.25 and −0.75 both become 0.25. Fixed time
     * modes override the result at once, and the new time is saved.
     */
    public void setDayPhase(double dayPhase) {
        if (!Double.isFinite(dayPhase)) {
            return;
        }
        worldTimeSeconds = positiveModulo(dayPhase, 1.0) * GameConfig.DAY_LENGTH_SECONDS;
        applyFixedTimeMode();
        saveSettings(false);
    }

    public boolean isNight() {
        double phase = dayPhase();
        // Night covers phases 0.53 up to 0.96, which is 43% of the cycle.
        return phase >= 0.53 && phase < 0.96;
    }

    /**
     * Phase 0 counts as morning. In a fixed time mode, the next tickTime moves the clock back to
     * the pinned time.
     */
    public void skipToMorning() {
        worldTimeSeconds = 0.0;
        saveSettings(false);
    }

    /**
     * ALWAYS_DAY pins the clock at a quarter of the day and ALWAYS_NIGHT at three quarters; CYCLE
     * leaves it unchanged.
     */
    private void applyFixedTimeMode() {
        if (settings.timeMode() == WorldSettings.TimeMode.ALWAYS_DAY) {
            worldTimeSeconds = GameConfig.DAY_LENGTH_SECONDS * 0.25;
        } else if (settings.timeMode() == WorldSettings.TimeMode.ALWAYS_NIGHT) {
            worldTimeSeconds = GameConfig.DAY_LENGTH_SECONDS * 0.75;
        }
    }

    /**
     * Counts positions waiting to start plus tasks already submitted.
     */
    public int pendingChunkLoadCount() {
        return pendingChunkLoads.size() + chunkLoadTasks.size();
    }

    /**
     * Moves the streaming area: caches and saves chunks that fell outside it, cancels loads
     * outside it, then queues every missing in-range position nearest-first.
     */
    private void configureChunkStreaming(List<ChunkPos> centers, int radius) {
        loadedCenters = List.copyOf(centers);
        loadedRadius = radius;
        pendingChunkLoads.clear();

        List<ChunkPos> unloadedPositions = new ArrayList<>();
        Iterator<Map.Entry<ChunkPos, Chunk>> iterator = loadedChunks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChunkPos, Chunk> entry = iterator.next();
            ChunkPos position = entry.getKey();
            // Chunks leave loadedChunks through the iterator so the map can be modified while it
            // is being walked; cacheAndSave keeps them in memory for quick return.
            if (!isWithinLoadedRadius(position)) {
                cacheAndSave(entry.getValue());
                iterator.remove();
                unloadedPositions.add(position);
            }
        }
        // Still-loaded neighbours are marked dirty so the mesh edges facing the newly unloaded
        // chunks are rebuilt.
        for (ChunkPos position : unloadedPositions) {
            markAdjacentChunksDirty(position);
        }
        cancelOutOfRangeChunkLoads();

        // A set removes duplicates where the squares around several players overlap; positions
        // already loaded or in flight are left out.
        Set<ChunkPos> desiredSet = new HashSet<>();
        for (ChunkPos center : centers) {
            for (int z = center.z() - radius; z <= center.z() + radius; z++) {
                for (int x = center.x() - radius; x <= center.x() + radius; x++) {
                    ChunkPos position = new ChunkPos(x, z);
                    if (!loadedChunks.containsKey(position) && !chunkLoadTasks.containsKey(position)) {
                        if (isChunkInsideWorld(position)) {
                            desiredSet.add(position);
                        }
                    }
                }
            }
        }
        List<ChunkPos> desired = new ArrayList<>(desiredSet);

        // Sorted by Chebyshev ring to the nearest centre, then by squared distance. For a centre
        // at (0, 0), (1, 0) with ring 1 and d² 1 comes before (1, 1) with ring 1 and d² 2, which
        // comes before (2, 0) with ring 2.
        desired.sort(Comparator
                .comparingInt((ChunkPos position) -> centers.stream()
                        .mapToInt(center -> Math.max(
                                Math.abs(position.x() - center.x()),
                                Math.abs(position.z() - center.z())
                        ))
                        .min()
                        .orElse(Integer.MAX_VALUE))
                .thenComparingInt(position -> centers.stream()
                        .mapToInt(center -> {
                            int dx = position.x() - center.x();
                            int dz = position.z() - center.z();
                            return dx * dx + dz * dz;
                        })
                        .min()
                        .orElse(Integer.MAX_VALUE)));
        pendingChunkLoads.addAll(desired);
    }

    /**
     * Submits queued positions as background loads until the in-flight cap is reached; cached
     * chunks are integrated directly and do not use a slot.
     */
    private void streamPendingChunks() {
        int maximumPendingLoads = workers.parallelism() * PENDING_LOADS_PER_WORKER;
        while (!pendingChunkLoads.isEmpty() && chunkLoadTasks.size() < maximumPendingLoads) {
            ChunkPos position = pendingChunkLoads.removeFirst();
            // Queue entries can go stale after synchronous loads or area changes, so each entry is
            // re-checked before use.
            if (loadedChunks.containsKey(position) || chunkLoadTasks.containsKey(position)
                    || !isWithinLoadedRadius(position)) {
                continue;
            }
            Chunk memoryChunk = cachedChunks.remove(position);
            if (memoryChunk != null) {
                integrateLoadedChunk(memoryChunk);
                continue;
            }
            // Epoch and request id are captured now so a result can later be matched to this exact
            // task and this area configuration.
            long epoch = generationEpoch;
            long requestId = ++nextLoadRequestId;
            WorldGenerator generatorSnapshot = generator;
            WorldSettings settingsSnapshot = settings;
            // The task catches RuntimeException so a failed load still posts a result, which frees
            // its slot in chunkLoadTasks.
            Future<?> future = workers.submit(() -> {
                try {
                    Chunk chunk = loadOrGenerateChunkOffThread(
                            position,
                            generatorSnapshot,
                            settingsSnapshot
                    );
                    completedChunkLoads.add(new ChunkLoadResult(
                            position,
                            chunk,
                            epoch,
                            requestId,
                            null
                    ));
                } catch (RuntimeException ex) {
                    completedChunkLoads.add(new ChunkLoadResult(
                            position,
                            null,
                            epoch,
                            requestId,
                            ex
                    ));
                }
            });
            chunkLoadTasks.put(position, new InFlightChunkLoad(requestId, future));
        }
    }

    /**
     * Drains every finished load and keeps only results that still match their tracked task;
     * matching chunks in range are integrated and those out of range go to the cache.
     */
    private void integrateCompletedChunkLoads() {
        ChunkLoadResult result;
        while ((result = completedChunkLoads.poll()) != null) {
            InFlightChunkLoad inFlight = chunkLoadTasks.get(result.position);
            // No tracked task, or a different request id, means this task was cancelled or
            // replaced, so its result is dropped.
            if (inFlight == null || inFlight.requestId != result.requestId) {
                continue;
            }
            // The slot is freed before the error check, so a failed position is tried again only
            // if a later reconfiguration queues it.
            chunkLoadTasks.remove(result.position);
            if (result.error != null) {
                System.err.println("Could not load chunk " + result.position
                        + ": " + result.error.getMessage());
                continue;
            }
            // Results from an older epoch are dropped, as are results for a chunk that is already
            // loaded, for example one loaded synchronously by ensureChunkLoaded.
            if (result.epoch != generationEpoch || result.chunk == null
                    || loadedChunks.containsKey(result.position)) {
                continue;
            }
            // The area moved away while the load ran; the chunk is cached instead of wasted.
            if (!isWithinLoadedRadius(result.position)) {
                cachedChunks.put(result.position, result.chunk);
                continue;
            }
            integrateLoadedChunk(result.chunk);
        }
    }

    /**
     * Cancels and forgets tasks outside the new area; their results are later dropped because no
     * tracked task matches them.
     */
    private void cancelOutOfRangeChunkLoads() {
        Iterator<Map.Entry<ChunkPos, InFlightChunkLoad>> iterator =
                chunkLoadTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChunkPos, InFlightChunkLoad> entry = iterator.next();
            if (isWithinLoadedRadius(entry.getKey())) {
                continue;
            }
            entry.getValue().future.cancel(true);
            iterator.remove();
        }
    }

    /**
     * Also clears results that have already finished, so nothing from before the cancel is
     * integrated.
     */
    private void cancelChunkLoads() {
        for (InFlightChunkLoad load : chunkLoadTasks.values()) {
            load.future.cancel(true);
        }
        chunkLoadTasks.clear();
        completedChunkLoads.clear();
    }

    /**
     * A position is in range when it lies within loadedRadius chunks of any centre on both axes,
     * which is a square rather than a circle.
     */
    private boolean isWithinLoadedRadius(ChunkPos position) {
        for (ChunkPos center : loadedCenters) {
            if (Math.abs(position.x() - center.x()) <= loadedRadius
                    && Math.abs(position.z() - center.z()) <= loadedRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a block without loading anything: positions outside the world height or horizontal
     * limit, and positions in unloaded chunks, read as AIR.
     */
    public BlockType getBlock(int blockX, int blockY, int blockZ) {
        if (!GameConfig.isWorldY(blockY) || !isInsideHorizontalLimit(blockX, blockZ)) {
            return BlockType.AIR;
        }
        Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(blockX, blockZ));
        if (chunk == null) {
            return BlockType.AIR;
        }
        return chunk.getBlock(
                Math.floorMod(blockX, 16),
                blockY,
                Math.floorMod(blockZ, 16)
        );
    }

    /**
     * Validated public block edit. It rejects out-of-world positions, non-world blocks, cells
     * overlapped by a falling column, any bedrock change, and plants or attachments without
     * support; removing furniture or a door removes the whole piece. After a successful edit it
     * queues falling checks and drops attachments that lost their support.
     */
    public boolean setBlock(int blockX, int blockY, int blockZ, BlockType blockType) {
        if (!GameConfig.isWorldY(blockY) || !isInsideHorizontalLimit(blockX, blockZ)) {
            return false;
        }
        // Only AIR or block types flagged as world blocks can be placed through this method.
        if (blockType != BlockType.AIR && !blockType.worldBlock()) {
            return false;
        }
        // A cell that a falling column currently passes through cannot be filled, which keeps
        // landing space clear.
        if (blockType != BlockType.AIR && intersectsActiveFallingBlock(blockX, blockY, blockZ)) {
            return false;
        }
        BlockType previous = getBlock(blockX, blockY, blockZ);
        // Bedrock cannot be created or removed here: placing bedrock over anything else fails, and
        // replacing bedrock with anything else fails.
        if (blockType == BlockType.BEDROCK && previous != BlockType.BEDROCK) {
            return false;
        }
        if (previous == BlockType.BEDROCK && blockType != BlockType.BEDROCK) {
            return false;
        }
        // Cross plants need a solid block below, and flax only grows on sand.
        if (blockType.isCrossPlant()) {
            BlockType support = getBlock(blockX, blockY - 1, blockZ);
            if (!support.solid() || (blockType == BlockType.FLAX && support != BlockType.SAND)) {
                return false;
            }
        }
        // Cactus must stand on sand or on another cactus.
        if (blockType == BlockType.CACTUS) {
            BlockType support = getBlock(blockX, blockY - 1, blockZ);
            if (support != BlockType.SAND && support != BlockType.CACTUS) {
                return false;
            }
        }
        if (blockType.isTorchBlock() && !isTorchSupported(blockX, blockY, blockZ, blockType)) {
            return false;
        }
        if (blockType.isLightBulb() && !isLightBulbSupported(blockX, blockY, blockZ, blockType)) {
            return false;
        }
        if (blockType.isPowerSwitch()
                && !isPowerSwitchSupported(blockX, blockY, blockZ, blockType)) {
            return false;
        }
        if (blockType.isMountedPowerDevice()
                && !isMountedPowerDeviceSupported(blockX, blockY, blockZ, blockType)) {
            return false;
        }
        // Removing one half of a multi-block piece goes through the helpers that clear every
        // linked part and release bed spawns.
        if (blockType == BlockType.AIR && previous.isFurnitureBlock()) {
            return removeFurniture(blockX, blockY, blockZ);
        }
        if (blockType == BlockType.AIR && previous.isDoorBlock()) {
            return removeDoor(blockX, blockY, blockZ);
        }
        if (!setBlockInternal(blockX, blockY, blockZ, blockType)) {
            return false;
        }
        // A placed falling block is checked from its own height, so it starts to fall if the cell
        // below is open.
        if (blockType.falling()) {
            scheduleFallingColumn(blockX, blockZ, blockY);
        }
        // When a block is removed or replaced, blocks above may have lost their support, so the
        // column is checked from the cell above.
        if (previous != BlockType.AIR || blockType.replaceable()) {
            scheduleFallingColumn(blockX, blockZ, blockY + 1);
        }
        // Each attachment type is re-checked around the changed cell, since a removed block may
        // have been holding one.
        removeUnsupportedTorchesAround(blockX, blockY, blockZ);
        removeUnsupportedLightBulbsAround(blockX, blockY, blockZ);
        removeUnsupportedPowerSwitchesAround(blockX, blockY, blockZ);
        removeUnsupportedMountedPowerDevicesAround(blockX, blockY, blockZ);
        return true;
    }

    /**
     * Places a torch on the face it attaches through. torchState returns AIR for a face torches
     * cannot use, which is rejected here before setBlock repeats its own checks.
     */
    public boolean placeTorch(int blockX, int blockY, int blockZ, BlockFace attachmentFace) {
        BlockType torch = BlockType.torchState(attachmentFace);
        if (torch == BlockType.AIR
                || !getBlock(blockX, blockY, blockZ).replaceable()
                || !isTorchSupported(blockX, blockY, blockZ, torch)) {
            return false;
        }
        return setBlock(blockX, blockY, blockZ, torch);
    }

    public boolean placeLightBulb(
            int blockX,
            int blockY,
            int blockZ,
            BlockFace attachmentFace
    ) {
        // Attaching to the BOTTOM face of a block means hanging from the ceiling; every other face
        // gives a floor-standing bulb that starts unpowered.
        boolean ceilingMounted = attachmentFace == BlockFace.BOTTOM;
        BlockType bulb = BlockType.lightBulbState(ceilingMounted, false);
        if (!getBlock(blockX, blockY, blockZ).replaceable()
                || !isLightBulbSupported(blockX, blockY, blockZ, bulb)) {
            return false;
        }
        return setBlock(blockX, blockY, blockZ, bulb);
    }

    public boolean placePowerSwitch(
            int blockX,
            int blockY,
            int blockZ,
            BlockFace attachmentFace
    ) {
        // Switches start off; AIR from powerSwitchState means the face cannot carry a switch.
        BlockType powerSwitch = BlockType.powerSwitchState(attachmentFace, false);
        if (powerSwitch == BlockType.AIR
                || !getBlock(blockX, blockY, blockZ).replaceable()
                || !isPowerSwitchSupported(blockX, blockY, blockZ, powerSwitch)) {
            return false;
        }
        return setBlock(blockX, blockY, blockZ, powerSwitch);
    }

    /**
     * Host-only toggle. It writes through setBlockInternal, so setBlock's support and bedrock
     * checks are skipped for the already placed switch.
     */
    public boolean togglePowerSwitch(int blockX, int blockY, int blockZ) {
        if (remoteChunkSource != null) {
            return false;
        }
        BlockType current = getBlock(blockX, blockY, blockZ);
        if (!current.isPowerSwitch()) {
            return false;
        }
        return setBlockInternal(
                blockX,
                blockY,
                blockZ,
                BlockType.powerSwitchState(current.powerSwitchFace(), !current.powerSwitchOn())
        );
    }

    public boolean addElectricWire(ElectricEndpoint start, ElectricEndpoint end) {
        // Wire edits are host-only; clients receive the network through replaceNetworkElectricity.
        return remoteChunkSource == null && electricity.addWire(this, start, end);
    }

    public boolean removeElectricWire(long wireId) {
        return remoteChunkSource == null && electricity.removeWire(this, wireId);
    }

    public ElectricWire findElectricWire(
            Vec3 origin,
            Vec3 direction,
            double maximumDistance
    ) {
        return electricity.findWire(
                origin.x(),
                origin.y(),
                origin.z(),
                direction.x(),
                direction.y(),
                direction.z(),
                maximumDistance
        );
    }

    public ElectricWire findElectricWireAtConnector(ElectricEndpoint connector) {
        return electricity.findWireAtConnector(connector);
    }

    public void setElectricWirePreview(ElectricEndpoint start, ElectricEndpoint end) {
        electricity.setPreview(start, end);
    }

    public void setElectricityEditVisualization(boolean enabled, long highlightedWireId) {
        electricity.setEditVisualization(enabled, highlightedWireId);
    }

    public boolean electricityEditVisualization() {
        return electricity.editVisualization();
    }

    public long highlightedElectricWireId() {
        return electricity.highlightedWireId();
    }

    public List<ElectricWire> electricWires() {
        return electricity.wires();
    }

    public Optional<ElectricWire> electricWire(long wireId) {
        // Linear search over the current wire list for a matching id.
        return electricity.wires().stream()
                .filter(wire -> wire.id() == wireId)
                .findFirst();
    }

    public long electricityRevision() {
        return electricity.revision();
    }

    public long electricityRenderRevision() {
        return electricity.renderRevision();
    }

    public ElectricitySnapshot electricitySnapshot() {
        return electricity.snapshot();
    }

    /**
     * Only client mirrors accept network electricity snapshots; a null snapshot is ignored.
     */
    public void replaceNetworkElectricity(ElectricitySnapshot snapshot) {
        if (remoteChunkSource != null && snapshot != null) {
            electricity.replaceRemoteSnapshot(snapshot);
        }
    }

    /**
     * Reports generator state for generator and wind turbine blocks and idle status for anything
     * else.
     */
    public GeneratorStatus generatorStatus(int blockX, int blockY, int blockZ) {
        BlockType block = getBlock(blockX, blockY, blockZ);
        if (!block.isPowerGenerator() && !block.isWindTurbine()) {
            return GeneratorStatus.idle();
        }
        BlockPosition position = new BlockPosition(blockX, blockY, blockZ);
        GeneratorStatus status = electricity.generatorStatus(position);
        // When a wind turbine's network status looks like the default generator status with
        // nothing connected and no output, the world reports the turbine's live wind output
        // instead.
        if (block.isWindTurbine() && status.maxOutput() == GeneratorStatus.GENERATOR_OUTPUT
                && status.currentOutput() == 0 && status.connectedDevices() == 0) {
            return new GeneratorStatus(
                    0,
                    ElectricityNetwork.windTurbineOutput(this, position),
                    0,
                    0,
                    0
            );
        }
        return status;
    }

    public BatteryStatus batteryStatus(int blockX, int blockY, int blockZ) {
        if (!getBlock(blockX, blockY, blockZ).isPowerBattery()) {
            return BatteryStatus.empty();
        }
        return electricity.batteryStatus(new BlockPosition(blockX, blockY, blockZ));
    }

    /**
     * Returns the power at a device connector: fixed output for generator outputs, live wind
     * output for turbine outputs, and the network's computed value otherwise. Non-device or
     * mismatched endpoints return 0.
     */
    public int electricPortPower(ElectricEndpoint endpoint) {
        if (endpoint == null || !endpoint.device()) {
            return 0;
        }
        BlockType block = getBlock(
                endpoint.blockX(),
                endpoint.blockY(),
                endpoint.blockZ()
        );
        if (!endpoint.supportedBy(block)) {
            return 0;
        }
        if (block.isPowerGenerator()
                && endpoint.connector() == ElectricConnectorType.OUTPUT) {
            return GeneratorStatus.GENERATOR_OUTPUT;
        }
        if (block.isWindTurbine()
                && endpoint.connector() == ElectricConnectorType.OUTPUT) {
            return ElectricityNetwork.windTurbineOutput(this, endpoint.position());
        }
        return electricity.portPower(endpoint);
    }

    /**
     * Places a one- or two-block furniture piece; the secondary block's position comes from
     * offsets on the primary state. If the secondary write fails, the primary cell is restored, so
     * the piece appears whole or not at all.
     */
    public boolean placeFurniture(
            int blockX,
            int blockY,
            int blockZ,
            FurnitureType type,
            DoorFacing facing
    ) {
        BlockType primary = BlockType.furnitureState(type, facing);
        BlockType secondary = BlockType.furnitureSecondaryState(type, facing);
        int secondaryX = blockX + primary.furnitureSecondaryOffsetX();
        int secondaryY = blockY + primary.furnitureSecondaryOffsetY();
        int secondaryZ = blockZ + primary.furnitureSecondaryOffsetZ();

        // The primary block needs a free cell with a solid block below it.
        if (!canPlaceFurnitureBlock(blockX, blockY, blockZ)
                || !getBlock(blockX, blockY - 1, blockZ).solid()) {
            return false;
        }
        if (secondary != BlockType.AIR) {
            if (!canPlaceFurnitureBlock(secondaryX, secondaryY, secondaryZ)) {
                return false;
            }
            // A secondary part beside the primary also needs its own floor; a part stacked above
            // stands on the primary.
            if (primary.furnitureSecondaryOffsetY() == 0
                    && !getBlock(secondaryX, secondaryY - 1, secondaryZ).solid()) {
                return false;
            }
        }

        BlockType previousPrimary = getBlock(blockX, blockY, blockZ);
        if (!setBlockInternal(blockX, blockY, blockZ, primary)) {
            return false;
        }
        if (secondary != BlockType.AIR) {
            BlockType previousSecondary = getBlock(secondaryX, secondaryY, secondaryZ);
            if (!setBlockInternal(secondaryX, secondaryY, secondaryZ, secondary)) {
                // Rolls back the primary so no half-built piece remains.
                setBlockInternal(blockX, blockY, blockZ, previousPrimary);
                return false;
            }
            // A secondary that replaced a non-air block may leave blocks above it unsupported.
            if (previousSecondary != BlockType.AIR) {
                scheduleFallingColumn(secondaryX, secondaryZ, secondaryY + 1);
            }
            removeUnsupportedTorchesAround(secondaryX, secondaryY, secondaryZ);
        }
        if (previousPrimary != BlockType.AIR) {
            scheduleFallingColumn(blockX, blockZ, blockY + 1);
        }
        removeUnsupportedTorchesAround(blockX, blockY, blockZ);
        return true;
    }

    /**
     * A furniture cell must lie inside the world, be replaceable and be clear of falling blocks.
     */
    private boolean canPlaceFurnitureBlock(int blockX, int blockY, int blockZ) {
        return GameConfig.isWorldY(blockY)
                && isInsideHorizontalLimit(blockX, blockZ)
                && getBlock(blockX, blockY, blockZ).replaceable()
                && !intersectsActiveFallingBlock(blockX, blockY, blockZ);
    }

    /**
     * Places a closed two-high door on a solid floor; both cells must be free. If the top cannot
     * be written, the bottom is restored.
     */
    public boolean placeDoor(int blockX, int blockY, int blockZ, DoorFacing facing) {
        if (!GameConfig.isWorldY(blockY)
                || !GameConfig.isWorldY(blockY + 1)
                || !isInsideHorizontalLimit(blockX, blockZ)
                || !getBlock(blockX, blockY, blockZ).replaceable()
                || !getBlock(blockX, blockY + 1, blockZ).replaceable()
                || intersectsActiveFallingBlock(blockX, blockY, blockZ)
                || intersectsActiveFallingBlock(blockX, blockY + 1, blockZ)
                || !getBlock(blockX, blockY - 1, blockZ).solid()) {
            return false;
        }
        BlockType previousBottom = getBlock(blockX, blockY, blockZ);
        BlockType previousTop = getBlock(blockX, blockY + 1, blockZ);
        BlockType bottom = BlockType.doorState(facing, false, false);
        BlockType top = BlockType.doorState(facing, false, true);
        if (!setBlockInternal(blockX, blockY, blockZ, bottom)) {
            return false;
        }
        if (!setBlockInternal(blockX, blockY + 1, blockZ, top)) {
            setBlockInternal(blockX, blockY, blockZ, previousBottom);
            return false;
        }
        // Replacing non-air cells may have removed support for blocks above the door.
        if (previousBottom != BlockType.AIR || previousTop != BlockType.AIR) {
            scheduleFallingColumn(blockX, blockZ, blockY + 2);
        }
        return true;
    }

    /**
     * Opens or closes a door from either half: the open state is read from the bottom half and
     * both halves are rewritten, rolling back the bottom if the top write fails.
     */
    public boolean toggleDoor(int blockX, int blockY, int blockZ) {
        BlockType selected = getBlock(blockX, blockY, blockZ);
        if (!selected.isDoorBlock()) {
            return false;
        }
        int bottomY = selected.doorTop() ? blockY - 1 : blockY;
        BlockType bottom = getBlock(blockX, bottomY, blockZ);
        BlockType top = getBlock(blockX, bottomY + 1, blockZ);
        if (!bottom.isDoorBlock() || !top.isDoorBlock()) {
            return false;
        }
        DoorFacing facing = bottom.doorFacing();
        boolean open = !bottom.doorOpen();
        BlockType newBottom = BlockType.doorState(facing, open, false);
        BlockType newTop = BlockType.doorState(facing, open, true);
        if (!setBlockInternal(blockX, bottomY, blockZ, newBottom)) {
            return false;
        }
        if (!setBlockInternal(blockX, bottomY + 1, blockZ, newTop)) {
            setBlockInternal(blockX, bottomY, blockZ, bottom);
            return false;
        }
        return true;
    }

    /**
     * Clears the door cells at the bottom and above it when they are doors, then checks the column
     * above the door for falling blocks.
     */
    private boolean removeDoor(int blockX, int blockY, int blockZ) {
        BlockType selected = getBlock(blockX, blockY, blockZ);
        int bottomY = selected.doorTop() ? blockY - 1 : blockY;
        boolean removed = false;
        for (int y = bottomY; y <= bottomY + 1; y++) {
            if (getBlock(blockX, y, blockZ).isDoorBlock()) {
                removed |= setBlockInternal(blockX, y, blockZ, BlockType.AIR);
            }
        }
        if (removed) {
            scheduleFallingColumn(blockX, blockZ, bottomY + 2);
        }
        return removed;
    }

    /**
     * Finds the primary block from either half and removes the whole piece. A half whose partner
     * is missing or mismatched is removed alone.
     */
    private boolean removeFurniture(int blockX, int blockY, int blockZ) {
        BlockType selected = getBlock(blockX, blockY, blockZ);
        if (!selected.isFurnitureBlock()) {
            return false;
        }

        int rootX = blockX;
        int rootY = blockY;
        int rootZ = blockZ;
        if (selected.isFurnitureSecondary()) {
            rootX -= selected.furnitureSecondaryOffsetX();
            rootY -= selected.furnitureSecondaryOffsetY();
            rootZ -= selected.furnitureSecondaryOffsetZ();
        }

        BlockType primary = getBlock(rootX, rootY, rootZ);
        boolean linkedPrimary = primary.isFurnitureBlock()
                && !primary.isFurnitureSecondary()
                && primary.furnitureType() == selected.furnitureType()
                && primary.furnitureFacing() == selected.furnitureFacing();
        // Orphaned half: only the selected cell is cleared, and a bed releases any spawn recorded
        // at the computed root.
        if (!linkedPrimary) {
            boolean removed = setBlockInternal(blockX, blockY, blockZ, BlockType.AIR);
            if (removed) {
                if (selected.isBed()) {
                    releaseBedSpawnAt(new BlockPosition(rootX, rootY, rootZ));
                }
                scheduleFallingColumn(blockX, blockZ, blockY + 1);
                removeUnsupportedTorchesAround(blockX, blockY, blockZ);
            }
            return removed;
        }

        boolean removed = setBlockInternal(rootX, rootY, rootZ, BlockType.AIR);
        // The secondary part is cleared only when it matches the primary's type and facing, so an
        // unrelated neighbouring block is left alone.
        if (primary.hasFurnitureSecondary()) {
            int secondaryX = rootX + primary.furnitureSecondaryOffsetX();
            int secondaryY = rootY + primary.furnitureSecondaryOffsetY();
            int secondaryZ = rootZ + primary.furnitureSecondaryOffsetZ();
            BlockType secondary = getBlock(secondaryX, secondaryY, secondaryZ);
            if (secondary.isFurnitureSecondary()
                    && secondary.furnitureType() == primary.furnitureType()
                    && secondary.furnitureFacing() == primary.furnitureFacing()) {
                removed |= setBlockInternal(secondaryX, secondaryY, secondaryZ, BlockType.AIR);
                scheduleFallingColumn(secondaryX, secondaryZ, secondaryY + 1);
                removeUnsupportedTorchesAround(secondaryX, secondaryY, secondaryZ);
            }
        }
        if (removed) {
            if (selected.isBed()) {
                releaseBedSpawnAt(new BlockPosition(rootX, rootY, rootZ));
            }
            scheduleFallingColumn(rootX, rootZ, rootY + 1);
            removeUnsupportedTorchesAround(rootX, rootY, rootZ);
        }
        return removed;
    }

    /**
     * Removes an account's bed spawn and notifies the listener. A non-null expected root must
     * match the current one, so a request naming an older bed leaves a newer claim untouched.
     */
    public void clearRespawnBed(String accountId, BlockPosition expectedBedRoot) {
        if (accountId == null || accountId.isBlank()) {
            return;
        }
        String normalizedAccountId = accountId.trim();
        BlockPosition current = bedSpawns.get(normalizedAccountId);
        if (current == null || expectedBedRoot != null && !current.equals(expectedBedRoot)) {
            return;
        }
        bedSpawns.remove(normalizedAccountId);
        saveBedSpawns();
        if (bedSpawnRemovalListener != null) {
            bedSpawnRemovalListener.onBedSpawnRemoved(normalizedAccountId, current);
        }
    }

    /**
     * Records the bed under the given cell as the account's respawn point. It fails for a blank
     * account, a missing or broken bed, or a bed another account already holds; claiming a new bed
     * replaces the account's old one.
     */
    public BedClaimResult claimRespawnBed(
            String accountId,
            int blockX,
            int blockY,
            int blockZ
    ) {
        String normalizedAccountId = accountId == null ? "" : accountId.trim();
        if (normalizedAccountId.isBlank()) {
            return new BedClaimResult(false, null, "A player account is required.");
        }
        BlockPosition root = bedRootAt(blockX, blockY, blockZ).orElse(null);
        if (root == null) {
            return new BedClaimResult(false, null, "That bed is no longer available.");
        }
        // Linear scan over every claim; a bed held by another account is refused, and the result
        // reports the caller's current bed.
        for (Map.Entry<String, BlockPosition> entry : bedSpawns.entrySet()) {
            if (entry.getValue().equals(root) && !entry.getKey().equals(normalizedAccountId)) {
                return new BedClaimResult(
                        false,
                        bedSpawns.get(normalizedAccountId),
                        "That bed belongs to another player."
                );
            }
        }
        bedSpawns.put(normalizedAccountId, root);
        saveBedSpawns();
        return new BedClaimResult(true, root, "Respawn point set.");
    }

    public Optional<BlockPosition> respawnBedFor(String accountId) {
        if (accountId == null || accountId.isBlank()) {
            return Optional.empty();
        }
        // Lookups trim the account id the same way claims do, so padded ids find the same entry.
        return Optional.ofNullable(bedSpawns.get(accountId.trim()));
    }

    /**
     * Reverse lookup by scanning all claims for the bed's root.
     */
    public Optional<String> respawnBedOwnerAt(int blockX, int blockY, int blockZ) {
        BlockPosition root = bedRootAt(blockX, blockY, blockZ).orElse(null);
        if (root == null) {
            return Optional.empty();
        }
        for (Map.Entry<String, BlockPosition> entry : bedSpawns.entrySet()) {
            if (entry.getValue().equals(root)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves either half of a bed to its primary block and confirms the pair is intact, with a
     * primary and a secondary of matching facing at the expected offset.
     */
    public Optional<BlockPosition> bedRootAt(int blockX, int blockY, int blockZ) {
        BlockType selected = getBlock(blockX, blockY, blockZ);
        if (!selected.isBed()) {
            return Optional.empty();
        }
        int rootX = blockX;
        int rootY = blockY;
        int rootZ = blockZ;
        if (selected.isFurnitureSecondary()) {
            rootX -= selected.furnitureSecondaryOffsetX();
            rootY -= selected.furnitureSecondaryOffsetY();
            rootZ -= selected.furnitureSecondaryOffsetZ();
        }
        BlockType primary = getBlock(rootX, rootY, rootZ);
        if (!primary.isBed() || primary.isFurnitureSecondary()) {
            return Optional.empty();
        }
        int secondaryX = rootX + primary.furnitureSecondaryOffsetX();
        int secondaryY = rootY + primary.furnitureSecondaryOffsetY();
        int secondaryZ = rootZ + primary.furnitureSecondaryOffsetZ();
        BlockType secondary = getBlock(secondaryX, secondaryY, secondaryZ);
        if (!secondary.isBed()
                || !secondary.isFurnitureSecondary()
                || secondary.furnitureFacing() != primary.furnitureFacing()) {
            return Optional.empty();
        }
        return Optional.of(new BlockPosition(rootX, rootY, rootZ));
    }

    public void setBedSpawnRemovalListener(BedSpawnRemovalListener listener) {
        bedSpawnRemovalListener = listener;
    }

    /**
     * Drops the claim on a bed whose blocks are being removed, saves, and tells the listener which
     * account lost it. It stops at the first match because claims keep one owner per bed.
     */
    private void releaseBedSpawnAt(BlockPosition root) {
        String removedOwner = "";
        Iterator<Map.Entry<String, BlockPosition>> iterator = bedSpawns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BlockPosition> entry = iterator.next();
            if (entry.getValue().equals(root)) {
                removedOwner = entry.getKey();
                iterator.remove();
                break;
            }
        }
        // removedOwner stays blank when no claim matched, so nothing is saved or announced.
        if (removedOwner.isBlank()) {
            return;
        }
        saveBedSpawns();
        if (bedSpawnRemovalListener != null) {
            bedSpawnRemovalListener.onBedSpawnRemoved(removedOwner, root);
        }
    }

    /**
     * Per-frame block simulation. Lighting runs everywhere, including clients that receive network
     * blocks; everything else is host-only and uses a delta clamped to 0 to 0.1 s, so a long frame
     * cannot move items or falling blocks far in one step.
     */
    public void tickBlockPhysics(double deltaSeconds) {
        tickLighting();
        if (remoteChunkSource != null) {
            return;
        }
        double clampedDelta = Math.max(0.0, Math.min(0.100, deltaSeconds));
        electricityRefreshSeconds -= clampedDelta;
        if (electricityRefreshSeconds <= 0.0) {
            // Electricity is recalculated twice a second with a fixed 0.5 s step, independent of
            // the frame delta.
            electricityRefreshSeconds = 0.5;
            electricity.recalculate(this, 0.5);
        }
        tickContainers(clampedDelta);
        roadsideBarrelCheckSeconds -= clampedDelta;
        if (roadsideBarrelCheckSeconds <= 0.0) {
            roadsideBarrelCheckSeconds = 1.0;
            // Barrel respawns are checked once per second.
            tickRoadsideBarrelRespawns();
        }
        updateDroppedItems(clampedDelta);
        updateFallingColumns(clampedDelta);

        // Settles up to FALLING_COLUMNS_PER_TICK queued columns.
        int processed = 0;
        while (processed < FALLING_COLUMNS_PER_TICK && !fallingColumnQueue.isEmpty()) {
            long key = fallingColumnQueue.removeFirst();
            Integer startY = fallingColumnStarts.get(key);
            // A key without a start is stale; a key whose column is still falling is dropped from
            // the queue here, and finishFallingColumn queues it again when it lands if a start is
            // still recorded.
            if (startY == null || activeFallingColumns.containsKey(key)) {
                continue;
            }
            fallingColumnStarts.remove(key);
            settleFallingColumn(columnX(key), columnZ(key), startY);
            processed++;
        }
    }

    public List<FallingBlockRender> fallingBlocks() {
        return fallingBlockRenderSnapshot;
    }

    public List<DroppedItemSnapshot> droppedItems() {
        return droppedItemRenderSnapshot;
    }

    public long droppedItemRevision() {
        return droppedItemRevision;
    }

    /**
     * Client mirrors replace their item list with the host's snapshot; on the host the call does
     * nothing.
     */
    public void replaceNetworkDroppedItems(List<DroppedItemSnapshot> snapshots) {
        if (remoteChunkSource == null) {
            return;
        }
        droppedItemRenderSnapshot = snapshots == null ? List.of() : List.copyOf(snapshots);
    }

    public void spawnDroppedItem(
            ItemDefinition item,
            int count,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            double pickupDelaySeconds
    ) {
        spawnDroppedItem(
                ItemStack.of(item, count),
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                pickupDelaySeconds
        );
    }

    /**
     * Host-only. The stack is split into pieces no larger than the item's maximum stack size; each
     * piece first tops up nearby matching items and only the rest becomes a new entity. For 150
     * items with a maximum of 64, the pieces are 64, 64 and 22.
     */
    public void spawnDroppedItem(
            ItemStack stack,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            double pickupDelaySeconds
    ) {
        if (remoteChunkSource != null || stack == null || stack.isEmpty()) {
            return;
        }
        ItemDefinition item = stack.item();
        int remaining = stack.count();
        while (remaining > 0) {
            int stackCount = Math.min(remaining, item.maxStackSize());
            remaining -= stackCount;
            stackCount = mergeDroppedItem(item, stack.damage(), stackCount, x, y, z);
            if (stackCount <= 0) {
                continue;
            }
            // At the cap, the oldest item is discarded so the newest is kept.
            if (droppedItems.size() >= MAX_DROPPED_ITEMS) {
                droppedItems.remove(0);
            }
            droppedItems.add(new DroppedItemEntity(
                    nextDroppedItemId++,
                    item,
                    stackCount,
                    stack.damage(),
                    x,
                    y,
                    z,
                    velocityX,
                    velocityY,
                    velocityZ,
                    Math.max(0.0, pickupDelaySeconds)
            ));
        }
        // One snapshot rebuild after all pieces are added.
        rebuildDroppedItemSnapshot();
    }

    /**
     * Offers each ripe item near the player to the collector and removes what it accepts. Returns
     * the total count taken; items still in their pickup delay are skipped.
     */
    public int collectDroppedItems(
            double playerX,
            double playerY,
            double playerZ,
            DroppedItemCollector collector
    ) {
        if (remoteChunkSource != null || collector == null || droppedItems.isEmpty()) {
            return 0;
        }
        int collected = 0;
        Iterator<DroppedItemEntity> iterator = droppedItems.iterator();
        while (iterator.hasNext()) {
            DroppedItemEntity droppedItem = iterator.next();
            double dx = droppedItem.x - playerX;
            double dy = droppedItem.y - playerY;
            double dz = droppedItem.z - playerZ;
            // Pickup reaches 1.5 blocks horizontally and 1.6 blocks vertically, measured from the
            // player's given position.
            if (droppedItem.pickupDelaySeconds > 0.0
                    || dx * dx + dz * dz > 1.5 * 1.5
                    || Math.abs(dy) > 1.6) {
                continue;
            }
            // The accepted amount is clamped to 0 through the item's count, so the collector
            // cannot take more than exists.
            int accepted = Math.max(0, Math.min(droppedItem.count, collector.collect(
                    ItemStack.of(droppedItem.item, droppedItem.count, droppedItem.damage)
            )));
            if (accepted <= 0) {
                continue;
            }
            collected += accepted;
            droppedItem.count -= accepted;
            if (droppedItem.count <= 0) {
                iterator.remove();
            }
        }
        if (collected > 0) {
            rebuildDroppedItemSnapshot();
        }
        return collected;
    }

    public long physicsRevision() {
        return physicsRevision;
    }

    public boolean needsPriorityPhysicsMesh(ChunkPos position) {
        return priorityPhysicsMeshChunks.contains(position);
    }

    public void clearPriorityPhysicsMesh(ChunkPos position) {
        priorityPhysicsMeshChunks.remove(position);
    }

    /**
     * Central edit path used by every change. It loads the chunk synchronously if needed, records
     * the old block and both light levels before writing, then updates containers, barrel
     * respawns, lighting, electricity, neighbour meshes and the listener. It returns false when
     * the chunk reports no change.
     */
    private boolean setBlockInternal(int blockX, int blockY, int blockZ, BlockType blockType) {
        ChunkPos position = ChunkPos.fromBlock(blockX, blockZ);
        Chunk chunk = ensureChunkLoaded(position);
        int localX = Math.floorMod(blockX, 16);
        int localZ = Math.floorMod(blockZ, 16);
        BlockType previous = chunk.getBlock(localX, blockY, localZ);
        int previousLight = chunk.getBlockLight(localX, blockY, localZ);
        int previousWhiteLight = chunk.getWhiteBlockLight(localX, blockY, localZ);
        if (!chunk.setBlock(localX, blockY, localZ, blockType)) {
            return false;
        }
        ContainerType previousContainer = ContainerType.forBlock(previous);
        ContainerType nextContainer = ContainerType.forBlock(blockType);
        // A container removed or changed to another container kind spills its contents before the
        // block changes meaning.
        if (previousContainer != null && previousContainer != nextContainer) {
            removeContainer(blockX, blockY, blockZ, true);
        }
        // On the host, any barrel that disappears schedules a respawn at its position.
        if (previous == BlockType.BARREL
                && blockType != BlockType.BARREL
                && remoteChunkSource == null) {
            scheduleRoadsideBarrelRespawn(new BlockPosition(blockX, blockY, blockZ));
        }
        // Lighting needs the levels captured before the write, because the chunk may reset them
        // once the block changes.
        updateBlockLighting(
                blockX,
                blockY,
                blockZ,
                previous,
                blockType,
                previousLight,
                previousWhiteLight
        );
        electricity.blockChanged(
                this,
                new BlockPosition(blockX, blockY, blockZ),
                previous,
                blockType
        );
        // Edits on a chunk edge mark the neighbour dirty as well, since its mesh borders this
        // block.
        markNeighborChunksDirty(position, localX, localZ);
        if (blockChangeListener != null) {
            blockChangeListener.blockChanged(blockX, blockY, blockZ, blockType);
        }
        return true;
    }

    public void setBlockChangeListener(BlockChangeListener blockChangeListener) {
        this.blockChangeListener = blockChangeListener;
    }

    /**
     * Gives the raw block array for a chunk, loading it synchronously if needed; positions outside
     * the world get a zero-filled array of fixed size.
     */
    public byte[] copyChunkBlocks(ChunkPos position) {
        if (!isChunkInsideWorld(position)) {
            return new byte[98304];
        }
        return ensureChunkLoaded(position).copyBlocks();
    }

    /**
     * Applies a block sent by the host. A loaded chunk also updates lighting, a cached chunk only
     * changes its blocks because lighting is rebuilt when it is integrated, and a chunk not in
     * memory stores the update for later.
     */
    public void applyNetworkBlock(int blockX, int blockY, int blockZ, BlockType blockType) {
        if (!GameConfig.isWorldY(blockY) || !isInsideHorizontalLimit(blockX, blockZ)) {
            return;
        }
        ChunkPos position = ChunkPos.fromBlock(blockX, blockZ);
        Chunk chunk = loadedChunks.get(position);
        boolean loaded = chunk != null;
        if (chunk == null) {
            chunk = cachedChunks.get(position);
        }
        if (chunk == null) {
            pendingNetworkBlocks
                    .computeIfAbsent(position, ignored -> new HashMap<>())
                    .put(networkBlockKey(blockX, blockY, blockZ), blockType);
            return;
        }
        applyNetworkBlock(chunk, blockX, blockY, blockZ, blockType, loaded);
    }

    /**
     * The attachment face points from the supporting block to the torch, so the support lies one
     * step against that face; it must be solid and a full cube.
     */
    private boolean isTorchSupported(
            int blockX,
            int blockY,
            int blockZ,
            BlockType torch
    ) {
        BlockFace attachmentFace = torch.torchAttachmentFace();
        int supportX = blockX - attachmentFace.deltaX();
        int supportY = blockY - attachmentFace.deltaY();
        int supportZ = blockZ - attachmentFace.deltaZ();
        BlockType support = getBlock(supportX, supportY, supportZ);
        return support.solid() && support.fullCubeModel();
    }

    /**
     * A ceiling bulb rests on the block above and a floor bulb on the block below; the support
     * must be solid and a full cube.
     */
    private boolean isLightBulbSupported(
            int blockX,
            int blockY,
            int blockZ,
            BlockType bulb
    ) {
        int supportY = bulb.lightBulbCeilingMounted() ? blockY + 1 : blockY - 1;
        BlockType support = getBlock(blockX, supportY, blockZ);
        return support.solid() && support.fullCubeModel();
    }

    /**
     * Same rule as torches, using the switch's attachment face.
     */
    private boolean isPowerSwitchSupported(
            int blockX,
            int blockY,
            int blockZ,
            BlockType powerSwitch
    ) {
        BlockFace attachmentFace = powerSwitch.powerSwitchFace();
        int supportX = blockX - attachmentFace.deltaX();
        int supportY = blockY - attachmentFace.deltaY();
        int supportZ = blockZ - attachmentFace.deltaZ();
        BlockType support = getBlock(supportX, supportY, supportZ);
        return support.solid() && support.fullCubeModel();
    }

    /**
     * Same rule as torches, using the device's mounting face.
     */
    private boolean isMountedPowerDeviceSupported(
            int blockX,
            int blockY,
            int blockZ,
            BlockType device
    ) {
        BlockFace attachmentFace = device.mountedPowerFace();
        int supportX = blockX - attachmentFace.deltaX();
        int supportY = blockY - attachmentFace.deltaY();
        int supportZ = blockZ - attachmentFace.deltaZ();
        BlockType support = getBlock(supportX, supportY, supportZ);
        return support.solid() && support.fullCubeModel();
    }

    /**
     * Checks the cell beside each face of a changed block and removes a torch attached to that
     * face if it lost support. The BOTTOM face is not checked.
     */
    private void removeUnsupportedTorchesAround(
            int supportX,
            int supportY,
            int supportZ
    ) {
        for (BlockFace face : BlockFace.values()) {
            if (face == BlockFace.BOTTOM) {
                continue;
            }
            int torchX = supportX + face.deltaX();
            int torchY = supportY + face.deltaY();
            int torchZ = supportZ + face.deltaZ();
            BlockType torch = getBlock(torchX, torchY, torchZ);
            if (torch.isTorchBlock()
                    && torch.torchAttachmentFace() == face
                    && !isTorchSupported(torchX, torchY, torchZ, torch)) {
                setBlockInternal(torchX, torchY, torchZ, BlockType.AIR);
            }
        }
    }

    /**
     * Bulbs can only hang from above or stand below, so just those two neighbours are checked.
     */
    private void removeUnsupportedLightBulbsAround(
            int supportX,
            int supportY,
            int supportZ
    ) {
        for (int offsetY : new int[]{-1, 1}) {
            int bulbY = supportY + offsetY;
            BlockType bulb = getBlock(supportX, bulbY, supportZ);
            if (bulb.isLightBulb()
                    && !isLightBulbSupported(supportX, bulbY, supportZ, bulb)) {
                setBlockInternal(supportX, bulbY, supportZ, BlockType.AIR);
            }
        }
    }

    /**
     * Same neighbour check as torches, for power switches; the BOTTOM face is skipped.
     */
    private void removeUnsupportedPowerSwitchesAround(
            int supportX,
            int supportY,
            int supportZ
    ) {
        for (BlockFace face : BlockFace.values()) {
            if (face == BlockFace.BOTTOM) {
                continue;
            }
            int switchX = supportX + face.deltaX();
            int switchY = supportY + face.deltaY();
            int switchZ = supportZ + face.deltaZ();
            BlockType powerSwitch = getBlock(switchX, switchY, switchZ);
            if (powerSwitch.isPowerSwitch()
                    && powerSwitch.powerSwitchFace() == face
                    && !isPowerSwitchSupported(switchX, switchY, switchZ, powerSwitch)) {
                setBlockInternal(switchX, switchY, switchZ, BlockType.AIR);
            }
        }
    }

    /**
     * Mounted devices are checked on all six faces, including BOTTOM.
     */
    private void removeUnsupportedMountedPowerDevicesAround(
            int supportX,
            int supportY,
            int supportZ
    ) {
        for (BlockFace face : BlockFace.values()) {
            int deviceX = supportX + face.deltaX();
            int deviceY = supportY + face.deltaY();
            int deviceZ = supportZ + face.deltaZ();
            BlockType device = getBlock(deviceX, deviceY, deviceZ);
            if (device.isMountedPowerDevice()
                    && device.mountedPowerFace() == face
                    && !isMountedPowerDeviceSupported(deviceX, deviceY, deviceZ, device)) {
                setBlockInternal(deviceX, deviceY, deviceZ, BlockType.AIR);
            }
        }
    }

    /**
     * Package-private hook that switches a bulb between powered and unpowered states. It does
     * nothing if the block is not a bulb or already has that state.
     */
    void applyElectricBulbState(BlockPosition position, boolean powered) {
        BlockType current = getBlock(position.x(), position.y(), position.z());
        if (!current.isLightBulb() || current.lightBulbPowered() == powered) {
            return;
        }
        setBlockInternal(
                position.x(),
                position.y(),
                position.z(),
                BlockType.lightBulbState(current.lightBulbCeilingMounted(), powered)
        );
    }

    /**
     * Package-private hook that sets a switch's on state; it does nothing if the block is not a
     * switch or already matches.
     */
    void applyElectricSwitchState(BlockPosition position, boolean powered) {
        BlockType current = getBlock(position.x(), position.y(), position.z());
        if (!current.isPowerSwitch() || current.powerSwitchOn() == powered) {
            return;
        }
        setBlockInternal(
                position.x(),
                position.y(),
                position.z(),
                BlockType.powerSwitchState(current.powerSwitchFace(), powered)
        );
    }

    /**
     * Queues the light work for one changed cell, separately for warm and white light. A cell that
     * emitted light, or that became opaque while lit, is zeroed and queued for removal with its
     * old level; a new emitter is raised; a cell that stopped blocking light lets lit neighbours
     * spread into it.
     */
    private void updateBlockLighting(
            int blockX,
            int blockY,
            int blockZ,
            BlockType previous,
            BlockType current,
            int previousLight,
            int previousWhiteLight
    ) {
        for (boolean white : new boolean[]{false, true}) {
            int oldLevel = white ? previousWhiteLight : previousLight;
            int previousEmission = emittedLight(previous, white);
            int currentEmission = emittedLight(current, white);
            if ((previousEmission > 0
                    || current.blocksBlockLight() && oldLevel > 0)
                    && setBlockLight(blockX, blockY, blockZ, 0, white)) {
                pendingLightRemovals.addLast(
                        new LightRemoval(blockX, blockY, blockZ, oldLevel, white)
                );
            }
            if (currentEmission > 0) {
                raiseBlockLight(blockX, blockY, blockZ, currentEmission, white);
            } else if (previous.blocksBlockLight() && !current.blocksBlockLight()) {
                for (BlockFace face : BlockFace.values()) {
                    int neighborX = blockX + face.deltaX();
                    int neighborY = blockY + face.deltaY();
                    int neighborZ = blockZ + face.deltaZ();
                    if (getBlockLight(neighborX, neighborY, neighborZ, white) > 0) {
                        pendingLightSpreads.addLast(
                                new LightPosition(neighborX, neighborY, neighborZ, white)
                        );
                    }
                }
            }
        }
    }

    /**
     * Drains removals first, then spreads, within one shared budget, and finally marks the changed
     * chunks dirty; any work left over carries into the next tick.
     */
    private void tickLighting() {
        int remaining = LIGHT_UPDATES_PER_TICK;
        while (remaining > 0 && !pendingLightRemovals.isEmpty()) {
            processLightRemoval(pendingLightRemovals.removeFirst());
            remaining--;
        }
        while (remaining > 0 && pendingLightRemovals.isEmpty()
                && !pendingLightSpreads.isEmpty()) {
            processLightSpread(pendingLightSpreads.removeFirst());
            remaining--;
        }
        flushLightDirtyChunks();
    }

    /**
     * One step of light removal. Lit neighbours that emit light are raised again, neighbours
     * dimmer than the removed level were lit through this cell and are zeroed in turn, and
     * brighter or equal neighbours have another source and are queued to spread back in.
     */
    private void processLightRemoval(LightRemoval removal) {
        for (BlockFace face : BlockFace.values()) {
            int neighborX = removal.blockX + face.deltaX();
            int neighborY = removal.blockY + face.deltaY();
            int neighborZ = removal.blockZ + face.deltaZ();
            int neighborLight = getBlockLight(neighborX, neighborY, neighborZ, removal.white);
            if (neighborLight <= 0) {
                continue;
            }
            BlockType neighborBlock = getBlock(neighborX, neighborY, neighborZ);
            int emittedLight = emittedLight(neighborBlock, removal.white);
            if (emittedLight > 0) {
                raiseBlockLight(neighborX, neighborY, neighborZ, emittedLight, removal.white);
            } else if (neighborLight < removal.previousLevel) {
                if (setBlockLight(neighborX, neighborY, neighborZ, 0, removal.white)) {
                    pendingLightRemovals.addLast(new LightRemoval(
                            neighborX,
                            neighborY,
                            neighborZ,
                            neighborLight,
                            removal.white
                    ));
                }
            } else {
                pendingLightSpreads.addLast(
                        new LightPosition(neighborX, neighborY, neighborZ, removal.white)
                );
            }
        }
    }

    /**
     * Pushes one cell's light to its six neighbours at one level lower, queueing each neighbour
     * that got brighter.
     */
    private void processLightSpread(LightPosition position) {
        BlockType sourceBlock = getBlock(position.blockX, position.blockY, position.blockZ);
        int sourceLight = Math.max(
                getBlockLight(position.blockX, position.blockY, position.blockZ, position.white),
                emittedLight(sourceBlock, position.white)
        );
        // A level of 1 or less has nothing left to give, and an opaque non-emitting cell does not
        // pass light on.
        if (sourceLight <= 1
                || sourceBlock.blocksBlockLight()
                && emittedLight(sourceBlock, position.white) == 0) {
            return;
        }
        // Emitters re-assert their own level, which matters after a removal pass zeroed them.
        if (emittedLight(sourceBlock, position.white) > 0) {
            setBlockLight(position.blockX, position.blockY, position.blockZ,
                    sourceLight, position.white);
        }
        // Each step loses one level, so a level 15 source reaches cells up to 14 steps away.
        int spreadLight = sourceLight - 1;
        for (BlockFace face : BlockFace.values()) {
            int neighborX = position.blockX + face.deltaX();
            int neighborY = position.blockY + face.deltaY();
            int neighborZ = position.blockZ + face.deltaZ();
            BlockType neighbor = getBlock(neighborX, neighborY, neighborZ);
            int neighborEmission = emittedLight(neighbor, position.white);
            if (neighbor.blocksBlockLight() && neighborEmission == 0) {
                continue;
            }
            // A neighbour that emits keeps at least its own emission.
            int targetLight = Math.max(spreadLight, neighborEmission);
            if (targetLight > getBlockLight(neighborX, neighborY, neighborZ, position.white)
                    && setBlockLight(neighborX, neighborY, neighborZ,
                    targetLight, position.white)) {
                pendingLightSpreads.addLast(
                        new LightPosition(neighborX, neighborY, neighborZ, position.white)
                );
            }
        }
    }

    /**
     * Raises a cell to a level and queues a spread. The cell is also queued when it was already at
     * least as bright, provided the level exceeds 1, so an existing source re-spreads into space
     * cleared by a removal.
     */
    private void raiseBlockLight(
            int blockX,
            int blockY,
            int blockZ,
            int lightLevel,
            boolean white
    ) {
        if (lightLevel > getBlockLight(blockX, blockY, blockZ, white)
                && setBlockLight(blockX, blockY, blockZ, lightLevel, white)) {
            pendingLightSpreads.addLast(
                    new LightPosition(blockX, blockY, blockZ, white)
            );
        } else if (lightLevel > 1) {
            pendingLightSpreads.addLast(
                    new LightPosition(blockX, blockY, blockZ, white)
            );
        }
    }

    /**
     * Reads one light channel; cells outside the world height or in unloaded chunks read 0.
     */
    private int getBlockLight(
            int blockX,
            int blockY,
            int blockZ,
            boolean white
    ) {
        if (!GameConfig.isWorldY(blockY)) {
            return 0;
        }
        Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(blockX, blockZ));
        if (chunk == null) {
            return 0;
        }
        return white
                ? chunk.getWhiteBlockLight(
                Math.floorMod(blockX, 16),
                blockY,
                Math.floorMod(blockZ, 16)
        )
                : chunk.getBlockLight(
                Math.floorMod(blockX, 16),
                blockY,
                Math.floorMod(blockZ, 16)
        );
    }

    /**
     * Writes one light channel and records the chunk for remeshing. It returns false when the cell
     * is out of range, unloaded, or the chunk reports no change, which stops the light searches
     * from requeueing unchanged cells.
     */
    private boolean setBlockLight(
            int blockX,
            int blockY,
            int blockZ,
            int lightLevel,
            boolean white
    ) {
        if (!GameConfig.isWorldY(blockY)) {
            return false;
        }
        ChunkPos position = ChunkPos.fromBlock(blockX, blockZ);
        Chunk chunk = loadedChunks.get(position);
        if (chunk == null || !(white
                ? chunk.setWhiteBlockLight(
                Math.floorMod(blockX, 16),
                blockY,
                Math.floorMod(blockZ, 16),
                lightLevel
        )
                : chunk.setBlockLight(
                Math.floorMod(blockX, 16),
                blockY,
                Math.floorMod(blockZ, 16),
                lightLevel
        ))) {
            return false;
        }
        lightDirtyChunks.add(position);
        return true;
    }

    private static int emittedLight(BlockType blockType, boolean white) {
        return white ? blockType.emittedWhiteLight() : blockType.emittedLight();
    }

    /**
     * Packs both channels into one value: white light wins when it is positive and at least as
     * bright, and is stored as 16 + white; otherwise the warm level is used. Warm 10 with white 12
     * gives 28, warm 12 with white 10 gives 12, and white 0 gives the warm level.
     */
    private static int encodeBlockLight(int warmLight, int whiteLight) {
        int warm = Math.max(0, Math.min(15, warmLight));
        int white = Math.max(0, Math.min(15, whiteLight));
        return white > 0 && white >= warm ? 16 + white : warm;
    }

    private void flushLightDirtyChunks() {
        for (ChunkPos position : lightDirtyChunks) {
            markChunkDirty(position);
        }
        lightDirtyChunks.clear();
    }

    /**
     * Queues a column to be checked for unsupported falling blocks from a start height, which is
     * clamped at −63. If the column is already queued, only a lower start is kept.
     */
    private void scheduleFallingColumn(int blockX, int blockZ, int startY) {
        if (startY >= GameConfig.MAX_WORLD_Y || !isInsideHorizontalLimit(blockX, blockZ)) {
            return;
        }
        long key = columnKey(blockX, blockZ);
        int clampedStart = Math.max(-63, startY);
        Integer existingStart = fallingColumnStarts.get(key);
        if (existingStart == null) {
            fallingColumnStarts.put(key, clampedStart);
            fallingColumnQueue.addLast(key);
        } else if (clampedStart < existingStart) {
            fallingColumnStarts.put(key, clampedStart);
        }
    }

    /**
     * Finds the lowest falling block from the start height that has a replaceable cell below it,
     * lifts it together with every falling block stacked directly above, and starts them falling
     * as one column. Only one segment is handled per call; finishFallingColumn schedules the cells
     * above when it lands.
     */
    private void settleFallingColumn(int blockX, int blockZ, int startY) {
        ChunkPos position = ChunkPos.fromBlock(blockX, blockZ);
        long key = columnKey(blockX, blockZ);
        // Unloaded chunks and columns already in the air are left for later.
        if (!loadedChunks.containsKey(position) || activeFallingColumns.containsKey(key)) {
            return;
        }
        for (int y = Math.max(-63, startY); y < GameConfig.MAX_WORLD_Y; y++) {
            BlockType current = getBlock(blockX, y, blockZ);
            if (!current.falling() || !getBlock(blockX, y - 1, blockZ).replaceable()) {
                continue;
            }
            int columnTop = y;
            // Extends upward through the contiguous run of falling blocks so the stack moves as
            // one.
            while (columnTop + 1 < GameConfig.MAX_WORLD_Y
                    && getBlock(blockX, columnTop + 1, blockZ).falling()) {
                columnTop++;
            }
            List<BlockType> fallingBlocks = new ArrayList<>(columnTop - y + 1);
            for (int sourceY = y; sourceY <= columnTop; sourceY++) {
                fallingBlocks.add(getBlock(blockX, sourceY, blockZ));
            }
            int destinationY = y;
            // The landing estimate stops at −63; finishFallingColumn recomputes the real landing
            // spot when the column arrives.
            while (destinationY > -63
                    && getBlock(blockX, destinationY - 1, blockZ).replaceable()) {
                destinationY--;
            }
            // Source cells become air now, so while the column is falling its blocks exist only in
            // the FallingColumn.
            for (int sourceY = y; sourceY <= columnTop; sourceY++) {
                setBlockInternal(blockX, sourceY, blockZ, BlockType.AIR);
            }
            FallingColumn fallingColumn = new FallingColumn(
                    blockX,
                    blockZ,
                    y,
                    destinationY,
                    List.copyOf(fallingBlocks)
            );
            activeFallingColumns.put(key, fallingColumn);
            priorityPhysicsMeshChunks.add(position);
            physicsRevision++;
            rebuildFallingBlockSnapshot();
            return;
        }
    }

    /**
     * Moves every airborne column by the fall formula and places those that reached their
     * destination.
     */
    private void updateFallingColumns(double deltaSeconds) {
        if (activeFallingColumns.isEmpty()) {
            return;
        }
        List<Long> landedColumns = new ArrayList<>();
        for (Map.Entry<Long, FallingColumn> entry : activeFallingColumns.entrySet()) {
            FallingColumn column = entry.getValue();
            column.elapsedSeconds += deltaSeconds;
            double fallDistance = 0.5 * FALLING_BLOCK_GRAVITY
                    * column.elapsedSeconds
                    * column.elapsedSeconds;
            // Clamped so a column never passes its precomputed landing height.
            column.currentBottomY = Math.max(
                    column.destinationBottomY,
                    column.sourceBottomY - fallDistance
            );
            if (column.currentBottomY <= column.destinationBottomY + 0.0001) {
                landedColumns.add(entry.getKey());
            }
        }
        // Incremented once per tick while anything is falling, since positions change every tick.
        physicsRevision++;
        for (long key : landedColumns) {
            FallingColumn column = activeFallingColumns.get(key);
            // A column that finds no safe landing spot stays active and is retried on the next
            // tick.
            if (column != null && finishFallingColumn(key, column)) {
                activeFallingColumns.remove(key);
            }
        }
        rebuildFallingBlockSnapshot();
    }

    /**
     * Places a landed column at the highest safe spot below its source, which may differ from the
     * original estimate if the world changed during the fall. It then checks the cells above for
     * further falls and requeues its key if a start is still recorded.
     */
    private boolean finishFallingColumn(long key, FallingColumn column) {
        int destinationY = findSafeFallingDestination(column);
        // No safe spot was found, so the column keeps falling in place until one appears.
        if (destinationY < GameConfig.MIN_WORLD_Y) {
            return false;
        }
        if (!isReplaceableSpan(column.blockX, column.blockZ, destinationY, column.blocks.size())) {
            return false;
        }
        for (int index = 0; index < column.blocks.size(); index++) {
            setBlockInternal(
                    column.blockX,
                    destinationY + index,
                    column.blockZ,
                    column.blocks.get(index)
            );
        }
        priorityPhysicsMeshChunks.add(ChunkPos.fromBlock(column.blockX, column.blockZ));
        physicsRevision++;
        // The landing may leave falling blocks above with nothing under them, so the column is
        // checked from just above the landed stack.
        scheduleFallingColumn(column.blockX, column.blockZ, destinationY + column.blocks.size());
        // The queue may have dropped this key while the column was falling, so it is requeued when
        // a start is still recorded.
        if (fallingColumnStarts.containsKey(key) && !fallingColumnQueue.contains(key)) {
            fallingColumnQueue.addLast(key);
        }
        return true;
    }

    /**
     * Scans down from just below the source for the first non-replaceable support with enough free
     * cells above it. With a source bottom of 70 and two blocks, the search starts at support
     * height 68, so the highest possible bottom is 69. It returns Integer.MIN_VALUE when nothing
     * fits.
     */
    private int findSafeFallingDestination(FallingColumn column) {
        int blockCount = column.blocks.size();
        int maximumBottomY = Math.min(
                column.sourceBottomY - 1,
                GameConfig.MAX_WORLD_Y - blockCount
        );
        for (int supportY = maximumBottomY - 1; supportY >= GameConfig.MIN_WORLD_Y; supportY--) {
            if (getBlock(column.blockX, supportY, column.blockZ).replaceable()) {
                continue;
            }
            int candidateBottomY = supportY + 1;
            if (isReplaceableSpan(column.blockX, column.blockZ, candidateBottomY, blockCount)) {
                return candidateBottomY;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True when every cell from bottomY up to bottomY + blockCount − 1 lies inside the world and
     * is replaceable.
     */
    private boolean isReplaceableSpan(int blockX, int blockZ, int bottomY, int blockCount) {
        if (!GameConfig.isWorldY(bottomY)
                || !GameConfig.isWorldY(bottomY + blockCount - 1)) {
            return false;
        }
        for (int index = 0; index < blockCount; index++) {
            if (!getBlock(blockX, bottomY + index, blockZ).replaceable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overlap test between a block cell and the column falling in the same x and z. A column with
     * bottom 64.5 and two blocks spans 64.5 to 66.5 and overlaps cells 64, 65 and 66; the 0.0001
     * margin ignores faces that merely touch.
     */
    private boolean intersectsActiveFallingBlock(int blockX, int blockY, int blockZ) {
        FallingColumn column = activeFallingColumns.get(columnKey(blockX, blockZ));
        if (column == null) {
            return false;
        }
        double blockBottom = blockY;
        double blockTop = blockY + 1.0;
        double fallingBottom = column.currentBottomY;
        double fallingTop = fallingBottom + column.blocks.size();
        return fallingTop > blockBottom + 0.0001 && fallingBottom < blockTop - 0.0001;
    }

    /**
     * Used at close: lands every airborne column immediately so no blocks exist only in memory,
     * then clears the queue, because pending checks are not saved.
     */
    private void settleAllFallingColumns() {
        if (activeFallingColumns.isEmpty()) {
            return;
        }
        List<Map.Entry<Long, FallingColumn>> columns =
                new ArrayList<>(activeFallingColumns.entrySet());
        for (Map.Entry<Long, FallingColumn> entry : columns) {
            if (finishFallingColumn(entry.getKey(), entry.getValue())) {
                activeFallingColumns.remove(entry.getKey());
            }
        }
        rebuildFallingBlockSnapshot();
        fallingColumnQueue.clear();
        fallingColumnStarts.clear();
    }

    /**
     * Emits one render entry per block in each airborne column, stacked upward from the column's
     * current fractional bottom.
     */
    private void rebuildFallingBlockSnapshot() {
        if (activeFallingColumns.isEmpty()) {
            fallingBlockRenderSnapshot = List.of();
            return;
        }
        List<FallingBlockRender> renderBlocks = new ArrayList<>();
        for (FallingColumn column : activeFallingColumns.values()) {
            for (int index = 0; index < column.blocks.size(); index++) {
                renderBlocks.add(
                        new FallingBlockRender(
                                column.blockX,
                                column.currentBottomY + index,
                                column.blockZ,
                                column.blocks.get(index)
                        )
                );
            }
        }
        fallingBlockRenderSnapshot = List.copyOf(renderBlocks);
    }

    /**
     * Tops up nearby matching items that have room and returns what is left. Items must share the
     * item and damage value and lie within 1 block, checked by squared distance.
     */
    private int mergeDroppedItem(
            ItemDefinition item,
            int damage,
            int count,
            double x,
            double y,
            double z
    ) {
        int remaining = count;
        for (DroppedItemEntity existing : droppedItems) {
            if (!existing.item.equals(item)
                    || existing.damage != damage
                    || existing.count >= item.maxStackSize()) {
                continue;
            }
            double dx = existing.x - x;
            double dy = existing.y - y;
            double dz = existing.z - z;
            if (dx * dx + dy * dy + dz * dz > 1.0) {
                continue;
            }
            int moved = Math.min(remaining, item.maxStackSize() - existing.count);
            existing.count += moved;
            remaining -= moved;
            if (remaining == 0) {
                break;
            }
        }
        return remaining;
    }

    /**
     * Host-side item physics for one tick: ageing, pickup delay, gravity, sub-stepped movement
     * with collision, drag and despawning.
     */
    private void updateDroppedItems(double deltaSeconds) {
        if (droppedItems.isEmpty() || deltaSeconds <= 0.0) {
            return;
        }
        Iterator<DroppedItemEntity> iterator = droppedItems.iterator();
        while (iterator.hasNext()) {
            DroppedItemEntity droppedItem = iterator.next();
            ChunkPos itemChunk = ChunkPos.fromBlock(
                    (int) Math.floor(droppedItem.x),
                    (int) Math.floor(droppedItem.z)
            );
            // Items in unloaded chunks are frozen, with no ageing, falling or despawning, since
            // the blocks around them cannot be read.
            if (!loadedChunks.containsKey(itemChunk)) {
                continue;
            }
            droppedItem.ageSeconds += deltaSeconds;
            droppedItem.pickupDelaySeconds = Math.max(
                    0.0,
                    droppedItem.pickupDelaySeconds - deltaSeconds
            );
            if (droppedItem.ageSeconds >= DROPPED_ITEM_DESPAWN_SECONDS) {
                iterator.remove();
                continue;
            }

            droppedItem.velocityY -= DROPPED_ITEM_GRAVITY * deltaSeconds;
            double movementX = droppedItem.velocityX * deltaSeconds;
            double movementY = droppedItem.velocityY * deltaSeconds;
            double movementZ = droppedItem.velocityZ * deltaSeconds;
            // The frame's movement is split into steps of at most 0.18 blocks per axis so items
            // cannot pass through thin blocks; a largest movement of 0.5 gives ceil(2.78) = 3
            // steps.
            int substeps = Math.max(
                    1,
                    (int) Math.ceil(
                            Math.max(
                                    Math.max(Math.abs(movementX), Math.abs(movementY)),
                                    Math.abs(movementZ)
                            ) / 0.18
                    )
            );
            boolean landed = false;
            for (int step = 0; step < substeps; step++) {
                // Each step moves x, then y, then z separately. A blocked axis zeroes only its own
                // velocity, so an item can slide along a wall.
                moveDroppedItemAxis(
                        droppedItem,
                        movementX / substeps,
                        0.0,
                        0.0
                );
                // Once the item has landed, vertical movement stops for the rest of this tick.
                if (!landed && !moveDroppedItemAxis(
                        droppedItem,
                        0.0,
                        movementY / substeps,
                        0.0
                )) {
                    // Being blocked while moving up is a ceiling hit, not a landing.
                    if (movementY < 0.0) {
                        landed = true;
                    }
                }
                moveDroppedItemAxis(
                        droppedItem,
                        0.0,
                        0.0,
                        movementZ / substeps
                );
            }
            // Ground drag is much stronger than air drag: over 0.05 s, exp(−0.35) leaves about 70%
            // of horizontal speed on the ground, against about 97% in the air.
            if (landed) {
                droppedItem.velocityY = 0.0;
                double groundDrag = Math.exp(-7.0 * deltaSeconds);
                droppedItem.velocityX *= groundDrag;
                droppedItem.velocityZ *= groundDrag;
            } else {
                double airDrag = Math.exp(-0.7 * deltaSeconds);
                droppedItem.velocityX *= airDrag;
                droppedItem.velocityZ *= airDrag;
            }
            // Items that fall below −66 are deleted.
            if (droppedItem.y < -66.0) {
                iterator.remove();
            }
        }
        rebuildDroppedItemSnapshot();
    }

    /**
     * Moves the item only if its collision box at the new position touches no solid block. On a
     * collision, velocity on each moving axis is zeroed and false is returned; a zero move counts
     * as success.
     */
    private boolean moveDroppedItemAxis(
            DroppedItemEntity droppedItem,
            double deltaX,
            double deltaY,
            double deltaZ
    ) {
        if (deltaX == 0.0 && deltaY == 0.0 && deltaZ == 0.0) {
            return true;
        }
        double nextX = droppedItem.x + deltaX;
        double nextY = droppedItem.y + deltaY;
        double nextZ = droppedItem.z + deltaZ;
        if (intersectsSolid(
                nextX - DROPPED_ITEM_RADIUS,
                nextY - DROPPED_ITEM_RADIUS,
                nextZ - DROPPED_ITEM_RADIUS,
                nextX + DROPPED_ITEM_RADIUS,
                nextY + DROPPED_ITEM_RADIUS,
                nextZ + DROPPED_ITEM_RADIUS
        )) {
            if (deltaX != 0.0) {
                droppedItem.velocityX = 0.0;
            }
            if (deltaY != 0.0) {
                droppedItem.velocityY = 0.0;
            }
            if (deltaZ != 0.0) {
                droppedItem.velocityZ = 0.0;
            }
            return false;
        }
        droppedItem.x = nextX;
        droppedItem.y = nextY;
        droppedItem.z = nextZ;
        return true;
    }

    /**
     * Builds an immutable snapshot of every item and bumps the revision, even when the list is
     * empty.
     */
    private void rebuildDroppedItemSnapshot() {
        droppedItemRevision++;
        if (droppedItems.isEmpty()) {
            droppedItemRenderSnapshot = List.of();
            return;
        }
        List<DroppedItemSnapshot> snapshots = new ArrayList<>(droppedItems.size());
        for (DroppedItemEntity droppedItem : droppedItems) {
            snapshots.add(new DroppedItemSnapshot(
                    droppedItem.id,
                    droppedItem.item,
                    droppedItem.count,
                    droppedItem.damage,
                    droppedItem.x,
                    droppedItem.y,
                    droppedItem.z
            ));
        }
        droppedItemRenderSnapshot = List.copyOf(snapshots);
    }

    /**
     * Restores saved items at rest with a 0.5 s pickup delay, and moves the id counter past every
     * restored id so new ids do not collide.
     */
    private void loadDroppedItems() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            for (DroppedItemSnapshot snapshot : storage.loadDroppedItems()) {
                droppedItems.add(new DroppedItemEntity(
                        snapshot.id(),
                        snapshot.item(),
                        snapshot.count(),
                        snapshot.damage(),
                        snapshot.x(),
                        snapshot.y(),
                        snapshot.z(),
                        0.0,
                        0.0,
                        0.0,
                        0.5
                ));
                nextDroppedItemId = Math.max(nextDroppedItemId, snapshot.id() + 1L);
            }
            rebuildDroppedItemSnapshot();
        } catch (Exception ex) {
            System.err.println("Could not load dropped world items: " + ex.getMessage());
        }
    }

    /**
     * Saves from the snapshot, which matches the live list as of the last rebuild.
     */
    private void saveDroppedItems() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            storage.saveDroppedItems(droppedItemRenderSnapshot);
        } catch (Exception ex) {
            System.err.println("Could not save dropped world items: " + ex.getMessage());
        }
    }

    private void loadBedSpawns() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            bedSpawns.putAll(storage.loadBedSpawns());
        } catch (Exception ex) {
            System.err.println("Could not load bed spawn data: " + ex.getMessage());
        }
    }

    private void saveBedSpawns() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            storage.saveBedSpawns(bedSpawns);
        } catch (Exception ex) {
            System.err.println("Could not save bed spawn data: " + ex.getMessage());
        }
    }

    /**
     * Truck compartments answer first. Client mirrors return the host's copy if they have one.
     * Otherwise a container block gets its inventory, created empty on first access, and a
     * non-container block gives an empty result.
     */
    public Optional<BlockContainerSnapshot> containerSnapshot(
            int blockX,
            int blockY,
            int blockZ
    ) {
        BlockPosition position = new BlockPosition(blockX, blockY, blockZ);
        Optional<BlockContainerSnapshot> truckContainer = entityManager.truckContainerAt(position);
        if (truckContainer.isPresent()) {
            return truckContainer;
        }
        if (remoteChunkSource != null) {
            BlockContainer networkContainer = blockContainers.get(position);
            if (networkContainer != null) {
                return Optional.of(networkContainer.snapshot(position));
            }
        }
        BlockType blockType = getBlock(blockX, blockY, blockZ);
        ContainerType type = ContainerType.forBlock(blockType);
        if (type == null) {
            return Optional.empty();
        }
        BlockContainer container = blockContainers.computeIfAbsent(
                position,
                ignored -> new BlockContainer(type)
        );
        // An entry left from a different container kind at the same position is discarded and
        // replaced by a fresh one.
        if (container.type != type) {
            removeContainer(blockX, blockY, blockZ, false);
            container = new BlockContainer(type);
            blockContainers.put(position, container);
        }
        return Optional.of(container.snapshot(position));
    }

    /**
     * Replaces a container's contents from a client-side edit after checking that the block really
     * is that container type and the slot count matches. Changing a processing input or a colour
     * selection restarts progress.
     */
    public boolean updateContainer(BlockContainerSnapshot replacement) {
        if (entityManager.updateTruckContainer(replacement)) {
            containerRevision++;
            return true;
        }
        if (replacement == null
                || !GameConfig.isWorldY(replacement.position().y())
                || !isInsideHorizontalLimit(replacement.position().x(), replacement.position().z())
                || ContainerType.forBlock(getBlock(
                replacement.position().x(),
                replacement.position().y(),
                replacement.position().z()
        )) != replacement.type()) {
            return false;
        }
        if (replacement.slots().size() != replacement.type().slots()) {
            return false;
        }
        BlockContainer container = blockContainers.computeIfAbsent(
                replacement.position(),
                ignored -> new BlockContainer(replacement.type())
        );
        ItemStack[] previousSlots = Arrays.copyOf(container.slots, container.slots.length);
        int previousSelectedOption = container.selectedOption;
        if (container.type != replacement.type() || !container.restore(replacement)) {
            return false;
        }
        // Any change to the furnace's input or fuel slot, or to the first slot of the other
        // processors, counts as a new job.
        boolean sourceChanged = switch (container.type) {
            case CHEST, BARREL -> false;
            case FURNACE -> !previousSlots[0].equals(container.slots[0])
                    || !previousSlots[1].equals(container.slots[1]);
            case SPINNING_WHEEL, COLOR_STATION -> !previousSlots[0].equals(container.slots[0]);
        };
        if (sourceChanged || container.type == ContainerType.COLOR_STATION
                && previousSelectedOption != container.selectedOption) {
            container.cancelProcessing();
        }
        containerRevision++;
        return true;
    }

    /**
     * Client-side replacement; a snapshot that fails restore is ignored.
     */
    public void replaceNetworkContainer(BlockContainerSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        BlockContainer container = new BlockContainer(snapshot.type());
        if (!container.restore(snapshot)) {
            return;
        }
        blockContainers.put(snapshot.position(), container);
        containerRevision++;
    }

    /**
     * Sorted by x, then y, then z, so saves and network sync get a stable order.
     */
    public List<BlockContainerSnapshot> containerSnapshots() {
        List<BlockContainerSnapshot> snapshots = new ArrayList<>(blockContainers.size());
        for (Map.Entry<BlockPosition, BlockContainer> entry : blockContainers.entrySet()) {
            snapshots.add(entry.getValue().snapshot(entry.getKey()));
        }
        snapshots.sort(Comparator
                .comparingInt((BlockContainerSnapshot snapshot) -> snapshot.position().x())
                .thenComparingInt(snapshot -> snapshot.position().y())
                .thenComparingInt(snapshot -> snapshot.position().z()));
        return List.copyOf(snapshots);
    }

    public long containerRevision() {
        return containerRevision;
    }

    /**
     * Advances every container in a loaded chunk; containers in unloaded chunks wait.
     */
    private void tickContainers(double deltaSeconds) {
        Iterator<Map.Entry<BlockPosition, BlockContainer>> iterator =
                blockContainers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPosition, BlockContainer> entry = iterator.next();
            BlockPosition position = entry.getKey();
            Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(position.x(), position.z()));
            if (chunk == null) {
                continue;
            }
            BlockType blockType = chunk.getBlock(
                    Math.floorMod(position.x(), 16),
                    position.y(),
                    Math.floorMod(position.z(), 16)
            );
            ContainerType currentType = ContainerType.forBlock(blockType);
            BlockContainer container = entry.getValue();
            // The block is no longer this container kind, so the inventory is dropped without
            // spilling.
            if (currentType != container.type) {
                iterator.remove();
                containerRevision++;
                continue;
            }
            boolean changed = switch (container.type) {
                case CHEST, BARREL -> false;
                case FURNACE -> container.tickFurnace(deltaSeconds);
                case SPINNING_WHEEL -> container.tickSpinningWheel(deltaSeconds);
                case COLOR_STATION -> container.tickColorStation(deltaSeconds);
            };
            if (changed) {
                containerRevision++;
            }
            // The furnace block follows the fuel state, switching between lit and unlit through
            // setBlockInternal so lighting and listeners update.
            if (container.type == ContainerType.FURNACE) {
                boolean lit = container.burnSeconds > 0.0;
                BlockType desired = lit ? BlockType.FURNACE_LIT : BlockType.FURNACE;
                if (blockType != desired) {
                    setBlockInternal(position.x(), position.y(), position.z(), desired);
                }
            }
        }
    }

    /**
     * Forgets a container and, on the host when asked, throws its non-empty stacks out of the
     * block.
     */
    private void removeContainer(
            int blockX,
            int blockY,
            int blockZ,
            boolean dropContents
    ) {
        BlockContainer removed = blockContainers.remove(new BlockPosition(blockX, blockY, blockZ));
        if (removed == null) {
            return;
        }
        containerRevision++;
        if (!dropContents || remoteChunkSource != null) {
            return;
        }
        int index = 0;
        for (ItemStack stack : removed.slots) {
            if (stack.isEmpty()) {
                continue;
            }
            // Each non-empty stack gets the next angle step, so successive stacks fan out in
            // different directions at 1.1 blocks/s horizontally and 2.3 upward.
            double angle = index++ * 2.399963229728653;
            spawnDroppedItem(
                    stack,
                    blockX + 0.5,
                    blockY + 0.62,
                    blockZ + 0.5,
                    Math.cos(angle) * 1.1,
                    2.3,
                    Math.sin(angle) * 1.1,
                    0.35
            );
        }
    }

    /**
     * Loads saved containers and skips any that fail validation, while the rest still load.
     */
    private void loadContainers() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            for (BlockContainerSnapshot snapshot : storage.loadContainers()) {
                BlockContainer container = new BlockContainer(snapshot.type());
                if (container.restore(snapshot)) {
                    blockContainers.put(snapshot.position(), container);
                }
            }
            containerRevision++;
        } catch (Exception ex) {
            System.err.println("Could not load block containers: " + ex.getMessage());
        }
    }

    private void saveContainers() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            storage.saveContainers(containerSnapshots());
        } catch (Exception ex) {
            System.err.println("Could not save block containers: " + ex.getMessage());
        }
    }

    /**
     * Sets a respawn due ROADSIDE_BARREL_RESPAWN_MILLIS from now; the cycle counts removals at
     * this spot and feeds the next loot roll.
     */
    private void scheduleRoadsideBarrelRespawn(BlockPosition position) {
        RoadsideBarrelRespawn previous = roadsideBarrelRespawns.get(position);
        int nextCycle = previous == null ? 1 : previous.cycle() + 1;
        roadsideBarrelRespawns.put(position, new RoadsideBarrelRespawn(
                position,
                System.currentTimeMillis() + ROADSIDE_BARREL_RESPAWN_MILLIS,
                nextCycle
        ));
        roadsideBarrelRespawnsDirty = true;
    }

    /**
     * Replaces barrels that are due in loaded chunks. A spot already holding a barrel is marked
     * done, a blocked or unsupported spot retries in 30 s, and an empty supported spot gets a
     * barrel with fresh loot.
     */
    private void tickRoadsideBarrelRespawns() {
        if (remoteChunkSource != null || roadsideBarrelRespawns.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<BlockPosition, RoadsideBarrelRespawn> entry :
                roadsideBarrelRespawns.entrySet()) {
            RoadsideBarrelRespawn respawn = entry.getValue();
            // A time of 0 means nothing is waiting; a future time means not due yet.
            if (respawn.respawnAtMillis() <= 0L || respawn.respawnAtMillis() > now) {
                continue;
            }
            BlockPosition position = entry.getKey();
            Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(position.x(), position.z()));
            if (chunk == null) {
                continue;
            }
            BlockType current = chunk.getBlock(
                    Math.floorMod(position.x(), 16),
                    position.y(),
                    Math.floorMod(position.z(), 16)
            );
            // A barrel already stands here, so the entry is parked with time 0 and its cycle kept.
            if (current == BlockType.BARREL) {
                entry.setValue(new RoadsideBarrelRespawn(position, 0L, respawn.cycle()));
                roadsideBarrelRespawnsDirty = true;
                continue;
            }
            if (current != BlockType.AIR
                    || !getBlock(position.x(), position.y() - 1, position.z()).solid()) {
                entry.setValue(new RoadsideBarrelRespawn(
                        position,
                        now + BLOCKED_BARREL_RETRY_MILLIS,
                        respawn.cycle()
                ));
                roadsideBarrelRespawnsDirty = true;
                continue;
            }
            if (!setBlockInternal(position.x(), position.y(), position.z(), BlockType.BARREL)) {
                continue;
            }
            // Loot depends on the cycle, so each respawn can roll different contents.
            installContainer(RoadsideLootGenerator.initialBarrelLoot(
                    position,
                    settings,
                    respawn.cycle()
            ));
            entry.setValue(new RoadsideBarrelRespawn(position, 0L, respawn.cycle()));
            roadsideBarrelRespawnsDirty = true;
        }
    }

    /**
     * Adds a container from a snapshot; one that fails validation is skipped.
     */
    private void installContainer(BlockContainerSnapshot snapshot) {
        BlockContainer container = new BlockContainer(snapshot.type());
        if (!container.restore(snapshot)) {
            return;
        }
        blockContainers.put(snapshot.position(), container);
        containerRevision++;
    }

    private void loadRoadsideBarrelRespawns() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            for (RoadsideBarrelRespawn respawn : storage.loadRoadsideBarrelRespawns()) {
                roadsideBarrelRespawns.put(respawn.position(), respawn);
            }
        } catch (Exception ex) {
            System.err.println("Could not load roadside barrel respawns: " + ex.getMessage());
        }
    }

    /**
     * Written only when something changed, sorted by position for a stable file.
     */
    private void saveRoadsideBarrelRespawns() {
        if (storage == null || remoteChunkSource != null || !roadsideBarrelRespawnsDirty) {
            return;
        }
        try {
            List<RoadsideBarrelRespawn> respawns = new ArrayList<>(roadsideBarrelRespawns.values());
            respawns.sort(Comparator
                    .comparingInt((RoadsideBarrelRespawn respawn) -> respawn.position().x())
                    .thenComparingInt(respawn -> respawn.position().y())
                    .thenComparingInt(respawn -> respawn.position().z()));
            storage.saveRoadsideBarrelRespawns(respawns);
            roadsideBarrelRespawnsDirty = false;
        } catch (Exception ex) {
            System.err.println("Could not save roadside barrel respawns: " + ex.getMessage());
        }
    }

    private void loadElectricity() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            electricity.load(
                    this,
                    storage.loadElectricWires(),
                    storage.loadBatteryCharges()
            );
        } catch (Exception ex) {
            System.err.println("Could not load electricity network: " + ex.getMessage());
        }
    }

    private void saveElectricity() {
        if (storage == null || remoteChunkSource != null) {
            return;
        }
        try {
            storage.saveElectricity(
                    electricity.snapshot().wires(),
                    electricity.batteryCharges()
            );
        } catch (Exception ex) {
            System.err.println("Could not save electricity network: " + ex.getMessage());
        }
    }

    /**
     * True if any solid block overlaps the box. Maximum edges are pulled in by 0.0001, so a box
     * ending exactly at 3.0 covers only cells up to 2 and does not touch the next cell.
     */
    public boolean intersectsSolid(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        int startX = (int) Math.floor(minX);
        int endX = (int) Math.floor(maxX - 0.0001);
        int startY = (int) Math.floor(minY);
        int endY = (int) Math.floor(maxY - 0.0001);
        int startZ = (int) Math.floor(minZ);
        int endZ = (int) Math.floor(maxZ - 0.0001);

        for (int y = startY; y <= endY; y++) {
            for (int z = startZ; z <= endZ; z++) {
                for (int x = startX; x <= endX; x++) {
                    if (getBlock(x, y, z).solid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the ray one cell at a time by always crossing the nearest cell boundary, and returns
     * the first raycast target within maxDistance with its hit point, face and the empty cell in
     * front of the face.
     */
    public RaycastHit raycast(Vec3 origin, Vec3 direction, double maxDistance) {
        double dirX = direction.x();
        double dirY = direction.y();
        double dirZ = direction.z();

        int blockX = (int) Math.floor(origin.x());
        int blockY = (int) Math.floor(origin.y());
        int blockZ = (int) Math.floor(origin.z());

        int stepX = dirX > 0 ? 1 : -1;
        int stepY = dirY > 0 ? 1 : -1;
        int stepZ = dirZ > 0 ? 1 : -1;

        // tDelta is the ray distance between consecutive boundaries on one axis; a zero direction
        // never crosses on that axis.
        double tDeltaX = dirX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dirX);
        double tDeltaY = dirY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dirY);
        double tDeltaZ = dirZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dirZ);

        double tMaxX = firstBoundaryDistance(origin.x(), blockX, stepX, dirX);
        double tMaxY = firstBoundaryDistance(origin.y(), blockY, stepY, dirY);
        double tMaxZ = firstBoundaryDistance(origin.z(), blockZ, stepZ, dirZ);

        int normalX = 0;
        int normalY = 0;
        int normalZ = 0;
        double distance = 0;

        while (distance <= maxDistance) {
            BlockType blockType = getBlock(blockX, blockY, blockZ);
            if (blockType.raycastTarget()) {
                Vec3 point = new Vec3(
                        origin.x() + dirX * distance,
                        origin.y() + dirY * distance,
                        origin.z() + dirZ * distance
                );
                return new RaycastHit(
                        true,
                        blockX,
                        blockY,
                        blockZ,
                        blockX + normalX,
                        blockY + normalY,
                        blockZ + normalZ,
                        blockType,
                        faceFromNormal(normalX, normalY, normalZ),
                        distance,
                        point
                );
            }

            // On ties, y is preferred over x and z is preferred over y.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                distance = tMaxX;
                blockX += stepX;
                tMaxX += tDeltaX;
                // The normal points back toward the ray's origin, so the hit position plus the
                // normal gives the cell the ray came from.
                normalX = -stepX;
                normalY = 0;
                normalZ = 0;
            } else if (tMaxY < tMaxZ) {
                distance = tMaxY;
                blockY += stepY;
                tMaxY += tDeltaY;
                normalX = 0;
                normalY = -stepY;
                normalZ = 0;
            } else {
                distance = tMaxZ;
                blockZ += stepZ;
                tMaxZ += tDeltaZ;
                normalX = 0;
                normalY = 0;
                normalZ = -stepZ;
            }
        }

        return RaycastHit.miss();
    }

    /**
     * Same cell walk as raycast; it returns false at the first block that blocks sky light within
     * maxDistance and true otherwise.
     */
    public boolean isSunVisible(
            double originX,
            double originY,
            double originZ,
            double directionX,
            double directionY,
            double directionZ,
            double maxDistance
    ) {
        int blockX = (int) Math.floor(originX);
        int blockY = (int) Math.floor(originY);
        int blockZ = (int) Math.floor(originZ);
        int stepX = directionX > 0 ? 1 : -1;
        int stepY = directionY > 0 ? 1 : -1;
        int stepZ = directionZ > 0 ? 1 : -1;
        double tDeltaX = directionX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionX);
        double tDeltaY = directionY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionY);
        double tDeltaZ = directionZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionZ);
        double tMaxX = firstBoundaryDistance(originX, blockX, stepX, directionX);
        double tMaxY = firstBoundaryDistance(originY, blockY, stepY, directionY);
        double tMaxZ = firstBoundaryDistance(originZ, blockZ, stepZ, directionZ);
        double distance = 0;
        while (distance <= maxDistance) {
            if (getBlock(blockX, blockY, blockZ).blocksSkyLight()) {
                return false;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                distance = tMaxX;
                blockX += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                distance = tMaxY;
                blockY += stepY;
                tMaxY += tDeltaY;
            } else {
                distance = tMaxZ;
                blockZ += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return true;
    }

    public int loadedChunkCount() {
        return loadedChunks.size();
    }

    public Collection<Chunk> loadedChunks() {
        // Read-only view of the live map's values; its contents change as chunks load and unload.
        return Collections.unmodifiableCollection(loadedChunks.values());
    }

    public boolean isChunkLoaded(ChunkPos position) {
        return loadedChunks.containsKey(position);
    }

    /**
     * Gathers everything a mesher needs without touching the world again: the centre chunk's
     * blocks and both light channels, each neighbour's facing border plane, and 18×18 height grids
     * with a one-block border. Missing neighbours give zero-filled planes.
     */
    public ChunkMeshSnapshot snapshotChunkForMeshing(ChunkPos position) {
        Chunk center = loadedChunks.get(position);
        if (center == null) {
            return null;
        }
        return new ChunkMeshSnapshot(
                position,
                center.meshRevision(),
                center.minOccupiedY(),
                center.maxOccupiedY(),
                center.copyBlocks(),
                copyZPlane(loadedChunks.get(new ChunkPos(position.x(), position.z() - 1)),
                        15),
                copyZPlane(loadedChunks.get(new ChunkPos(position.x(), position.z() + 1)), 0),
                copyXPlane(loadedChunks.get(new ChunkPos(position.x() - 1, position.z())),
                        15),
                copyXPlane(loadedChunks.get(new ChunkPos(position.x() + 1, position.z())), 0),
                center.copyBlockLight(),
                copyZLightPlane(loadedChunks.get(new ChunkPos(position.x(), position.z() - 1)),
                        15),
                copyZLightPlane(loadedChunks.get(new ChunkPos(position.x(), position.z() + 1)), 0),
                copyXLightPlane(loadedChunks.get(new ChunkPos(position.x() - 1, position.z())),
                        15),
                copyXLightPlane(loadedChunks.get(new ChunkPos(position.x() + 1, position.z())), 0),
                center.copyWhiteBlockLight(),
                copyZWhiteLightPlane(
                        loadedChunks.get(new ChunkPos(position.x(), position.z() - 1)),
                        15
                ),
                copyZWhiteLightPlane(
                        loadedChunks.get(new ChunkPos(position.x(), position.z() + 1)),
                        0
                ),
                copyXWhiteLightPlane(
                        loadedChunks.get(new ChunkPos(position.x() - 1, position.z())),
                        15
                ),
                copyXWhiteLightPlane(
                        loadedChunks.get(new ChunkPos(position.x() + 1, position.z())),
                        0
                ),
                copySkyBlockingHeights(position),
                copyNaturalSurfaceHeights(position)
        );
    }

    /**
     * Clears the dirty flag only if the chunk still has the expected revision, so an edit made
     * during meshing keeps it dirty.
     */
    public boolean clearChunkDirty(ChunkPos position, long expectedRevision) {
        Chunk chunk = loadedChunks.get(position);
        return chunk != null && chunk.clearDirty(expectedRevision);
    }

    /**
     * The ringworld has fixed bounds; other dimensions use a square of worldRadiusBlocks around
     * the origin.
     */
    public boolean isInsideHorizontalLimit(int blockX, int blockZ) {
        if (dimension == WorldDimension.RINGWORLD) {
            return Math.abs(blockX) <= 32784
                    && Math.abs(blockZ) <= 1040;
        }
        return Math.abs(blockX) <= settings.worldRadiusBlocks()
                && Math.abs(blockZ) <= settings.worldRadiusBlocks();
    }

    public Optional<SavedPlayer> loadSavedPlayer() {
        if (storage == null) {
            return Optional.empty();
        }
        try {
            return storage.loadPlayer();
        } catch (Exception ex) {
            System.err.println("Could not load player data: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Saving a player also saves settings and updates the last-played stamp.
     */
    public void savePlayer(SavedPlayer player) {
        if (storage == null) {
            return;
        }
        try {
            storage.savePlayer(player);
            saveSettings(true);
        } catch (Exception ex) {
            System.err.println("Could not save player data: " + ex.getMessage());
        }
    }

    public Optional<SavedHotbar> loadSavedHotbar() {
        if (storage == null) {
            return Optional.empty();
        }
        try {
            return storage.loadHotbar();
        } catch (Exception ex) {
            System.err.println("Could not load hotbar data: " + ex.getMessage());
            return Optional.empty();
        }
    }

    public void saveHotbar(SavedHotbar hotbar) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveHotbar(hotbar);
        } catch (Exception ex) {
            System.err.println("Could not save hotbar data: " + ex.getMessage());
        }
    }

    public Optional<SavedSurvivalInventory> loadSavedSurvivalInventory() {
        if (storage == null) {
            return Optional.empty();
        }
        try {
            return storage.loadSurvivalInventory();
        } catch (Exception ex) {
            System.err.println("Could not load survival inventory data: " + ex.getMessage());
            return Optional.empty();
        }
    }

    public void saveSurvivalInventory(SavedSurvivalInventory inventory) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveSurvivalInventory(inventory);
        } catch (Exception ex) {
            System.err.println("Could not save survival inventory data: " + ex.getMessage());
        }
    }

    public Optional<SavedSurvivalInventory> loadGuestSurvivalInventory(String accountId) {
        if (storage == null) {
            return Optional.empty();
        }
        try {
            return storage.loadGuestSurvivalInventory(accountId);
        } catch (Exception ex) {
            System.err.println("Could not load guest survival inventory data: "
                    + ex.getMessage());
            return Optional.empty();
        }
    }

    public void saveGuestSurvivalInventory(
            String accountId,
            SavedSurvivalInventory inventory
    ) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveGuestSurvivalInventory(accountId, inventory);
        } catch (Exception ex) {
            System.err.println("Could not save guest survival inventory data: "
                    + ex.getMessage());
        }
    }

    public Optional<SavedGuestPlayerTransform> loadGuestPlayerTransform(String accountId) {
        if (storage == null) {
            return Optional.empty();
        }
        try {
            return storage.loadGuestPlayerTransform(accountId);
        } catch (Exception ex) {
            System.err.println("Could not load guest player position: " + ex.getMessage());
            return Optional.empty();
        }
    }

    public void saveGuestPlayerTransform(
            String accountId,
            SavedGuestPlayerTransform transform
    ) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveGuestPlayerTransform(accountId, transform);
        } catch (Exception ex) {
            System.err.println("Could not save guest player position: " + ex.getMessage());
        }
    }

    /**
     * Writes dirty chunks and all side data. Chunks with an airborne column are skipped, since
     * their falling blocks currently exist only in memory and saving would store the gap.
     */
    public void saveModifiedChunks() {
        if (storage == null) {
            return;
        }
        for (Chunk chunk : loadedChunks.values()) {
            if (chunk.persistenceDirty() && !hasActiveFallingColumn(chunk.position())) {
                saveChunk(chunk);
            }
        }
        saveDroppedItems();
        saveContainers();
        saveRoadsideBarrelRespawns();
        saveElectricity();
        saveRifts();
        entityManager.save();
    }

    /**
     * Lands falling blocks first so they are saved, stops all loads, writes dirty loaded and
     * cached chunks and all side data, then shuts down the workers only if this world created
     * them.
     */
    @Override
    public void close() {
        settleAllFallingColumns();
        cancelChunkLoads();
        pendingChunkLoads.clear();
        if (storage != null) {
            for (Chunk chunk : loadedChunks.values()) {
                if (chunk.persistenceDirty()) {
                    saveChunk(chunk);
                }
            }
            for (Chunk chunk : cachedChunks.values()) {
                if (chunk.persistenceDirty()) {
                    saveChunk(chunk);
                }
            }
            saveDroppedItems();
            saveContainers();
            saveRoadsideBarrelRespawns();
            saveElectricity();
            saveRifts();
            entityManager.save();
            saveSettings(true);
        }
        if (ownsWorkers) {
            workers.close();
        }
    }

    /**
     * An empty id means no storage is attached.
     */
    public String storageId() {
        return storage == null ? "" : storage.id();
    }

    /**
     * Synchronous load for the calling thread; a cached chunk is taken out of the cache and
     * reused.
     */
    private Chunk loadOrGenerateChunkSync(ChunkPos position) {
        Chunk memoryChunk = cachedChunks.remove(position);
        if (memoryChunk != null) {
            return memoryChunk;
        }
        return loadOrGenerateChunkOffThread(position, generator, settings);
    }

    /**
     * Runs on worker threads and reads only the given snapshots plus final fields. Order: host
     * stream on clients, then storage, then generation. A storage failure is logged and falls
     * through to generating the chunk.
     */
    private Chunk loadOrGenerateChunkOffThread(
            ChunkPos position,
            WorldGenerator generatorSnapshot,
            WorldSettings settingsSnapshot
    ) {
        if (remoteChunkSource != null) {
            try {
                byte[] blocks = remoteChunkSource.load(position);
                Chunk chunk = new Chunk(position);
                chunk.loadBlocks(blocks);
                initializeNaturalSurfaceHeights(chunk, generatorSnapshot, settingsSnapshot);
                return chunk;
            } catch (Exception ex) {
                // Client chunk failures are rethrown, so streaming logs them and priming retries
                // synchronously.
                throw new IllegalStateException("Could not receive hosted chunk " + position, ex);
            }
        }
        if (storage != null) {
            try {
                Optional<byte[]> storedBlocks = storage.loadChunk(position);
                if (storedBlocks.isPresent()) {
                    Chunk chunk = new Chunk(position);
                    chunk.loadBlocks(storedBlocks.get());
                    initializeNaturalSurfaceHeights(chunk, generatorSnapshot, settingsSnapshot);
                    return chunk;
                }
            } catch (Exception ex) {
                System.err.println("Could not load chunk " + position + ": " + ex.getMessage());
            }
        }

        Chunk chunk = new Chunk(position);
        generatorSnapshot.generate(chunk, settingsSnapshot);
        initializeNaturalSurfaceHeights(chunk, generatorSnapshot, settingsSnapshot);
        // A newly generated chunk matches what the generator makes, so it is not dirty, and it is
        // flagged fresh so integration seeds its containers and wires.
        chunk.clearPersistenceDirty();
        chunk.markFreshlyGenerated();
        return chunk;
    }

    /**
     * Records the generator's surface height for all 256 columns, which sky light and meshing use
     * later.
     */
    private static void initializeNaturalSurfaceHeights(
            Chunk chunk,
            WorldGenerator generator,
            WorldSettings settings
    ) {
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                chunk.setNaturalSurfaceHeight(
                        localX,
                        localZ,
                        generator.surfaceHeight(baseX + localX, baseZ + localZ, settings)
                );
            }
        }
    }

    /**
     * Moves a chunk into the cache and saves it if dirty, unless a falling column is active in it.
     */
    private void cacheAndSave(Chunk chunk) {
        cachedChunks.put(chunk.position(), chunk);
        if (chunk.persistenceDirty() && !hasActiveFallingColumn(chunk.position())) {
            saveChunk(chunk);
        }
    }

    /**
     * Linear scan over airborne columns; their number is bounded by how many columns can start per
     * tick.
     */
    private boolean hasActiveFallingColumn(ChunkPos position) {
        for (FallingColumn column : activeFallingColumns.values()) {
            if (ChunkPos.fromBlock(column.blockX, column.blockZ).equals(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a loaded chunk, loading it synchronously if needed. A background task or queue entry
     * for the same position is cancelled or dropped so it cannot integrate a second copy.
     */
    private Chunk ensureChunkLoaded(ChunkPos position) {
        Chunk chunk = loadedChunks.get(position);
        if (chunk != null) {
            return chunk;
        }
        InFlightChunkLoad inFlight = chunkLoadTasks.remove(position);
        if (inFlight != null) {
            inFlight.future.cancel(true);
        }
        pendingChunkLoads.remove(position);
        chunk = loadOrGenerateChunkSync(position);
        integrateLoadedChunk(chunk);
        return loadedChunks.get(position);
    }

    /**
     * Adds a chunk to the world once and runs its setup: stored network blocks, generated
     * containers and wires, natural spawns, lighting, and dirty marks for the chunk and its
     * neighbours.
     */
    private void integrateLoadedChunk(Chunk chunk) {
        boolean freshlyGenerated = chunk.takeFreshlyGenerated();
        // putIfAbsent makes a second integration of the same position do nothing.
        if (loadedChunks.putIfAbsent(chunk.position(), chunk) != null) {
            return;
        }
        // Updates that arrived while the chunk was absent are applied without lighting, since
        // lighting is rebuilt for the whole chunk below.
        Map<Long, BlockType> pending = pendingNetworkBlocks.remove(chunk.position());
        if (pending != null) {
            int baseX = chunk.position().x() * 16;
            int baseZ = chunk.position().z() * 16;
            for (Map.Entry<Long, BlockType> entry : pending.entrySet()) {
                long key = entry.getKey();
                // Unpacks networkBlockKey: low 4 bits are local x, the next 4 are local z, and the
                // rest is the height above MIN_WORLD_Y.
                int localX = (int) (key & 0xF);
                int localZ = (int) ((key >>> 4) & 0xF);
                int blockY = (int) ((key >>> 8) + GameConfig.MIN_WORLD_Y);
                applyNetworkBlock(
                        chunk,
                        baseX + localX,
                        blockY,
                        baseZ + localZ,
                        entry.getValue(),
                        false
                );
            }
        }
        // Only freshly generated chunks get seeded loot and wires, so stored chunks keep their
        // saved state.
        if (freshlyGenerated) {
            initializeGeneratedContainers(chunk);
            if (remoteChunkSource == null && generator instanceof TerrainWorldGenerator terrain) {
                initializeGeneratedRoadsideElectricity(chunk.position(), terrain);
            }
        }
        // Natural spawns are evaluated on every integration; the EntityManager's ensure methods
        // receive the same spawn each time the chunk is integrated.
        if (remoteChunkSource == null && generator instanceof TerrainWorldGenerator terrain) {
            for (SettlementNpcSpawn spawn : SettlementGenerator.farmerSpawnsForChunk(
                    chunk.position(),
                    settings,
                    terrain
            )) {
                entityManager.ensureNaturalFarmer(spawn);
            }
            for (NaturalPigSpawn spawn : PigSpawnGenerator.spawnsForChunk(
                    chunk.position(),
                    settings,
                    terrain
            )) {
                int blockX = (int) Math.floor(spawn.x());
                int blockY = (int) Math.floor(spawn.y());
                int blockZ = (int) Math.floor(spawn.z());
                // Pigs and cows spawn only on grass with two free cells above.
                if (getBlock(blockX, blockY - 1, blockZ) == BlockType.GRASS
                        && !getBlock(blockX, blockY, blockZ).solid()
                        && !getBlock(blockX, blockY + 1, blockZ).solid()) {
                    entityManager.ensureNaturalPig(spawn);
                }
            }
            for (NaturalCowSpawn spawn : CowSpawnGenerator.spawnsForChunk(
                    chunk.position(),
                    settings,
                    terrain
            )) {
                int blockX = (int) Math.floor(spawn.x());
                int blockY = (int) Math.floor(spawn.y());
                int blockZ = (int) Math.floor(spawn.z());
                if (getBlock(blockX, blockY - 1, blockZ) == BlockType.GRASS
                        && !getBlock(blockX, blockY, blockZ).solid()
                        && !getBlock(blockX, blockY + 1, blockZ).solid()) {
                    entityManager.ensureNaturalCow(spawn);
                }
            }
            for (NaturalRabbitSpawn spawn : RabbitSpawnGenerator.spawnsForChunk(
                    chunk.position(),
                    settings,
                    terrain
            )) {
                int blockX = (int) Math.floor(spawn.x());
                int blockY = (int) Math.floor(spawn.y());
                int blockZ = (int) Math.floor(spawn.z());
                // Rabbits spawn only on snowy grass with two free cells above.
                if (getBlock(blockX, blockY - 1, blockZ) == BlockType.SNOW_GRASS
                        && !getBlock(blockX, blockY, blockZ).solid()
                        && !getBlock(blockX, blockY + 1, blockZ).solid()) {
                    entityManager.ensureNaturalRabbit(spawn);
                }
            }
            for (RoadsideTruckSpawn spawn : RoadNetworkGenerator.truckSpawnsForChunk(
                    chunk.position(),
                    settings,
                    terrain
            )) {
                int blockX = (int) Math.floor(spawn.x());
                int blockY = (int) Math.floor(spawn.y());
                int blockZ = (int) Math.floor(spawn.z());
                // Trucks need any solid floor and three free cells above.
                if (getBlock(blockX, blockY - 1, blockZ).solid()
                        && !getBlock(blockX, blockY, blockZ).solid()
                        && !getBlock(blockX, blockY + 1, blockZ).solid()
                        && !getBlock(blockX, blockY + 2, blockZ).solid()) {
                    entityManager.ensureNaturalTruck(spawn);
                }
            }
        }
        // Lighting runs last, after network blocks and spawns have settled the chunk's contents.
        initializeChunkLighting(chunk);
        chunk.markDirty();
        markAdjacentChunksDirty(chunk.position());
    }

    /**
     * Fills every chest, barrel and broken cart in a fresh chunk with generated loot, skipping
     * positions that already have a container. A min height above the max height means the chunk
     * has no blocks.
     */
    private void initializeGeneratedContainers(Chunk chunk) {
        if (remoteChunkSource != null || chunk.minOccupiedY() > chunk.maxOccupiedY()) {
            return;
        }
        int baseX = chunk.position().x() * 16;
        int baseZ = chunk.position().z() * 16;
        for (int y = chunk.minOccupiedY(); y <= chunk.maxOccupiedY(); y++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    BlockType blockType = chunk.getBlock(localX, y, localZ);
                    if (blockType != BlockType.CHEST
                            && blockType != BlockType.BARREL
                            && !blockType.isBrokenCart()) {
                        continue;
                    }
                    BlockPosition position =
                            new BlockPosition(baseX + localX, y, baseZ + localZ);
                    if (blockContainers.containsKey(position)) {
                        continue;
                    }
                    BlockContainerSnapshot snapshot;
                    if (blockType == BlockType.BARREL) {
                        // A barrel at a spot with respawn history uses that cycle for its loot, so
                        // loot stays consistent when a chunk is regenerated.
                        RoadsideBarrelRespawn respawn = roadsideBarrelRespawns.get(position);
                        snapshot = RoadsideLootGenerator.initialBarrelLoot(
                                position,
                                settings,
                                respawn == null ? 0 : respawn.cycle()
                        );
                    } else if (blockType.isBrokenCart()) {
                        snapshot = RoadsideLootGenerator.initialCartLoot(position, settings);
                    } else {
                        snapshot = SettlementGenerator.initialChestLoot(position, settings);
                    }
                    installContainer(snapshot);
                }
            }
        }
    }

    /**
     * Adds the generator's pre-built wires for this chunk, skipping any whose endpoint block does
     * not support its connector.
     */
    private void initializeGeneratedRoadsideElectricity(
            ChunkPos chunkPosition,
            TerrainWorldGenerator terrain
    ) {
        for (RoadNetworkGenerator.GeneratedWire wire :
                RoadNetworkGenerator.generatedBuildingWiresForChunk(
                        chunkPosition,
                        settings,
                        terrain
                )) {
            BlockType startBlock = getBlock(
                    wire.start().blockX(),
                    wire.start().blockY(),
                    wire.start().blockZ()
            );
            BlockType endBlock = getBlock(
                    wire.end().blockX(),
                    wire.end().blockY(),
                    wire.end().blockZ()
            );
            if (!wire.start().supportedBy(startBlock)
                    || !wire.end().supportedBy(endBlock)) {
                continue;
            }
            electricity.addWire(this, wire.start(), wire.end());
        }
    }

    /**
     * Rebuilds a chunk's block light from scratch: emitters are seeded and queued, bulbs are
     * registered with the electricity network, and if a neighbour has light its border cells are
     * queued to spread into this chunk.
     */
    private void initializeChunkLighting(Chunk chunk) {
        chunk.clearBlockLight();
        ChunkPos position = chunk.position();
        int baseX = position.x() * 16;
        int baseZ = position.z() * 16;
        if (chunk.minOccupiedY() <= chunk.maxOccupiedY()) {
            for (int y = chunk.minOccupiedY(); y <= chunk.maxOccupiedY(); y++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        BlockType block = chunk.getBlock(localX, y, localZ);
                        int emittedLight = block.emittedLight();
                        int emittedWhiteLight = block.emittedWhiteLight();
                        if (block.isLightBulb()) {
                            electricity.trackBulb(new BlockPosition(
                                    baseX + localX,
                                    y,
                                    baseZ + localZ
                            ));
                        }
                        if (emittedLight > 0) {
                            chunk.setBlockLight(localX, y, localZ, emittedLight);
                            pendingLightSpreads.addLast(new LightPosition(
                                    baseX + localX,
                                    y,
                                    baseZ + localZ,
                                    false
                            ));
                        }
                        if (emittedWhiteLight > 0) {
                            chunk.setWhiteBlockLight(localX, y, localZ, emittedWhiteLight);
                            pendingLightSpreads.addLast(new LightPosition(
                                    baseX + localX,
                                    y,
                                    baseZ + localZ,
                                    true
                            ));
                        }
                    }
                }
            }
        }
        // Walks the full world height on all four sides, so this costs about 64 checks per height
        // level, but only when a neighbour holds any light.
        if (adjacentChunkHasBlockLight(position)) {
            for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
                for (int coordinate = 0; coordinate < 16; coordinate++) {
                    enqueueBoundaryLight(baseX + coordinate, y, baseZ - 1);
                    enqueueBoundaryLight(
                            baseX + coordinate,
                            y,
                            baseZ + 16
                    );
                    enqueueBoundaryLight(baseX - 1, y, baseZ + coordinate);
                    enqueueBoundaryLight(
                            baseX + 16,
                            y,
                            baseZ + coordinate
                    );
                }
            }
        }
    }

    /**
     * Writes a network block straight into a chunk, skipping setBlock's rules; lighting updates
     * only when asked, and the chunk and its edge neighbours are marked for remeshing.
     */
    private void applyNetworkBlock(
            Chunk chunk,
            int blockX,
            int blockY,
            int blockZ,
            BlockType blockType,
            boolean updateLighting
    ) {
        int localX = Math.floorMod(blockX, 16);
        int localZ = Math.floorMod(blockZ, 16);
        BlockType previous = chunk.getBlock(localX, blockY, localZ);
        int previousLight = chunk.getBlockLight(localX, blockY, localZ);
        int previousWhiteLight = chunk.getWhiteBlockLight(localX, blockY, localZ);
        if (chunk.setBlock(localX, blockY, localZ, blockType)) {
            if (updateLighting) {
                updateBlockLighting(
                        blockX,
                        blockY,
                        blockZ,
                        previous,
                        blockType,
                        previousLight,
                        previousWhiteLight
                );
            }
            chunk.markDirty();
            markNeighborChunksDirty(chunk.position(), localX, localZ);
        }
    }

    // Packs local X (bits 0-3), local Z (bits 4-7) and the height above the world floor (bits 8+).
    private static long networkBlockKey(int blockX, int blockY, int blockZ) {
        // For x 17, y MIN_WORLD_Y + 5 and z −1 the key is 1 | 15 << 4 | 5 << 8 = 1521.
        return (long) Math.floorMod(blockX, 16)
                | ((long) Math.floorMod(blockZ, 16) << 4)
                | ((long) (blockY - GameConfig.MIN_WORLD_Y) << 8);
    }

    /**
     * True if any loaded horizontal neighbour holds block light.
     */
    private boolean adjacentChunkHasBlockLight(ChunkPos position) {
        Chunk north = loadedChunks.get(new ChunkPos(position.x(), position.z() - 1));
        Chunk south = loadedChunks.get(new ChunkPos(position.x(), position.z() + 1));
        Chunk west = loadedChunks.get(new ChunkPos(position.x() - 1, position.z()));
        Chunk east = loadedChunks.get(new ChunkPos(position.x() + 1, position.z()));
        return north != null && north.hasBlockLight()
                || south != null && south.hasBlockLight()
                || west != null && west.hasBlockLight()
                || east != null && east.hasBlockLight();
    }

    /**
     * Only levels above 1 are queued, since a cell at level 1 cannot light anything further.
     */
    private void enqueueBoundaryLight(int blockX, int blockY, int blockZ) {
        if (getBlockLight(blockX, blockY, blockZ, false) > 1) {
            pendingLightSpreads.addLast(new LightPosition(blockX, blockY, blockZ, false));
        }
        if (getBlockLight(blockX, blockY, blockZ, true) > 1) {
            pendingLightSpreads.addLast(new LightPosition(blockX, blockY, blockZ, true));
        }
    }

    /**
     * The persistence flag is cleared only after a successful write, so a failed chunk stays dirty
     * and is tried again.
     */
    private void saveChunk(Chunk chunk) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveChunk(chunk);
            chunk.clearPersistenceDirty();
        } catch (Exception ex) {
            System.err.println("Could not save chunk " + chunk.position() + ": " + ex.getMessage());
        }
    }

    private void saveSettings(boolean updateLastPlayed) {
        if (storage == null) {
            return;
        }
        try {
            storage.saveSettings(settings, updateLastPlayed, worldTimeSeconds);
        } catch (Exception ex) {
            System.err.println("Could not save world settings: " + ex.getMessage());
        }
    }

    /**
     * The ringworld has its own generator; otherwise the world type chooses terrain or flat
     * generation.
     */
    private WorldGenerator createGenerator(WorldSettings settings) {
        if (dimension == WorldDimension.RINGWORLD) {
            return new RingWorldGenerator();
        }
        return settings.worldType() == WorldSettings.WorldType.GENERATED
                ? new TerrainWorldGenerator()
                : new FlatWorldGenerator();
    }

    private double loadWorldTime() {
        if (storage == null) {
            return GameConfig.DEFAULT_WORLD_TIME_SECONDS;
        }
        try {
            double savedTime = storage.loadWorldTime();
            return Double.isFinite(savedTime)
                    ? positiveModulo(savedTime, GameConfig.DAY_LENGTH_SECONDS)
                    : GameConfig.DEFAULT_WORLD_TIME_SECONDS;
        } catch (Exception ex) {
            System.err.println("Could not load world time: " + ex.getMessage());
            return GameConfig.DEFAULT_WORLD_TIME_SECONDS;
        }
    }

    /**
     * Only rifts still active are restored, and the id counter moves past each one.
     */
    private void loadRifts() {
        if (storage == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            for (RiftSnapshot rift : storage.loadRifts()) {
                if (rift.active(now)) {
                    rifts.add(rift);
                    nextRiftId = Math.max(nextRiftId, rift.id() + 1L);
                }
            }
        } catch (Exception ex) {
            System.err.println("Could not load dimensional rifts: " + ex.getMessage());
        }
    }

    private void saveRifts() {
        if (storage == null) {
            return;
        }
        try {
            storage.saveRifts(rifts);
        } catch (Exception ex) {
            System.err.println("Could not save dimensional rifts: " + ex.getMessage());
        }
    }

    /**
     * floorMod with 46 adds 0 to 45, so the first rift comes after 45 to 90 seconds.
     */
    private double initialRiftDelaySeconds() {
        long value = mix(settings.seed() ^ dimension.ordinal() * 7640891576956012809L);
        return 45.0 + Math.floorMod(value, 46L);
    }

    /**
     * floorMod with 211 adds 0 to 210, so the wait is 90 to 300 seconds.
     */
    private double nextRiftDelaySeconds(long nowMillis) {
        long value = mix(
                settings.seed()
                        ^ nowMillis
                        ^ nextRiftId * 5840696475078001361L
        );
        return 90.0 + Math.floorMod(value, 211L);
    }

    /**
     * Scrambles bits with xor-shifts and multiplications so nearby inputs give unrelated outputs.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Java's % keeps the sign of the dividend; for example −3 % 10 is −3, which this shifts to 7.
     */
    private static double positiveModulo(double value, double divisor) {
        double result = value % divisor;
        return result < 0.0 ? result + divisor : result;
    }

    /**
     * Only edge columns touch a neighbour: local 0 marks the lower neighbour on that axis and
     * local 15 the upper one.
     */
    private void markNeighborChunksDirty(ChunkPos position, int localX, int localZ) {
        if (localX == 0) {
            markChunkDirty(new ChunkPos(position.x() - 1, position.z()));
        } else if (localX == 15) {
            markChunkDirty(new ChunkPos(position.x() + 1, position.z()));
        }
        if (localZ == 0) {
            markChunkDirty(new ChunkPos(position.x(), position.z() - 1));
        } else if (localZ == 15) {
            markChunkDirty(new ChunkPos(position.x(), position.z() + 1));
        }
    }

    private void markChunkDirty(ChunkPos position) {
        Chunk chunk = loadedChunks.get(position);
        if (chunk != null) {
            chunk.markDirty();
        }
    }

    private void markAdjacentChunksDirty(ChunkPos position) {
        markChunkDirty(new ChunkPos(position.x() - 1, position.z()));
        markChunkDirty(new ChunkPos(position.x() + 1, position.z()));
        markChunkDirty(new ChunkPos(position.x(), position.z() - 1));
        markChunkDirty(new ChunkPos(position.x(), position.z() + 1));
    }

    /**
     * A chunk counts as inside if any of its four corners is, so chunks straddling the border
     * load. With a radius of 100, chunk x 6 spans 96 to 111 and is included.
     */
    private boolean isChunkInsideWorld(ChunkPos position) {
        int minX = position.x() * 16;
        int minZ = position.z() * 16;
        int maxX = minX + 16 - 1;
        int maxZ = minZ + 16 - 1;
        return isInsideHorizontalLimit(minX, minZ)
                || isInsideHorizontalLimit(maxX, minZ)
                || isInsideHorizontalLimit(minX, maxZ)
                || isInsideHorizontalLimit(maxX, maxZ);
    }

    /**
     * Copies one z-row of block ids across all heights, laid out as height index × 16 + local x; a
     * missing chunk gives zeros.
     */
    private static byte[] copyZPlane(Chunk chunk, int localZ) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localX = 0; localX < 16; localX++) {
                plane[yIndex * 16 + localX] =
                        (byte) chunk.getBlock(localX, y, localZ).id();
            }
        }
        return plane;
    }

    /**
     * Copies one x-row of block ids, laid out as height index × 16 + local z.
     */
    private static byte[] copyXPlane(Chunk chunk, int localX) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localZ = 0; localZ < 16; localZ++) {
                plane[yIndex * 16 + localZ] =
                        (byte) chunk.getBlock(localX, y, localZ).id();
            }
        }
        return plane;
    }

    /**
     * Warm light counterpart of copyZPlane.
     */
    private static byte[] copyZLightPlane(Chunk chunk, int localZ) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localX = 0; localX < 16; localX++) {
                plane[yIndex * 16 + localX] =
                        (byte) chunk.getBlockLight(localX, y, localZ);
            }
        }
        return plane;
    }

    /**
     * Warm light counterpart of copyXPlane.
     */
    private static byte[] copyXLightPlane(Chunk chunk, int localX) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localZ = 0; localZ < 16; localZ++) {
                plane[yIndex * 16 + localZ] =
                        (byte) chunk.getBlockLight(localX, y, localZ);
            }
        }
        return plane;
    }

    /**
     * White light counterpart of copyZPlane.
     */
    private static byte[] copyZWhiteLightPlane(Chunk chunk, int localZ) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localX = 0; localX < 16; localX++) {
                plane[yIndex * 16 + localX] =
                        (byte) chunk.getWhiteBlockLight(localX, y, localZ);
            }
        }
        return plane;
    }

    /**
     * White light counterpart of copyXPlane.
     */
    private static byte[] copyXWhiteLightPlane(Chunk chunk, int localX) {
        byte[] plane = new byte[6144];
        if (chunk == null) {
            return plane;
        }
        for (int y = GameConfig.MIN_WORLD_Y; y < GameConfig.MAX_WORLD_Y; y++) {
            int yIndex = GameConfig.worldYToIndex(y);
            for (int localZ = 0; localZ < 16; localZ++) {
                plane[yIndex * 16 + localZ] =
                        (byte) chunk.getWhiteBlockLight(localX, y, localZ);
            }
        }
        return plane;
    }

    /**
     * Heights for the chunk plus a one-block border, indexed (localZ + 1) × 18 + localX + 1; the
     * corner at (−1, −1) is index 0 and (16, 16) is index 323.
     */
    private int[] copySkyBlockingHeights(ChunkPos position) {
        int stride = 18;
        int[] heights = new int[stride * stride];
        int baseX = position.x() * 16;
        int baseZ = position.z() * 16;
        for (int localZ = -1; localZ <= 16; localZ++) {
            for (int localX = -1; localX <= 16; localX++) {
                heights[(localZ + 1) * stride + localX + 1] =
                        highestSkyBlockingY(baseX + localX, baseZ + localZ);
            }
        }
        return heights;
    }

    /**
     * Same grid as the sky heights, taken from loaded chunks where present and from the generator
     * elsewhere.
     */
    private int[] copyNaturalSurfaceHeights(ChunkPos position) {
        int stride = 18;
        int[] heights = new int[stride * stride];
        int baseX = position.x() * 16;
        int baseZ = position.z() * 16;
        for (int localZ = -1; localZ <= 16; localZ++) {
            for (int localX = -1; localX <= 16; localX++) {
                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(worldX, worldZ));
                heights[(localZ + 1) * stride + localX + 1] = chunk == null
                        ? generator.surfaceHeight(worldX, worldZ, settings)
                        : chunk.naturalSurfaceHeight(
                        Math.floorMod(worldX, 16),
                        Math.floorMod(worldZ, 16));
            }
        }
        return heights;
    }

    /**
     * Unloaded columns report −65.
     */
    private int highestSkyBlockingY(int blockX, int blockZ) {
        Chunk chunk = loadedChunks.get(ChunkPos.fromBlock(blockX, blockZ));
        if (chunk == null) {
            return -65;
        }
        return chunk.highestSkyBlockingY(
                Math.floorMod(blockX, 16),
                Math.floorMod(blockZ, 16)
        );
    }

    /**
     * Packs x into the high 32 bits and z's raw bits into the low 32. For x −1 and z −2 the key is
     * 0xFFFFFFFF_FFFFFFFE, from which columnX gives −1 and columnZ gives −2.
     */
    private static long columnKey(int blockX, int blockZ) {
        return ((long) blockX << 32) ^ (blockZ & 0xffffffffL);
    }

    private static int columnX(long key) {
        return (int) (key >> 32);
    }

    private static int columnZ(long key) {
        return (int) key;
    }

    /**
     * Ray distance to the first boundary on one axis. From 2.3 with direction 0.5 the boundary is
     * 3, giving 1.4; with direction −0.5 it is 2, giving 0.6.
     */
    private static double firstBoundaryDistance(
            double origin,
            int block,
            int step,
            double direction
    ) {
        if (direction == 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = step > 0 ? block + 1.0 : block;
        return (boundary - origin) / direction;
    }

    /**
     * A zero normal, which happens when the start cell itself is hit, falls through to NORTH.
     */
    private static BlockFace faceFromNormal(int normalX, int normalY, int normalZ) {
        if (normalY > 0) {
            return BlockFace.TOP;
        }
        if (normalY < 0) {
            return BlockFace.BOTTOM;
        }
        if (normalX > 0) {
            return BlockFace.EAST;
        }
        if (normalX < 0) {
            return BlockFace.WEST;
        }
        if (normalZ > 0) {
            return BlockFace.SOUTH;
        }
        return BlockFace.NORTH;
    }

    @FunctionalInterface
    public interface RemoteChunkSource {
        byte[] load(ChunkPos position) throws Exception;
    }

    @FunctionalInterface
    public interface BlockChangeListener {
        void blockChanged(int blockX, int blockY, int blockZ, BlockType blockType);
    }

    @FunctionalInterface
    public interface BedSpawnRemovalListener {
        void onBedSpawnRemoved(String accountId, BlockPosition bedRoot);
    }

    @FunctionalInterface
    public interface DroppedItemCollector {
        int collect(ItemStack stack);
    }

    /**
     * One light-spread job for a cell and channel.
     */
    private record LightPosition(int blockX, int blockY, int blockZ, boolean white) {
    }

    /**
     * One light-removal job; previousLevel is the level the cell had before it was zeroed.
     */
    private record LightRemoval(
            int blockX,
            int blockY,
            int blockZ,
            int previousLevel,
            boolean white
    ) {
    }

    /**
     * Explicit target point for a rift.
     */
    public record RiftDestination(double x, double y, double z) {
    }

    /**
     * Claim outcome; bedRoot is the claimed bed on success, or the caller's existing bed when the
     * claim was refused because of another owner.
     */
    public record BedClaimResult(
            boolean claimed,
            BlockPosition bedRoot,
            String message
    ) {
    }

    /**
     * Render data for one airborne block; y is fractional because the block is between cells.
     */
    public record FallingBlockRender(
            int blockX,
            double y,
            int blockZ,
            BlockType blockType
    ) {
    }

    /**
     * A stack of falling blocks moving down one column as a unit; blocks are listed bottom first.
     */
    private static final class FallingColumn {
        private final int blockX;
        private final int blockZ;
        /**
         * Height the column's bottom started from, in whole blocks.
         */
        private final int sourceBottomY;
        /**
         * Landing estimate made at lift-off; the real spot is recomputed on arrival.
         */
        private final int destinationBottomY;
        private final List<BlockType> blocks;
        /**
         * Time since lift-off, used in the fall formula.
         */
        private double elapsedSeconds;
        /**
         * Fractional current height of the bottom block, used by renderers and the overlap test.
         */
        private double currentBottomY;

        private FallingColumn(
                int blockX,
                int blockZ,
                int sourceBottomY,
                int destinationBottomY,
                List<BlockType> blocks
        ) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.sourceBottomY = sourceBottomY;
            this.destinationBottomY = destinationBottomY;
            this.blocks = blocks;
            this.currentBottomY = sourceBottomY;
        }
    }

    /**
     * Mutable host-side item entity; count shrinks as players collect it.
     */
    private static final class DroppedItemEntity {
        private final long id;
        private final ItemDefinition item;
        private int count;
        private final int damage;
        private double x;
        private double y;
        private double z;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        /**
         * Seconds until the item may be collected; counts down only while its chunk is loaded.
         */
        private double pickupDelaySeconds;
        private double ageSeconds;

        private DroppedItemEntity(
                long id,
                ItemDefinition item,
                int count,
                int damage,
                double x,
                double y,
                double z,
                double velocityX,
                double velocityY,
                double velocityZ,
                double pickupDelaySeconds
        ) {
            this.id = id;
            this.item = item;
            this.count = count;
            this.damage = damage;
            this.x = x;
            this.y = y;
            this.z = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.pickupDelaySeconds = pickupDelaySeconds;
        }
    }

    /**
     * A pending background load during priming, kept to wait on in submission order.
     */
    private record PrimeChunkLoad(
            ChunkPos position,
            Future<Chunk> future
    ) {
    }

    /**
     * Tracked background task; the request id matches results to this exact task.
     */
    private record InFlightChunkLoad(long requestId, Future<?> future) {
    }

    /**
     * Outcome posted by a worker; either the chunk or the error is set.
     */
    private record ChunkLoadResult(
            ChunkPos position,
            Chunk chunk,
            long epoch,
            long requestId,
            RuntimeException error
    ) {
    }

    @FunctionalInterface
    public interface ChunkPrimeListener {
        /**
         * Called once per chunk that becomes ready during priming, with the running count.
         */
        void onChunkReady(int completed, int total, ChunkPos position);
    }

    /**
     * Inventory and processing state of one container block. Slot meanings depend on the type:
     * furnaces use input, fuel and output slots, while the spinning wheel and colour station read
     * slot 0 and write slot 1.
     */
    private static final class BlockContainer {
        /**
         * One coal burns 40 s and each smelt takes 5 s, so one coal smelts 8 items.
         */
        private static final double COAL_BURN_SECONDS = 40.0;
        private static final double SMELT_SECONDS = 5.0;
        private final ContainerType type;
        private final ItemStack[] slots;
        private double cookProgress;
        private double burnSeconds;
        private double fuelSeconds;
        /**
         * Colour choice for the colour station, passed to TextileRegistry.wool.
         */
        private int selectedOption;

        private BlockContainer(ContainerType type) {
            this.type = type;
            slots = new ItemStack[type.slots()];
            Arrays.fill(slots, ItemStack.empty());
        }

        /**
         * Validates every slot before changing anything, so a bad snapshot leaves the container
         * untouched. A blank item id must have count 0, and other stacks must pass
         * ItemStack.isValid.
         */
        private boolean restore(BlockContainerSnapshot snapshot) {
            if (snapshot.type() != type || snapshot.slots().size() != slots.length) {
                return false;
            }
            ItemStack[] restored = new ItemStack[slots.length];
            for (int slot = 0; slot < restored.length; slot++) {
                SavedItemStack savedStack = snapshot.slots().get(slot);
                if (savedStack.itemId().isBlank()) {
                    if (savedStack.count() != 0) {
                        return false;
                    }
                    restored[slot] = ItemStack.empty();
                    continue;
                }
                ItemDefinition item = ItemRegistry.find(savedStack.itemId()).orElse(null);
                if (!ItemStack.isValid(item, savedStack.count(), savedStack.damage())) {
                    return false;
                }
                restored[slot] = ItemStack.of(item, savedStack.count(), savedStack.damage());
            }
            System.arraycopy(restored, 0, slots, 0, slots.length);
            cookProgress = snapshot.cookProgress();
            burnSeconds = snapshot.burnSeconds();
            fuelSeconds = snapshot.fuelSeconds();
            selectedOption = snapshot.selectedOption();
            return true;
        }

        /**
         * Empty slots are saved as a blank id with count 0, which restore accepts back.
         */
        private BlockContainerSnapshot snapshot(BlockPosition position) {
            List<SavedItemStack> savedSlots = new ArrayList<>(slots.length);
            for (ItemStack stack : slots) {
                savedSlots.add(stack.isEmpty()
                        ? new SavedItemStack("", 0)
                        : new SavedItemStack(stack.item().id(), stack.count(), stack.damage()));
            }
            return new BlockContainerSnapshot(
                    position,
                    type,
                    savedSlots,
                    cookProgress,
                    burnSeconds,
                    fuelSeconds,
                    selectedOption
            );
        }

        /**
         * Resets progress; a furnace also loses its remaining burn time.
         */
        private void cancelProcessing() {
            cookProgress = 0.0;
            if (type == ContainerType.FURNACE) {
                burnSeconds = 0.0;
                fuelSeconds = 0.0;
            }
        }

        /**
         * Lights new coal only when the furnace is out of fuel and has smeltable input with room
         * for the output, then advances cooking while fuel burns. Returns whether anything
         * changed.
         */
        private boolean tickFurnace(double deltaSeconds) {
            if (type != ContainerType.FURNACE) {
                return false;
            }
            boolean changed = false;
            SmeltingRecipe recipe = slots[0].isEmpty()
                    ? null
                    : SmeltingRegistry.find(slots[0].item()).orElse(null);
            boolean canSmelt = recipe != null && canAcceptOutput(recipe);
            if (burnSeconds <= 0.0
                    && canSmelt
                    && !slots[1].isEmpty()
                    && slots[1].item().id().equals("voxel2:coal")) {
                slots[1] = slots[1].withCount(slots[1].count() - 1);
                burnSeconds = COAL_BURN_SECONDS;
                fuelSeconds = COAL_BURN_SECONDS;
                changed = true;
            }
            if (burnSeconds > 0.0) {
                burnSeconds = Math.max(0.0, burnSeconds - deltaSeconds);
                changed = true;
                if (canSmelt) {
                    // Progress reaches 1 after 5 s of burning, which consumes one input and adds
                    // the recipe output.
                    cookProgress += deltaSeconds / SMELT_SECONDS;
                    if (cookProgress >= 1.0) {
                        slots[0] = slots[0].withCount(slots[0].count() - 1);
                        addOutput(recipe);
                        cookProgress = 0.0;
                    }
                } else {
                    // Burning with nothing to smelt ends the fire at once, discarding the rest of
                    // the coal's burn time.
                    cookProgress = 0.0;
                    burnSeconds = 0.0;
                    fuelSeconds = 0.0;
                }
            } else if (cookProgress != 0.0) {
                cookProgress = 0.0;
                changed = true;
            }
            return changed;
        }

        /**
         * True if the output slot is empty, or holds the same item with room for a full recipe
         * batch.
         */
        private boolean canAcceptOutput(SmeltingRecipe recipe) {
            ItemStack output = slots[2];
            if (output.isEmpty()) {
                return true;
            }
            return output.item().equals(recipe.outputItem())
                    && output.availableSpace() >= recipe.outputCount();
        }

        private void addOutput(SmeltingRecipe recipe) {
            ItemStack output = slots[2];
            slots[2] = output.isEmpty()
                    ? ItemStack.of(recipe.outputItem(), recipe.outputCount())
                    : output.withCount(output.count() + recipe.outputCount());
        }

        /**
         * Turns 3 flax into 1 white wool every 2.5 s while the output slot has room; losing any
         * condition resets progress.
         */
        private boolean tickSpinningWheel(double deltaSeconds) {
            if (type != ContainerType.SPINNING_WHEEL) {
                return false;
            }
            ItemDefinition outputItem = TextileRegistry.whiteWool().orElse(null);
            boolean canSpin = !slots[0].isEmpty()
                    && TextileRegistry.isFlax(slots[0].item())
                    && slots[0].count() >= 3
                    && canAcceptOutput(1, outputItem, 1);
            if (!canSpin) {
                if (cookProgress == 0.0) {
                    return false;
                }
                cookProgress = 0.0;
                return true;
            }
            cookProgress += deltaSeconds / 2.5;
            if (cookProgress >= 1.0) {
                slots[0] = slots[0].withCount(slots[0].count() - 3);
                addOutput(1, outputItem, 1);
                cookProgress = 0.0;
            }
            return true;
        }

        /**
         * Turns 1 wool of any colour into the selected colour every 1.25 s while the output slot
         * has room.
         */
        private boolean tickColorStation(double deltaSeconds) {
            if (type != ContainerType.COLOR_STATION) {
                return false;
            }
            ItemDefinition outputItem = TextileRegistry.wool(selectedOption).orElse(null);
            boolean canColor = !slots[0].isEmpty()
                    && TextileRegistry.isWool(slots[0].item())
                    && canAcceptOutput(1, outputItem, 1);
            if (!canColor) {
                if (cookProgress == 0.0) {
                    return false;
                }
                cookProgress = 0.0;
                return true;
            }
            cookProgress += deltaSeconds / 1.25;
            if (cookProgress >= 1.0) {
                slots[0] = slots[0].withCount(slots[0].count() - 1);
                addOutput(1, outputItem, 1);
                cookProgress = 0.0;
            }
            return true;
        }

        /**
         * A missing output item fails, so an unknown colour option stops processing.
         */
        private boolean canAcceptOutput(int slot, ItemDefinition outputItem, int outputCount) {
            if (outputItem == null || outputCount <= 0) {
                return false;
            }
            ItemStack output = slots[slot];
            return output.isEmpty()
                    || output.item().equals(outputItem)
                    && output.availableSpace() >= outputCount;
        }

        /**
         * Adds outputCount of the item to the slot, creating a new stack when the slot is empty.
         */
        private void addOutput(int slot, ItemDefinition outputItem, int outputCount) {
            ItemStack output = slots[slot];
            slots[slot] = output.isEmpty()
                    ? ItemStack.of(outputItem, outputCount)
                    : output.withCount(output.count() + outputCount);
        }
    }
}
