/*
 * Authoritative instances keep live simulated entities by id and rebuild an immutable snapshot
 * list after spawns, truck entry and exit, container updates, damage and ticks. Queries such as
 * find, raycast, closeEnough, intersectsTruck and riderState read only derived snapshot data, so
 * they also work on a network replica, whose snapshots arrive only through replaceNetworkSnapshots
 * and whose mutating calls return early. Natural keys make spawns idempotent: an ensure call adds
 * nothing when a live entity, or for animals and trucks a pending respawn, already holds the key.
 * Killed keyed animals enter a respawn queue that tick counts down and settles at the animal's
 * home.
 */
package com.weldanix.entity;

import com.weldanix.math.Vec3;
import com.weldanix.world.BlockContainerSnapshot;
import com.weldanix.world.BlockPosition;
import com.weldanix.world.NaturalCowSpawn;
import com.weldanix.world.NaturalPigSpawn;
import com.weldanix.world.NaturalRabbitSpawn;
import com.weldanix.world.RoadsideTruckSpawn;
import com.weldanix.world.SettlementNpcSpawn;
import com.weldanix.world.World;
import com.weldanix.world.WorldStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Owns server-authoritative simulated entities. Clients hold snapshots only.
 */
public final class EntityManager {
    /**
     * Insertion-ordered, so ticks, snapshots and saves follow load and spawn order.
     */
    private final Map<Long, SimulatedEntity> entities = new LinkedHashMap<>();
    /**
     * Pending respawns keyed by natural key; put replaces, so each key has at most one entry.
     */
    private final Map<String, AnimalRespawn> animalRespawns = new HashMap<>();
    private final WorldStorage storage;
    /**
     * When true, the instance only mirrors received snapshots: it never loads, spawns, ticks,
     * damages or saves.
     */
    private final boolean networkReplica;

    /**
     * Replaced wholesale and never mutated, so callers of snapshots() can keep the list they got.
     */
    private List<NpcEntitySnapshot> snapshots = List.of();
    /**
     * Truck subset of snapshots and per-account seat states, both recomputed by rebuildRiderStates
     * on server and replica alike.
     */
    private List<NpcEntitySnapshot> truckSnapshots = List.of();
    private Map<String, TruckRiderState> riderStates = Map.of();
    /**
     * Raised past every loaded id, e.g. loaded ids 3 and 7 leave it at 8, so new ids never reuse
     * stored ones.
     */
    private long nextEntityId = 1L;
    /**
     * Set when stored entities could not be fully loaded, so save never overwrites them.
     */
    private boolean loadFailed;

    public EntityManager(WorldStorage storage, boolean networkReplica) {
        this.storage = storage;
        this.networkReplica = networkReplica;
        if (!networkReplica && storage != null) {
            try {
                for (NpcEntitySnapshot snapshot : storage.loadNpcEntities()) {
                    SimulatedEntity entity = switch (snapshot.type()) {
                        case FARMER -> HumanoidNpc.fromSnapshot(snapshot);
                        case PIG -> PigEntity.fromSnapshot(snapshot);
                        case COW -> CowEntity.fromSnapshot(snapshot);
                        case RABBIT -> RabbitEntity.fromSnapshot(snapshot);
                        case TRUCK -> TruckEntity.fromSnapshot(snapshot);
                    };
                    entities.put(snapshot.id(), entity);
                    nextEntityId = Math.max(nextEntityId, snapshot.id() + 1L);
                }
            } catch (Exception exception) {
                loadFailed = true;
                System.err.println("Could not load NPC entities: " + exception.getMessage());
            }
        }
        // Runs on replicas too, leaving empty snapshot, truck and rider data until the first
        // network update.
        rebuildSnapshots();
    }

    /**
     * Creates a persistent Farmer at the supplied coordinates and returns its id.
     */
    public long spawnFarmer(NpcBehaviorMode behavior, double x, double y, double z, long tradeSeed) {
        return spawnFarmer(behavior, x, y, z, tradeSeed, "");
    }

    /** Creates a passive pig that stores the supplied coordinates as its natural home. */
    public long spawnPig(double x, double y, double z, long behaviorSeed) {
        return spawnAnimal(EntityType.PIG, x, y, z, behaviorSeed, "");
    }

