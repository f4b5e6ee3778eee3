package com.weldanix.world;

public record ElectricWire(long id, ElectricEndpoint start, ElectricEndpoint end) {
    /**
     * The same wire with its ends in endpoint order, so a wire drawn either way round is stored alike.
     */
    public ElectricWire ordered() {
        return start.compareTo(end) <= 0 ? this : new ElectricWire(id, end, start);
    }
}
