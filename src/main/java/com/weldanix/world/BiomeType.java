/*
 * Lists the biome kinds, each carrying the readable name that displayName returns for it.
 */
package com.weldanix.world;

public enum BiomeType {
    PLAINS("Plains"),
    FOREST("Forest"),
    DESERT("Desert"),
    SNOW("Snow"),
    MOUNTAINS("Mountains"),
    JUNGLE("Jungle"),
    BEACH("Beach"),
    OCEAN("Ocean");

    private final String displayName;

    BiomeType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