    /** Creates a passive cow that stores the supplied coordinates as its natural home. */
    public long spawnCow(double x, double y, double z, long behaviorSeed) {
        return spawnAnimal(EntityType.COW, x, y, z, behaviorSeed, "");
    }

    /** Creates a passive rabbit that stores the supplied coordinates as its natural home. */
    public long spawnRabbit(double x, double y, double z, long behaviorSeed) {
        return spawnAnimal(EntityType.RABBIT, x, y, z, behaviorSeed, "");
    }

    /** Creates a truck without a natural key at the supplied coordinates and returns its id. */
    public long spawnTruck(double x, double y, double z, double yawDegrees, long appearanceSeed) {
        if (networkReplica) return -1L;
        long id = nextEntityId++;
        // Keeps the low 36 bits of the seed as loot seed, e.g. 2^40 + 5 gives 5.
        long testLootSeed = appearanceSeed & 0xf_ffff_ffffL;
        entities.put(id, new TruckEntity(id, new RoadsideTruckSpawn(
                "", x, y, z, yawDegrees, (int) Math.floorMod(appearanceSeed, 8L), testLootSeed)));
        rebuildSnapshots();
        return id;
    }

    /** Spawns a settlement Farmer once, even if the authoritative server later reloads it. */
    public void ensureNaturalFarmer(SettlementNpcSpawn spawn) {
        // Blank keys are skipped because every plain spawn uses "" and would match all unkeyed
        // entities. Only live entities are checked here, not the respawn queue.
        if (networkReplica || spawn == null || spawn.naturalKey().isBlank()) return;
        for (SimulatedEntity entity : entities.values()) {
            if (entity.naturalKey().equals(spawn.naturalKey())) return;
        }
        spawnFarmer(NpcBehaviorMode.NATURAL, spawn.x(), spawn.y(), spawn.z(),
                spawn.tradeSeed(), spawn.naturalKey());
    }

    public void ensureNaturalPig(NaturalPigSpawn spawn) {
        if (networkReplica || spawn == null || spawn.naturalKey().isBlank()) return;
        // naturalKeyExists also counts the respawn queue, so a killed animal is not recreated
        // twice: once here and again when its respawn fires.
        if (naturalKeyExists(spawn.naturalKey())) return;
        spawnAnimal(EntityType.PIG, spawn.x(), spawn.y(), spawn.z(), spawn.behaviorSeed(), spawn.naturalKey());
    }

    public void ensureNaturalCow(NaturalCowSpawn spawn) {
        if (networkReplica || spawn == null || spawn.naturalKey().isBlank()) return;
        if (naturalKeyExists(spawn.naturalKey())) return;
        spawnAnimal(EntityType.COW, spawn.x(), spawn.y(), spawn.z(), spawn.behaviorSeed(), spawn.naturalKey());
    }

    public void ensureNaturalRabbit(NaturalRabbitSpawn spawn) {
        if (networkReplica || spawn == null || spawn.naturalKey().isBlank()) return;
        if (naturalKeyExists(spawn.naturalKey())) return;
        spawnAnimal(EntityType.RABBIT, spawn.x(), spawn.y(), spawn.z(), spawn.behaviorSeed(), spawn.naturalKey());
    }

    /** Spawns a roadside truck once per natural key. */
    public void ensureNaturalTruck(RoadsideTruckSpawn spawn) {
        if (networkReplica || spawn == null || spawn.naturalKey().isBlank()
                || naturalKeyExists(spawn.naturalKey())) return;
        long id = nextEntityId++;
        entities.put(id, new TruckEntity(id, spawn));
        rebuildSnapshots();
    }

