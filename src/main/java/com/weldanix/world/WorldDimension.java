/*
 * The two world dimensions, each with a display name and a separate storage name.
 */
package com.weldanix.world;

public enum WorldDimension {
    OVERWORLD("Overworld", "overworld"),
    RINGWORLD("The Aurelia Ring", "ringworld");

    private final String displayName;
    private final String storageName;

    WorldDimension(String displayName, String storageName) {
        this.displayName = displayName;
        this.storageName = storageName;
    }

    public String displayName() {
        return displayName;
    }

    public String storageName() {
        return storageName;
    }
}
