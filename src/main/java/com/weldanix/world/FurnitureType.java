/*
 * Furniture kinds, carrying no data beyond their names.
 */
package com.weldanix.world;

public enum FurnitureType {
    CHAIR,
    COUCH,
    SIDE_TABLE,
    TABLE,
    SINK,
    FRIDGE,
    BED
}