    public TruckInteractionResult enterTruck(long entityId, String accountId, TruckSeat seat) {
        // The pattern fails both for unknown ids and for ids of non-truck entities.
        if (networkReplica || !(entities.get(entityId) instanceof TruckEntity truck)) {
            return TruckInteractionResult.failure("That truck is not available.");
        }
        // An account may occupy one vehicle: entry is refused while it rides any truck, including
        // this one.
        for (SimulatedEntity entity : entities.values()) {
            if (entity instanceof TruckEntity other && other.riding(accountId)) {
                return TruckInteractionResult.failure("Leave your current vehicle first.");
            }
        }
        TruckInteractionResult result = truck.enter(accountId, seat);
        // Rebuilt whether or not the truck accepted the entry.
        rebuildSnapshots();
        return result;
    }

    public Vec3 leaveTruck(String accountId) {
        if (networkReplica) return null;
        // Stops at the first truck that yields an exit position; null means none did, or this is a
        // replica.
        for (SimulatedEntity entity : entities.values()) {
            if (entity instanceof TruckEntity truck) {
                Vec3 exit = truck.leave(accountId);
                if (exit != null) {
                    rebuildSnapshots();
                    return exit;
                }
            }
        }
        return null;
    }

    public void controlTruck(long entityId, String accountId, double throttle, double steering) {
        // No rebuild: new controls show up in snapshots only after the next tick or other rebuild.
        if (!networkReplica && entities.get(entityId) instanceof TruckEntity truck) {
            truck.setControl(accountId, throttle, steering);
        }
    }

    public TruckInteractionResult toggleTruckHeadlights(long entityId, String accountId) {
        if (networkReplica || !(entities.get(entityId) instanceof TruckEntity truck)) {
            return TruckInteractionResult.failure("That truck is not available.");
        }
        TruckInteractionResult result = truck.toggleHeadlights(accountId);
        if (result.successful()) rebuildSnapshots();
        return result;
    }

    /** Returns the immutable local seated state for a replicated account. */
    public Optional<TruckRiderState> riderState(String accountId) {
        // A null account becomes the empty key, which never matches because blank ids are never
        // added.
        String normalized = accountId == null ? "" : accountId.strip();
        return Optional.ofNullable(riderStates.get(normalized));
    }

    /** Returns the deterministic interaction position of a truck-bed or fuel compartment. */
    public Optional<BlockPosition> truckCompartmentPosition(long entityId, boolean fuelTank) {
        // On the server the truck supplies its own compartment positions.
        if (entities.get(entityId) instanceof TruckEntity truck) {
            return Optional.of(fuelTank ? truck.fuelPosition() : truck.storagePosition());
        }
        // Fallback for replicas, and for server ids that are not trucks: bed one block and fuel
        // two blocks above the floored truck position, e.g. a truck at (10.7, 64.2, -3.4) gives
        // bed (10, 65, -4) and fuel (10, 66, -4).
        NpcEntitySnapshot snapshot = find(entityId).orElse(null);
        if (snapshot == null || snapshot.type() != EntityType.TRUCK) return Optional.empty();
        return Optional.of(new BlockPosition(
                (int) Math.floor(snapshot.x()),
                (int) Math.floor(snapshot.y()) + (fuelTank ? 2 : 1),
                (int) Math.floor(snapshot.z())));
    }

    /** Returns a persistent synthetic container present at this world position. */
    public Optional<BlockContainerSnapshot> truckContainerAt(BlockPosition position) {
        if (position == null || networkReplica) return Optional.empty();
        for (SimulatedEntity entity : entities.values()) {
            if (entity instanceof TruckEntity truck) {
                // Storage is tested before fuel, so storage wins if both share the position.
                if (truck.storagePosition().equals(position)) return Optional.of(truck.storageSnapshot());
                if (truck.fuelPosition().equals(position)) return Optional.of(truck.fuelSnapshot());
            }
        }
        return Optional.empty();
    }

    /** Replaces a truck-owned container; returns whether any truck accepted the replacement. */
    public boolean updateTruckContainer(BlockContainerSnapshot replacement) {
        if (replacement == null || networkReplica) return false;
        for (SimulatedEntity entity : entities.values()) {
            // Stops at the first truck that accepts; later trucks are not offered the replacement.
            if (entity instanceof TruckEntity truck && truck.updateContainer(replacement)) {
                rebuildSnapshots();
                return true;
            }
        }
        return false;
    }

