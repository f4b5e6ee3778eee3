/*
 * Lists three block outline modes with display labels and steps cyclically between them.
 */
package com.weldanix.render;

public enum BlockOutlineMode {
    OFF("Off"),
    FULL_3D("Full 3D"),
    VISIBLE_EDGES("Visible Edges");

    private final String displayName;

    BlockOutlineMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * floorMod wraps both ways: OFF.offset(-1) gives VISIBLE_EDGES and VISIBLE_EDGES.offset(1)
     * gives OFF.
     */
    public BlockOutlineMode offset(int direction) {
        BlockOutlineMode[] modes = values();
        return modes[Math.floorMod(ordinal() + direction, modes.length)];
    }
}
