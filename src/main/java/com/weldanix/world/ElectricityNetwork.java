/*
 * Keeps the wires that join block endpoints and works out how power from generators, wind turbines
 * and batteries flows through bulbs, switches, splitters, combiners and batteries. Edits (load,
 * addWire, removeWire, blockChanged) update the wire map, raise both revision counters, rebuild
 * the id-sorted render list and then run recalculate. recalculate first migrates legacy endpoints.
 * It then builds a wire adjacency map and pushes power out of each source with
 * propagateFromSource. After that it forwards power collected at combiners, charges and drains
 * batteries by elapsed time, sets bulb states in the world, and publishes immutable status maps.
 * The rest serves rendering: a preview wire, a highlight, ray picking, and swapping in a received
 * snapshot.
 */
package com.weldanix.world;

import com.weldanix.core.GameConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class ElectricityNetwork {
    /**
     * Caps both loaded and added wires. Once the cap is reached, load stops reading and addWire
     * refuses every new wire.
     */
    private static final int MAX_WIRES = 16384;
    /**
     * Kept squared so it compares directly with distanceSquared without a square root, which
     * limits a wire to 64 units.
     */
    private static final double MAX_WIRE_LENGTH_SQUARED = 64.0 * 64.0;
    /**
     * Keyed by wire id. Insertion order is kept, and migrateLegacyEndpoints depends on it to hand
     * a device's legacy connections to its ports in wire order.
     */
    private final Map<Long, ElectricWire> wires = new LinkedHashMap<>();
    /**
     * Bulbs whose lit state recalculate rewrites, including bulbs that no wire touches, so an
     * unwired bulb is switched off. A position leaves the set only once its block stops being a
     * bulb.
     */
    private final Set<BlockPosition> trackedBulbs = new HashSet<>();
    /**
     * Device positions whose wire endpoints still have to be matched against the block's
     * connectors. Positions wait here until their chunk is loaded.
     */
    private final Set<BlockPosition> pendingEndpointMigrations = new LinkedHashSet<>();
    /**
     * Stored energy per battery position, kept between 0 and BatteryStatus.CAPACITY. It is removed
     * when the battery block is replaced by something else.
     */
    private final Map<BlockPosition, Double> batteryCharges = new HashMap<>();
    /**
     * Each of these published maps is replaced as a whole by recalculate or replaceRemoteSnapshot
     * and is never changed in place, so snapshot() can hand it out directly.
     */
    private Map<BlockPosition, GeneratorStatus> generatorStatuses = Map.of();
    private Map<BlockPosition, BatteryStatus> batteryStatuses = Map.of();
    private Map<ElectricEndpoint, Integer> portPower = Map.of();
    /**
     * Immutable list of all stored wires sorted by id. It is rebuilt after every change to the
     * wire map, and picking and rendering read from it.
     */
    private List<ElectricWire> renderSnapshot = List.of();
    /**
     * Wire shown while one is being placed. It is never stored in the wire map.
     */
    private ElectricWire previewWire;
    private boolean editVisualization;
    /**
     * -1 means that no wire is highlighted.
     */
    private long highlightedWireId = -1L;
    private long nextWireId = 1L;
    /**
     * Raised when wires or published power values change. renderRevision is also raised by changes
     * that only affect what is drawn, such as the preview or the highlight.
     */
    private long revision;
    private long renderRevision;
    /**
     * Set for the duration of recalculate so that neither recalculate nor blockChanged can run
     * again inside it.
     */
    private boolean recalculating;
    /**
     * True while any stored wire still has a LEGACY connector at either end.
     */
    private boolean legacyMigrationPending;

    /**
     * Replaces all state with loaded data. Each wire is checked only against the wires accepted
     * before it, so when two wires claim the same device connector the first one in list order
     * wins.
     */
    void load(World world, List<ElectricWire> loadedWires, Map<BlockPosition, Double> loadedBatteryCharges) {
        wires.clear(); trackedBulbs.clear(); pendingEndpointMigrations.clear(); batteryCharges.clear();
        if (loadedBatteryCharges != null) {
            loadedBatteryCharges.forEach((position, charge) -> {
                // Null or non-positive charges are dropped, and larger ones are clamped. For
                // example, a charge of twice CAPACITY is stored as CAPACITY.
                if (position != null && charge != null && charge > 0.0) {
                    batteryCharges.put(position, Math.min(BatteryStatus.CAPACITY, charge));
                }
            });
        }
        portPower = Map.of(); legacyMigrationPending = false;
        long highestId = 0L;
        if (loadedWires != null) {
            for (ElectricWire wire : loadedWires) {
                // Uses break rather than continue, so every wire after the cap is ignored.
                if (wires.size() >= MAX_WIRES) break;
                ElectricEndpoint start = wire.start();
                ElectricEndpoint end = wire.end();
                // The checks are looser than in addWire. Legacy connectors may share a device
                // connector and pass the compatibility check, because migration later spreads them
                // over real ports. World and horizontal limits are not checked here.
                if (start == null || end == null || start.equals(end)
                        || !validEndpointCoordinates(start) || !validEndpointCoordinates(end)
                        || !loadedEndpointsCompatible(start, end)
                        || loadedConnectorInUse(start) || loadedConnectorInUse(end)
                        || start.distanceSquared(end) > MAX_WIRE_LENGTH_SQUARED || duplicate(start, end)) continue;
                // Loaded wires keep their saved id.
                ElectricWire stored = new ElectricWire(wire.id(), start, end).ordered();
                wires.put(stored.id(), stored);
                highestId = Math.max(highestId, stored.id());
                legacyMigrationPending |= start.connector() == ElectricConnectorType.LEGACY
                        || end.connector() == ElectricConnectorType.LEGACY;
                // Every device endpoint is queued, not only the legacy ones, so that non-legacy
                // connectors are also re-resolved against the block's current connector list.
                if (start.device()) pendingEndpointMigrations.add(start.position());
                if (end.device()) pendingEndpointMigrations.add(end.position());
            }
        }
        // nextWireId continues after the highest loaded id. Loaded ids 3 and 7 give 8, and an
        // empty load gives 1. recalculate then performs migration and power flow for the loaded
        // wires.
        nextWireId = Math.max(1L, highestId + 1L); revision++; renderRevision++; rebuildSnapshot(); recalculate(world);
    }

    boolean addWire(World world, ElectricEndpoint start, ElectricEndpoint end) {
        // The cheaper checks run first. wouldJoinGenerators is last because it rebuilds the whole
        // adjacency map. It rejects a wire that would put two generators, turbines or batteries
        // into one wire-connected group.
        if (start == null || end == null || start.equals(end) || wires.size() >= MAX_WIRES
                || !validEndpoint(world, start) || !validEndpoint(world, end) || !compatibleEndpoints(start, end)
                || deviceConnectorInUse(start) || deviceConnectorInUse(end)
                || start.distanceSquared(end) > MAX_WIRE_LENGTH_SQUARED
                || duplicate(start, end) || wouldJoinGenerators(world, start, end)) return false;
        // An id is used up only when the wire is accepted.
        ElectricWire wire = new ElectricWire(nextWireId++, start, end).ordered();
        wires.put(wire.id(), wire); changed(world); return true;
    }

    boolean removeWire(World world, long id) {
        // An unknown id changes nothing and does not raise the revisions.
        if (wires.remove(id) == null) return false;
        changed(world); return true;
    }

    void blockChanged(World world, BlockPosition position, BlockType previous, BlockType next) {
        // Any block change reported while recalculate is running is ignored here, so this method
        // never starts a nested recalculation.
        if (recalculating) return;
        boolean deviceChange = previous.isElectricDevice() || next.isElectricDevice();
        // A bulb is tracked as soon as it is placed or removed, even without wires, so the next
        // recalculation sets or clears its state.
        if (previous.isLightBulb() || next.isLightBulb()) trackedBulbs.add(position);
        // When a battery block becomes something else, its stored charge is discarded.
        if (previous.isPowerBattery() && !next.isPowerBattery()) batteryCharges.remove(position);
        boolean wireEdited = wires.values().stream().anyMatch(wire -> wire.start().position().equals(position)
                || wire.end().position().equals(position));
        // If the block is not a device on either side and no wire ends at it, there is nothing to
        // do.
        if (!deviceChange && !wireEdited) return;
        // Device connectors stay while the new block still supports them;
        // plain anchors stay only on a rendered, non-replaceable block.
        boolean disconnectsOnBlockLoss = next.replaceable() || !next.renderable();
        // removeIf on the values view removes the matching wires from the map itself.
        boolean removed = wires.values().removeIf(wire -> {
            if (wire.start().position().equals(position)) {
                return wire.start().device() ? !wire.start().supportedBy(next) : disconnectsOnBlockLoss;
            }
            if (wire.end().position().equals(position)) {
                return wire.end().device() ? !wire.end().supportedBy(next) : disconnectsOnBlockLoss;
            }
            return false;
        });
        // A device change alone also triggers a recalculation, because a device whose connectors
        // still fit may now behave differently even when no wire was removed.
        if (removed || deviceChange) changed(world);
    }

    /**
     * With zero elapsed time no charge moves. Batteries that hold any energy offer their full
     * MAXIMUM_OUTPUT, but their stored charge stays the same.
     */
    void recalculate(World world) { recalculate(world, 0.0); }

    void recalculate(World world, double deltaSeconds) {
        if (recalculating) return;
        recalculating = true;
        try {
            // Migration runs first so that adjacency and every flow below use the migrated
            // endpoints.
            migrateLegacyEndpoints(world);
            Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency = physicalAdjacency();
            Set<BlockPosition> powered = new HashSet<>();
            Map<BlockPosition, GeneratorStatus> statuses = new LinkedHashMap<>();
            Map<BlockPosition, BatteryStatus> nextBatteryStatuses = new LinkedHashMap<>();
            Map<ElectricEndpoint, Integer> power = new LinkedHashMap<>();
            Map<BlockPosition, Integer> combinerInputs = new LinkedHashMap<>();
            Map<BlockPosition, Integer> processedCombinerInputs = new HashMap<>();
            Map<BlockPosition, Integer> batteryInputs = new LinkedHashMap<>();
            // Only wired endpoints are keys in the adjacency map, so generators without wires are
            // skipped. Sorting fixes the order in which generators claim power-limited sinks such
            // as batteries.
            var generators = adjacency.keySet().stream()
                    .filter(endpoint -> endpoint.device() && endpoint.connector() == ElectricConnectorType.OUTPUT)
                    .filter(endpoint -> world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isPowerGenerator()
                            || world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isWindTurbine())
                    .distinct()
                    .sorted().toList();
            for (ElectricEndpoint generator : generators) {
                // The topology component is used only for the status counts. Power itself follows
                // propagateFromSource.
                Set<ElectricEndpoint> topology = topologyComponent(world, adjacency, generator);
                List<BlockPosition> reachableBulbs = bulbPositions(world, topology);
                // Counts distinct device blocks in the component other than the generator itself.
                int connectedDevices = (int) topology.stream()
                        .filter(ElectricEndpoint::device).map(ElectricEndpoint::position).distinct()
                        .filter(position -> !position.equals(generator.position())).count();
                BlockType generatorBlock = world.getBlock(generator.blockX(), generator.blockY(), generator.blockZ());
                int capacity = generatorBlock.isWindTurbine()
                        ? windTurbineOutput(world, generator.position())
                        : GeneratorStatus.GENERATOR_OUTPUT;
                FlowContext flow = new FlowContext(power, combinerInputs, batteryInputs);
                int remaining = propagateFromSource(world, adjacency, generator, capacity, flow);
                // The generator's output is whatever was consumed. For example, a capacity of 35
                // wired to three bulbs and nothing else leaves 32, which gives an output of 3.
                int output = capacity - remaining;
                powered.addAll(flow.poweredBulbs);
                statuses.put(generator.position(),
                        new GeneratorStatus(output, capacity, output, reachableBulbs.size(), connectedDevices));
            }
            // The first combiner pass forwards power that generators fed into combiners. This runs
            // before batteries are charged, so battery inputs coming through combiners are counted
            // this step.
            processCombinedPower(world, adjacency, combinerInputs, processedCombinerInputs,
                    batteryInputs, powered, power);
            // Elapsed time is clamped to between 0 and 1 second, so a long gap between frames
            // charges or drains at most one second's worth.
            double elapsed = Math.max(0.0, Math.min(1.0, deltaSeconds));
            // Each battery gains its input rate times the elapsed time, up to CAPACITY. For
            // example, a rate of 20 over 0.5 seconds adds 10.
            for (var entry : batteryInputs.entrySet()) {
                BlockPosition position = entry.getKey();
                // Positions that are no longer batteries are skipped.
                if (!world.getBlock(position.x(), position.y(), position.z()).isPowerBattery()) continue;
                int chargeRate = Math.min(BatteryStatus.MAXIMUM_INPUT, Math.max(0, entry.getValue()));
                if (elapsed > 0.0) {
                    batteryCharges.merge(position, chargeRate * elapsed, Double::sum);
                    batteryCharges.computeIfPresent(position, (unusedPosition, charge) -> Math.min(BatteryStatus.CAPACITY, charge));
                }
            }
            var batteryPorts = adjacency.keySet().stream()
                    .filter(endpoint -> endpoint.device() && endpoint.connector() == ElectricConnectorType.OUTPUT)
                    .filter(endpoint -> world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isPowerBattery())
                    .distinct().sorted().toList();
            for (ElectricEndpoint battery : batteryPorts) {
                double energy = batteryCharges.getOrDefault(battery.position(), 0.0);
                // With time passing, a battery offers no more than it can sustain for the step.
                // For example, 3.0 energy over 0.5 seconds offers 6, unless MAXIMUM_OUTPUT is
                // lower. With zero time, any stored energy offers the full maximum.
                int offered = elapsed > 0.0
                        ? Math.min(BatteryStatus.MAXIMUM_OUTPUT, (int)Math.floor(energy / elapsed))
                        : energy > 0.0 ? BatteryStatus.MAXIMUM_OUTPUT : 0;
                // The maps are shared across all flows, so a port fed by several sources reports
                // the largest power that passed it.
                FlowContext flow = new FlowContext(power, combinerInputs, batteryInputs);
                int remaining = propagateFromSource(world, adjacency, battery, offered, flow);
                int delivered = offered - remaining;
                powered.addAll(flow.poweredBulbs);
                // Only delivered power drains the battery. Continuing the example, delivering 6
                // over 0.5 seconds removes 3.0 and leaves 0.
                if (elapsed > 0.0 && delivered > 0) {
                    energy = Math.max(0.0, energy - delivered * elapsed);
                    batteryCharges.put(battery.position(), energy);
                }
                nextBatteryStatuses.put(battery.position(), new BatteryStatus(
                        energy, BatteryStatus.CAPACITY,
                        Math.min(BatteryStatus.MAXIMUM_INPUT, batteryInputs.getOrDefault(battery.position(), 0)),
                        delivered, BatteryStatus.MAXIMUM_OUTPUT));
            }
            // The second pass forwards power that batteries pushed into combiners during the
            // discharge loop.
            processCombinedPower(world, adjacency, combinerInputs, processedCombinerInputs,
                    batteryInputs, powered, power);
            // Collects stored charges, inputs and wired battery ports, so a charged battery with
            // no wires still gets a status.
            var statusBatteries = new LinkedHashSet<>(batteryCharges.keySet());
            statusBatteries.addAll(batteryInputs.keySet());
            adjacency.keySet().stream()
                    .filter(ElectricEndpoint::device)
                    .filter(endpoint -> world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isPowerBattery())
                    .map(ElectricEndpoint::position)
                    .forEach(statusBatteries::add);
            for (BlockPosition position : statusBatteries) {
                if (!world.getBlock(position.x(), position.y(), position.z()).isPowerBattery()) continue;
                // The output measured in the discharge loop is kept. The input is read again so
                // that it includes what the second combiner pass added.
                BatteryStatus previous = nextBatteryStatuses.getOrDefault(position, BatteryStatus.empty());
                nextBatteryStatuses.put(position, new BatteryStatus(
                        batteryCharges.getOrDefault(position, 0.0), BatteryStatus.CAPACITY,
                        Math.min(BatteryStatus.MAXIMUM_INPUT, batteryInputs.getOrDefault(position, 0)),
                        previous.outputPower(), BatteryStatus.MAXIMUM_OUTPUT));
            }
            // Combines tracked bulbs with every bulb that has a wired connector.
            Set<BlockPosition> visibleBulbs = new HashSet<>(trackedBulbs);
            adjacency.keySet().forEach(endpoint -> {
                if (endpoint.device() && world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isLightBulb()) {
                    visibleBulbs.add(endpoint.position());
                }
            });
            // Rebuilt so that positions which are no longer bulbs drop out of tracking.
            trackedBulbs.clear();
            for (BlockPosition position : visibleBulbs) {
                if (world.getBlock(position.x(), position.y(), position.z()).isLightBulb()) {
                    // Every remaining bulb gets an explicit state, so a bulb that lost power is
                    // switched off.
                    trackedBulbs.add(position); world.applyElectricBulbState(position, powered.contains(position));
                }
            }
            Map<BlockPosition, GeneratorStatus> newStatuses = Map.copyOf(statuses);
            Map<BlockPosition, BatteryStatus> newBatteryStatuses = Map.copyOf(nextBatteryStatuses);
            Map<ElectricEndpoint, Integer> newPower = Map.copyOf(power);
            // The revisions move only when a published value differs, so repeated identical
            // recalculations do not make consumers refresh.
            boolean dynamicStateChanged = !generatorStatuses.equals(newStatuses)
                    || !batteryStatuses.equals(newBatteryStatuses)
                    || !portPower.equals(newPower);
            generatorStatuses = newStatuses;
            batteryStatuses = newBatteryStatuses;
            portPower = newPower;
            if (dynamicStateChanged) { revision++; renderRevision++; }
        } finally { recalculating = false; }
    }

    void trackBulb(BlockPosition position) { if (position != null) trackedBulbs.add(position); }
    /**
     * The preview wire is not included. The lists and maps are the immutable published ones.
     */
    ElectricitySnapshot snapshot() {
        return new ElectricitySnapshot(revision, renderSnapshot, generatorStatuses,
                batteryStatuses, portPower);
    }

    /**
     * Takes over wires, revision and status maps exactly as received and does not recalculate.
     * Battery charges, tracked bulbs and nextWireId are left untouched, and renderRevision is
     * raised even if nothing differs.
     */
    void replaceRemoteSnapshot(ElectricitySnapshot value) {
        wires.clear();
        value.wires().forEach(wire -> wires.put(wire.id(), wire));
        revision = value.revision();
        generatorStatuses = value.generators();
        batteryStatuses = value.batteries();
        portPower = value.portPower();
        rebuildSnapshot();
        renderRevision++;
    }

    List<ElectricWire> wires() {
        // Without a preview the shared immutable list is returned. With a preview, a new list with
        // the preview last is built on every call.
        if (previewWire == null) return renderSnapshot;
        List<ElectricWire> result = new ArrayList<>(renderSnapshot.size() + 1);
        result.addAll(renderSnapshot);
        result.add(previewWire);
        return List.copyOf(result);
    }

    void setPreview(ElectricEndpoint start, ElectricEndpoint end) {
        // Null or identical endpoints clear the preview. renderRevision moves only when a preview
        // actually disappears.
        if (start == null || end == null || start.equals(end)) {
            if (previewWire != null) { previewWire = null; renderRevision++; }
            return;
        }
        // The preview is not checked for compatibility or length. Its id of Long.MAX_VALUE keeps
        // it apart from stored wires, which count up from 1.
        ElectricWire next = new ElectricWire(Long.MAX_VALUE, start, end);
        if (!next.equals(previewWire)) { previewWire = next; renderRevision++; }
    }

    void setEditVisualization(boolean active, long selectedWireId) {
        // When the visualization is inactive the highlight is -1, whatever id is passed in.
        long highlightedId = active ? selectedWireId : -1L;
        if (editVisualization != active || highlightedWireId != highlightedId) {
            editVisualization = active; highlightedWireId = highlightedId; renderRevision++;
        }
    }

    boolean editVisualization() { return editVisualization; }
    long highlightedWireId() { return highlightedWireId; }
    GeneratorStatus generatorStatus(BlockPosition generator) {
        // Positions that have no published status report GeneratorStatus.idle().
        return generatorStatuses.getOrDefault(generator, GeneratorStatus.idle());
    }

    BatteryStatus batteryStatus(BlockPosition battery) {
        return batteryStatuses.getOrDefault(battery, BatteryStatus.empty());
    }

    /**
     * Returns an immutable copy, so callers cannot change the stored charges.
     */
    Map<BlockPosition, Double> batteryCharges() { return Map.copyOf(batteryCharges); }

    int portPower(ElectricEndpoint endpoint) {
        // Clamps to at least 0, including for values taken from a received snapshot.
        return Math.max(0, portPower.getOrDefault(endpoint, 0));
    }

    long revision() { return revision; }
    long renderRevision() { return renderRevision; }

    /**
     * Returns the wire closest to the ray within the pick radius, or null if none is close enough.
     * Because the test uses <=, a later wire in id order wins an exact tie. Only stored wires are
     * tested, never the preview.
     */
    ElectricWire findWire(double originX, double originY, double originZ,
                          double directionX, double directionY, double directionZ,
                          double rayDistance) {
        ElectricWire selected = null;
        // Squared pick radius around a wire.
        double nearest = 0.0324;
        for (ElectricWire wire : renderSnapshot) {
            double distance = raySegmentDistanceSquared(originX, originY, originZ,
                    directionX, directionY, directionZ, rayDistance,
                    wire.start().x(), wire.start().y(), wire.start().z(),
                    wire.end().x(), wire.end().y(), wire.end().z());
            if (distance <= nearest) { nearest = distance; selected = wire; }
        }
        return selected;
    }

    ElectricWire findWireAtConnector(ElectricEndpoint endpoint) {
        // Plain anchors can carry many wires, so only device connectors are looked up.
        if (endpoint == null || !endpoint.device()) return null;
        // Returns the wire with the lowest id on that connector.
        for (ElectricWire wire : renderSnapshot) {
            if (wire.start().equals(endpoint) || wire.end().equals(endpoint)) return wire;
        }
        return null;
    }

    private void changed(World world) {
        // The render list is rebuilt before recalculate. Migration inside recalculate may rebuild
        // it again.
        revision++; renderRevision++; rebuildSnapshot(); recalculate(world);
    }

    private void rebuildSnapshot() {
        renderSnapshot = wires.values().stream().sorted(Comparator.comparingLong(ElectricWire::id)).toList();
    }

    /**
     * Pushes power from a source connector and returns the power left unused. Sinks are served one
     * after another: each receives everything still left and hands back what it did not use. For
     * example, 35 into two bulbs leaves 34 after the first bulb and 33 after the second.
     */
    private int propagateFromSource(World world, Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency,
                                    ElectricEndpoint source, int power, FlowContext flow) {
        // Null, non-device, non-source or unpowered endpoints return the power unchanged. A source
        // already visited in this flow also returns unchanged, which breaks wiring loops.
        if (source == null || power <= 0 || !source.device() || !source.connector().source()
                || !flow.visitedSources.add(source)) return power;
        flow.record(source, power);
        for (ElectricEndpoint input : reachableInputs(adjacency, source)) {
            // A sink reachable along two wire paths is served only once per flow.
            if (!flow.visitedInputs.add(input)) continue;
            flow.record(input, power);
            BlockType inputBlock = world.getBlock(input.blockX(), input.blockY(), input.blockZ());
            if (inputBlock.isLightBulb()) {
                // Each bulb consumes 1 unit, then the rest continues out of its PASSTHROUGH
                // connector and comes back as the new remainder.
                if (power > 0) { flow.poweredBulbs.add(input.position()); power--; }
                power = propagateFromSource(world, adjacency,
                        connector(inputBlock, input.position(), ElectricConnectorType.PASSTHROUGH),
                        power, flow);
            } else if (inputBlock.isPowerSwitch()) {
                // A switch that is off cuts only its OUTPUT connector; the
                // PASSTHROUGH connector always receives the remaining power.
                if (inputBlock.powerSwitchOn()) {
                    power = propagateFromSource(world, adjacency,
                            connector(inputBlock, input.position(), ElectricConnectorType.OUTPUT),
                            power, flow);
                }
                power = propagateFromSource(world, adjacency,
                        connector(inputBlock, input.position(), ElectricConnectorType.PASSTHROUGH),
                        power, flow);
            } else if (inputBlock.isPowerCombiner()) {
                // A combiner absorbs all remaining power. processCombinedPower forwards it later
                // from the combiner's OUTPUT, so nothing continues to the sinks after it in this
                // flow.
                flow.combinedInputs.merge(input.position(), power, Integer::sum);
                power = 0;
            } else if (inputBlock.isPowerSplitter()) {
                // Only splitter outputs that have at least one wire share the power.
                List<ElectricEndpoint> outputs = ElectricEndpoint.connectorsFor(inputBlock,
                        input.blockX(), input.blockY(), input.blockZ()).stream()
                        .filter(candidate -> candidate.connector() == ElectricConnectorType.OUTPUT_A
                                || candidate.connector() == ElectricConnectorType.OUTPUT_B
                                || candidate.connector() == ElectricConnectorType.OUTPUT_C)
                        .filter(candidate -> !adjacency.getOrDefault(candidate, Set.of()).isEmpty())
                        .sorted().toList();
                if (!outputs.isEmpty()) {
                    // The split is even, with any remainder going one unit each to the first
                    // outputs. For example, 10 over three outputs gives 4, 3 and 3. A splitter
                    // with no wired outputs takes nothing, and the power moves on to the next
                    // sink.
                    int baseShare = power / outputs.size();
                    int remainder = power % outputs.size();
                    int undelivered = 0;
                    for (int index = 0; index < outputs.size(); index++) {
                        int branchPower = baseShare + (index < remainder ? 1 : 0);
                        undelivered += propagateFromSource(world, adjacency, outputs.get(index),
                                branchPower, flow);
                    }
                    // Whatever the branches did not use becomes the remainder for the next sink.
                    power = undelivered;
                }
            } else if (inputBlock.isPowerBattery()) {
                // A battery's intake is capped at MAXIMUM_INPUT across all flows of one
                // recalculation, because batteryInputs is shared. A second source can only fill
                // what the first left.
                int previousCharge = flow.batteryInputs.getOrDefault(input.position(), 0);
                int accepted = Math.min(power, Math.max(0, BatteryStatus.MAXIMUM_INPUT - previousCharge));
                flow.batteryInputs.merge(input.position(), accepted, Integer::sum);
                power -= accepted;
            }
            // Sinks that have other device types consume nothing.
            if (power <= 0) break;
        }
        return power;
    }

    /** Returns the sink connectors reachable from the source without passing through another device. */
    private static List<ElectricEndpoint> reachableInputs(Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency,
                                                          ElectricEndpoint source) {
        Set<ElectricEndpoint> visited = new HashSet<>();
        Set<ElectricEndpoint> inputs = new LinkedHashSet<>();
        ArrayDeque<ElectricEndpoint> queue = new ArrayDeque<>();
        queue.add(source);
        while (!queue.isEmpty()) {
            ElectricEndpoint current = queue.removeFirst();
            // Marks each endpoint when it is taken from the queue, so endpoints queued twice are
            // expanded only once.
            if (!visited.add(current)) continue;
            // Device connectors other than the source end the search at that point. Only plain
            // anchors carry the search along wire chains.
            if (current.device() && !current.equals(source)) {
                if (current.connector().sink()) inputs.add(current);
                continue; // Do not traverse through generators, combiners or machines.
            }
            for (ElectricEndpoint neighbour : adjacency.getOrDefault(current, Set.of())) {
                if (!visited.contains(neighbour)) queue.addLast(neighbour);
            }
        }
        // Sorted so that sinks are always served in the same order.
        return inputs.stream().sorted().toList();
    }

    private static ElectricEndpoint connector(BlockType device, BlockPosition position,
                                              ElectricConnectorType type) {
        // Returns null if the block has no connector of that type, and propagateFromSource then
        // returns the power unchanged.
        return ElectricEndpoint.connectorsFor(device, position.x(), position.y(), position.z()).stream()
                .filter(endpoint -> endpoint.connector() == type)
                .findFirst().orElse(null);
    }

    /**
     * Per-source run state. The visited sets are new for each source, so two sources can feed the
     * same bulb, and each of them spends a unit on it. The three maps are shared by every flow in
     * one recalculation.
     */
    private static final class FlowContext {
        private final Set<ElectricEndpoint> visitedSources = new HashSet<>();
        private final Set<ElectricEndpoint> visitedInputs = new HashSet<>();
        private final Set<BlockPosition> poweredBulbs = new HashSet<>();
        private final Map<ElectricEndpoint, Integer> portPower;
        private final Map<BlockPosition, Integer> combinedInputs;
        private final Map<BlockPosition, Integer> batteryInputs;

        private FlowContext(Map<ElectricEndpoint, Integer> portPower,
                            Map<BlockPosition, Integer> combinedInputs,
                            Map<BlockPosition, Integer> batteryInputs) {
            this.portPower = portPower;
            this.combinedInputs = combinedInputs;
            this.batteryInputs = batteryInputs;
        }

        private void record(ElectricEndpoint endpoint, int power) {
            // Keeps the maximum rather than the sum, so a port passed by several flows reports its
            // strongest single flow.
            portPower.merge(endpoint, Math.max(0, power), Math::max);
        }
    }

    private boolean wouldJoinGenerators(World world, ElectricEndpoint start, ElectricEndpoint end) {
        // Builds a new adjacency map and adds the proposed wire to it.
        var adjacency = physicalAdjacency();
        adjacency.computeIfAbsent(start, ignored -> new LinkedHashSet<>()).add(end);
        adjacency.computeIfAbsent(end, ignored -> new LinkedHashSet<>()).add(start);
        // Follows wires only, not the other connectors of a device. A generator that feeds a bulb
        // whose passthrough leads to another generator's wires therefore still counts as a
        // separate group. limit(2) stops once a second source block is found.
        long generators = physicalComponent(adjacency, start).stream()
                .filter(ElectricEndpoint::device)
                .filter(endpoint -> endpoint.connector().source())
                .filter(endpoint -> world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isPowerGenerator()
                        || world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isWindTurbine()
                        || world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isPowerBattery())
                .map(ElectricEndpoint::position).distinct().limit(2).count();
        return generators > 1L;
    }

    private Map<ElectricEndpoint, Set<ElectricEndpoint>> physicalAdjacency() {
        // Built fresh on each call. Only endpoints with at least one wire become keys, and
        // neighbours keep wire order.
        Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency = new HashMap<>();
        for (ElectricWire wire : wires.values()) {
            adjacency.computeIfAbsent(wire.start(), ignored -> new LinkedHashSet<>()).add(wire.end());
            adjacency.computeIfAbsent(wire.end(), ignored -> new LinkedHashSet<>()).add(wire.start());
        }
        return adjacency;
    }

    /**
     * Builds electrical topology. All connectors of one device are treated as
     * joined, so the component continues through every port of a reached device.
     */
    private static Set<ElectricEndpoint> topologyComponent(World world,
                                                           Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency,
                                                           ElectricEndpoint start) {
        Set<ElectricEndpoint> result = new LinkedHashSet<>();
        ArrayDeque<ElectricEndpoint> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            ElectricEndpoint current = queue.removeFirst();
            // Uses result as the visited set, so each endpoint is expanded once even if it was
            // queued several times.
            if (!result.add(current)) continue;
            for (ElectricEndpoint neighbour : adjacency.getOrDefault(current, Set.of())) {
                if (!result.contains(neighbour)) queue.addLast(neighbour);
            }
            // Plain endpoints have no sibling connectors.
            if (!current.device()) continue;
            BlockType block = world.getBlock(current.blockX(), current.blockY(), current.blockZ());
            // Adds the block's other connectors, such as a bulb's input and passthrough, so the
            // component continues through the device.
            for (ElectricEndpoint port : ElectricEndpoint.connectorsFor(block,
                    current.blockX(), current.blockY(), current.blockZ())) {
                if (!result.contains(port)) queue.addLast(port);
            }
        }
        return result;
    }

    private static Set<ElectricEndpoint> physicalComponent(Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency,
                                                           ElectricEndpoint start) {
        // Unlike topologyComponent, this follows wires only and never jumps between connectors of
        // the same device.
        Set<ElectricEndpoint> result = new LinkedHashSet<>();
        ArrayDeque<ElectricEndpoint> queue = new ArrayDeque<>(); queue.add(start);
        while (!queue.isEmpty()) {
            ElectricEndpoint current = queue.removeFirst();
            if (!result.add(current)) continue;
            adjacency.getOrDefault(current, Set.of()).stream().filter(next -> !result.contains(next))
                    .forEach(queue::addLast);
        }
        return result;
    }

    /** Processes newly discovered combiner inputs until none are left, for at most 1024 passes. */
    private void processCombinedPower(World world,
                                      Map<ElectricEndpoint, Set<ElectricEndpoint>> adjacency,
                                      Map<BlockPosition, Integer> combinerInputs,
                                      Map<BlockPosition, Integer> processedInputs,
                                      Map<BlockPosition, Integer> batteryInputs,
                                      Set<BlockPosition> powered,
                                      Map<ElectricEndpoint, Integer> power) {
        // Each pass picks the first combiner, in insertion order, whose collected input exceeds
        // what it has already forwarded. Only that increase is sent on. For example, a combiner
        // that forwarded 10 and then collects 5 more from batteries forwards 5. A combiner output
        // that loops back into combiners keeps adding input, which the 1024-pass limit stops.
        for (int guard = 0; guard < 1024; guard++) {
            var next = combinerInputs.entrySet().stream()
                    .filter(entry -> entry.getValue() > processedInputs.getOrDefault(entry.getKey(), 0))
                    .findFirst().orElse(null);
            if (next == null) return;
            int alreadyProcessed = processedInputs.getOrDefault(next.getKey(), 0);
            int addedPower = next.getValue() - alreadyProcessed;
            // The input is marked as handled before the block check, so a position that is no
            // longer a combiner is not picked again.
            processedInputs.put(next.getKey(), next.getValue());
            BlockType combinerBlock = world.getBlock(next.getKey().x(), next.getKey().y(), next.getKey().z());
            if (!combinerBlock.isPowerCombiner()) continue;
            FlowContext flow = new FlowContext(power, combinerInputs, batteryInputs);
            // A single push is capped at 100000. Power the output leaves unused is discarded.
            propagateFromSource(world, adjacency,
                    connector(combinerBlock, next.getKey(), ElectricConnectorType.OUTPUT),
                    Math.min(100000, addedPower), flow);
            powered.addAll(flow.poweredBulbs);
        }
    }

    /**
     * Output grows by 2 per block of height above y=62, up to +100, and drops by 3 for each solid
     * non-turbine block above the turbine. The result is clamped to between 5 and 150. For
     * example, at y=80 with 4 blocking blocks: 35 + 36 - 12 = 59.
     */
    static int windTurbineOutput(World world, BlockPosition turbine) {
        if (turbine == null || !world.getBlock(turbine.x(), turbine.y(), turbine.z()).isWindTurbine()) return 0;
        int heightBonus = Math.max(0, Math.min(100, (turbine.y() - 62) * 2));
        int blocked = 0;
        for (int yOffset = 1; yOffset <= 6; yOffset++) for (int xOffset = -2; xOffset <= 2; xOffset++)
            for (int zOffset = -2; zOffset <= 2; zOffset++) {
                // Of the 5x5 area, the four corners where |x|+|z| is 4 are skipped, which leaves
                // 21 cells in each of the 6 layers checked.
                if (Math.abs(xOffset) + Math.abs(zOffset) > 3) continue;
                BlockType obstacle = world.getBlock(turbine.x() + xOffset, turbine.y() + yOffset, turbine.z() + zOffset);
                if (obstacle.solid() && !obstacle.isWindTurbine()) blocked++;
            }
        return Math.max(5, Math.min(150, 35 + heightBonus - blocked * 3));
    }

    private static List<BlockPosition> bulbPositions(World world, Set<ElectricEndpoint> endpoints) {
        // Returns distinct bulb positions sorted by x, then y, then z.
        return endpoints.stream().filter(ElectricEndpoint::device)
                .filter(endpoint -> world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ()).isLightBulb())
                .map(ElectricEndpoint::position).distinct()
                .sorted(Comparator.comparingInt(BlockPosition::x).thenComparingInt(BlockPosition::y)
                        .thenComparingInt(BlockPosition::z)).toList();
    }

    private boolean deviceConnectorInUse(ElectricEndpoint endpoint) {
        // Plain anchors can carry any number of wires. Each device connector carries at most one.
        return endpoint.device() && wires.values().stream().anyMatch(wire -> wire.start().equals(endpoint)
                || wire.end().equals(endpoint));
    }

    private boolean loadedConnectorInUse(ElectricEndpoint endpoint) {
        // Legacy connectors are exempt because several legacy wires can share one and are split
        // across ports during migration.
        return endpoint.device() && endpoint.connector() != ElectricConnectorType.LEGACY && deviceConnectorInUse(endpoint);
    }

    private boolean duplicate(ElectricEndpoint start, ElectricEndpoint end) {
        // Checks both directions, so A-B and B-A count as the same wire.
        return wires.values().stream().anyMatch(wire -> (wire.start().equals(start) && wire.end().equals(end))
                || (wire.start().equals(end) && wire.end().equals(start)));
    }

    private static boolean compatibleEndpoints(ElectricEndpoint start, ElectricEndpoint end) {
        // Two device ends must lie on different blocks and pair a source with a sink. A wire that
        // has a plain anchor at either end needs only non-legacy connectors.
        if (start.device() && end.device()) {
            if (start.position().equals(end.position())) return false;
            return (start.connector().source() && end.connector().sink())
                    || (end.connector().source() && start.connector().sink());
        }
        return start.connector() != ElectricConnectorType.LEGACY
                && end.connector() != ElectricConnectorType.LEGACY;
    }

    private static boolean loadedEndpointsCompatible(ElectricEndpoint start,
                                                     ElectricEndpoint end) {
        // Legacy endpoints are always accepted here and are checked against real ports during
        // migration.
        if (start.connector() == ElectricConnectorType.LEGACY
                || end.connector() == ElectricConnectorType.LEGACY) return true;
        return compatibleEndpoints(start, end);
    }

    private static boolean validEndpoint(World world, ElectricEndpoint endpoint) {
        // The anchor rule below matches blockChanged: a plain end holds only on a rendered block
        // that is not replaceable.
        if (!validEndpointCoordinates(endpoint) || !world.isInsideHorizontalLimit(endpoint.blockX(), endpoint.blockZ())) {
            return false;
        }
        BlockType block = world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ());
        return endpoint.device() ? endpoint.connector() != ElectricConnectorType.LEGACY
                && endpoint.supportedBy(block) : block.renderable() && !block.replaceable();
    }

    /** Checks only the vertical range; horizontal limits are checked by validEndpoint. */
    private static boolean validEndpointCoordinates(ElectricEndpoint endpoint) {
        return endpoint != null && GameConfig.isWorldY(endpoint.blockY());
    }

    private void migrateLegacyEndpoints(World world) {
        // Returns at once when there is nothing left to migrate.
        if (!legacyMigrationPending && pendingEndpointMigrations.isEmpty()) return;
        // Only devices in loaded chunks are migrated; the others stay queued.
        Set<BlockPosition> readyDevices = pendingEndpointMigrations.stream()
                .filter(position -> world.isChunkLoaded(ChunkPos.fromBlock(position.x(), position.z())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // If no queued chunk is loaded yet, the wires are left untouched.
        if (readyDevices.isEmpty()) return;
        // Shared by every wire in this pass, so legacy connections on one device receive
        // consecutive port indices.
        Map<BlockPosition, Integer> devicePortIndices = new HashMap<>();
        Map<Long, ElectricWire> result = new LinkedHashMap<>();
        boolean changed = false;
        for (ElectricWire wire : wires.values()) {
            ElectricEndpoint start = migrateLegacyEndpoint(world, wire.start(), devicePortIndices, readyDevices);
            ElectricEndpoint end = migrateLegacyEndpoint(world, wire.end(), devicePortIndices, readyDevices);
            // Wires whose end no longer maps to a connector, or whose two ends map to the same
            // one, are dropped.
            if (start == null || end == null || start.equals(end)) { changed = true; continue; }
            ElectricWire migrated = new ElectricWire(wire.id(), start, end).ordered();
            result.put(migrated.id(), migrated);
            changed |= !migrated.equals(wire);
        }
        // Processed devices leave the queue. Devices in unloaded chunks stay for a later
        // recalculation.
        pendingEndpointMigrations.removeAll(readyDevices);
        legacyMigrationPending = !result.values().stream().allMatch(
                wire -> wire.start().connector() != ElectricConnectorType.LEGACY
                        && wire.end().connector() != ElectricConnectorType.LEGACY);
        // The map is rebuilt in the original wire order, and the revisions are raised only if some
        // wire changed or was dropped.
        if (changed) { wires.clear(); wires.putAll(result); revision++; renderRevision++; rebuildSnapshot(); }
    }

    private static ElectricEndpoint migrateLegacyEndpoint(World world, ElectricEndpoint endpoint,
                                                          Map<BlockPosition, Integer> devicePortIndices,
                                                          Set<BlockPosition> readyDevices) {
        // Plain anchors, and devices whose chunk is not ready, pass through unchanged.
        if (!endpoint.device() || !readyDevices.contains(endpoint.position())) return endpoint;
        BlockType block = world.getBlock(endpoint.blockX(), endpoint.blockY(), endpoint.blockZ());
        List<ElectricEndpoint> ports = ElectricEndpoint.connectorsFor(block,
                endpoint.blockX(), endpoint.blockY(), endpoint.blockZ());
        // A non-legacy connector is replaced by the connector of the same type that connectorsFor
        // returns for the current block. It becomes null, and the wire is dropped, if the block no
        // longer has one.
        if (endpoint.connector() != ElectricConnectorType.LEGACY) {
            return ports.stream().filter(candidate -> candidate.connector() == endpoint.connector())
                    .findFirst().orElse(null);
        }
        // Legacy connections of a device are assigned to its ports in wire order.
        int index = devicePortIndices.getOrDefault(endpoint.position(), 0);
        devicePortIndices.put(endpoint.position(), index + 1);
        // For example, on a block with two ports, the first and second legacy wires take ports 0
        // and 1, and a third becomes null and is dropped.
        return index < ports.size() ? ports.get(index) : null;
    }

    /**
     * Returns the squared distance between the closest points of the ray, cut to length
     * maximumDistance, and the wire segment. Both parameters are clamped to their segment ends.
     * For example, a ray from the origin along +x of length 10 against a wire from (5,0.1,-1) to
     * (5,0.1,1) meets it at (5,0,0) and (5,0.1,0), which gives 0.01.
     */
    private static double raySegmentDistanceSquared(double rayX, double rayY, double rayZ,
                                                    double directionX, double directionY, double directionZ,
                                                    double maximumDistance, double startX, double startY, double startZ,
                                                    double endX, double endY, double endZ) {
        double pointX = rayX + directionX * maximumDistance;
        double pointY = rayY + directionY * maximumDistance;
        double pointZ = rayZ + directionZ * maximumDistance;
        double ux = pointX - rayX, uy = pointY - rayY, uz = pointZ - rayZ;
        double vx = endX - startX, vy = endY - startY, vz = endZ - startZ;
        double wx = rayX - startX, wy = rayY - startY, wz = rayZ - startZ;
        double a = dot(ux, uy, uz, ux, uy, uz); double b = dot(ux, uy, uz, vx, vy, vz);
        double c = dot(vx, vy, vz, vx, vy, vz); double d = dot(ux, uy, uz, wx, wy, wz);
        double e = dot(vx, vy, vz, wx, wy, wz); double denominator = a * c - b * b;
        double rayDenominator = denominator, segmentDenominator = denominator;
        double rayNumerator, segmentNumerator;
        // A denominator near zero means the ray and wire are parallel. The ray is then fixed at
        // its origin, and the wire is projected against that point.
        if (denominator < 1.0e-9) { rayNumerator = 0.0; rayDenominator = 1.0; segmentNumerator = e; segmentDenominator = c; }
        else {
            rayNumerator = b * e - c * d; segmentNumerator = a * e - b * d;
            if (rayNumerator < 0.0) { rayNumerator = 0.0; segmentNumerator = e; segmentDenominator = c; }
            else if (rayNumerator > rayDenominator) { rayNumerator = rayDenominator; segmentNumerator = e + b; segmentDenominator = c; }
        }
        // When the wire parameter falls outside its ends, it is clamped and the ray parameter is
        // recomputed against that end point, itself clamped to the ray's ends.
        if (segmentNumerator < 0.0) {
            segmentNumerator = 0.0; if (-d < 0.0) rayNumerator = 0.0;
            else if (-d > a) rayNumerator = rayDenominator; else { rayNumerator = -d; rayDenominator = a; }
        } else if (segmentNumerator > segmentDenominator) {
            segmentNumerator = segmentDenominator; double adjustedNumerator = -d + b;
            if (adjustedNumerator < 0.0) rayNumerator = 0.0;
            else if (adjustedNumerator > a) rayNumerator = rayDenominator;
            else { rayNumerator = adjustedNumerator; rayDenominator = a; }
        }
        // Near-zero numerators give a factor of 0 without dividing, which also avoids 0/0 when a
        // denominator is zero.
        double rayFactor = Math.abs(rayNumerator) < 1.0e-9 ? 0.0 : rayNumerator / rayDenominator;
        double segmentFactor = Math.abs(segmentNumerator) < 1.0e-9 ? 0.0 : segmentNumerator / segmentDenominator;
        double dx = (rayX + ux * rayFactor) - (startX + vx * segmentFactor);
        double dy = (rayY + uy * rayFactor) - (startY + vy * segmentFactor);
        double dz = (rayZ + uz * rayFactor) - (startZ + vz * segmentFactor);
        return dx * dx + dy * dy + dz * dz;
    }
    private static double dot(double ax, double ay, double az, double bx, double by, double bz) {
        return ax * bx + ay * by + az * bz;
    }
}