    /** Returns true for truck storage/fuel positions, on the server or from replicated snapshots. */
    public boolean truckContainerPosition(BlockPosition position) {
        // Exact server-side match first; then the floored snapshot rule used by
        // truckCompartmentPosition, which lets replicas answer too.
        if (truckContainerAt(position).isPresent()) return true;
        if (position == null) return false;
        for (NpcEntitySnapshot snapshot : snapshots) {
            if (snapshot.type() != EntityType.TRUCK) continue;
            int x = (int) Math.floor(snapshot.x());
            int y = (int) Math.floor(snapshot.y());
            int z = (int) Math.floor(snapshot.z());
            if (position.x() == x && position.z() == z
                    && (position.y() == y + 1 || position.y() == y + 2)) {
                return true;
            }
        }
        return false;
    }

    private long spawnFarmer(NpcBehaviorMode behavior, double x, double y, double z,
                             long tradeSeed, String naturalKey) {
        if (networkReplica) {
            return -1L;
        }
        long id = nextEntityId++;
        // Home is set to the spawn point itself.
        HumanoidNpc farmer = new HumanoidNpc(id, EntityType.FARMER, behavior,
                EntityType.FARMER.displayName(), x, y, z, x, y, z, tradeSeed, naturalKey);
        entities.put(id, farmer);
        rebuildSnapshots();
        return id;
    }

    public void tick(World world, List<Vec3> playerPositions, double deltaSeconds) {
        // && binds tighter than ||: the early return for emptiness needs both no entities and no
        // pending respawns.
        if (networkReplica || deltaSeconds <= 0.0
                || entities.isEmpty() && animalRespawns.isEmpty()) {
            return;
        }
        // Long frames are capped at 0.1 s per step, e.g. a 0.5 s stall advances the simulation
        // only 0.1 s.
        double clampedDelta = Math.min(0.1, deltaSeconds);
        for (SimulatedEntity entity : entities.values()) {
            entity.tick(world, playerPositions, clampedDelta);
        }
        // Runs after entity ticks, so an animal respawned here first moves on the next call.
        tickAnimalRespawns(world, playerPositions, clampedDelta);
        rebuildSnapshots();
    }

    public EntityDamageResult damage(long entityId, double sourceX, double sourceY, double sourceZ, int amount) {
        if (networkReplica) {
            return EntityDamageResult.miss();
        }
        SimulatedEntity entity = entities.get(entityId);
        if (entity == null) {
            return EntityDamageResult.miss();
        }
        EntityDamageResult result = entity.damage(sourceX, sourceY, sourceZ, amount);
        // Misses return without rebuilding snapshots.
        if (!result.hit()) {
            return result;
        }
        if (result.killed()) {
            entities.remove(entityId);
            NpcEntitySnapshot snapshot = result.entity();
            // Only keyed passive animals queue a respawn, 90 seconds out; the death snapshot
            // supplies type, home, seed and key later.
            if (snapshot != null && snapshot.type().passiveAnimal()
                    && !snapshot.naturalKey().isBlank()) {
                animalRespawns.put(snapshot.naturalKey(), new AnimalRespawn(snapshot, 90.0));
            }
        }
        rebuildSnapshots();
        return result;
    }

    public List<NpcEntitySnapshot> snapshots() {
        return snapshots;
    }

    public void replaceNetworkSnapshots(List<NpcEntitySnapshot> replacements) {
        // Ignored on the server, whose snapshots come only from its own entities.
        if (!networkReplica) {
            return;
        }
        snapshots = replacements == null ? List.of() : List.copyOf(replacements);
        rebuildRiderStates();
    }

    public Optional<NpcEntitySnapshot> find(long entityId) {
        // Linear scan of the current snapshots; works the same on server and replica.
        return snapshots.stream().filter(snapshot -> snapshot.id() == entityId).findFirst();
    }

