/*
 * Five constants naming tool kinds, NONE among them.
 */
package com.weldanix.item;

public enum ToolType {
    NONE,
    PICKAXE,
    AXE,
    SHOVEL,
    SHEARS
}
