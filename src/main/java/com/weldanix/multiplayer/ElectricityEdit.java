/*
 * Describes one wire change and the inventory slot it uses; addWire sets wireId to 0, and
 * removeWire leaves both endpoints null.
 */
package com.weldanix.multiplayer;

import com.weldanix.world.ElectricEndpoint;

public record ElectricityEdit(Type type, ElectricEndpoint start, ElectricEndpoint end, long wireId,
        int inventorySlot) {
    public enum Type {
        ADD_WIRE,
        REMOVE_WIRE
    }

    public static ElectricityEdit addWire(ElectricEndpoint start, ElectricEndpoint end, int inventorySlot) {
        return new ElectricityEdit(Type.ADD_WIRE, start, end, 0L, inventorySlot);
    }

    public static ElectricityEdit removeWire(long wireId, int inventorySlot) {
        return new ElectricityEdit(Type.REMOVE_WIRE, null, null, wireId, inventorySlot);
    }
}