    public Optional<EntityHit> raycast(Vec3 origin, Vec3 direction, double maximumDistance) {
        EntityHit nearest = null;
        for (NpcEntitySnapshot entity : snapshots) {
            // Each entity is an axis-aligned box: halfWidth around x and z, from its base y up to
            // y plus height.
            double halfWidth = entity.type().halfWidth();
            double distance = rayBoxDistance(origin, direction,
                    entity.x() - halfWidth, entity.y(), entity.z() - halfWidth,
                    entity.x() + halfWidth, entity.y() + entity.type().height(), entity.z() + halfWidth);
            // NaN marks a miss and fails isFinite. The distance is the ray parameter, equal to
            // world distance only for a unit direction, e.g. origin (0,1,0), direction (1,0,0) and
            // a box of halfWidth 0.5 at x=5 give 4.5.
            if (Double.isFinite(distance) && distance >= 0.0 && distance <= maximumDistance
                    && (nearest == null || distance < nearest.distance())) {
                nearest = new EntityHit(entity, distance);
            }
        }
        return Optional.ofNullable(nearest);
    }

    public boolean closeEnough(long entityId, double x, double y, double z, double range) {
        NpcEntitySnapshot entity = find(entityId).orElse(null);
        if (entity == null) {
            return false;
        }
        double deltaX = entity.x() - x;
        double deltaY = entity.y() - y;
        double deltaZ = entity.z() - z;
        // Squared comparison avoids a square root; the bound is inclusive and measured from the
        // entity's base point.
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= range * range;
    }

    /** Returns true if an axis-aligned occupant box intersects any oriented truck body. */
    public boolean intersectsTruck(double minimumX, double minimumY, double minimumZ,
                                   double maximumX, double maximumY, double maximumZ) {
        // Negative extents are clamped to zero half-size.
        double centerX = (minimumX + maximumX) * 0.5;
        double centerZ = (minimumZ + maximumZ) * 0.5;
        double halfX = Math.max(0.0, (maximumX - minimumX) * 0.5);
        double halfZ = Math.max(0.0, (maximumZ - minimumZ) * 0.5);
        for (NpcEntitySnapshot snapshot : truckSnapshots) {
            // Vertical reject: a truck body occupies y+0.24 to y+2.28, with touching faces not
            // counted.
            if (maximumY <= snapshot.y() + 0.24 || minimumY >= snapshot.y() + 2.28) continue;
            double yaw = Math.toRadians(snapshot.bodyYawDegrees());
            double cosine = Math.cos(yaw), sine = Math.sin(yaw);
            double deltaX = centerX - snapshot.x(), deltaZ = centerZ - snapshot.z();
            // Rotates the offset from the truck centre into the truck's local frame by its yaw.
            double localX = deltaX * cosine - deltaZ * sine;
            double localZ = deltaX * sine + deltaZ * cosine;
            // Half-extents of the occupant box projected onto the truck's local axes, widening it
            // as the yaw moves away from a right angle.
            double projectedHalfX = halfX * Math.abs(cosine) + halfZ * Math.abs(sine);
            double projectedHalfZ = halfX * Math.abs(sine) + halfZ * Math.abs(cosine);
            // Truck half-sizes are 1.10 across and 2.22 along; e.g. at yaw 0 with occupant
            // half-size 0.3, a hit needs |deltaX| < 1.4 and |deltaZ| < 2.52.
            if (Math.abs(localX) < 1.10 + projectedHalfX
                    && Math.abs(localZ) < 2.22 + projectedHalfZ) return true;
        }
        return false;
    }

    public void save() {
        // A failed load blocks saving so the partial set never overwrites stored entities. Pending
        // respawns are not in snapshots, so they are not saved.
        if (storage == null || networkReplica || loadFailed) {
            return;
        }
        try {
            storage.saveNpcEntities(snapshots);
        } catch (Exception exception) {
            // Save failures are only logged; the in-memory state is unchanged.
            System.err.println("Could not save NPC entities: " + exception.getMessage());
        }
    }

    private void rebuildSnapshots() {
        List<NpcEntitySnapshot> rebuilt = new ArrayList<>(entities.size());
        for (SimulatedEntity entity : entities.values()) {
            // Snapshots follow entity map order.
            rebuilt.add(entity.snapshot());
        }
        snapshots = List.copyOf(rebuilt);
        rebuildRiderStates();
    }

