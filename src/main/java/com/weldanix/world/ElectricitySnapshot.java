/*
 * Bundles the network's revision, wires, generator and battery status, and power per endpoint into
 * one unmodifiable value.
 */
package com.weldanix.world;

import java.util.List;
import java.util.Map;

/** Immutable view of the electrical network state. */
public record ElectricitySnapshot(
        long revision,
        List<ElectricWire> wires,
        Map<BlockPosition, GeneratorStatus> generators,
        Map<BlockPosition, BatteryStatus> batteries,
        Map<ElectricEndpoint, Integer> portPower) {
    /**
     * Null collections become empty and the others are copied, so later changes to the caller's
     * list or maps do not show here; copyOf throws on null elements.
     */
    public ElectricitySnapshot {
        wires = wires == null ? List.of() : List.copyOf(wires);
        generators = generators == null ? Map.of() : Map.copyOf(generators);
        batteries = batteries == null ? Map.of() : Map.copyOf(batteries);
        portPower = portPower == null ? Map.of() : Map.copyOf(portPower);
    }

    public static ElectricitySnapshot empty() {
        return new ElectricitySnapshot(0, List.of(), Map.of(), Map.of(), Map.of());
    }
}