    private void rebuildRiderStates() {
        Map<String, TruckRiderState> rebuilt = new HashMap<>();
        List<NpcEntitySnapshot> rebuiltTrucks = new ArrayList<>();
        for (NpcEntitySnapshot snapshot : snapshots) {
            if (snapshot.type() != EntityType.TRUCK) continue;
            rebuiltTrucks.add(snapshot);
            // If one account holds both seats, the passenger entry, put second, replaces the
            // driver entry.
            addRiderState(rebuilt, snapshot, snapshot.truck().driverAccountId(), TruckSeat.DRIVER);
            addRiderState(rebuilt, snapshot, snapshot.truck().passengerAccountId(), TruckSeat.PASSENGER);
        }
        truckSnapshots = List.copyOf(rebuiltTrucks);
        riderStates = Map.copyOf(rebuilt);
    }

    private static void addRiderState(Map<String, TruckRiderState> states, NpcEntitySnapshot snapshot,
                                      String accountId, TruckSeat seat) {
        if (accountId == null || accountId.isBlank()) return;
        // Seat position, body yaw, speed and fuel total counted for that item id are fixed at
        // rebuild time.
        states.put(accountId, new TruckRiderState(snapshot.id(), seat,
                seatPosition(snapshot, seat), snapshot.bodyYawDegrees(),
                snapshot.truck().speed(), snapshot.truck().totalFuelUnits("voxel2:gas_can")));
    }

    private long spawnAnimal(EntityType type, double x, double y, double z,
                             long behaviorSeed, String naturalKey) {
        // Replicas, null types and non-passive types get -1 before an id is consumed.
        if (networkReplica || type == null || !type.passiveAnimal()) {
            return -1L;
        }
        long id = nextEntityId++;
        // The switch must cover every type; the FARMER and TRUCK arms throw.
        SimulatedEntity animal = switch (type) {
            case FARMER -> throw new IllegalArgumentException("Farmer is not a passive animal.");
            case PIG -> new PigEntity(id, x, y, z, x, y, z, behaviorSeed, naturalKey);
            case COW -> new CowEntity(id, x, y, z, x, y, z, behaviorSeed, naturalKey);
            case RABBIT -> new RabbitEntity(id, x, y, z, x, y, z, behaviorSeed, naturalKey);
            case TRUCK -> throw new IllegalArgumentException("Truck is not a passive animal.");
        };
        entities.put(id, animal);
        rebuildSnapshots();
        return id;
    }

    private boolean naturalKeyExists(String naturalKey) {
        // A pending respawn counts as existing, so its key stays reserved while the animal is
        // dead.
        if (animalRespawns.containsKey(naturalKey)) {
            return true;
        }
        for (SimulatedEntity entity : entities.values()) {
            if (entity.naturalKey().equals(naturalKey)) {
                return true;
            }
        }
        return false;
    }

    private void tickAnimalRespawns(World world, List<Vec3> playerPositions, double deltaSeconds) {
        if (animalRespawns.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, AnimalRespawn>> iterator = animalRespawns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnimalRespawn> entry = iterator.next();
            AnimalRespawn respawn = entry.getValue();
            // Counts down from 90 s and stops at zero.
            respawn.remainingSeconds = Math.max(0.0, respawn.remainingSeconds - deltaSeconds);
            // While the timer runs or players block it, the entry stays queued and is checked
            // again next tick.
            if (respawn.remainingSeconds > 0.0
                    || !playersPermitRespawn(respawn.snapshot, playerPositions)) {
                continue;
            }
            NpcEntitySnapshot snapshot = respawn.snapshot;
            int blockX = (int) Math.floor(snapshot.homeX());
            int blockZ = (int) Math.floor(snapshot.homeZ());
            // A non-finite standing height means no place to stand, and the entry waits.
            double spawnY = world.npcStandingY(snapshot.homeX(), snapshot.homeZ(), snapshot.homeY());
            // The home column's biome and the block under the standing height must match the
            // type's natural ones, or the respawn waits.
            if (world.biomeAt(blockX, blockZ) != snapshot.type().naturalBiome()
                    || !Double.isFinite(spawnY)
                    || world.getBlock(blockX, (int) Math.floor(spawnY) - 1, blockZ)
                    != snapshot.type().naturalGroundBlock()) {
                continue;
            }
            // The animal returns at home x and z with a fresh y and a new id, keeping its seed and
            // key.
            spawnAnimal(snapshot.type(), snapshot.homeX(), spawnY,
                    snapshot.homeZ(), snapshot.tradeSeed(), snapshot.naturalKey());
            // Safe to remove through the iterator: spawnAnimal changes only the entity map, not
            // the respawn map.
            iterator.remove();
        }
    }

    private static boolean playersPermitRespawn(NpcEntitySnapshot snapshot,
                                                List<Vec3> playerPositions) {
        // Needs at least one player within 72 blocks inclusive and none closer than 24, in 3D from
        // home. E.g. players at 30 and 100 allow it, a player at 20 blocks it, and a lone player
        // at 80 or an empty list gives false.
        final double minimumDistanceSquared = 24.0 * 24.0;
        final double maximumDistanceSquared = 72.0 * 72.0;
        boolean playerInRange = false;
        for (Vec3 player : playerPositions) {
            // Null positions are ignored rather than blocking the respawn.
            if (player == null) continue;
            double deltaX = player.x() - snapshot.homeX();
            double deltaY = player.y() - snapshot.homeY();
            double deltaZ = player.z() - snapshot.homeZ();
            double distanceSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (distanceSquared < minimumDistanceSquared) {
                return false;
            }
            if (distanceSquared <= maximumDistanceSquared) {
                playerInRange = true;
            }
        }
        return playerInRange;
    }

    /**
     * Mutable countdown paired with the death snapshot for one natural key.
     */
    private static final class AnimalRespawn {
        private final NpcEntitySnapshot snapshot;
        private double remainingSeconds;

        private AnimalRespawn(NpcEntitySnapshot snapshot, double remainingSeconds) {
            this.snapshot = snapshot;
            this.remainingSeconds = remainingSeconds;
        }
    }

    /**
     * Slab test: intersects the ray's entry and exit parameters across the three axes.
     */
    private static double rayBoxDistance(Vec3 origin, Vec3 direction, double minimumX, double minimumY,
                                         double minimumZ, double maximumX, double maximumY, double maximumZ) {
        // Starting near at 0 drops hits behind the origin; an origin inside the box yields 0.
        double near = 0.0;
        double far = Double.POSITIVE_INFINITY;
        double[] origins = {origin.x(), origin.y(), origin.z()};
        double[] directions = {direction.x(), direction.y(), direction.z()};
        double[] minimums = {minimumX, minimumY, minimumZ};
        double[] maximums = {maximumX, maximumY, maximumZ};
        for (int axis = 0; axis < 3; axis++) {
            // A near-zero component is treated as parallel to that slab, which misses if the
            // origin lies outside it.
            if (Math.abs(directions[axis]) < 1.0e-7) {
                if (origins[axis] < minimums[axis] || origins[axis] > maximums[axis]) return Double.NaN;
                continue;
            }
            double first = (minimums[axis] - origins[axis]) / directions[axis];
            double second = (maximums[axis] - origins[axis]) / directions[axis];
            if (first > second) {
                double temporary = first;
                first = second;
                second = temporary;
            }
            near = Math.max(near, first);
            far = Math.min(far, second);
            // Entry after exit means the slabs do not overlap along the ray, so there is no hit.
            if (near > far) return Double.NaN;
        }
        return near;
    }

    private static Vec3 seatPosition(NpcEntitySnapshot snapshot, TruckSeat seat) {
        double radians = Math.toRadians(snapshot.bodyYawDegrees());
        // Driver sits 0.52 left, passenger 0.52 right, both 0.20 forward and 0.54 up, rotated by
        // body yaw; at yaw 0 the driver is at (x-0.52, y+0.54, z+0.20).
        double localX = seat == TruckSeat.DRIVER ? -0.52 : 0.52;
        double localZ = 0.20;
        return new Vec3(
                snapshot.x() + localX * Math.cos(radians) + localZ * Math.sin(radians),
                snapshot.y() + 0.54,
                snapshot.z() - localX * Math.sin(radians) + localZ * Math.cos(radians));
    }
}
